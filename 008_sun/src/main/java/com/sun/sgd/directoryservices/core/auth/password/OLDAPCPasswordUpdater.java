package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.OracleLDAPClient;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;

import oracle.ldap.util.IllegalValueException;
import oracle.ldap.util.MinimumLengthException;
import oracle.ldap.util.NumericCharacterException;
import oracle.ldap.util.PasswordInHistoryException;
import oracle.ldap.util.PasswordNullException;
import oracle.ldap.util.PasswordPolicy;
import oracle.ldap.util.UtilException;

/**
 * Password updater using the OracleLDAPClient to do pre-validation using the Pwd policy.
 * 
 */
public class OLDAPCPasswordUpdater extends LdapUserPasswordUpdater {
    /** OracleLDAPClient, null if not configured for the service */
    private OracleLDAPClient oldapc = null;


    public OLDAPCPasswordUpdater(final UserManager userManager) throws DirectoryServiceException {
        super(userManager);
    }

    @Override
    protected DirectoryResponse performUpdate(final Credential credential, final LdapControl[] ldapControls, final DirectoryControls controls)
            throws Exception {
        try {
            // The policy check runs before the directory write, so a password the policy rejects
            // never reaches super.performUpdate.
            validatePassword(credential);
        } catch (UtilException ue) {
            Logger.FINE.log(this, "Password update validation failed for {0} : {1}", new Object[]{credential, ue});
            // mapException returns the mapped exception rather than throwing it, so it is thrown
            // here. The log entry above keeps the original UtilException.
            throw mapException(credential, ue, controls);
        }
        return super.performUpdate(credential, ldapControls, controls);
    }

    /**
     * Validate the new password according to the pwd policy.
     * @param credential credential whose new password is to be tested
     * @throws NamingException if search failed or no pwd polic
     * @throws UtilException if new password is not valid
     */
    protected void validatePassword(final Credential credential) throws NamingException, UtilException {
        // With no client set, the policy check is skipped and the update goes ahead without it.
        if (oldapc == null) {
            Logger.FINE.log(this, "Skipping validation of password update for {0}", credential);
            return;
        }
        // The policy is looked up by the user's DN, so different entries may be checked against
        // different policies.
        final PasswordPolicy policy = oldapc.getPasswordPolicy(credential.getDistinguishedName());
        policy.validatePassword(new String(credential.getNewPassword()));
        Logger.FINEST.log(this, "New password for {0} is valid for pwd policy", credential);
    }

    /**
     * @param oldapc the oldapc to set
     */
    public void setOLDAPC(final OracleLDAPClient oldapc) {
        this.oldapc = oldapc;
    }

    /**
     * Maps a password policy exception to a password update exception with a matching response code.
     * @return The mapped exception.
     */
    protected static DirectoryServiceException mapException(final Credential credential, final UtilException ue, final DirectoryControls controls)
            throws DirectoryServiceException {
        // 321 is the fallback code for any UtilException subtype not matched below. The first
        // matching branch decides the code.
        final DirectoryResponse failResponse = new DirectoryResponse(Codes.PWD_UPDATE_FAILED, controls);
        if (ue instanceof MinimumLengthException) {
            failResponse.setCode(Codes.PWD_TOO_SHORT);
        } else if (ue instanceof NumericCharacterException) {
            failResponse.setCode(Codes.PWD_NUMERIC_CHARS);
        } else if (ue instanceof IllegalValueException) {
            failResponse.setCode(Codes.PWD_CHANGE_REJECTED);
        } else if (ue instanceof PasswordInHistoryException) {
            failResponse.setCode(Codes.PWD_IN_HISTORY);
        } else if (ue instanceof PasswordNullException) {
            failResponse.setCode(Codes.CRED_NEWPWD_MISSING);
        }

        // The mapped exception carries the original UtilException as its cause, with no extra
        // message.
        return new PasswordUpdateException(failResponse, credential, ue, null);
    }

}
