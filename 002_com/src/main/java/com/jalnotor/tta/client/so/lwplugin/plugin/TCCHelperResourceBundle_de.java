/*
 * German variant of the plugin message table; ListResourceBundle picks it for German locales and
 * falls back to the default table for any key missing here, so its keys must match the default
 * table's keys exactly.
 */
package com.jalnotor.tta.client.so.lwplugin.plugin;

import java.util.ListResourceBundle;

/**
 * Implementation of ListResourceBundle to localize plugin messages.
 */
public class TCCHelperResourceBundle_de extends ListResourceBundle {

    /**
     * @see ListResourceBundle#getContents()
     */
    public Object[][] getContents() {
	// Returns the shared static array directly; ListResourceBundle builds its lookup from it.
	return contents;
    }

    // Translated message constants.
    static final Object[][] contents = {
	// Error - Details
	{ "E0_CannotStartTCC", "Starten des SGD-Clients nicht möglich" },
	{ "E0_MissingVersionNumber",
		"Versionsnummer des SGD-Clients fehlt" },
	{ "E0_NoTCCDirectory",
		"Installationsverzeichnis des SGD-Clients kann "
			+ "nicht bestimmt werden" },
	{ "E0_TCCInstallationFailed",
		"Installation des SGD-Clients nicht erfolgreich" },
	// Error - Brief
	{ "E1_CannotConnectToTCC",
		"Verbindung zum SGD-Client an Port {0} kann nicht hergestellt werden" },
	{ "E1_CannotInstallTCC",
		"SGD-Client kann nicht installiert werden in:\n\n{0}" },
	// Information
	{ "I0_TCC_Helper", "SGD-Client-Helper" } };
}
