package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "application" web service (document namespace
 * http://sgd.sun.com/webservices/document/application): the applications assigned to the
 * session's user. Each method is a SOAP operation of the server bean of that name, with the same
 * arguments less its leading connection argument; the server reads the argument types from here.
 */
public interface ILorranixApplication {
    String listAll(String userNDS) throws RemoteException;
}
