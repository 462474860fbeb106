package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "appserver" web service (document namespace
 * http://sgd.sun.com/webservices/document/appserver): the virtual machines of the OVM and
 * VirtualBox hosts in o=appservers. Each method is a SOAP operation of the server bean of that
 * name, with the same arguments less its leading connection argument; the server reads the
 * argument types from here.
 */
public interface ILorranixAppServer {
    String status(String emuidentifier, String appServerInfo, String resourceId) throws RemoteException;

    String requestFor(String emuidentifier, String route, Item[] items) throws RemoteException;
}
