package com.jalnotor.tta.server.login;

/**
 * Legal login error codes.
 *
 */
public interface ILoginCodes {
    /** No login was possible. */
    int FAILED_LOGIN = 0;

    /** More than one login possible. */
    int AMBIGUOUS_LOGIN = 2;

    /** Login is not allowed. */
    int REJECT_LOGIN = 3;

    /** Login has to be attempted again. */
    int RECONNECT_LOGIN = 4;

    /** Login succeeded. */
    int SUCCESSFUL_LOGIN = 1;

    /** No anon login was possible. */
    int NO_ANON_LOGIN = 5;

    /** Login is not possible as the login is unresolvable. */
    int UNRESOLVABLE_LOGIN = 6;

    /** Login was not possible because the server was disabled. */
    int SERVER_DISABLED = 7;

    /** Login needs security. */
    int NEED_SECURITY = 8;

    /** Web token was invalid. */
    int WEB_TOKEN_INVALID = 9;

    /** Ambiguous login is not supported. */
    int AMBIG_NOT_SUPPORTED = 10;

    /** Duplicate login is not supported. */
    int DUP_LOGIN_NOT_SUPPORTED = 11;

    /**
     * Code to represent numeric returns.
     *
     */
    class Code {
        /** The code. */
        int errorCode = SUCCESSFUL_LOGIN;

        /**
         * Creates a code.
         *
         * @param newErrorCode
         *            The code.
         */
        public Code(int newErrorCode) {

            // remember parameters
            errorCode = newErrorCode;
        }

        //
        // ---> Object interface implementation ----------------------------------
        //

        /**
         * Returns a string representation of this object.
         *
         * @return Returns a string representation of this object.
         */
        public String toString() {

            // return a representation
            switch (errorCode) {
            // The numbers are not in order: success is 1 and failure is 0, so a default int of 0
            // reads as failure.
            case FAILED_LOGIN:
                return "FAILED_LOGIN";
            case SUCCESSFUL_LOGIN:
                return "SUCCESSFUL_LOGIN";
            case AMBIGUOUS_LOGIN:
                return "AMBIGUOUS_LOGIN";
            case REJECT_LOGIN:
                return "REJECT_LOGIN";
            case RECONNECT_LOGIN:
                return "RECONNECT_LOGIN";
            case NO_ANON_LOGIN:
                return "NO_ANON_LOGIN";
            case UNRESOLVABLE_LOGIN:
                return "UNRESOLVABLE_LOGIN";
            case SERVER_DISABLED:
                return "SERVER_DISABLED";
            case NEED_SECURITY:
                return "NEED_SECURITY";
            case WEB_TOKEN_INVALID:
                return "WEB_TOKEN_INVALID";
            case AMBIG_NOT_SUPPORTED:
                return "AMBIG_NOT_SUPPORTED";
            case DUP_LOGIN_NOT_SUPPORTED:
                return "DUP_LOGIN_NOT_SUPPORTED";
            default:
                // Any unknown number still gives readable text instead of throwing.
                return "(Unknown ILoginCode errorCode=" + errorCode + ')';
            }
        }
    }
}
