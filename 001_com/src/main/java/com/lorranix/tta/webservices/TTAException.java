/*
 * Carries a SOAP fault, or a client failure put in fault form, as a RemoteException, so it passes
 * through the throws clauses of the service interfaces; the fault string is also the exception
 * message.
 */
package com.lorranix.tta.webservices;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * A SOAP fault returned by a web service call: its fault code, fault string and detail strings.
 */
public class TTAException extends RemoteException {
    private static final long serialVersionUID = 1L;

    private final String faultCode;
    private final String faultString;
    private final Vector faultDetails;

    public TTAException(String faultCode, String faultString, Vector faultDetails) {
        super(faultString);
        this.faultCode = faultCode;
        this.faultString = faultString;
        this.faultDetails = faultDetails;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    public Vector getFaultDetails() {
        return faultDetails;
    }

    /**
     * Adds the fault code, which getMessage leaves out.
     */
    public String toString() {
        return getClass().getName() + ": " + faultCode + ": " + faultString;
    }
}
