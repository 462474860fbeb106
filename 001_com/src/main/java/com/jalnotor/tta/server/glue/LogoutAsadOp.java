/*
 * Ends a client's session for the protocol layer. logout and disconnect each lock the context's
 * connection information, check that the user directory context, full name and both connection
 * addresses are present, then pass them to the configured logout handler. The handler and its bean
 * name travel together as one NamedBean through the getter and setter. The handler has no default
 * value, so setLogoutHandler has to run before either operation. Both operations return false only
 * for a null context; otherwise the outcome is the context's error code: 16 when a value is
 * missing, 0 after the handler returns.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.ILogoutHandler;

import java.net.InetAddress;

import javax.naming.directory.DirContext;

/*
 * Logout and disconnect operation, delegating to the configured logout handler.
 */
public class LogoutAsadOp extends ObjectAsadOp implements ILogout
{

    /**
     * Assigned only through setLogoutHandler and called by both logout and disconnect.
     */
    protected ILogoutHandler logoutHandler;
    String                   logoutHandlerName = ".../_beans/com.jalnotor.tta.server.login.LoginoutHandlers";

    public LogoutAsadOp()
    {
        super("Logout");
    }

    public NamedBean getLogoutHandler()
    {
        // A new NamedBean is built on each call from the current handler and name.
        return new NamedBean(logoutHandler, logoutHandlerName);
    }

    public void setLogoutHandler(NamedBean named)
    {
        // A failing name or bean cast is reported to the caller; name and handler then both keep
        // their previous values.
        try
        {
            // A null argument fails here with a NullPointerException, which the catch below also
            // turns into the IllegalArgumentException.
            String name = named.getName();
            ILogoutHandler handler = (ILogoutHandler) named.getBean();
            logoutHandlerName = name;
            logoutHandler = handler;
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Invalid logout handler bean", ex);
        }
    }

    public boolean logout(ILogoutCtx logoutCtx, IServerPolicy config)
    {
        if (null == logoutCtx) return false;

        // Locking the shared connection information makes a logout and a disconnect on the same
        // connection run one after the other.
        synchronized (logoutCtx.getConnectionInfo())
        {

            DirContext userContext = logoutCtx.getUserContext();
            String toLog = logoutCtx.getFQName();
            InetAddress local = logoutCtx.getConnectionInfo().getLocalAddress();
            InetAddress remote = logoutCtx.getConnectionInfo().getRemoteAddress();

            // Any missing value ends the call with error code 16 without reaching the handler, and
            // true is still returned as for a completed call.
            if (null == userContext || null == toLog || null == local || null == remote)
            {
                logoutCtx.setErrorcode(16);
                return true;
            }

            logoutHandler.logout(userContext, toLog, logoutCtx.getConnectionInfo(), config);
            logoutCtx.setErrorcode(0);
            return true;
        }
    }

    /**
     * Uses the same locking and checks as logout; only the handler method called differs.
     */
    public boolean disconnect(ILogoutCtx logoutCtx, IServerPolicy config)
    {
        if (null == logoutCtx) return false;

        synchronized (logoutCtx.getConnectionInfo())
        {

            DirContext userContext = logoutCtx.getUserContext();
            String toLog = logoutCtx.getFQName();
            InetAddress local = logoutCtx.getConnectionInfo().getLocalAddress();
            InetAddress remote = logoutCtx.getConnectionInfo().getRemoteAddress();

            if (null == userContext || null == toLog || null == local || null == remote)
            {
                logoutCtx.setErrorcode(16);
                return true;
            }

            logoutHandler.disconnect(userContext, toLog, logoutCtx.getConnectionInfo(), config);
            logoutCtx.setErrorcode(0);
            return true;
        }
    }

}
