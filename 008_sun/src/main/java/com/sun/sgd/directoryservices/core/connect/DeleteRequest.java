package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

/**
 * A Request to delete the named entry from a Directory; handed to the Connector's
 * processRequest() like the other requests.
 */
public class DeleteRequest extends Request
{
    private final String name;

    public DeleteRequest(String name, LdapControl[] reqControls)
    {
        super(Request.Type.DELETE, reqControls);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }
}
