/*
 * Adapts password policy responses from an Oracle Internet Directory to the parent class's
 * contract. The request-side identity, criticality and encoding come from a wrapped Oracle library
 * control. handleResponse maps each of three response OIDs either to a warning result or to a
 * PasswordChangeRequiredException. Expiry warnings go through the inherited static threshold
 * check, so configured thresholds can still turn a warning into an error.
 */
package com.sun.sgd.directoryservices.core.auth.control;

import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.ldap.Control;

import oracle.ldap.util.ber.BERDecoder;
import oracle.ldap.util.ber.DecodeException;

/**
 * Controls for interpreting PasswordPolicy responses from a Oracle Internet Directory.
 * 
 */
public class OIDPasswordPolicyControl extends PasswordPolicyControl {

    private static final long serialVersionUID = -6402103413359828919L;
    /**
     * Each instance owns its own library control, and getID, isCritical and getEncodedValue all
     * delegate to it, so the request carries the library's OID rather than the parent's OID
     * constant.
     */
    private oracle.ldap.util.PasswordPolicyControl control = new oracle.ldap.util.PasswordPolicyControl();
    /**
     * Indicates a response of password expiration warning.
     */
    public static final String RESP_EXPWARNING = "2.16.840.1.113894.1.8.7";
    /**
     * Indicates a response of password grace login.
     */
    public static final String RESP_GRACELOGIN = "2.16.840.1.113894.1.8.8";
    /**
     * Indicates a response that password reset is required (by an admin).
     */
    public static final String RESP_MUSTCHANGE = "2.16.840.1.113894.1.8.9";

    /** {@inheritDoc} */
    @Override
    public String getID() {
        return control.getID();
    }

    /** {@inheritDoc} */
    public boolean isCritical() {
        return control.isCritical();
    }

    /** {@inheritDoc} */
    public byte[] getEncodedValue() {
        return control.getEncodedValue();
    }

    /** {@inheritDoc} */
    @Override
    public String getResponseID() {
        return "response.PWDPOLICY";
    }

    /** Interprets the value of the response control and throws exceptions if necessary */
    @Override
    public DirectoryResponse handleResponse(Control controlResponse, DirectoryControls controls)
            throws DirectoryServiceException {

        // Starts as SUCCESS, so an unrecognised OID or an undecodable warning still returns a
        // successful response.
        DirectoryResponse response = new DirectoryResponse(DirectoryResponse.SUCCESS, controls);

        if (controlResponse.getID().equals(RESP_EXPWARNING)) {
            byte[] responseData = controlResponse.getEncodedValue();
            // Reads the whole encoded value as one BER integer, which is then compared against the
            // configured thresholds.
            BERDecoder decoder = new BERDecoder(responseData, 0, responseData.length);

            int value;
            try {
                value = decoder.parseInt();
            }
            catch (DecodeException de) {
                Logger.FINE.log(this, "Could not decode password policy control response", de);
                // A decode failure is only logged and is treated as if there were no warning.
                return response;
            }

            response.addResultData("response.PWDPOLICY", value);
            response.addResultData(RESPONSE_TYPE, RESPONSE_WARN);

            // With a failure threshold of 5 and a value of 3, this throws PWD_EXCEEDED_THRESHOLD;
            // there is no warn-only catch here, so the exception reaches the caller.
            checkExceededThresholds(value, response, controls);
        }
        else if (controlResponse.getID().equals(RESP_GRACELOGIN)) {
            response.setCode(Codes.USER_IN_GRACE);
            // Both grace and must-change throw, so callers receive the code only through the
            // exception's response.
            throw new PasswordChangeRequiredException(response, null, null, "Password policy response states user is in grace period");
        }
        else if (controlResponse.getID().equals(RESP_MUSTCHANGE)) {
            response.setCode(Codes.PWD_CHANGE_REQ);
            throw new PasswordChangeRequiredException(response, null, null, "Password policy response states user must change password");
        }


        return response;
    }

    /** Checks to make sure control ID for the password policy */
    @Override
    public boolean isResponseSupported(String responseId) {
        return responseId.equals(RESP_EXPWARNING) ||
                responseId.equals(RESP_GRACELOGIN) ||
                responseId.equals(RESP_MUSTCHANGE);
    }

}
