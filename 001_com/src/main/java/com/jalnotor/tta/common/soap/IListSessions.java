/*
 * Session listings returned as a String: webtop takes an id pair and emulator takes four string
 * parameters.
 */
package com.jalnotor.tta.common.soap;

public interface IListSessions
{
	String webtop(
			String primaryId, 
			String secondaryId);
	
	String emulator(   
			String user_group, 
			String optional_appname, 
			String optional_display,
			String optional_clienttype);
	

}
