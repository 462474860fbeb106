package com.jalnotor.tta.common.util;

/**
 * The <code>ServerShortNames</code> class includes a number of methods designed to generate unique and short names for servers.
 * <p>
 * Determining the name of a Lorranix server from the hostname and dns domain can generate a name that is longer than that which
 * can be stored in the keystores. Consequently, the name needs to be shortened. To do this while ensuring a unique name is 
 * generated, a set of methods for generating the full and shortened names based upon a common algorithm is required. Thereby, the
 * shortened name can be generated and consistently generated at a later stage for future
 * reference.
 * </p>
 * <p>
 * The algorithm for working with shortened names is:
 * <ul>
 * <li>
 * Generate the full name required
 * </li>
 * <li>
 * Generate the 'short server name' as the shorter of the hostname and first component of the hostname, truncating as necessary
 * to preserve any suffixes.
 * </li>
 * </ul>
 * </p>
 */
public class ServerShortNames
{
	/**
	 * The maximum supported length of a CommonName.
	 */
	public static final int	MAX_COMMONNAME_LEN	= 64;

	/**
	 * The maximum supported length of a CA alias.
	 */
	public static final int	MAX_CACERT_ALIAS_LEN	= 64;
	
	/**
	 * Suffix for a CaCert CN.
	 */
	public static final String CACERT_CN_SUFFIX = " ca";

	/**
	 * Suffix for a Peer Key Alias.
	 */
	public static final String PEERCERT_ALIAS_SUFFIX = " peer server";
	
	
	/**
	 * Generates the short server name if longer than the given max name length.
	 * 
	 * @param serverName the local or peer server name
	 * @param fullName the full name
	 * @param maxLen the max name length
	 * @return the short server name, unless fullName is ok. In this case serverName is returned
	 */
	private static String getShortServerName(String serverName, String fullName, int maxLen) {
		// Returns serverName unchanged when fullName already fits in maxLen; the caller re-appends
		// any suffix itself.
		String result = serverName;
		if (fullName.length() > maxLen) {
			// Only the text before the first dot is kept, e.g. "alpha.example.com" becomes
			// "alpha". A name starting with a dot gives an empty first part.
			String shorterName = (serverName.contains(".") ? serverName.split("\\.")[0] : serverName);
			if (fullName.length() - (serverName.length() - shorterName.length()) > maxLen) {
				// The overflow left after dropping the domain. Example: fullName of 70 chars with
				// a 12-char domain part removed leaves 58; maxLen 50 gives 8 to trim from the
				// first part.
				int amountToTrim = (fullName.length() - (serverName.length() - shorterName.length())) - maxLen;
				// Throws StringIndexOutOfBoundsException when the overflow exceeds the first
				// part's length, e.g. when a long suffix alone nearly fills maxLen.
				shorterName = shorterName.substring(0, shorterName.length() - amountToTrim);
			}
			result = shorterName;
		}

		return result;
	}
	

	/** 
	 * Generates the CA Cert Common Name.
	 * 
	 * @param localServerName the local server name
	 * @return the commonName
	 */
	public static String getCaCertName(final String localServerName) {
		String result = localServerName + CACERT_CN_SUFFIX;
		// The length check counts the suffix, so the shortened name plus " ca" still fits within
		// MAX_COMMONNAME_LEN.
		result = getShortServerName(localServerName, result, MAX_COMMONNAME_LEN);
		result += CACERT_CN_SUFFIX;
		
		return result;
	}


	/** 
	 * Generates the CA Cert Alias from the Common Name.
	 * 
	 * @param localServerName the local server name
	 * @return the name
	 */
	public static String getCaCertAlias(final String localServerName) {
		// The alias is the same string as the CA common name, so both stay within 64 characters.
		return getCaCertName(localServerName);
	}


	/** 
	 * Generates the Short Peer Server Name.
	 * 
	 * @param peerServerName the peer server name (from config file etc.)
	 * @return the name
	 */
	public static String getPeerServerName(final String peerServerName) {
		// No suffix is counted here, so the result is at most 64 characters; getPeerCertAlias then
		// adds " peer server" beyond that limit.
		return getShortServerName(peerServerName, peerServerName, MAX_COMMONNAME_LEN);
	}


	/**
	 * Generate the Peer KeyStore Alias.
	 * 
	 * @param peerCommonName the peer server common name
	 * @return the alias (entry) name for the PeerKeyStore
	 */
	public static String getPeerCertAlias(final String peerCommonName) {
		String result = getPeerServerName(peerCommonName);
		result = result + PEERCERT_ALIAS_SUFFIX;
		
		return result;
	}
}
