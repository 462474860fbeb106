package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "emulatorsession" web service (document namespace
 * http://sgd.sun.com/webservices/document/emulatorsession). Each method is a SOAP operation of
 * the server bean of that name, with the same arguments less its leading connection argument;
 * the server reads the argument types from here.
 */
public interface ILorranixEmulatorSession {
    String endSessions(String is, String[] emulatorsessionidarray_optional) throws RemoteException;

    String endSession(String is, String emulatorsessionid) throws RemoteException;

    String lookupSessions(String a1, String[] emulatorsessionidarray_optional, String[] emulatorsessionattrarray_optional) throws RemoteException;

    String resumeSession(String admin_token, String emulatorsessionid) throws RemoteException;

    String resumeSessionInPlace(String admin_token, String emulatorsessionid, String helperid_optional) throws RemoteException;

    String search(String admin_token, String is, String[] emulatorsessionattrarray_optional) throws RemoteException;

    String adminCount(String is, String is2) throws RemoteException;

    String startSession(String admin_token, String application, Item[] options_optional) throws RemoteException;

    String startSessionInPlace(String admin_token, String application, String helperid_optional, Item[] options_optional) throws RemoteException;

    String suspendSession(String is, String emulatorsessionid) throws RemoteException;

    String adminSearchStart(String requestType, String is, String[] emulatorsessionattrarray_optional, int pageSize, String a4) throws RemoteException;

    String adminSearchNext(String requestType, String searchID, int pageSize) throws RemoteException;

    String adminSearchEnd(String requestType, String searchID) throws RemoteException;

    String openXPE(String a1, String application, Item[] options_optional) throws RemoteException;

    String openPE(String admin_token, String application, Item[] options_optional) throws RemoteException;
}
