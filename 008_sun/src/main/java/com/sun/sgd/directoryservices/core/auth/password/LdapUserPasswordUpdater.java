package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.control.PasswordPolicyControl;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.connect.JNDIContextConnection;
import com.sun.sgd.directoryservices.core.connect.ModifyRequest;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.util.LdapControl;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;

/**
 * <p>
 * This class provides an password updater that makes a JNDI modify
 * for the given credential, connecting as that user.  Any password policies
 * in the LDAP server are enforced as part of this operation.
 * </p>
 *
 */
public class LdapUserPasswordUpdater extends PasswordUpdater {

    /**
     * Generates a password updater that trusts the
     * user identified in the {@link Credential}
     * to update their own password.
     *
     * @param userManager   The parent user manager
     */
    public LdapUserPasswordUpdater(UserManager userManager)
                        throws DirectoryServiceException {
        super(userManager);
    }
    
    /**
     * Attempt to updater the password of the provided {@link Credential} and throwing
     * an exception on a failure.
     */
    @Override
    public DirectoryResponse updatePassword(Credential credential,
            DirectoryControls overrides)
            throws DirectoryServiceException {

        DirectoryResponse res = null;
        DirectoryControls merged = controls.merge(overrides);
        // The same control array is sent with the bind and the modify, and is read again on
        // failure to map policy responses.
        LdapControl[] ldapControls = {new PasswordPolicyControl()};
        
        try {
            // Find the dn for the credential
            if (!credential.hasDN()) {
                String userDN = userManager.findUserObject(credential, merged);
                credential.addSystemAttribute(new BasicAttribute("dn", userDN));
            }
            res = performUpdate(credential, ldapControls, merged);
            return res;
        } catch (Exception e) {
            if (e instanceof NamingException) {
                // This maps ldap error responses to auth exceptions
                try {
                    // processControlResponses may throw an AuthenticationException from the policy
                    // response. If it returns normally, handling falls through to the generic
                    // checks below.
                    JNDIContextConnection.processControlResponses((NamingException)e, ldapControls, controls);
                } catch (AuthenticationException ae) {
                    if ( ae.getAuthCredential() == null ){
                        ae.setAuthCredential(credential);
                    }
                    throw ae;
                }
            }
            if (e instanceof AuthenticationException) {
                ((AuthenticationException)e).setAuthCredential(credential);
            }
            if (e instanceof DirectoryServiceException) {
                Throwable t = e.getCause();
                // Report invalid attribute values as a rejected password
                if (t instanceof InvalidAttributeValueException) {
                    DirectoryResponse invalidPwdResponse = new DirectoryResponse(Codes.PWD_CHANGE_REJECTED, overrides);
                    throw new PasswordUpdateException(invalidPwdResponse, credential, t,
                        "Invalid password attributes");
                } else {
                    throw (DirectoryServiceException)e;
                }
            } else {
                // Exceptions outside the service hierarchy are wrapped as 321 so callers see only
                // DirectoryServiceException.
                throw new DirectoryServiceException("Failed to update password", e,
                            new DirectoryResponse(Codes.PWD_UPDATE_FAILED, controls));
            }
        }
    }
    
    /**
     * Updates the user with dn in the Credential using the specified newPassword.
     * This method sends the given LDAP controls to the server with the connection
     * and the modify request.
     * Override this method and set the password policy control or other controls
     * to modify the behavior of the password update.
     *
     * @return the result of sending the JNDI modify to the server.
     */
    protected DirectoryResponse performUpdate(Credential credential,
            LdapControl[] ldapControls, DirectoryControls connectControls)
            throws Exception {

        // These adds change the merged controls passed in by the caller. Warn-only lets the bind
        // go ahead when the policy reports a warning, for example an expired password.
        connectControls.add("conn.ldaprequest.controls", ldapControls);
        connectControls.add("auth.PWD_POLICY_WARN_ONLY", true);
        Connection conn = userManager.createConnectionAs(credential, connectControls);
        try {
            conn.connect(connectControls);
            ModificationItem[] modItems = userManager.getPasswordModificationItems(credential);
            return conn.send(new ModifyRequest(credential.getDistinguishedName(), modItems, ldapControls));
        } finally {
            conn.disconnect();
        }
    }
}
