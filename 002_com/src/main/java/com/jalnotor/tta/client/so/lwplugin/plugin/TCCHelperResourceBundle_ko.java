package com.jalnotor.tta.client.so.lwplugin.plugin;

import java.util.ListResourceBundle;

/**
 * Implementation of ListResourceBundle to localize plugin messages.
 */
public class TCCHelperResourceBundle_ko extends ListResourceBundle {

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
		"SGD 클라이언트를 시작할 수 없습니다." },
	{ "E0_MissingVersionNumber",
		"SGD 클라이언트 버전 번호가 누락되었습니다." },
	{ "E0_NoTCCDirectory",
		"SGD 클라이언트 설치 디렉토리를 확인할 수 없습니다." },
	{ "E0_TCCInstallationFailed",
		"SGD 클라이언트 설치를 실패했습니다." },
	// Error - Brief
	{ "E1_CannotConnectToTCC",
		"{0} 포트의 SGD 클라이언트에 연결할 수 없습니다." },
	{ "E1_CannotInstallTCC",
		"다음 위치에 SGD 클라이언트를 설치할 수 없습니다.\n\n{0}" },
	// Information
	{ "I0_TCC_Helper", "SGD 클라이언트 도우미" } };
}
