/*
 * Key for caching secondary login results by principal and password, so the same pair is verified
 * only once.
 */
package com.jalnotor.tta.server.login.ens;

/**
 * Keys for {@link com.jalnotor.tta.server.login.LoginResult} objects
 */

public class ResultKey {
	private String principal, password;

	public ResultKey(String principal, String password) {
		this.principal = principal;
		this.password  = password;
	}

	/**
	 * principal must be non-null, because both hashCode and equals call methods on it. A null
	 * password is allowed and only matches another null password.
	 */
	public int hashCode() {
		return principal.hashCode() + (password == null ? 0 : password.hashCode());
	}

	public String toString() {
		return "Principal: " + principal + " Password: " + password;
	}

	public boolean equals(Object o) {
		return o instanceof ResultKey && principal.equals(((ResultKey)o).principal)
				&& (password == null ? ((ResultKey)o).password == null : password.equals(((ResultKey)o).password));
	}
}
