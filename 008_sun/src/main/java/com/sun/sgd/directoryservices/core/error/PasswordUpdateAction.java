package com.sun.sgd.directoryservices.core.error;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;

import javax.naming.NamingException;

/**
 * Converts a given Exception into a PasswordChangeRequiredException.
 */
public class PasswordUpdateAction implements ErrorAction {

    /**
     * Create a PasswordChangeRequiredException to be interpreted by the user's level component.
     */
    public ErrorHandler.RequiredAction invoke(Exception e, DirectoryControls context) throws DirectoryServiceException {
        DirectoryResponse res = new DirectoryResponse(Codes.PWD_CHANGE_REQ, context);

        // Get the credential from the control collection
        Credential cred = null;
        try {
            cred = (Credential)context.get(ErrorHandler.AUTH_CREDENTIAL).get();
        } catch (NamingException ne) {
            // Unlike the other authentication actions, a missing credential fails the whole action
            // here rather than being logged.
            throw DirectoryServiceUtils.getAPIException(ne);
        }

        // This always throws, with response code 212 for the component at the user's level.
        throw new PasswordChangeRequiredException(res, cred, e, "Password change required");
    }
}
