package com.jalnotor.tta.client.so.lwplugin.plugin;

import java.util.ListResourceBundle;

/**
 * Implementation of ListResourceBundle to localize plugin messages.
 */
public class TCCHelperResourceBundle_ja extends ListResourceBundle {

    /**
     * @see ListResourceBundle#getContents()
     */
    public Object[][] getContents() {
	return contents;
    }

    // Translated message constants.
    static final Object[][] contents = {
	// Error - Details
	{ "E0_CannotStartTCC",
		"SGD クライアントを起動できません" },
	{ "E0_MissingVersionNumber",
		"SGD クライアントのバージョン番号がありません" },
	{ "E0_NoTCCDirectory",
		"SGD クライアントのインストールディレクトリを検出できません" },
	{ "E0_TCCInstallationFailed",
		"SGD クライアントのインストールに失敗しました" },
	// Error - Brief
	{ "E1_CannotConnectToTCC",
		"ポート {0} で SGD クライアントに接続できません" },
	{ "E1_CannotInstallTCC",
		"次の場所に SGD クライアントをインストールできません:\n\n{0}" },
	// Information
	{ "I0_TCC_Helper", "SGD クライアントヘルパー" } };
}
