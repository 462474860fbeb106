/*
 * Adapts a JNDI request control to the LdapControl interface. The ID, criticality flag and encoded
 * value are read from the wrapped control on every call, while the requested flag is fixed at
 * construction. The response side is inert.
 */
package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import javax.naming.ldap.Control;

/** LDAPControl Wrapper of JNDI Control
 */
public class WrappedJNDIControl implements LdapControl {

    /**
     * Unique Serialization ID
     */
    private static final long serialVersionUID = -1908259078856819277L;
    private Control control;
    private boolean requested;

    public WrappedJNDIControl( Control control, boolean requested ) {
        this.control = control;
        this.requested = requested;
    }

    /**
     * Null here, false from isResponseSupported and null from handleResponse together mean this
     * wrapper never processes a response control.
     */
    public String getResponseID() {
        return null;
    }

    public DirectoryResponse handleResponse(Control response, DirectoryControls controls) throws DirectoryServiceException {
        return null;
    }

    public boolean isResponseSupported(String responseId) {
        return false;
    }

    public String getID() {
        return control.getID();
    }

    public boolean isCritical() {
        return control.isCritical();
    }

    public byte[] getEncodedValue() {
        return control.getEncodedValue();
    }

    public boolean isRequested() {
        return requested;
    }

}
