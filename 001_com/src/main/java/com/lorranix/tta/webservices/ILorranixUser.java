package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "user" web service (document namespace
 * http://sgd.sun.com/webservices/document/user). Each method is a SOAP operation of
 * the server bean of that name, with the same arguments less its leading connection argument;
 * the server reads the argument types from here.
 */
public interface ILorranixUser {
    String lookupPrefs(String theSessionKey, String[] prefList) throws RemoteException;

    String modifyPrefs(String theSessionKey, Item[] preferences) throws RemoteException;

    String lookupUser(String sessionKey, String[] attributeArray) throws RemoteException;

    String getPasswordEntry(String theSessionKey, String password) throws RemoteException;

    String setPasswordEntry(String theSessionKey, String password, String username, String userPassword) throws RemoteException;

    String setPasswordEntryWithType(String theSessionKey, String password, String username, String userPassword, String type) throws RemoteException;

    String getSystemDefaultPasscacheScope(String notused) throws RemoteException;

    String getPasswordList(String theSessionKey) throws RemoteException;

    String verifyCredential(String username, String password) throws RemoteException;
}
