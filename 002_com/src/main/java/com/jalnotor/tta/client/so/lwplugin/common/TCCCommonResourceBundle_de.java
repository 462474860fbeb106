package com.jalnotor.tta.client.so.lwplugin.common;

import java.util.ListResourceBundle;

/**
 * Resource Bundle
 * 
 */
public class TCCCommonResourceBundle_de extends ListResourceBundle {

	/**
	 * Keys must match the base bundle exactly. A key missing here is looked up in the base bundle
	 * instead.
	 */
	static final Object[][] contents = { { "E1_TitleError", "Fehler – {0}" }, // Dialog title, error.
			{ "I0_LabelCancel", "Abbrechen" }, // Button label
			{ "I0_LabelOK", "OK" }, // Button label
			{ "I1_TitleQuestion", "Frage – {0}" } };// Dialog title, question.

	@Override
	public Object[][] getContents() {

		// Localized items.
		return contents;
	}

}
