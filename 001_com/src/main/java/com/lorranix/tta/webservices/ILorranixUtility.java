package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "utility" web service (document namespace
 * http://sgd.sun.com/webservices/document/utility). Each method is a SOAP operation of
 * the server bean of that name, with the same arguments less its leading connection argument;
 * the server reads the argument types from here.
 */
public interface ILorranixUtility {
    String initSSO() throws RemoteException;

    String sendKeepAlive(String obj) throws RemoteException;

    ResponseObject[] sendBatchRequest(String sessionId, RequestObject[] batchRequest) throws RemoteException;

    String passcacheMigrate(String sessionId, String sourcePasscache, String destPasscache) throws RemoteException;

    String adminSearchStart(String sessionId, String rootName, String[] attributeNames, String searchSpec, String scope, String nameFilter, int maxResults, String searchId) throws RemoteException;

    String adminSearchNext(String sessionId, String searchId, int maxResults) throws RemoteException;

    String adminSearchEnd(String sessionId, String searchId) throws RemoteException;
}
