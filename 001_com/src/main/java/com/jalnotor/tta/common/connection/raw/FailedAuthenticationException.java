/*
 * A ConnectionException subtype for a failed authentication, with or without a detail message,
 * which is passed to the superclass.
 */
package com.jalnotor.tta.common.connection.raw;

public class FailedAuthenticationException
    extends ConnectionException
{
    //-----------------------------------------------------------------------
    public FailedAuthenticationException() {
    }


    //-----------------------------------------------------------------------
    public FailedAuthenticationException( String aMessage ) {

        super( aMessage );
    }


}
