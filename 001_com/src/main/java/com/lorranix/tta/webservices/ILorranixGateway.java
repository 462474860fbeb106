package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "gateway" web service (document namespace
 * http://sgd.sun.com/webservices/document/gateway). Each method is a SOAP operation of
 * the server bean of that name, with the same arguments less its leading connection argument;
 * the server reads the argument types from here.
 */
public interface ILorranixGateway {
    String queryToken(String token) throws RemoteException;
}
