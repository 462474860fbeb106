/*
 * Checked exception that SecuritySet throws when a security string names a method other than "std"
 * or "ssl".
 */
package com.jalnotor.tta.server.security.cfgtools;

public class SecurityConfigException extends Exception
{

    public SecurityConfigException()
    {
        super();
    }

    public SecurityConfigException(String message)
    {
        super(message);
    }

}
