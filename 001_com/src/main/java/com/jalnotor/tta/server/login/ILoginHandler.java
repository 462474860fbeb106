package com.jalnotor.tta.server.login;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import javax.naming.directory.DirContext;

/**
 * Handler called for a login candidate at login time.
 * 
 */
public interface ILoginHandler {
    /**
     * Handles the login event.
     * 
     * @param ctx
     *            Directory context.
     * @param connCtx
     *            Connection context.
     * @param candidate
     *            The candidate.
     * @param policy
     *            The server policy.
     */
    void login(DirContext ctx, ILoginCtx connCtx, Candidate candidate, IServerPolicy policy);
}
