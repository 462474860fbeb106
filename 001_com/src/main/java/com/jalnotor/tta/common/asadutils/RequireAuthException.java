package com.jalnotor.tta.common.asadutils;

/**
 * This exception is thrown if the user should supply a username and password
 * but fails to do so.
 *
 */
public class RequireAuthException extends AuthenticationForResourceException {

	/**
	 * Raised when credentials were expected but none were supplied. It inherits the optional
	 * resource ID.
	 */
	private static final long serialVersionUID = -6283681247680611364L;

	public RequireAuthException() {
		super();
	}
	public RequireAuthException(String s) {
		super(s);
	}
	public RequireAuthException(String s, String resource) {
		super(s,resource);
	}
}
