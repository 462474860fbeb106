package com.jalnotor.tta.common.soap;

public interface ISOAPAdmin {

	/**
 	 * List SOAP commands
  	 */
	String listCommands(String token, int keysonly);
 
	/**
	 * Administrator reloads SOAP Server cache 
	 */
	void reloadCache();


	/**
 	 * Reload the login beans
  	 */	
	
	String reloadLoginBeans(String guid);
	
	/**
	 * help - to get available set of functions for SOAP API 
	 * @return String printing all functions, return types and parameter types
	 */
	String help();


}
