package com.jalnotor.tta.client.so.lwplugin.plugin;

import java.util.ListResourceBundle;

/**
 * Implementation of ListResourceBundle to localize plugin messages.
 */
public class TCCHelperResourceBundle_fr extends ListResourceBundle {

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
	{ "E0_CannotStartTCC", "Impossible de démarrer le client SGD" },
	{ "E0_MissingVersionNumber",
		"Numéro de version du client SGD manquant" },
	{ "E0_NoTCCDirectory",
		"Impossible de déterminer le répertoire d'installation "
			+ "du client SGD" },
	{ "E0_TCCInstallationFailed",
		"Echec de l'installation du client SGD" },
	// Error - Brief
	{ "E1_CannotConnectToTCC",
		"Impossible de se connecter au client SGD sur le port {0}" },
	{ "E1_CannotInstallTCC", "Impossible d''installer le client SGD "
		+ "dans\u00A0:\n\n{0}" },
	// Information
	{ "I0_TCC_Helper", "Assistant du client SGD" } };
}
