package com.jalnotor.tta.server.login;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.Enumeration;

import javax.naming.directory.DirContext;

/**
 * Interface to an authentication service for logging in a client.
 * 
 */
public interface ILoginAuthority {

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
     * @param connInfo
     *            The connection information.
     * @param policy
     *            The server policy.
     * @return Returns the candidates matching the uid/password.
     */
    LoginResult authenticate(DirContext ctx, String uid, String pwd, String[] attributes,
            IConnectionInformation connInfo, IServerPolicy policy);

    /**
     * Returns all matches.
     * 
     * @param ctx
     *            Directory context.
     * @param uid
     *            Search uid.
     * @param attribute
     *            Search attribute.
     * @param filter
     *            The search filter.
     * @param connInfo
     *            The connection information.
     * @param policy
     *            The server policy.
     * @return Returns a login result.
     */
    LoginResult getAllMatches(DirContext ctx, String uid, String attribute, String filter,
            IConnectionInformation connInfo, IServerPolicy policy);

    /**
     * Returns a list of all dynamic directory profile names.
     * 
     * @param ctx
     *            The authenticated context.
     * @return Returns a list of fully-qualified names.
     */
    Enumeration getRegisteredProfileNames(DirContext ctx);

    /**
     * Returns a list of all shared persistent names.
     * 
     * @param ctx The authenticated context.
     * @return Returns a list of fully-qualified names.
     */
    Enumeration getSharedPersistentNames(DirContext ctx);
}
