/*
 * Holds a password and a third-tier user name, set in the constructor and read through getters.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

public class StringPair {

	String password;
	String thirdTierUserName;

	public StringPair (String pw,String uname) {
		password=pw;
		thirdTierUserName=uname;
	}
	public String getThirdTierUserName(){return thirdTierUserName;}
	public String getPassword(){return password;}
}
