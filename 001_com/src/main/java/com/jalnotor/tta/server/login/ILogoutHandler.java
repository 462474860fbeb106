package com.jalnotor.tta.server.login;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;

import javax.naming.directory.DirContext;

/**
 * Handler for logout and disconnect events.
 */
public interface ILogoutHandler {
    /**
     * Handle the logout event.
     * 
     * @param ctx
     *            Directory context.
     * @param connCtx
     *            Connection context.
     * @param connInfo
     *            The connection information.
     * @param policy
     *            The server policy.
     */
    void logout(DirContext ctx, String connCtx, IConnectionInformation connInfo, IServerPolicy policy);

    /**
     * Handle the disconnect event.
     * 
     * @param ctx
     *            Directory context.
     * @param connCtx
     *            Connection context.
     * @param connInfo
     *            The connection information.
     * @param policy
     *            The server policy.
     */
    void disconnect(DirContext ctx, String connCtx, IConnectionInformation connInfo, IServerPolicy policy);
}
