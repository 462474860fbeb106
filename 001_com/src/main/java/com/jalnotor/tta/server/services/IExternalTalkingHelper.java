/*
 * A helper handle that also reports the cookie it connects back with.
 */
package com.jalnotor.tta.server.services;

public interface IExternalTalkingHelper extends IExternalHelper
{
	public String getCookie();
}
