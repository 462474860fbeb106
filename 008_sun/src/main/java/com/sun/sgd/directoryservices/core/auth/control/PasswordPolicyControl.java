package com.sun.sgd.directoryservices.core.auth.control;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.util.BERParser;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;

import javax.naming.ldap.Control;

/**
 * Controls for interpreting PasswordPolicy responses.
 * 
 */
public class PasswordPolicyControl implements LdapControl {

    private static final long serialVersionUID = 202086070295891184L;
    /**
     * The OID of the control.
     */
    public static final String OID = "1.3.6.1.4.1.42.2.27.8.5.1";
    /**
     * The type of the control response. Set to either PasswordPolicyControl.RESPONSE_ERROR or
     * PasswordPolicyControl.RESPONSE_WARN.
     */
    public static final String RESPONSE_TYPE = "type";
    /**
     * The control response is a warning.
     */
    public static final String RESPONSE_WARN = "pwdpolicy.WARN";
    /**
     * The control response is an error.
     */
    public static final String RESPONSE_ERROR = "pwdpolicy.ERROR";
    /**
     * The control response is a forced warning.
     */
    public static final String RESPONSE_FORCEDWARN = "pwdpolicy.FORCEDWARN";

    
    /** Error responses to a password policy failure, indexed by the error value of the response */
    public static final DirectoryServiceException[] ERRORS = {
        new PasswordChangeRequiredException(new DirectoryResponse(Codes.PWD_EXPIRED), null, null, "Password expired"),
        new AuthenticationException("Account Locked", null, new DirectoryResponse(Codes.ACC_LOCKED), null),
        new PasswordChangeRequiredException(new DirectoryResponse(Codes.PWD_RESET_CHANGE_REQ), null, null, "Password has been reset. Change required."),
        new PasswordUpdateException(new DirectoryResponse(Codes.PWD_UPDATE_NOT_ALLOWED), null, null, "Update not allowed"),
        new PasswordUpdateException(new DirectoryResponse(Codes.OLD_PWD_REQUIRED), null, null, "Old password required"),
        new PasswordUpdateException(new DirectoryResponse(Codes.INSUFF_QUALITY), null, null, "Insuffient Quality"),
        new PasswordUpdateException(new DirectoryResponse(Codes.PWD_TOO_SHORT), null, null, "Password too short"),
        new PasswordUpdateException(new DirectoryResponse(Codes.PWD_TOO_YOUNG), null, null, "Password too young"),
        new PasswordUpdateException(new DirectoryResponse(Codes.PWD_IN_HISTORY), null, null, "Password in history")
    };

    /**
     * Obtains the control OID.
     *
     * @return The value specified in PasswordPolicyControl.OID ({@value #OID})
     */
    public String getID() {
        return OID;
    }

    /**
     * Indicates if this control is critical.
     *
     * @return false to indicate this is not a critical control.
     */
    public boolean isCritical() {
        return false;
    }

    /**
     * Obtains the encoded value of the control.
     *
     * @return A zero-length byte array.
     */
    public byte[] getEncodedValue() {
        return new byte[0];
    }

    /** {@inheritDoc} */
    public String getResponseID() {
        return "response.PWDPOLICY";
    }

    /**
     * Checks to see of the control is requested for this to operate.
     *
     * @return true - the password policy always requires controls be requested.
     */
    public boolean isRequested() {
        return true;
    }

