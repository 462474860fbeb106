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
     * The user name and context are copied across, even as null values, and the login auth set is
     * removed from the target.
     */
    protected void mungeEnvironment(Hashtable toEnv, Hashtable fromEnv) { 

        toEnv.put("java.naming.user.name", 
            fromEnv.get("java.naming.user.name"));
        toEnv.put("java.naming.user.context", 
            fromEnv.get("java.naming.user.context"));
        toEnv.remove
	    ("com.jalnotor.tta.server.login.auth.set");
    }   
}
