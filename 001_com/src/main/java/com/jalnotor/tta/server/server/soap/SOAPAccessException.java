/*
 * Checked exception for a refused SOAP call; SOAPAdmin throws it for callers without admin
 * permission.
 */
package com.jalnotor.tta.server.server.soap;

public class SOAPAccessException extends Exception
{
    public SOAPAccessException(String msg)
    {
        super(msg);
    }
}
