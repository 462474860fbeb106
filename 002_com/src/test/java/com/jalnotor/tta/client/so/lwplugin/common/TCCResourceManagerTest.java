package com.jalnotor.tta.client.so.lwplugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TCCResourceManagerTest {

    /**
     * An error dialog takes its title from the common bundle and its message from the helper's
     * own bundle, both in the preferred language.
     */
    @Test
    public void errorDialogTextInThePreferredLanguage() {
        TCCResourceManager manager = new TCCResourceManager(
                "com.jalnotor.tta.client.so.lwplugin.plugin.TCCHelperResourceBundle", "I0_TCC_Helper", "fr");

        String name = manager.getApplicationName();
        assertTrue(name, name.startsWith("Assistant du client "));
        assertEquals("Erreur - " + name, manager.formatString("E1_TitleError", new Object[] { name }));
        String message = manager.formatString("E1_CannotInstallTCC", new Object[] { "/tmp/c" });
        assertTrue(message, message.startsWith("Impossible d'installer le client "));
        assertTrue(message, message.endsWith(" dans\u00A0:\n\n/tmp/c"));
        assertEquals("E0_Unknown", manager.getString("E0_Unknown"));
    }
}
