package com.jalnotor.tta.server.login;

import com.jalnotor.tta.server.glue.ILoginCtx;

import javax.naming.directory.DirContext;

/**
 * An extended login authority that can do more than the base one.
 *
 */
public interface IExtendedLoginAuthority extends ILoginAuthority {
    /**
     * Authenticates a uid/password.
     *
     * @param ctx  
     *            Directory context.
     * @param uid
     *            The uid.
     * @param pwd
     *            The password.
     * @param attributes
     *            The search attributes.
     * @param loginCtx
     *            An extended login context.
     * @return Returns the candidates matching the uid/password.
     */
    LoginResult authenticate(DirContext ctx, String uid, String pwd, String[] attributes, ILoginCtx loginCtx);
}
