package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "externalauth" web service (document namespace
 * http://sgd.sun.com/webservices/document/externalauth): the authentication operations of the
 * webtopsession bean, which the server adds to that service's operations.
 */
public interface ILorranixExternalAuth {
    String authenticate(String username, String password, String clientId, String preferredLanguage) throws RemoteException;

    String authenticateExt(String username, String password, String clientId, String preferredLanguage, Item[] authAttrs, Item[] loginFeatures) throws RemoteException;
}
