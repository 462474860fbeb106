package com.jalnotor.tta.client.so.lwplugin.plugin;

import java.util.ListResourceBundle;

/**
 * Implementation of ListResourceBundle to localize plugin messages.
 */
public class TCCHelperResourceBundle_zh_TW extends ListResourceBundle {

    /**
     * @see ListResourceBundle#getContents()
     */
    public Object[][] getContents() {
	return contents;
    }

    // Translated message constants.
    static final Object[][] contents = {
	// Error - Details
	{ "E0_CannotStartTCC", "無法啟動 SGD Client" },
	{ "E0_MissingVersionNumber", "缺少 SGD Client 版本號碼" },
	{ "E0_NoTCCDirectory", "無法判斷 SGD Client 的安裝目錄" },
	{ "E0_TCCInstallationFailed", "無法安裝 SGD Client" },
	// Error - Brief
	{ "E1_CannotConnectToTCC",
		"無法連線至使用連接埠 {0} 的 SGD Client" },
	{ "E1_CannotInstallTCC",
		"無法在以下位置安裝 SGD Client：\n\n{0}" },
	// Information
	{ "I0_TCC_Helper", "SGD Client 協助程式" } };
}
