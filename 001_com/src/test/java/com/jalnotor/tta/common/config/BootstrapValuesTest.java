/*
 * Feeds BootstrapValues.instance a mix of NAME=value start arguments, then checks the typed
 * getters, the %%NAME%% placeholders and the defaults for names that were not given.
 */
package com.jalnotor.tta.common.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The NAME=value arguments that TTAServer and the other programs start with. */
public class BootstrapValuesTest
{
    @Test
    public void readsStartArgumentsAndFillsDefaults()
    {
        // The lower-case auxport is read like PEERPORT, the quotes around localhost are stripped,
        // and an argument with no '=' does not stop the others being read.
        BootstrapValues values = BootstrapValues.instance(new String[] {
            "PEERPORT=5100", "auxport=5101", "PEERHOST=\"localhost\"", "INSTALLDIR=/opt/tta", "noequals" });

        assertEquals(5100, values.getPeerPort());
        assertEquals(5101, values.getAuxPort());
        assertEquals("localhost", values.getPeerHost());
        assertEquals("localhost", values.getAuxHost());
        assertEquals(3144, values.getExternalPort());
        assertEquals("/opt/tta", values.getPlaceHolder("%%INSTALLDIR%%"));
        assertEquals("5307", values.getPlaceHolder("%%SECUREPORT%%"));
        assertEquals(values, BootstrapValues.instance());
    }
}
