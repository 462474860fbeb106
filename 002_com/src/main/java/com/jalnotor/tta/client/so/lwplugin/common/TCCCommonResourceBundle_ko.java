package com.jalnotor.tta.client.so.lwplugin.common;

import java.util.ListResourceBundle;

/**
 * Resource Bundle
 * 
 */
public class TCCCommonResourceBundle_ko extends ListResourceBundle {

	/**
	 * Only the text is translated. Keys and {0} placeholders must stay identical to the base
	 * bundle.
	 */
	static final Object[][] contents = { { "E1_TitleError", "오류 - {0}" }, // Dialog title, error.
			{ "I0_LabelCancel", "취소" }, // Button label
			{ "I0_LabelOK", "확인" }, // Button label
			{ "I1_TitleQuestion", "질문 - {0}" } };// Dialog title, question.

	@Override
	public Object[][] getContents() {

		// Localized items.
		return contents;
	}

}
