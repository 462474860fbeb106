package com.jalnotor.tta.client.so.lwplugin.plugin;

import java.util.ListResourceBundle;

/**
 * Implementation of ListResourceBundle to localize plugin messages.
 */
public class TCCHelperResourceBundle_zh_CN extends ListResourceBundle {

    /**
     * @see ListResourceBundle#getContents()
     */
    public Object[][] getContents() {
	return contents;
    }

    // Translated message constants.
    static final Object[][] contents = {
	// Error - Details
	{ "E0_CannotStartTCC", "无法启动 SGD Client" },
	{ "E0_MissingVersionNumber", "缺少 SGD Client 版本号" },
	{ "E0_NoTCCDirectory", "无法确定 SGD Client 安装目录" },
	{ "E0_TCCInstallationFailed", "无法安装 SGD Client" },
	// Error - Brief
	{ "E1_CannotConnectToTCC", "无法通过端口 {0} 连接到 SGD Client" },
	{ "E1_CannotInstallTCC", "无法在以下位置安装 SGD Client:\n\n{0}" },
	// Information
	{ "I0_TCC_Helper", "SGD Client 帮助应用程序" } };
}
