package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "print" web service (document namespace
 * http://sgd.sun.com/webservices/document/print). Each method is a SOAP operation of
 * the server bean of that name, with the same arguments less its leading connection argument;
 * the server reads the argument types from here.
 */
public interface ILorranixPrint {
    String countJobs(String soapSessionID) throws RemoteException;

    String cancelAllJobs(String soapSessionID) throws RemoteException;

    String cancelJobs(String soapSessionID, String[] printFileName) throws RemoteException;

    String lookupJobs(String soapSessionID, String[] printFileName, String[] desiredAttributes) throws RemoteException;

    String printAllJobs(String soapSessionID) throws RemoteException;

    String printJobs(String soapSessionID, String[] printFileName) throws RemoteException;

    String search(String soapSessionID, String searchSpec, String[] desiredAttributes) throws RemoteException;

    String adminCount(String soapSessionID, String searchSpec) throws RemoteException;

    String adminSearchStart(String soapSessionID, String searchSpec, String[] desiredAttributes, int maxLimit, String type) throws RemoteException;

    String adminSearchNext(String soapSessionID, String searchID, int maxLimit) throws RemoteException;

    String adminSearchEnd(String soapSessionID, String searchID) throws RemoteException;

    String openPPE(String soapSessionID, String jobName) throws RemoteException;
}
