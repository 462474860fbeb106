/*
 * Carries an authentication failure together with the scheme word used to build the error header
 * value. getAuthHeader puts the type first, then error="message" when there is a message. With a
 * wrapped RESTWebServiceException, that exception's short error string is preferred, falling back
 * to its error code. For example, type "Bearer " and message "Token expired" give Bearer
 * error="Token expired".
 */
package com.jalnotor.tta.server.server.rest.authentication;

import com.jalnotor.tta.server.server.rest.RESTWebServiceException;

public class RESTAuthenticationException extends Exception {
    
    private static final String ERROR_CODE = "errorcode";
    
    private final String type;
    private final RESTWebServiceException rwse;

    public RESTAuthenticationException(String type, String msg) {
        super(msg);
        this.type = type;
        rwse = null;
    }
    
    public RESTAuthenticationException(String type, RESTWebServiceException ex) {
        super(ex.getMessage());
        this.type = type;
        rwse = ex;
    }
    
    public String getAuthHeader() {
        String message = super.getMessage();
        if (rwse != null) {
            String detail =  rwse.getShortErrorString();
            if (detail == null || detail.isEmpty()) {
                message = rwse.getErrorCode();
            } else {
                message = detail;
            }
        }
        
        StringBuilder sb = new StringBuilder(type);
        // An empty or null message leaves just the type, for example "Basic ".
        if (message != null && !message.isEmpty()) {
            sb.append("error=\"");
            sb.append(message);
            sb.append("\"");
        }
        
        return sb.toString();
    }
    
}
