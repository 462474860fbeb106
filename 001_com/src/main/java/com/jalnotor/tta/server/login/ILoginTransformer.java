package com.jalnotor.tta.server.login;

import com.jalnotor.tta.server.glue.ILoginCtx;

import javax.naming.directory.DirContext;

/**
 * Defines a pluggable login transformer.
 *
 */
public interface ILoginTransformer {
    /**
     * Transforms the login results, if applicable.
     *
     * @param ctx
     *            Directory context.
     * @param loginCtx
     *            Domain-specific context.
     * @param results
     *            Results of an earlier transformation.
     */
    void transform(DirContext ctx, ILoginCtx loginCtx, LoginResult results);
}
