/*
 * Declares the event service's operations for a dynamic proxy whose SOAPPort handler posts each
 * call as a SOAP request named after the method, with the arguments sent in order as arg0, arg1
 * and so on. Every result is the text of the answer's return element, or null when the answer has
 * no body element or no return element. Faults and transport failures arrive as TTAException. All
 * admin methods take a peer session id first, and every other method except
 * createManagedEventConnection takes additionalRoles first.
 */
package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

/**
 * Client interface of the "event" web service (document namespace
 * http://sgd.sun.com/webservices/document/event). Each method is a SOAP operation of
 * the server bean of that name, with the same arguments less its leading connection argument;
 * the server reads the argument types from here.
 */
public interface ILorranixEvent {
    String deregisterAllEventListeners(String additionalRoles) throws RemoteException;

    /**
     * Each id becomes its own arg1 element, and an empty array is sent as a single empty arg1
     * element.
     */
    String deregisterEventListeners(String additionalRoles, String[] eventListenerIds) throws RemoteException;

    String deregisterNamedEventListeners(String additionalRoles, String[] eventNames) throws RemoteException;

    String fireEvent(String additionalRoles, String eventName, String eventData) throws RemoteException;

    String listEventListeners(String additionalRoles) throws RemoteException;

    /**
     * All five arguments are Strings sent by position as arg0 to arg4, so swapping destination,
     * target or eventListenerId still compiles but sends each value under the wrong element.
     */
    String registerClientSideEventListener(String additionalRoles, String destination, String target, String eventListenerId, String sessionLifeCycle) throws RemoteException;

    String registerServerSideEventListener(String additionalRoles, String destination, String target, String eventListenerId, String serverSessionLifeCycle) throws RemoteException;

    String registerTCCEventListener(String additionalRoles, String destination) throws RemoteException;

    String sendClientSideMessage(String additionalRoles, String eventName, String eventData, String helperType, String pathOfJavascriptMessageFunction) throws RemoteException;

    String sendServerSideMessage(String additionalRoles, String eventName, String serverMessage, String serverLifeCycle, String pathOfServerSideMessageHandler) throws RemoteException;

    String startClientSideListener(String additionalRoles, String eventName) throws RemoteException;

    String adminDeregisterAllEventListeners(String peerSessionId, String sessionIdFilter) throws RemoteException;

    /**
     * sessionIdFilter is arg1 here, yet it is the last argument of adminFireEvent,
     * adminBroadcastClientSideMessage and adminSendServerSideMessage.
     */
    String adminDeregisterEventListeners(String peerSessionId, String sessionIdFilter, String[] eventListenerIds) throws RemoteException;

    String adminDeregisterNamedEventListeners(String peerSessionId, String sessionIdFilter, String[] eventNames) throws RemoteException;

    String adminFireEvent(String peerSessionId, String eventName, String eventData, String sessionIdFilter) throws RemoteException;

    String adminListEventListeners(String peerSessionId, String sessionIdFilter) throws RemoteException;

    String adminSendClientSideMessage(String peerSessionId, String sessionIdFilter, String eventName, String eventData, String eventTimeout, String pathOfJavaScriptFunction) throws RemoteException;

    String adminBroadcastClientSideMessage(String peerSessionId, String eventName, String eventData, String pathOfJavaScriptFunction, String sessionIdFilter) throws RemoteException;

    String adminSendServerSideMessage(String peerSessionId, String messageName, String messageParameters, String serverLifeCycle, String messagePath, String sessionIdFilter) throws RemoteException;

    String startManagedEventListener(String additionalRoles, String objectName, String minionURL) throws RemoteException;

    /**
     * Its only argument, the minion URL, is sent as arg0.
     */
    String createManagedEventConnection(String minionURL) throws RemoteException;

    /**
     * Element names follow the parameter index, not the element count: three view ids give three
     * arg2 elements, and eventAttribute is still arg3.
     */
    String registerManagedEventListener(String additionalRoles, String dataServiceAdaptorId, String[] viewIds, String eventAttribute, String uniqueFilterValue, String pathOfServerSideMessageHandler) throws RemoteException;

    String deregisterAllManagedEventListeners(String additionalRoles, String objectName) throws RemoteException;

    String getWebsocketEventConnectionData(String additionalRoles, String eventName) throws RemoteException;

    String registerWebsocketEventListener(String additionalRoles, String eventName, String serverMethod, String serverModule, String dataMap) throws RemoteException;
}
