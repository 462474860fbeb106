package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.sgd.directoryservices.core.connect.Request;

import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * Base class that enables derivers to easily integrate into the DS API
 * processing framework.
 * <p>
 * Extended operations SPIs will derive from this class.
 * 
 */
public abstract class LdapExtendedOperation extends Request implements
        ExtendedRequest, ExtendedResponse {

    /** For the serialization interface. */
    private static final long serialVersionUID = 7978720843755890911L;

    /**
     * This is the response that LdapExtendedOperations yield after a dispatched
     * request.
     */
    private DirectoryResponse response;

    /**
     * Default Constructor for the LdapExtendedOperation.
     */
    public LdapExtendedOperation() {
        // Extended operations carry no request controls by default.
        super(Request.Type.EXTENDED, new LdapControl[0]);
    }

    /**
     * Null until a response has been set after dispatch.
     */
    public DirectoryResponse getDirectoryResponse() {
        return this.response;
    }

    public void setDirectoryResponse(DirectoryResponse response) {
        this.response = response;
    }

    /**
     * Get the OID of the extended response that is expected from this request.
     * 
     * @return the OID (in String form) of the expected response.
     */
    public abstract String getResponseId();

}
