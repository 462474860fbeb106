package com.sun.sgd.directoryservices.core.auth.extensions;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.sgd.directoryservices.core.util.LdapExtendedOperation;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedResponse;

/**
 * 
 * <p>
 * Interprets the extended response for the LDAP WHOAMI operation.
 * </p>
 * 
 */
public class WhoAmI extends LdapExtendedOperation {

    /**
     * Marks the class version in the serialized form.
     */
    private static final long serialVersionUID = 5540967743996337679L;
    /**
     * Indicates the OID of this control.
     */
    public static final String OID = "1.3.6.1.4.1.4203.1.11.3";
    /**
     * Indicates the returned value is the authorization identity (user name).
     */
    public static final String RESPONSE_ID = "result.AUTH_DN";

    /**
     * Indicates there is no value to pass to the operation request
     *
     * @return null, as the request carries no value.
     *
     * @see javax.naming.ldap.Control#getEncodedValue()
     */
    @Override
    public byte[] getEncodedValue() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public ExtendedResponse createExtendedResponse(String id, byte[] berValue, int offset, int length)
            throws NamingException {
        // The response value is logged both as text and as the raw array reference; neither is
        // stored in the result.
        Logger.FINE.log(this, "Got WHOAMI response: id:{0} BER[{1} ({2})] off({3}) len({4}).",
                new Object[] {id, berValue == null ? null : new String(berValue), berValue, Integer.valueOf(offset), Integer.valueOf(length)});
        // Completion is recorded only as a code 0 response; the returned authorization identity is
        // not parsed into the result.
        setDirectoryResponse(new DirectoryResponse(DirectoryResponse.SUCCESS));
        // Returns this object, so the operation instance also serves as its own extended response.
        return this;
    }

    /** {@inheritDoc} */
    public String getResponseId() {
        return RESPONSE_ID;
    }

    /** {@inheritDoc} */
    @Override
    public String getID() {
        return OID;
    }
}
