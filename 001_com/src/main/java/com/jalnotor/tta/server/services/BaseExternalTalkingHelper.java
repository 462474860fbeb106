/*
 * A process wrapper that also keeps the cookie the helper sends when it connects back.
 */
package com.jalnotor.tta.server.services;

public class BaseExternalTalkingHelper extends BaseExternalHelper implements IExternalTalkingHelper {

	private String theCookie;
	
	public BaseExternalTalkingHelper(Process process, String cookie) {
		super(process);
		theCookie = cookie;
	}

	public String getCookie() {
		return theCookie;
	}

}
