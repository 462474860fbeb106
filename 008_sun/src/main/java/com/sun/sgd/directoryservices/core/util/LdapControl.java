package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import javax.naming.ldap.Control;

/**
 * LdapControl declares core control capabilities.
 * 
 */
public interface LdapControl extends Control {

    /**
     * Returns the control's response identifier.
     * 
     * @return the OID of this control's response.
     */
    public String getResponseID();

    /**
     * Declares whether or not the control has a response.
     * 
     * @return <code>true</code> if the control must expect a response,
     *         <code>false</code> if it is a general request.
     */
    public boolean isRequested();

    /**
     * Determines if a response is directed towards this type of control.
     * 
     * @return <code>true</code> if and only if the control <code>id</code> is
     *         the expected response, otherwise <code>false</code>.
     */
    public boolean isResponseSupported(String responseID);

    /**
     * Handles a response meant for this control, that is one for which
     * <code>isResponseSupported()</code> returns true.
     * 
     * @param controlResponse
     *            The <class>Control</class>'s associated response.
     * @param directoryControls
     *            DirectoryControls of the current request.
     * @throws DirectoryServiceException
     *             The derived control should throw this if it has reason to
     *             believe the response is NOT valid and a protocol error may in
     *             fact have occurred.
     */
    public DirectoryResponse handleResponse(Control controlResponse, DirectoryControls directoryControls)
            throws DirectoryServiceException;

}
