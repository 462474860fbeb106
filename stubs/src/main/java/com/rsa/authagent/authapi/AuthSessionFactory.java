/*
 * Stand-in for com.rsa.authagent.authapi.AuthSessionFactory of the RSA SecurID authentication API, which no
 * registry serves (see the README, "Stand-ins in stubs/"). A sign-in service is not rebuilt: this plain stand-in
 * lets the SecurID login run, answering from a setting on this machine, the file securid-standin.properties in
 * the directory given to getInstance (the server's "securidpropdir"), or that file itself:
 *
 *   pin.minlength=4          pin.maxlength=8          pin.alphanumeric=false
 *   pin.mode=2               (0 the system makes the PIN, 1 the user may choose, 2 the user must choose)
 *   user.NAME.tokencode=...  the code NAME's token shows now; a user without one is refused
 *   user.NAME.pin=...        NAME's PIN; without one the tokencode alone starts the new-PIN exchange
 *   user.NAME.nexttokencode=...  when set, a right passcode is followed by a request for this next code
 *
 * There is no built-in user, code or PIN: with no setting every sign-in fails.
 */
package com.rsa.authagent.authapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AuthSessionFactory {

    /** The name of the setting file in the directory given to getInstance. */
    public static final String SETTING_FILE = "securid-standin.properties";

    private final File file;
    private final Properties setting = new Properties();
    private boolean shutDown;

    private AuthSessionFactory(File file) throws AuthAgentException {
        this.file = file;
        try (InputStream in = new FileInputStream(file)) {
            setting.load(in);
        } catch (IOException e) {
            throw new AuthAgentException("cannot read the SecurID setting " + file, e);
        }
    }

    public static AuthSessionFactory getInstance(String configPath) throws AuthAgentException {
        if (configPath == null) {
            throw new AuthAgentException("no SecurID setting directory is configured");
        }
        File f = new File(configPath);
        return new AuthSessionFactory(f.isDirectory() ? new File(f, SETTING_FILE) : f);
    }

    public synchronized AuthSession createUserSession() throws AuthAgentException {
        checkOpen();
        return new AuthSession(this);
    }

    public synchronized void shutdown() throws AuthAgentException {
        checkOpen();
        shutDown = true;
    }

    synchronized void checkOpen() throws AuthAgentException {
        if (shutDown) {
            throw new AuthAgentException("the SecurID service has been shut down");
        }
    }

    synchronized String get(String key) {
        String v = setting.getProperty(key);
        return (v == null) ? null : v.trim();
    }

    int getInt(String key, int defaultValue) {
        String v = get(key);
        return (v == null) ? defaultValue : Integer.parseInt(v);
    }

    /** Records a new PIN for the user, in memory and in the setting file. */
    synchronized void storePin(String user, String pin) throws AuthAgentException {
        setting.setProperty("user." + user + ".pin", pin);
        try (OutputStream out = new FileOutputStream(file)) {
            setting.store(out, "SecurID stand-in setting");
        } catch (IOException e) {
            throw new AuthAgentException("cannot write the SecurID setting " + file, e);
        }
    }
}
