/*
 * Fetches the single sign-on URL on first use and caches it for the life of the class. The utility
 * service's initSSO response is parsed, and the first value of its SSO_URL attribute is kept. The
 * method is synchronized, so concurrent first callers make one remote call. After a
 * RemoteException the field stays null and null is returned, so the next call tries again.
 */
package com.lorranix.tta.webservices.client.events;

import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.rmi.RemoteException;

public class SSOData {
    private static String ssoUrl;
	
    static public synchronized String getSSOUrl() {
        if (SSOData.ssoUrl == null) {
            try {
                String response = ServiceLocatorHolder.getLocator().getUtility().initSSO();
                ResponseParser parser = new ResponseParser();
                SSOData.ssoUrl = parser.parse(response).getAttribute("SSO_URL")[0];
            }
            catch (RemoteException exc) {
                exc.printStackTrace();
            }
        }
        return ssoUrl;
    }
}
