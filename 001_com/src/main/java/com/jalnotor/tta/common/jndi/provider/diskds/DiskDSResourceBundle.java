/*
 * Supplies two display strings, keyed 'unknown' and 'authuser', to ListResourceBundle lookups; the
 * caller fills in the {0} in the second.
 */
package com.jalnotor.tta.common.jndi.provider.diskds;

import java.util.ListResourceBundle;

public class DiskDSResourceBundle extends ListResourceBundle
{
    static final Object[][] contents =
        new Object[][] {
            { "unknown", "An unknown user"},
            { "authuser", "A user authenticated by {0}"},
    };
    
    public Object[][] getContents()
    {
        return contents;
    }

}
