/*
 * Exposes the server's key store as a flat naming context. Looking up a name returns the key
 * stored under that alias, and binding a name writes a key entry under that alias, then saves the
 * whole store to the server's key file. Both paths get the store from the basic server policy
 * singleton, so they work on the same store. The empty name stands for the context itself: lookup
 * returns a copy, and its attributes report object class "top".
 */
package com.jalnotor.tta.common.jndi.provider.keystore;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.FlatContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class KeyContext extends FlatContext {

    public KeyContext(KeyContext keyContext) throws NamingException {
        super(keyContext);
    }

    public KeyContext(Hashtable env) throws NamingException {
        super(env);
    }

    protected Object f_lookupLink(FlatName name, Continuation continuation) throws NamingException {
        if (isEmpty(name))
            return copy();

        try {
            // A missing alias yields null from getKey; a recovery failure is reported as a
            // NamingException.
            return BasicServerPolicy.getBasicServerPolicy().getKeyStore().getKey(name.toString(), null);
        } catch (GeneralSecurityException e) {
            throw namingException("Unable to retrieve key " + name, e);
        }
    }

    protected Attributes f_getAttributes(FlatName name, String attrIds[], Continuation continuation)
            throws NamingException {
        // Only the context itself gets an object class attribute; every key name gets an empty
        // attribute set, and the requested attribute ids are ignored.
        if (isEmpty(name))
            return new BasicAttributes(AttributeNames.LCOBJECTCLASS, "top", true);
        else
            return new BasicAttributes();
    }

    /**
     * The supplied attributes are dropped and binding goes through the plain form.
     */
    protected void f_bind(FlatName name, Object object, Attributes attributes, Continuation continuation)
            throws NamingException {
        f_bind(name, object, continuation);
    }

    protected void f_bind(FlatName name, Object object, Continuation continuation) throws NamingException {
        FileOutputStream fos = null;
        try {
            KeyStore keyStore = BasicServerPolicy.getBasicServerPolicy().getKeyStore();
            // The key is stored with a null password and no certificate chain; an object that is
            // not a Key fails this cast and is reported as a NamingException below.
            keyStore.setKeyEntry(name.toString(), (Key) object, null, null);
            // Writing the whole store after each bind keeps the key file matching the in-memory
            // store.
            fos = new FileOutputStream(BasicServerPolicy.getBasicServerPolicy().getKeyFile());
            keyStore.store(fos, null);
        } catch (GeneralSecurityException e) {
            // failures to store the key are reported as a NamingException
            throw namingException("Unable to store key " + name, e);
        } catch (ClassCastException e) {
            throw namingException("Object bound to " + name + " is not a key", e);
        } catch (IOException e) {
            throw namingException("Unable to write key file for " + name, e);
        } finally {
            // The stream is closed whether or not storing succeeded.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Keeps the original exception as the root cause, so callers see only naming errors.
     */
    private static NamingException namingException(String message, Exception cause) {
        NamingException ne = new NamingException(message);
        ne.setRootCause(cause);
        return ne;
    }

    /**
     * The context reports the global admin policy as its authorization policy.
     */
    protected IAuthPolicy getAuthPolicy() throws NamingException {
        return GlobalAdminPolicy.GLOBALADMIN_POLICY;
    }
}
