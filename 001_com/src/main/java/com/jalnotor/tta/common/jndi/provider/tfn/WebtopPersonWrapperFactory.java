package com.jalnotor.tta.common.jndi.provider.tfn;

import java.util.Hashtable;

/**
 * <CODE>WebtopPersonWrapperFactory</CODE> derives from 
 * <code>PersonWrapperFactory</code> in order to overide the
 * mungeEnvironment method to handle the user name and context
 * properties.
 */

public class WebtopPersonWrapperFactory 
    extends PersonWrapperFactory {

    /**
     * The user name and context are copied across, a missing value clearing the target entry, and
     * the login auth set is removed from the target.
     */
    protected void mungeEnvironment(Hashtable toEnv, Hashtable fromEnv) { 

        copyEntry(toEnv, fromEnv, "java.naming.user.name");
        copyEntry(toEnv, fromEnv, "java.naming.user.context");
        toEnv.remove
	    ("com.jalnotor.tta.server.login.auth.set");
    }   

    private static void copyEntry(Hashtable toEnv, Hashtable fromEnv, String key) {
        Object value = fromEnv.get(key);
        if (value != null) {
            toEnv.put(key, value);
        } else {
            toEnv.remove(key);
        }
    }
}
