package com.jalnotor.tta.server.webtop.multi;

/** this is for the LDAP mapping type */
class AppToUserMatch {
	String appname;
	/**
	 * Starts as matched; only a failure of every user, search and group test clears it.
	 */
	boolean matched = true;
	String reason;
}
