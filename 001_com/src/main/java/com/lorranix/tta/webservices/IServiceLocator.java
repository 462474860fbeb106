package com.lorranix.tta.webservices;

import java.net.URL;

/**
 * Hands out the client ports of the web services. Each port sends its calls to the URL that was
 * set for its interface.
 */
public interface IServiceLocator {
    /**
     * Points the port of the named service interface at the given endpoint.
     *
     * @param serviceInterface the fully qualified name of one of the ILorranix* interfaces
     */
    void setPort(String serviceInterface, URL endpoint);

    ILorranixAdmin getAdmin();

    ILorranixAppServer getAppServer();

    ILorranixApplication getApplication();

    ILorranixDatastore getDatastore();

    ILorranixEmulatorSession getEmulatorSession();

    ILorranixUtility getUtility();

    ILorranixWebtopSession getWebtopSession();
}
