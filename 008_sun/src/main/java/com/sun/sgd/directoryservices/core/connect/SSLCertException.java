package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.List;

/**
 * An exception where the underlying failure is related to the SSL certs
 */
public class SSLCertException extends DirectoryServiceException {

    private List<? extends java.security.cert.Certificate> certs;

    public SSLCertException(String explanation, Throwable cause, List<? extends java.security.cert.Certificate> certs) {
        super(explanation, cause);
        this.certs = certs;
    }
    
    public List<? extends java.security.cert.Certificate> getCerts() {
        return certs;
    }
}
