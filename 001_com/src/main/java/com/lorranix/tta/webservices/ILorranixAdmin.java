package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "admin" web service (document namespace
 * http://sgd.sun.com/webservices/document/admin). Each method is a SOAP operation of
 * the server bean of that name, with the same arguments less its leading connection argument;
 * the server reads the argument types from here.
 */
public interface ILorranixAdmin {
    String runCommand(String emuidentifier, String componentCommand, String subCommand, String[] arguments) throws RemoteException;
}
