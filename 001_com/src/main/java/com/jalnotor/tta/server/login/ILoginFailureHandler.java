package com.jalnotor.tta.server.login;

import com.jalnotor.tta.common.connection.IConnectionInformation;

import javax.naming.directory.DirContext;

/**
 * Handles a failed login.
 * 
 */
public interface ILoginFailureHandler {
    /**
     * Implements login failure handling.
     * 
     * @param ctx
     *            Directory context.
     * @param userName
     *            User name.
     * @param password
     *            Password.
     * @param attributes
     *            Attributes.
     * @param connInfo
     *            Connection information.
     * @param results
     *            Login results.
     * @param filter
     *            The filter to use, if any.
     */
    void loginFailed(DirContext ctx, String userName, String password, String[] attributes,
            IConnectionInformation connInfo, LoginResult results, ILoginFilter filter);
}
