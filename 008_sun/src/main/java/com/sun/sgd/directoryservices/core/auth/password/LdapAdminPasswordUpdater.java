package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;

/**
 * <p>
 * Uses the parent service to update a user's password via a simple
 * modify operation.
 * </p>
 *
 */
public class LdapAdminPasswordUpdater extends PasswordUpdater {

    /**
     * Set the UserManager parent and initialize.
     */
    public LdapAdminPasswordUpdater(UserManager userManager)
                        throws DirectoryServiceException {
        super(userManager);
    }

    /**
     * <p>
     * Find the Distinguished Name for the Credential and update the password.
     * </p>
     *
     * @param credential    Credential identifying the user to update
     * @param overrides     DirectoryControls for this password update request
     *
     * @throws AuthenticationException The new password was not accepted by the
     * policy enforced by the server and/or old password was not valid.
     */
    @Override
    public DirectoryResponse updatePassword(Credential credential,
            DirectoryControls overrides)
            throws DirectoryServiceException {

        String userDN = null;
        DirectoryControls updateControls = controls.merge(overrides);

        if (!credential.hasDN()) {
            // The DN found is stored on the credential, so a later update with the same credential
            // skips the lookup.
            try {
                userDN = userManager.findUserObject(credential, updateControls);
                credential.addSystemAttribute(new BasicAttribute("dn", userDN));
            } catch (DirectoryServiceException dse) {
                Logger.FINE.log(this, "Failed to find dn for {0}", credential);
                throw dse;
            // The user lookup may also fail with a NamingException
            } catch (NamingException ne) {
                Logger.FINE.log(this, "Failed to find dn for {0}", credential);
                // The 204 response replaces whatever response the mapped API exception carried.
                DirectoryResponse res = new DirectoryResponse(Codes.FAILED_DN_LOOKUP, controls);
                DirectoryServiceException dse =
                    DirectoryServiceUtils.getAPIException(ne);
                    
                dse.setDirectoryResponse(res);
                throw dse;
            }
        } else {
            userDN = credential.getDistinguishedName();
        }
        
        // Unless forced, check that the user credential can authenticate before the update
        if (!updateControls.isSet("auth.password.FORCE_LDAPADMIN_UPDATE")) {
            Connection conn = null;
            try {
                conn = userManager.createConnectionAs(credential, updateControls);
                // Throws if the credential is not valid
                conn.connect(updateControls);
            } catch (Exception e) {
                try {
                    // handleException is expected to throw for every failure. Only
                    // PasswordChangeRequiredException counts as a valid credential. Any other
                    // return falls through to the 201 failure.
                    userManager.handleException(credential, e);
                    // Did not get PasswordChangeRequiredException
                    Logger.throwing(this, "Failed auth for password update of {0} : {1}", new Object[] { credential, e });
                    DirectoryResponse res = new DirectoryResponse(Codes.AUTH_UNKNOWN_EX, controls);
                    throw new AuthenticationException("Failed auth for password update", e, res, credential);
                } catch (PasswordChangeRequiredException pcre) {
                    Logger.FINEST.log(this, "Password change required, continuing");
                    // Disconnect then continue
                }
            } finally {
                // The connection is closed on every path. A failure to close is logged and never
                // replaces the outcome.
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    Logger.throwing(this, "Failed close() on conn for {0} pwd update : {1}", new Object[] { credential, e });
                }
            }
        }
        ModificationItem[] modItems = userManager.getPasswordModificationItems(credential);
        DirectoryResponse response = null;
        try {
            GenericDirectoryService parentService =
                    userManager.getService();
                    
            // The modify uses fresh controls, so request overrides do not reach the service call.
            response = parentService.modify(userDN, modItems, new DirectoryControls());
        } catch (DirectoryServiceException dse) {
            // Report invalid attribute values as a rejected password
            Throwable cause = dse.getCause();
            // A rejected attribute value is reported as 328, a password refused by policy, rather
            // than as a generic service error.
            if (cause instanceof InvalidAttributeValueException) {
                DirectoryResponse invalidPwdResponse = new DirectoryResponse(Codes.PWD_CHANGE_REJECTED);
                throw new PasswordUpdateException(invalidPwdResponse, credential, cause,
                    "Invalid password attributes.");
            } else {
                throw dse;
            }
        }
        return response;
    }
}
