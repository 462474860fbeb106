/*
 * Declares the SecurID service contract: per-user PIN policy queries, PIN setting and passcode
 * authentication that return int status codes, session expiry, log formatting of a session UUID,
 * and hooks for stopping the service and reacting to configuration naming events.
 */
package com.jalnotor.tta.server.login.securid;

import javax.naming.event.NamingEvent;

public interface ISecurIDServiceProvider
{
	public void stopRSA();

	public void configChanged(NamingEvent ne);

	/**
	 * Status codes skip the value 3; the PIN-mode constants further down reuse 0 to 2, so a code
	 * is read according to the method that returned it.
	 */
	public static final int SECURID_ERROR = -1;

	public static final int SECURID_ACCESS_OK = 0;

	public static final int SECURID_ACCESS_DENIED = 1;

	public static final int SECURID_NEXT_CODE_REQUIRED = 2;

	public static final int SECURID_NEXT_CODE_BAD = 4;

	public static final int SECURID_NEW_PIN_REQUIRED = 5;

	public static final int SECURID_PIN_ACCEPTED = 6;

	public static final int SECURID_PIN_REJECTED = 7;

	public static final int CANNOT_CHOOSE_PIN = 0;

	public static final int USER_SELECTABLE = 1;

	public static final int MUST_CHOOSE_PIN = 2;

	public boolean isAlphaNumericPIN(String userName);

	public int getPINMode(String userName);

	public int getMaxPIN(String userName);

	public int getMinPIN(String userName);

	public String getSysPIN(String userName);

	public int setPIN(String userName, String newPIN);

	/**
	 * Takes both the SecurID passcode and the product's own login password.
	 */
	public int authenticate(String userName, String securIDPasscode, String lorranixTTALoginPassword);

	public void expireSession(String userName);

	public String getUUIDLogString(String securIDUUID);
}
