package com.sun.directoryservices.service;

import java.util.Locale;

import javax.naming.NamingException;

/**
 * a DirectoryServiceException provides additional information for LDAP operations that
 * are obtained during processing
 */
public class DirectoryServiceException
        extends NamingException {

    private static final long serialVersionUID = 948475187423862508L;
    protected DirectoryResponse response;

    /**
     * Constructs a new DirectoryServiceException with a specific explanation
     *
     * @param explanation explanation provided
     */
    public DirectoryServiceException(String explanation) {
        super(explanation);

        // A null response is replaced by a -1 response, so getLocalizedMessage never sees a null
        // response.
        setDirectoryResponse(null);
    }

    /**
     * Constructs a new DirectoryServiceException with a specific explanation,
     * cause specification.
     *
     * @param explanation explanation provided
     * @param cause the cause or null if none
     */
    public DirectoryServiceException(String explanation, Throwable cause) {
        super(explanation);
        setDirectoryResponse(null);

        if (cause != null) {
            initCause(cause);
        }
    }

    public DirectoryServiceException(String explanation, DirectoryResponse response) {
        super(explanation);
        setDirectoryResponse(response);

    }

    /**
     * Constructs a new DirectoryServiceException with a specific explanation,
     * cause specification, and DirectoryResponse response.
     *
     * @param explanation explanation provided
     * @param cause the cause or null if none
     * @param response the detailed DirectoryResponse for the error
     */
    public DirectoryServiceException(String explanation, Throwable cause, DirectoryResponse response) {
        super(explanation);

        setDirectoryResponse(response);

        if (cause != null) {
            initCause(cause);
        }
    }

    /**
     * The message comes from the response's code, not from the explanation text.
     */
    @Override
    public String getLocalizedMessage() {
        return response.getMessage();
    }

    public String getLocalizedMessage(Locale locale) {
        return response.getMessage(locale);
    }

    public DirectoryResponse getDirectoryResponse() {
        return response;
    }

    /**
     * Final because constructors call it; an overridable method called during construction would
     * run on a partly built subclass. Every response gets this exception stored under
     * EXCEPTION_THROWN, so a caller-supplied response is changed.
     */
    public final void setDirectoryResponse(DirectoryResponse response) {
        if (response != null) {
            this.response = response;
            this.response.addResultData(DirectoryResponse.EXCEPTION_THROWN, DirectoryServiceException.this);
        }
        else {
            this.response = new DirectoryResponse(-1);
            this.response.addResultData(DirectoryResponse.EXCEPTION_THROWN, DirectoryServiceException.this);
        }
    }

    @Override
    public String toString() {
        // response is always non-null after construction, so the first branch is the one normally
        // taken.
        if (response != null) {
            return super.toString() + " [local: " + getLocalizedMessage() + ", response: " + response.toString() + "]";
        }
        else {
            return super.toString();
        }
    }
}
