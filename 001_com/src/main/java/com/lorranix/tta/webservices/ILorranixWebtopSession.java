/*
 * Declares the webtopsession service's operations for a SOAPPort proxy, which sends each call to
 * that service's endpoint and namespace as arg0, arg1 and so on, and returns the text of the
 * answer's return element or null. The boolean and int parameters are written with toString, so
 * true and 30 go as the text "true" and "30". Most methods take a message id first; the
 * authentication, session identity, token and cookie methods do not. authenticate and
 * authenticateExt match ILorranixExternalAuth, but called through this interface they go to the
 * webtopsession endpoint.
 */
package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "webtopsession" web service (document namespace
 * http://sgd.sun.com/webservices/document/webtopsession). Each method is a SOAP operation of
 * the server bean of that name, with the same arguments less its leading connection argument;
 * the server reads the argument types from here.
 */
public interface ILorranixWebtopSession {
    String endSession(String messageId, boolean logoutAll) throws RemoteException;

    String endMultiViewSession(String messageId) throws RemoteException;

    String restart(String messageId, String loginResponse) throws RemoteException;

    String lookupSession(String messageId, String[] desiredAttributes) throws RemoteException;

    /**
     * Each Item goes as its own arg2 element holding a key child and, only when the value is not
     * null, a value child with the value's toString text.
     */
    String modifySessionWithSignedData(String messageId, String signedData, Item[] items, String clientAddress) throws RemoteException;

    String modifySession(String messageId, Item[] items, String attributeType) throws RemoteException;

    String authenticateWithSignedData(String signedData, Item[] compressedSignature, String clientId, String preferredLanguage) throws RemoteException;

    String refreshClientInfo(String messageId) throws RemoteException;

    String refreshClientInfoEx(String messageId, String[] capabilityRequests) throws RemoteException;

    String setTCCConfiguration(String messageId, String userAgent, String tccBase, String tccVersion, String helperType) throws RemoteException;

    String setTCCConfigurationOverrides(String messageId, String userAgent, String tccBase, String tccVersion, String helperType, Item[] tccAttribOverrides) throws RemoteException;

    /**
     * methodParams is one String, sent as arg3 with no further encoding.
     */
    String startTCC(String messageId, String className, String methodName, String methodParams) throws RemoteException;

    String getSessionToken(String sessionCookie) throws RemoteException;

    String getSessionCookie(String token) throws RemoteException;

    String authenticate(String username, String password, String clientId, String preferredLanguage) throws RemoteException;

    String setSessionIdentity(String username, String clientId, String preferredLanguage) throws RemoteException;

    String authenticateExt(String username, String password, String clientId, String preferredLanguage, Item[] authAttrs, Item[] loginFeatures) throws RemoteException;

    String createView(String messageId, boolean join) throws RemoteException;

    String associateTCC(String messageId, String viewId) throws RemoteException;

    /**
     * An empty sessions array sends one empty arg1 element, and force follows as arg2.
     */
    String adminEndSessions(String messageId, String[] sessions, boolean force) throws RemoteException;

    String adminEndSession(String messageId, String sessionId, boolean force) throws RemoteException;

    String adminLookupSession(String messageId, String sessionId, String[] desiredAttributes) throws RemoteException;

    String adminSearchSession(String messageId, String searchSpec, String[] desiredAttributes) throws RemoteException;

    String adminCount(String messageId, String searchSpec) throws RemoteException;

    /**
     * timeLimit is written as decimal text in arg3, after the desired attributes repeated as arg2.
     */
    String adminSearchStart(String messageId, String searchSpec, String[] desiredAttributes, int timeLimit, String searchId) throws RemoteException;

    String adminSearchNext(String messageId, String searchId, int timeLimit) throws RemoteException;

    String adminSearchEnd(String messageId, String searchId) throws RemoteException;

    String adminGetSessionPEInfo(String messageId, String sessionId) throws RemoteException;

    String openCPE(String messageId, String channelType) throws RemoteException;

    /**
     * The devices entries repeat as arg2 after the clientAttributes items in arg1, and port is
     * sent as decimal text in arg3.
     */
    String clientInit(String messageID, Item[] clientAttributes, String[] devices, int port) throws RemoteException;

    String updateClientCapabilities(String messageId, Item[] clientCapabilities, String[] devices) throws RemoteException;
}
