/*
 * Sorts a browser user-agent string into one browser code and one operating system code. Both are
 * computed once in the constructor and then only read, and a null string gives the unknown code
 * for both.
 */
package com.jalnotor.tta.server.soapcommands;

public class UserAgent {

	public static final int BROWSER_UNKNOWN = 0;
	public static final int BROWSER_IE = 1;
	public static final int BROWSER_NN4 = 2;
	public static final int BROWSER_NN7 = 3;
	public static final int BROWSER_SAFARI = 4;

	public static final int OS_UNKNOWN = 0;
	public static final int OS_WINDOWS = 1;
	public static final int OS_LINUX = 2;
	public static final int OS_MACOS = 3;
	public static final int OS_SOLARIS = 4;
	public static final int OS_SOLARISX86 = 5;
	public static final int OS_POWERLINUX = 6;
	
	private int m_Browser;
	private int m_OS;
	private String m_UserAgent;
	
	public UserAgent(String userAgent) {
		m_UserAgent = userAgent;
		m_Browser = getBrowserIdentity();
		m_OS = getClientOSIdentity();
	}
	
	public int getBrowser() {
		return m_Browser;
	}
	
	public int getOS() {
		return m_OS;
	}

	public String getUserAgent() {
		return m_UserAgent;
	}

	
	
	/**
	 * Mozilla/5 strings are Safari if they contain Safari and NN7 otherwise; Mozilla/4 strings
	 * containing compatible are IE and NN4 otherwise; anything else is unknown.
	 */
	private int getBrowserIdentity() {
		int brtype = this.BROWSER_UNKNOWN;

		if( m_UserAgent == null ) {
			return brtype;
		}

		if (m_UserAgent.startsWith("Mozilla/5")) {
			if (m_UserAgent.indexOf("Safari") != -1) {
				brtype = this.BROWSER_SAFARI;
			} else {
				brtype = this.BROWSER_NN7;
			}
		} else if (m_UserAgent.startsWith("Mozilla/4")) {
			if (m_UserAgent.indexOf("compatible") >= 0) {
				brtype = this.BROWSER_IE;
			} else {
				brtype = this.BROWSER_NN4;
			}
		}
		return brtype;
	}

	/**
	 * Checks run in order and the first match wins, so a string with both Win and Linux counts as
	 * Windows. Linux with ppc is Power Linux, and SunOS with i86pc is Solaris x86.
	 */
	private int getClientOSIdentity() {
		int ostype = this.OS_UNKNOWN;

		if( m_UserAgent == null ) {
			return ostype;
		}

		if (m_UserAgent.indexOf("Win") >= 0) {
			ostype = this.OS_WINDOWS;
		}
		else if (m_UserAgent.indexOf("Mac") >= 0) {
			ostype = this.OS_MACOS;
		}
		else if (m_UserAgent.indexOf("Linux") >= 0) {
			if (m_UserAgent.indexOf("ppc") >= 0) {
				ostype = this.OS_POWERLINUX;
			} else {
				ostype = this.OS_LINUX;
			}
		}
		else if (m_UserAgent.indexOf("SunOS") >= 0) {
			if (m_UserAgent.indexOf("i86pc") >= 0) {
				ostype = this.OS_SOLARISX86;
			} else {
				ostype = this.OS_SOLARIS;
			}
		}

		return ostype;
	}

}
