package com.lorranix.tta.webservices;

import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;

/**
 * Holds the service locator shared by the web service clients of this process. Until one is set,
 * a locator with the default base URL is made on first use.
 */
public class ServiceLocatorHolder {
    private static IServiceLocator locator;

    public static synchronized IServiceLocator getLocator() {
        if (locator == null) {
            locator = new ServiceLocator();
        }
        return locator;
    }

    public static synchronized void setLocator(IServiceLocator l) {
        locator = l;
    }
}
