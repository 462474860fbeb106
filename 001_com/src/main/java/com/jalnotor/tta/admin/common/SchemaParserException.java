package com.jalnotor.tta.admin.common;

import javax.naming.NamingException;

///
/// SchemaParserException is thrown by the SchemaParser class and its subclasses
///

public class SchemaParserException extends NamingException
{
    public SchemaParserException(String message, Exception cause)
    {
        super(message);
        // Keeps the underlying exception, so that getRootCause() returns it to the caller.
        setRootCause(cause);
    }

        public SchemaParserException(String message)
        {
        super(message);
        }
}
