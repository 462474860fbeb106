package com.jalnotor.tta.server.login;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import javax.naming.directory.DirContext;

/**
 * A login filter that filters the login candidates.
 * 
 */
public interface ILoginFilter {
    /**
     * Implements the filtering operation.
     * 
     * @param ctx
     *            Directory context.
     * @param loginCtx
     *            Domain context.
     * @param results
     *            Login results.
     * @param policy
     *            The server policy.
     */
    void filter(DirContext ctx, ILoginCtx loginCtx, LoginResult results, IServerPolicy policy);
}
