/*
 * Default message table, used when no locale variant matches, mapping message keys to display text
 * for the plugin. Entries holding {0} take one argument in MessageFormat style.
 */
package com.jalnotor.tta.client.so.lwplugin.plugin;

import java.util.ListResourceBundle;

/**
 * Implementation of ListResourceBundle to localize plugin messages.
 */
public class TCCHelperResourceBundle extends ListResourceBundle {

    /**
     * @see ListResourceBundle#getContents()
     */
    public Object[][] getContents() {
	// Hands ListResourceBundle the shared static array, from which it builds its key lookup.
	return contents;
    }

    /**
     * Each row pairs a key with its text. E0 keys take no argument, E1 keys take one, and the
     * locale variants must use the same keys.
     */
    static final Object[][] contents = {
	{ "E0_CannotStartTCC", "Cannot start the SGD Client" },
	{ "E0_MissingVersionNumber", "Missing the SGD Client version number" },
	{ "E0_NoTCCDirectory",
		"Cannot determine the SGD Client installation directory" },
	{ "E0_TCCInstallationFailed", "Failed to install the SGD Client" },
	{ "E1_CannotConnectToTCC",
		"Cannot connect to the SGD Client on port {0}" },
	{ "E1_CannotInstallTCC",
		"Cannot install the SGD Client in:\n\n{0}" },
	{ "I0_TCC_Helper", "SGD Client Helper" } };
}
