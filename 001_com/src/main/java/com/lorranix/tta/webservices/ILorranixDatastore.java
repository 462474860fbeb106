package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "datastore" web service (document namespace
 * http://sgd.sun.com/webservices/document/datastore). Each method is a SOAP operation of
 * the server bean of that name, with the same arguments less its leading connection argument;
 * the server reads the argument types from here.
 */
public interface ILorranixDatastore {
    String create(String skid, String object, Item[] attrs) throws RemoteException;

    String deleteObjects(String skid, String[] objects, boolean recurse) throws RemoteException;

    String delete(String skid, String object, boolean recurse) throws RemoteException;

    String lookup(String skid, String object, String[] attrs) throws RemoteException;

    String modifyReplace(String skid, String object, Item[] mods) throws RemoteException;

    String modify(String skid, String object, Item[] mods, String operation) throws RemoteException;

    String search(String skid, String object, String[] attrs, String searchSpec, String scope) throws RemoteException;

    String count(String skid, String object, String searchSpec, String scope) throws RemoteException;

    String rename(String skid, String oldName, String newName) throws RemoteException;

    String searchStart(String skid, String object, String[] attrs, String searchSpec, String scope, int maxResults, String sessionId) throws RemoteException;

    String searchNext(String skid, String searchId, int maxResults) throws RemoteException;

    String searchEnd(String skid, String searchId) throws RemoteException;
}
