package com.jalnotor.tta.server.login;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * Base interface for finding user roles and their occupants.
 *
 */
public interface IRoleAuthority {
    /**
     * Returns the ENS root.
     *
     * @return Returns the ens root.
     */
    String getENSRoot();

    /**
     * Returns the role container.
     *
     * @return Returns the role container.
     */
    String getRoleContainer();

    /**
     * Returns the role class name.
     *
     * @return Returns the role class name.
     */
    String getRoleClass();

    /**
     * Returns the role member attribute name.
     *
     * @return Returns the role member attribute name.
     * @throws NamingException
     *             Thrown when unable to obtain the name.
     */
    String getMemberAttribute() throws NamingException;

    /**
     * Returns the list of fallback global admins.
     *
     * @return the list of fall-back global admins.
     */
    String[] getFallbackGlobalAdmins();

    /**
     * Returns the roles.
     *
     * @param ctx
     *            Directory context.
     * @return Returns the roles found.
     * @throws NamingException
     *             Thrown when unable to perform the search.
     */
    NamingEnumeration findRoles(DirContext ctx) throws NamingException;

    /**
     * Returns the roles. This method is a variant that allows a caller to
     * explicitly specify the root to start the search from.
     *
     * @param ctx
     *            Directory context.
     * @param rootSearchName
     *            Root search name.
     * @return Returns the roles found.
     * @throws NamingException
     *             Thrown when unable to perform the operation.
     */
    NamingEnumeration findRoles(DirContext ctx, String rootSearchName) throws NamingException;

    /**
     * Finds a role.
     *
     * @param ctx
     *            The directory context.
     * @param roleName
     *            The role name.
     * @return Returns the matching roles.
     * @throws NamingException
     *             Thrown when unable to perform the search.
     */
    NamingEnumeration findRole(DirContext ctx, String roleName) throws NamingException;

    /**
     * Obtains occupants of a matched role.
     *
     * @param searchRoleResult
     *            A search result for a role.
     * @return Returns the role occupants.
     * @throws NamingException
     *             Thrown when unable to complete the search.
     */
    NamingEnumeration findRoleOccupants(SearchResult searchRoleResult) throws NamingException;
}
