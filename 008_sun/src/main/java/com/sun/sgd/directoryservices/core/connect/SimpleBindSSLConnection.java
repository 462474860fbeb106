/*
 * Simple-bind LDAP connection over LDAPS, with the same credential handling and the protocol set
 * to ldaps.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;

public class SimpleBindSSLConnection extends SimpleBindConnection
{
    public SimpleBindSSLConnection(DirectoryControls controls, String uri)
    {
        super(controls, uri);
        protocol = "ldaps";
    }
}
