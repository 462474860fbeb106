package com.jalnotor.tta.client.so.lwplugin.common;

import java.util.ListResourceBundle;

/**
 * Resource Bundle
 * 
 */
public class TCCCommonResourceBundle_fr extends ListResourceBundle {

	/**
	 * Keys must match the base bundle exactly. Only the text differs, and every {0} placeholder
	 * must be kept.
	 */
	static final Object[][] contents = { { "E1_TitleError", "Erreur - {0}" }, // Dialog title, error.
			{ "I0_LabelCancel", "Annuler" }, // Button label
			{ "I0_LabelOK", "OK" }, // Button label
			{ "I1_TitleQuestion", "Question - {0}" } };// Dialog title, question.

	@Override
	public Object[][] getContents() {

		// Localized items.
		return contents;
	}

}