    /**
     * Interprets the password policy control data and throws exceptions as necessary.
     *
     * @param responseControl The response obtained from the LDAP Connection
     * @param controls Any threshold configurations to use.
     * @return The response, or null if the control carries no data.
     * @throws DirectoryServiceException if there is a password policy error.
     * @see javax.naming.ldap.HasControls
     */
    public DirectoryResponse handleResponse(Control responseControl, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryResponse response = new DirectoryResponse(controls);

        byte[] responseData = responseControl.getEncodedValue();
        // An empty value, or a BER element whose declared length is 0, means the server sent
        // nothing to act on, and the caller receives null.
        if (responseData.length == 0 || BERParser.getLength(responseData, 0) == 0) {
            return null; // There is no data.
        }

        byte type = responseData[0];

        // The response must be a constructed SEQUENCE (tag 16)
        if (!(BERParser.isConstructedType(type) && BERParser.isOfType(16, responseData, 0))) {
            Logger.FINER.log(this, "Invalid BER content for PasswordPolicyControl response: {0}", Arrays.toString(responseData));
            return response;
        }

        int contentIdx = BERParser.getContentIndex(responseData, 0);
        byte contentType = responseData[contentIdx + 0];

        String level;
        // A primitive first element is read as the error value; a constructed one is the warning
        // wrapper, whose inner content holds the number.
        if (!BERParser.isConstructedType(contentType)) {
            level = RESPONSE_ERROR;
        }
        else {
            contentIdx = BERParser.getContentIndex(responseData, contentIdx);
            level = RESPONSE_WARN;
        }

        Number value = BERParser.getNumericContent(responseData, contentIdx);

        try {
            if (level.equals(RESPONSE_WARN)) {
                // Check for forced warnings.
                checkExceededThresholds(value, response, controls);
            } 
            else if (level.equals(RESPONSE_ERROR)) {
                // Error values outside the table are reported as a generic failure with code 403,
                // which also keeps the array index in bounds.
                if (value.intValue() >= ERRORS.length) {
                    response.setCode(Codes.AUTH_FAILED);
                    throw new AuthenticationException("Password policy error", null, response, null);
                }
                // The exceptions in ERRORS are shared static instances, so result data added here
                // accumulates on the same response objects across calls.
                DirectoryServiceException dse = ERRORS[value.intValue()];
                dse.getDirectoryResponse().addResultData("response.PWDPOLICY", value);
                dse.getDirectoryResponse().addResultData(RESPONSE_TYPE, level);

                Logger.FINEST.log(this, "Password policy error {0} ", dse.toString());

                throw dse;
            }
        } 
        catch (DirectoryServiceException dse) {
            // With auth.PWD_POLICY_WARN_ONLY set, errors are downgraded and their response is
            // returned instead of being thrown.
            if (!controls.isSet("auth.PWD_POLICY_WARN_ONLY")) {
                throw dse;
            }
            response = dse.getDirectoryResponse();
        }
        return response;

    }

    /**
     * Checks to determine if the value matches the threshold tests.
     *
     * @param value The value from the response
     * @param response The response to return.
     * @param controls The threshold configurations to use.
     * @throws DirectoryServiceException if there is a password policy error.
     */
    public static void checkExceededThresholds(Number value, DirectoryResponse response, DirectoryControls controls)
            throws DirectoryServiceException {

        // A missing or zero failure threshold disables the failure check; otherwise, values below
        // it fail, for example 3 against a threshold of 5.
        Number thresholdFailObj = controls.getNumberValue("auth.PWD_EXPIRY_FAILURE_THRESHOLD", 0);
        long failure = thresholdFailObj == null ? 0L : thresholdFailObj.longValue();
        if (failure > 0L && value.longValue() < failure) {
            Logger.FINER.log(PasswordPolicyControl.class, "PwdPolicy({0}) exceeded age threshold {1}.",
                    new Object[] {value, thresholdFailObj});

            response.addResultData(RESPONSE_TYPE, RESPONSE_ERROR);
            response.addResultData("response.PWDPOLICY", value);
            response.setCode(Codes.PWD_EXCEEDED_THRESHOLD);
            throw new PasswordChangeRequiredException(response, null, null, "Password age threshold exceeded");
        }

        Number thresholdWarnObj = controls.getNumberValue("auth.PWD_EXPIRY_WARNING_THRESHOLD", 0);
        // When no warning threshold is configured, every value produces a warning; otherwise only
        // values below the threshold produce one.
        long warning = thresholdWarnObj == null ? -1L : thresholdWarnObj.longValue();
        if (warning == -1L || value.longValue() < warning) {
            Logger.FINER.log(PasswordPolicyControl.class, "PwdPolicy({0}) warning required by threshold {1}.",
                    new Object[] {value, thresholdWarnObj});
            response.addResultData(RESPONSE_TYPE, RESPONSE_WARN);
            response.addResultData("response.PWDPOLICY", value);
        }
    }

    /** Checks to make sure control ID for the password policy */
    public boolean isResponseSupported(String responseId) {
        return responseId.equals(OID);
    }
}
