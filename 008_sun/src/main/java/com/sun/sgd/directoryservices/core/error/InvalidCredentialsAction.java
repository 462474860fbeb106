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
public class InvalidCredentialsAction implements ErrorAction {

    /**
     * Convert the error to an AuthenticationException that includes the Credential that will be used
     * to signify which bind attempt failed.
     */
    public ErrorHandler.RequiredAction invoke(Exception e, DirectoryControls context) throws DirectoryServiceException {
        DirectoryResponse res = getResponse(e, context);

        // Get the credential from the control collection
        Credential cred = null;
        try {
            // A missing credential is tolerated: the exception is then built with a null
            // credential.
            cred = (Credential)context.get(ErrorHandler.AUTH_CREDENTIAL).get();
        } catch (NamingException ne) {
            Logger.FINEST.log(this, "Failed to get Credential for auth error", ne);
        }

        // This always throws, so handleError never returns an action for this rule.
        throw new AuthenticationException("Invalid Credentials", e, res, cred);
    }

    protected DirectoryResponse getResponse(Exception e, DirectoryControls context) throws DirectoryServiceException {
        DirectoryResponse response = null;
        if (e instanceof DirectoryServiceException) {
            // Pass along the existing DirectoryResponse unless its code is outside the 2xx range
            response = ((DirectoryServiceException)e).getDirectoryResponse();
            // An existing response is kept only if its code is in the 2xx range or below 100. Any
            // other code, for example 404, is replaced by a generic 49 response that carries the
            // original exception.
            if (response.getCode() >= 100 && (response.getCode() < 200 || response.getCode() >= 300)) {
                response = new DirectoryResponse(Codes.INV_CREDS, context);
                response.addResultData("response.EXCEPTION", e);
            }
        } else {
            // Cons up a new generic invalid credentials response
            response = new DirectoryResponse(Codes.INV_CREDS, context);
        }
        return response;
    }
}
