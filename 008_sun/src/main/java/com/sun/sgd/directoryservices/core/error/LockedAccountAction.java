package com.sun.sgd.directoryservices.core.error;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;

/**
 * Converts a given Exception into an AuthenticationException.
 */
public class LockedAccountAction implements ErrorAction {

    /**
     * Convert the error to an AuthenticationException that includes the Credential that will be used
     * to signify which bind attempt failed.
     */
    public ErrorHandler.RequiredAction invoke(Exception e, DirectoryControls context) throws DirectoryServiceException {
        DirectoryResponse res = getResponse(e, context);

        // Get the credential from the control collection
        Credential cred = null;
        try {
            // A missing credential is only logged, and the exception carries null.
            cred = (Credential)context.get(ErrorHandler.AUTH_CREDENTIAL).get();
        } catch (NamingException ne) {
            Logger.FINEST.log(this, "Failed to get Credential for auth error", ne);
        }

        throw new AuthenticationException("Invalid Credentials", e, res, cred);
    }

    protected DirectoryResponse getResponse(Exception e, DirectoryControls context) throws DirectoryServiceException {
        // Cons up a new generic account locked response
        return new DirectoryResponse(Codes.ACC_LOCKED, context);
    }
}
