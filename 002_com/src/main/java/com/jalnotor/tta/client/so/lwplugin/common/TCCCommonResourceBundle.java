package com.jalnotor.tta.client.so.lwplugin.common;

import java.util.ListResourceBundle;

/**
 * Resource Bundle
 * 
 */
public class TCCCommonResourceBundle extends ListResourceBundle {

	/**
	 * Keys must be identical in every locale bundle. ErrorDialog passes the application name as
	 * the {0} argument of E1_TitleError.
	 */
	static final Object[][] contents = { { "E1_TitleError", "Error - {0}" }, // Dialog title, error.
			{ "I0_LabelCancel", "Cancel" }, // Button label
			{ "I0_LabelOK", "OK" }, // Button label
			{ "I1_TitleQuestion", "Question - {0}" } };// Dialog title, question.

	/**
	 * Returns the shared table itself, not a copy.
	 */
	@Override
	public Object[][] getContents() {

		// Localized items.
		return contents;
	}

}
