package com.jalnotor.tta.client.so.lwplugin.common;

import java.util.ListResourceBundle;

/**
 * Resource Bundle
 * 
 */
public class TCCCommonResourceBundle_ja extends ListResourceBundle {

	/**
	 * Only the text is translated. Keys and {0} placeholders must stay identical to the base
	 * bundle.
	 */
	static final Object[][] contents = { { "E1_TitleError", "エラー - {0}" }, // Dialog title, error.
			{ "I0_LabelCancel", "取消し" }, // Button label
			{ "I0_LabelOK", "了解" }, // Button label
			{ "I1_TitleQuestion", "質問 - {0}" } };// Dialog title, question.

	@Override
	public Object[][] getContents() {

		// Localized items.
		return contents;
	}

}
