package com.jalnotor.tta.client.so.lwplugin.common;

import java.util.ListResourceBundle;

/**
 * Resource Bundle
 * 
 */
public class TCCCommonResourceBundle_zh_TW extends ListResourceBundle {

	/**
	 * ResourceBundle finds this class through the zh_TW suffix of its name. Keys must match the
	 * base bundle.
	 */
	static final Object[][] contents = { { "E1_TitleError", "錯誤 - {0}" }, // Dialog title, error.
			{ "I0_LabelCancel", "取消" }, // Button label
			{ "I0_LabelOK", "確定" }, // Button label
			{ "I1_TitleQuestion", "問題 - {0}" } };// Dialog title, question.

	@Override
	public Object[][] getContents() {

		// Localized items.
		return contents;
	}

}
