/*
 * Both operations take a token and return a String.
 */
package com.jalnotor.tta.common.soap;

public interface IGateway {

	public String getData(String query, String token);

	public String queryToken(String token);

}
