package com.sun.sgd.directoryservices.core.auth.extensions;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.LdapControl;

import javax.naming.ldap.Control;

/**
 * <p>Implements the LdapControl interface to request an Active Directory fast bind.</p>
 * 
 */
public class ADFastBind implements LdapControl {

    /**
     * Marks the version of this class in the serialized form.
     */
    private static final long serialVersionUID = 202086070295891184L;
    /**
     * The OID of the control.
     */
    public static final String OID = "1.2.840.113556.1.4.1781";


    /** {@inheritDoc} */
    public String getID() {
        return OID;
    }

    /** {@inheritDoc} */
    public byte[] getEncodedValue() {
        // A fast bind request carries no value; only the OID and the critical flag matter.
        return new byte[0];
    }

    /**
     * Indiates if this is a critcal control.
     *
     * @return true - This is a critical control.
     */
    public boolean isCritical() {
        // Because the control is critical, a server that does not support it must reject the
        // operation instead of silently ignoring it.
        return true;
    }

    /**
     * Indicates if this control is requested in the checks.
     *
     * @return true - this control is always requested.
     */
    public boolean isRequested() {
        return true;
    }

    /** {@inheritDoc} */
    public String getResponseID() {
        // No response is expected for this control, so the response methods throw if they are
        // called.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /** {@inheritDoc} */
    public DirectoryResponse handleResponse(Control response, DirectoryControls controls) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /** {@inheritDoc} */
    public boolean isResponseSupported(String responseId) {
        return responseId.equals(OID);
    }
}
