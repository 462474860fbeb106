package com.sun.sgd.directoryservices.core.auth.password;

import com.jalnotor.cid.common.Base64;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Update a password by running a stand alone process that takes commands from stdin.
 *
 * <p/>Configuration:
 * <table cellspacing="0" cellpadding="0">
 * <tr><td><strong>Control</strong></td><td>:</td><td><strong>Description</strong></td></tr>
 *     <tr><td>{@link #TTAKPASSWD_CMD}</td><td>:</td><td>Command to run.</td></tr>
 *     <tr><td>{@link #TTAKPASSWD_ENV}</td><td>:</td><td>Environment for the ttakpasswd process.</td></tr>
 *     <tr><td>{@link #TTAKPASSWD_ENCODING}</td><td>:</td><td>Character encoding to use sending and receiving messages.</td></tr>
 *
 * </table>
 * 
 */
public class TTAKPasswdUpdater extends PasswordUpdater {
    /** control: Command to run. */
    public static final String TTAKPASSWD_CMD = "auth.password.TTAKPASSWD_CMD";
    /** control: Environment for the ttakpasswd process. */
    public static final String TTAKPASSWD_ENV = "auth.password.TTAKPASSWD_ENV";
    /** control: Character encoding to use sending and receiving messages. */
    public static final String TTAKPASSWD_ENCODING = "auth.password.TTAKPASSWD_ENCODING";

    /** Reply line prefix for a log message. */
    private static final String REPLY_LOG = "log_msg";
    /** Reply line prefix for an error message. */
    private static final String REPLY_ERROR = "log_error";
    /** Reply line prefix for a result code. */
    private static final String REPLY_CODE = "code";
    /** Reply line prefix for debug information. */
    private static final String REPLY_DEBUG = "debug";
    /** Key used to indicate the type of message being sent */
    private static final String COMMAND = "cmd";
    /** Command for changing or setting a users password */
    private static final String CMD_CHANGEPW = "passwd";
    /** Key for passing a userPrincipalName to ttakpasswd */
    private static final String PARAM_UPN = "upn";
    /** Key for passing password to ttakpasswd */
    private static final String PARAM_PASSWD = "password";
    /** Key for passing new password to ttakpasswd */
    private static final String PARAM_NEWPASSWD = "newpassword";

    /** Long lived process for talking to ttakpasswd */
    private static Process ttakpasswdProcess = null;
    /** Used to read from stdout of ttakpasswd, one message at a time */
    private static BufferedReader reader = null;
    /** Thread safety around ttakpasswd process objects */
    private static final Object ttakpasswdLock = new Object();


    /** Default constructor */
    public TTAKPasswdUpdater() {
        super();
    }
    
    public TTAKPasswdUpdater(final DirectoryControls controls) {
        this.controls = controls;
    }
    
    
    /** Constructor taking the controls from the user manager's service */
    public TTAKPasswdUpdater(final UserManager userManager) throws DirectoryServiceException {
        super(userManager);
    }

    /**
     * Get the command for running {@code ttakpasswd}
     * @return The command to start ttakpasswd
     * @throws DirectoryServiceException 
     */
    protected String getStartCommand() throws DirectoryServiceException {
        return controls.contains(TTAKPASSWD_CMD) ? controls.getStringValue(TTAKPASSWD_CMD, 0) : "ttakpasswd";
    }

    /**
     * Get the environment for the running ttakpasswd process.
     * @return Array of environment strings.
     * @throws DirectoryServiceException 
     */
    protected String[] getProcessEnv() throws DirectoryServiceException {
        return controls.contains(TTAKPASSWD_ENV) ? controls.getStringValues(TTAKPASSWD_ENV) : null;
    }

    /**
     * Get the character encoding to use for all messages to ttakpasswd.
     * @return character encoding, like UTF8.
     * @throws DirectoryServiceException 
     */
    protected String getEncoding() throws DirectoryServiceException {
        return controls.contains(TTAKPASSWD_ENCODING) ? controls.getStringValue(TTAKPASSWD_ENCODING, 0) : "UTF8";
    }

    /**
     * Start ttakpasswd
     * @throws IOException 
     * @throws DirectoryServiceException 
     */
    private void startProcess() throws IOException, DirectoryServiceException {
        // The process and reader are static, so every instance shares one ttakpasswd process, and
        // all access goes through this lock.
        synchronized (ttakpasswdLock) {
            if (!connected()) {
                // A null environment makes the child inherit this process's environment. The
                // command string is split on whitespace into arguments.
                ttakpasswdProcess = Runtime.getRuntime().exec(getStartCommand(), getProcessEnv());
                // This catches a process that has already exited by the time it is checked. A
                // later exit shows up in connected() on the next send.
                if (!connected()) {
                    final DirectoryResponse res = new DirectoryResponse(Codes.TTAKPASSWD_START_FAILED, controls);
                    throw new ConnectionException("ttakpasswd failed to start", res);
                }
                // The reader decodes with getEncoding().
                reader = new BufferedReader(new InputStreamReader(ttakpasswdProcess.getInputStream(), getEncoding()));
                // read startup log messages
                final StringBuilder startupMessages = new StringBuilder();
                // The loop blocks until at least one character arrives, then drains only what is
                // already buffered. Startup output that arrives later is left for getReply to read
                // as unparsed lines.
                while (reader.ready() || startupMessages.length() == 0) {
                    final int c = reader.read();
                    // A read of -1 means the child closed stdout before sending any startup text.
                    if (c == -1) {
                        Logger.FINE.log(this, "input stream closed on startup ({0}) read: {1}",
                                new Object[]{Integer.valueOf(c), startupMessages.toString()});
                        final DirectoryResponse res = new DirectoryResponse(controls);
                        throw new ConnectionException("ttakpasswd input stream closed on startup (-1)", res);
                    }
                    startupMessages.append((char) c);
                }
                Logger.FINEST.log(this, "ttakpasswd startup : {0}", startupMessages.toString());
            }
        }
    }

    /**
     * Is the process running?
     * @return True if it is running
     */
    private static boolean connected() {
        // exitValue throws IllegalThreadStateException while the process is still running, which
        // is how liveness is tested. Once the process has exited, the field is cleared so the next
        // send starts a new process.
        synchronized (ttakpasswdLock) {
            if (ttakpasswdProcess == null) {
                return false;
            }
            try {
                final int code = ttakpasswdProcess.exitValue();
                Logger.FINE.log(TTAKPasswdUpdater.class, "ttakpasswd exited with code {0}", Integer.valueOf(code));
                if (reader != null) {
                    closeQuietly(reader);
                }
                closeQuietly(ttakpasswdProcess.getInputStream());
                closeQuietly(ttakpasswdProcess.getOutputStream());
                closeQuietly(ttakpasswdProcess.getErrorStream());
                reader = null;
                ttakpasswdProcess = null;
            } catch (IllegalThreadStateException itse) {
                Logger.FINEST.log(TTAKPasswdUpdater.class, "ttakpasswd connected");
                return true;
            }
            return false;
        }
    }

    /**
     * Close a stream, logging any failure.
     * @param c stream to close
     */
    private static void closeQuietly(final Closeable c) {
        try {
            c.close();
        } catch (IOException ioe) {
            Logger.FINEST.log(TTAKPasswdUpdater.class, "ttakpasswd stream close failed: {0}", ioe);
        }
    }

    /**
     * Send a message to the ttakpasswd process, start it if needed
     * @param cmd command
     * @param args command args
     * @return response
     * @throws IOException
     * @throws DirectoryServiceException 
     */
    private TTAKPasswdResponse send(final String cmd, final LinkedHashMap<String, Object> args) throws IOException, DirectoryServiceException {
        synchronized (ttakpasswdLock) {
            // The process is started lazily and restarted after it exits.
            if (!connected()) {
                startProcess();
            }
            final StringBuilder message = new StringBuilder();
            message.append(COMMAND);
            message.append("=");
            message.append(cmd);

            // LinkedHashMap keeps insertion order, so arguments go out as upn, password,
            // newpassword. Example: "cmd=passwd upn=... password=... newpassword=...".
            for (final Map.Entry<String, Object> entry : args.entrySet()) {
                message.append(" ");
                message.append(entry.getKey());
                message.append("=");

                final Object val = entry.getValue();
                // Values are Base64-encoded so that spaces or '=' inside them cannot break the
                // space-separated key=value format. A value that is null or of another type is
                // sent as an empty value.
                if (val instanceof String) {
                    message.append(encode(((String) val).getBytes(getEncoding())));
                } else if (val instanceof char[]) {
                    message.append(encode(new String((char[]) val).getBytes(getEncoding())));
                }
            }
            // Each message ends with "\n\r".
            message.append("\n\r");
            ttakpasswdProcess.getOutputStream().write(message.toString().getBytes(getEncoding()));
            ttakpasswdProcess.getOutputStream().flush();
            // The reply is read while the lock is still held, so each reply pairs with the request
            // just sent.
            return getReply();
        }
    }

    /**
     * {@link com.jalnotor.cid.common.Base64} encode the provided bytes if the command run by this class is not a "test" version.
     * @param plain bytes to encode
     * @return the plain text if the start command ends with " test", otherwise the Base64 encoding.
     * @throws DirectoryServiceException
     * @throws UnsupportedEncodingException
     */
    private String encode(final byte[] plain) throws DirectoryServiceException, UnsupportedEncodingException {
        // Values go unencoded only when the start command ends in " test".
        return getStartCommand().endsWith(" test") ? new String(plain, getEncoding()) : Base64.encode(plain);
    }

    /**
     * Get a response from ttakpasword
     * @return The responsefor the command the most recently sent.
     * @throws DirectoryServiceException 
     * @throws IOException 
     */
    private TTAKPasswdResponse getReply() throws DirectoryServiceException, IOException {
        String line;
        TTAKPasswdResponse response = null;
        if (!connected()) {
            final DirectoryResponse res = new DirectoryResponse(Codes.TTAKPASSWD_NOT_CONNECTED, controls);
            throw new ConnectionException("failed to getReply() from ttakpasswd, not connected", res);
        }
        // Debug, log and error lines are consumed until the first code line. Reading stops either
        // at that line or when the stream ends.
        while ((line = reader.readLine()) != null) {
            Logger.FINEST.log(this, "Got response from ttakpasswd: {0}", line);
            if (line.startsWith(REPLY_CODE + "=")) {
                if (response == null) {
                    response = new TTAKPasswdResponse();
                }
                // "code=3 Done" gives code 3 and message "Done". A message containing spaces
                // is kept whole as the second part.
                final String [] parts = line.split(" ", 2);
                // A non-numeric code throws NumberFormatException, which is not caught here.
                response.setCode(Integer.parseInt(parts[0].replace(REPLY_CODE + "=", "")));
                if (parts.length == 2) {
                    response.setResponseMessage(parts[1]);
                }
                break;
            } else if (line.startsWith(REPLY_DEBUG)) {
                Logger.FINER.log(this, "ttakpasswd DEBUG : {0}", line);
            } else if (line.startsWith(REPLY_LOG)) {
                Logger.FINER.log(this, "ttakpasswd says : {0}", line.replace(REPLY_LOG + "= ", ""));
            } else if (line.startsWith(REPLY_ERROR)) {
                final String error = line.replace(REPLY_ERROR + "=", "");
                Logger.FINE.log(this, "ttakpasswd error : {0}", error);
                if (response == null) {
                    response = new TTAKPasswdResponse();
                }
                response.setError(error);
            } else {
                Logger.FINE.log(this, "Failed to parse ttakpasword message : {0}", line);
            }
        }
        // If the stream ends with no code or error line, null is returned, unless the process is
        // gone, in which case this throws.
        if (response == null) {
            if (!connected()) {
                final DirectoryResponse res = new DirectoryResponse(Codes.TTAKPASSWD_NOT_CONNECTED, controls);
                throw new ConnectionException("No reply from ttakpasswd, not connected", res);
            }
            Logger.FINE.log(this, "No reply from ttakpasswd");
        }
        return response;
    }

    /** {@inheritDoc} */
    public DirectoryResponse updatePassword(final Credential credential, final DirectoryControls controls) throws DirectoryServiceException {
        TTAKPasswdResponse ttakResponse = null;
        try {
            final LinkedHashMap<String, Object> args = new LinkedHashMap<String, Object>();
            final String domain = credential.getDomain();
            if (domain == null) {
                args.put(PARAM_UPN, credential.getUser());
            } else {
                args.put(PARAM_UPN, credential.getUser() + "@" + domain.toUpperCase());
            }
            args.put(PARAM_PASSWD, credential.getPassword());
            args.put(PARAM_NEWPASSWD, credential.getNewPassword());
            ttakResponse = send(CMD_CHANGEPW, args);
        } catch (IOException ioe) {
            final DirectoryResponse res = new DirectoryResponse(Codes.TTAKPASSWD_IO_EX, controls);
            Logger.throwing(this, "Failed to change password for {0} : {1}", new Object[]{credential, ioe});
            throw new PasswordUpdateException(res, credential, ioe, "ttakpasswd I/O failed");
        } catch (NamingException ne) {
            final DirectoryResponse res = new DirectoryResponse(Codes.PWD_UPDATE_FAILED, controls);
            Logger.throwing(this, "Failed to change password for {0} : {1}", new Object[]{credential, ne});
            throw new PasswordUpdateException(res, credential, ne, "ttakpasswd failed");
        }
        // A null reply, or one with only an error line, ends up as 321 through getResponse.
        final DirectoryResponse resp = getResponse(ttakResponse);
        if (ttakResponse != null) {
            resp.addResultData("response.DESCRIPTION", ttakResponse.getMessage());
        }
        return resp;
    }

    /**
     * Gets a GSS response from ttakpasswd results
     * @param response the ttakpasswd reply, may be null
     * @return The response sent back to the caller
     */
    private DirectoryResponse getResponse(final TTAKPasswdResponse response) {
        // NO_CODE is negative, so a reply that had an error but no code falls back to 321, as does
        // any code outside the table.
        if (response == null || response.getCode() < 0 || response.getCode() >= KPasswdUpdater.RESPONSE_CODES.length) {
            return new DirectoryResponse(Codes.PWD_UPDATE_FAILED);
        }
        return new DirectoryResponse(KPasswdUpdater.RESPONSE_CODES[response.getCode()]);
    }

    /**
     * A reply from <code>ttakpasswd</code>.
     */
    private static class TTAKPasswdResponse {
        /** Represents an absence of a return code. */
        public static final int NO_CODE = 0x80000000;

        /** Return code. */
        int code = NO_CODE;
        /** Message. */
        String response = null;
        /** Error. */
        String error = null;

        /**
         * Set the ttakpasswd error message. 
         * @param errorMessage description of the error test.
         */
        void setError(final String errorMessage) {
            error = errorMessage;
        }

        /**
         * Set the ttakpasswd return code.
         * @param code return code.
         */
        void setCode(final int code) {
            this.code = code;
        }

        /**
         * Set the ttakpasswd response message text.
         * @param message response text.
         */
        void setResponseMessage(final String message) {
            response = message;
        }

        /**
         * Get the ttakpasswd return code.
         * @return return code.
         */
        int getCode() {
            return code;
        }

        /**
         * Get the response message.
         * @return message text.
         */
        String getMessage() {
            return response;
        }

        /**
         * Whether we have error text.
         * @return if error message text has been set.
         */
        boolean hasError() {
            return error != null;
        }

        /**
         * Get the error text.
         * @return error message text.
         */
        String getError() {
            return error;
        }

        /**
         * Format instance as a string.
         * @return String of this.
         */
        @Override
        public String toString() {
            // Error text appears only here; getResponse does not report it.
            return "TTAKPasswdResponse (" + code + ")" + (response != null ? " " + response : "") + (error != null ? " ERROR: " + error : "");
        }

    }
}
