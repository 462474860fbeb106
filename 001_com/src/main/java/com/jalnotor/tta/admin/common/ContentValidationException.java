/*
 * Naming exception for content that fails validation, carrying an error code, object type and tree
 * that callers set after construction.
 */
package com.jalnotor.tta.admin.common;

import javax.naming.NamingException;

public class ContentValidationException extends NamingException
{

    private String errorCode = "";
    private String objectType = "";
    private String tree = "";

    /**
     * Creates a ContentValidationException object.
     */

    public ContentValidationException(String errorCode)
    {
        // The code passed here only becomes the message; getErrorCode returns an empty string
        // until setErrorCode is called.
        super(errorCode);
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(String value)
    {
        this.errorCode = value;
    }

    public void setObjectType(String value)
    {
        this.objectType = value;
    }

    public void setTree(String value)
    {
        this.tree = value;
    }

    public String getObjectType()
    {
        return objectType;
    }

    public String getTree()
    {
        return tree;
    }
}
