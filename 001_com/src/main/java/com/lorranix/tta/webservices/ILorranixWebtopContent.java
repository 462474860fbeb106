package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "webtopcontent" web service (document namespace
 * http://sgd.sun.com/webservices/document/webtopcontent). Each method is a SOAP operation of
 * the server bean of that name, with the same arguments less its leading connection argument;
 * the server reads the argument types from here.
 */
public interface ILorranixWebtopContent {
    String lookupWebtopItems(String unused, String[] objectNames, String[] attrs) throws RemoteException;

    String searchWebtopContent(String unused, String spec, String[] attributes) throws RemoteException;

    String searchWebtopContentHierarchy(String unused, String spec, String[] attributes, String[] from) throws RemoteException;
}
