/*
 * Declares the operations on webtop sessions: counting and listing them, creating one when a user
 * logs in, logging out, purging, terminating, and mapping client IDs to sessions. SOAP callers are
 * checked through setSOAPSession and checkSOAPSessionId. Only terminateWebtopSession and
 * webtopListen declare NamingException.
 */
package com.jalnotor.tta.server.sessions;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.Candidate;

import java.util.Enumeration;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public interface IWebtopSessionModel {

    int getNumberOfSessions();

    Enumeration listSessions();

    void purgeWebtopSession(IServerPolicy policy, String key, String usrName);

    boolean grabWebtopSession(String oldCookie);

    WebtopSessionObject modifySession(WebtopSessionObject webtopSessionObject);

    SessionObject getSession(String s);

    void terminateWebtopSession(String policy, boolean force) throws NamingException;

    /**
     * The add, get and remove client ID methods all take the client ID together with the user ID.
     * getClientIdSession returns the matching strings as a list.
     */
    void addClientIdSession(String clientId, String sessionId, String userid);

    List<String> getClientIdSession(String clientId, String userid);

    void removeClientIdSession(String clientId, String userid);
    
    void setSOAPSession();

    boolean checkSOAPSessionId(String token);

    /**
     * generateSession and loginUser both build a SessionId from the same candidate, connection,
     * language list and credentials. Only generateSession also takes the server policy.
     */
    SessionId generateSession(Candidate candidate, IConnectionInformation connectionInformation, String[] languages, String userName, String password, IServerPolicy getServerPolicy);

    SessionId loginUser(Candidate candidate, IConnectionInformation connectionInformation, String languages[], String userName, String password);

    void logoutUser(DirContext auxDirContext, String usrName, IConnectionInformation connectionInformation, boolean forceErase, IServerPolicy serverPolicy);

    void grabOtherLogins(String usrName, boolean ulte, boolean hostName);

    void webtopListen() throws NamingException;

    String getDefaultPrinterInfo();

}
