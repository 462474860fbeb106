/*
 * Declares the operations on emulator sessions: looking a session up by key, listing sessions by
 * user or display, resuming, suspending or resetting, terminating, purging, and updating a
 * session's name or device mapping. Most of the methods that change a session declare
 * NamingException, which callers must handle.
 */
package com.jalnotor.tta.server.sessions;

import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.Enumeration;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public interface IEmulatorSessionModel {

    DirContext getAuxServerContext();

    void purgeEmulatorSession(IServerPolicy policy, String key, Attributes attrs);

    SessionObject resumeSuspendedApplicationSession(String sessId, String msUsr, int msIP, String oldCookie, String msIPStr, String applicationname, String displayUsing, IServerPolicy policy) throws NamingException;

    Enumeration listApplicationSessions(String userName, String tpName);

    SessionObject getSession(String key);

    void setSessionName(String sessionId, String sessionName) throws NamingException;

    void setDeviceMappingData(String sessionId, String[] deviceMapping, Object[] devicePrefs) throws NamingException;

    Enumeration listUserWinXSessions(String winX);

    /**
     * Returns an InitialisingSessionInfo instead of registering the session itself. The caller can
     * test isLocal with the same policy, then call its addInitialisingSession to pass the details
     * on to the ReplicationManager.
     */
    InitialisingSessionInfo addInitialisingSession(DirContext dirContext, LaunchableSessionObject sessionObject, IServerPolicy policy);

    boolean suspendResetApplicationSession(String sid, boolean reset, boolean suspend, long code) throws NamingException;

    void terminateLaunchableSession(String sid) throws NamingException;

}
