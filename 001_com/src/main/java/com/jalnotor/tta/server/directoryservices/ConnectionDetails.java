package com.jalnotor.tta.server.directoryservices;

import com.sun.directoryservices.service.ServiceURLFactory.Auth;
import com.sun.directoryservices.service.ServiceURLFactory.Protocol;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to hold information about the connection
 * details required to connect to a LDAP or AD Server. This includes the
 * servers to connect to, the domain names, the client certificates.
 */
public class ConnectionDetails {

	/**
	 * Define a string that is used to split a list of addresses into
	 * entries.
	 */
	private static final String SEPARATOR =";";

	/**
	 * The following pattern expects the URL to have the syntax:
	 * <authMethod>@<protocol>://<host>:<port>/<dn>?<controls>?<type>?<attribute>
	 * We also allow the query to split into multiple URLs separated by ; to allow
	 * failover of multiple servers.
	 */
	private static final Pattern urlPattern = Pattern.compile("^(?:(\\p{ASCII}+)@)?(\\p{ASCII}+)://(\\p{ASCII}+?)(?::(\\p{Digit}+?))?(?:/(.*?))?(?:\\?(\\p{ASCII}*?))?(?:\\?(sub|one|obj|base|)?)?(?:\\?(.*?))?$");

	/**
	 * The type of connection required for this server.
	 */
	private String type;

	/**
	 * A flag that indicates if this server instance is available.
	 */
	private boolean available = true;

	/**
	 * The authorization method to use on the connection.
	 */
	private String authMethod;

	/**
	 * Flag used to indicate that the global catalog should always be used.
	 */
	private boolean alwaysUseGc;

	/**
	 * The protocol to use for the connection, i.e. ldap, ldaps, ad, ads
	 */
	private String protocol;

	/**
	 * The server to use for this connection.
	 */
	private String[] servers;

	/**
	 * The port to use for this connection.
	 */
	private int port;

	/**
	 * The username for the connection.
	 */
	private String username;

	/**
	 * The password for the connection.
	 */
	private String password;

	/**
	 * The base DN for the connection.
	 */
	private String baseDN;

	/**
	 * Flag to indicate that we should use client certificates to authenticate
	 * against the server.
	 */
	private boolean clientCerts;

	/**
	 * Flag to indicate that we should use SSL to communicate with
	 * the server.
	 */
	private boolean useSSL;

	/**
	 * The long name of the service that this instance represents.
	 * This is the name that would appear in an input URL. It is used
	 * to show details about the service and also to allow the
	 * service to be deleted without affecting other services.
	 */
	private String serviceName;

	/**
	 * The basis of a JNDI URL to allow connection to this server.
	 */
	private String serviceUrl;

	/**
	 * Holds the base domain used with AD.
	 */
	private String adBaseDomain;

	/**
	 * Holds the default domain name used with AD.
	 */
	private String adDefaultDomain;

	/**
	 * Holds the LDAP operation timeout (in milliseconds).
	 */
	private Long operationTimeout;

	/**
	 * An additional set of parameter to use during the connection.
	 */
	private HashMap<String, Object> additionalParams = new HashMap<String, Object>();

	/**
	 * A copy of the full URL used to initialise this class, to be
	 * captured for debugging purposes.
	 */
	private String fullUrl;

	/**
	 * Defines the type of group this
	 * connection represents.
	 * 
	 * @param type The new type to use.
	 */
	public void setType(String type) {
		// Setters here do no validation; values are stored as given.
		this.type = type;
	}

	/**
	 * Retrieves the current connection type.
	 * 
	 * @see #setType
	 * 
	 * @return The connection type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set the availability of this server to either true or false.
	 * 
	 * @param available true if the directory service is to be made available, false if 
	 * the service is do be made unavailable.
	 */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * Retrieves the current available flag.
	 * 
	 * @see #setAvailable
	 * 
	 * @return a flag  indicating whether the service can be considered in authentication searches.
	 */
	public boolean isAvailable() {
		return available;
	}

	/**
	 * Set the alwaysUseGc flag to either true or false.
	 * 
	 * @param alwaysUseGc true if the global catalog should always be used.
	 */
	public void setAlwaysUseGc(boolean alwaysUseGc) {
		this.alwaysUseGc = alwaysUseGc;
	}

	/**
	 * Retrieves the current alwaysUseGc flag.
	 * 
	 * @see #setAlwaysUseGc
	 * 
	 * @return a flag indicating whether the global catalog should always be used.
	 */
	public boolean getAlwaysUseGc() {
		return alwaysUseGc;
	}

	/**
	 * Set the client certs authentication method to either true or false.
	 * 
	 * @param clientCerts true if client certficifates should be used, false if 
	 * they should not be used.
	 */
	public void setClientCerts(boolean clientCerts) {
		this.clientCerts = clientCerts;
	}

	/**
	 * Retrieves the current client certs authentication flag.
	 * 
	 * @see #setClientCerts.
	 * 
	 * @return a flag  indicating whether clients' certificates should be used
	 * for the service.
	 */
	public boolean useClientCerts() {
		return clientCerts;
	}

	/**
	 * Set the use SSL flag to either true or false.
	 * 
	 * @param ssl true if ssl should be used, false if 
	 * it should not be used.
	 */
	public void setUseSSL(boolean ssl) {
		this.useSSL = ssl;
	}

	/**
	 * Retrieves the current use ssl flag.
	 * 
	 * @see #setUseSSL
	 * 
	 * @return a flag indicating whether SSL should be used
	 * for the service.
	 */
	public boolean useSSL() {
		return useSSL;
	}

	/**
	 * Store a JNDI URL required to allow connection to this service.
	 * 
	 * @param serviceUrl a JNDI URL to allow connection to this service.
	 */
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	/**
	 * Return a JNDI URL required to 
	 * allow connection to this service.
	 * 
	 * @return an URL to allow connection to this service.
	 */
	public String getServiceUrl() {
		return serviceUrl;
	}

	/**
	 * Initialise the base DN associated with this object.
	 * 
	 * @param dn The base DN for requests made using this object.
	 */
	public void setBaseDN(String dn) {
		baseDN = dn;
	}

	/**
	 * Define the protocol being used for this type of connection.
	 * 
	 * @param protocol The protocol that should be used for the connection.
	 */
	public void setProtocol(String protocol) {
		// Throws NullPointerException on a null protocol; the value is stored lower-cased so the
		// exact matches in getProtocol work.
		this.protocol = protocol.toLowerCase();
	}

	/**
	 * Initialise the authorisation method to use for this
	 * connection.
	 * 
	 * @param method The method to use for the connection.
	 */
	public void setAuthMethod(String method) {
		// Lower-cased so setUrl's validateData comparison and Auth.valueOf see the same form; a
		// null method throws NullPointerException.
		authMethod = method.toLowerCase();
	}

	/**
	 * Define the port that should be used for this connection.
	 * 
	 * @param port The port for the connection.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * initialise the username to use for this connection.
	 * 
	 * @param username The username to use for the connection.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * initialise the password to use for this connection.
	 * 
	 * @param password The password to use for the connection.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Allow the service name to be set. This is used when the LDAP account
	 * settings are obtained from a service reference string.
	 * 
	 * @param name The name of the extended settings to use for the connection.
	 */
	public void setServiceName(String name) {
		this.serviceName = name;
	}

	/**
	 * Get the base DN used for this object.
	 * 
	 * @return The base DN to use for this object.
	 */
	public String getBaseDN() {
		return baseDN;
	}

	/**
	 * Get the servers (host or host:port) parsed from the URL.
	 * 
	 * @return The servers for the connection.
	 */
	public String[] getServers() {
		return servers;
	}

	/**
	 * Return the name of the service represented by this object.
	 * 
	 * @return the name to use for finding the connection details.
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Indicate whether or not this connection is using an LDAP protocol.
	 * 
	 * @return true if we are using LDAP.
	 */
	public boolean isLdap() {
		// Throws NullPointerException if no protocol has been set. Both "ldap" and "ldaps" count
		// as LDAP.
		if (protocol.startsWith("ldap")) {
			return true;
		}
		return false;
	}

	/**
	 * Indicate whether or not this connection is using an AD protocol.
	 * 
	 * @return true if we are using AD.
	 */
	public boolean isAD() {
		// Both "ad" and "ads" count as AD; a null protocol throws NullPointerException.
		if (protocol.startsWith("ad")) {
			return true;
		}
		return false;
	}

	/**
	 * returns the AD base domain.
	 * This is used to determine features of this login authority in searches.
	 * 
	 * @return the current AD base domain.
	 */
	public String getADBaseDomain() {
		return adBaseDomain;
	}

	/**
	 * Define the AD base domain.
	 * This is used to determine features of this login authority in searches.
	 * 
	 * @param domain The domain for use with requests made using this object.
	 */
	public void setADBaseDomain(String domain) {
		adBaseDomain = domain;
	}

	/**
	 * Returns the AD default domain.
	 * This is used to determine features of this login authority in searches.
	 * 
	 * @return the current default domain. 
	 */
	public String getADDefaultDomain() {
		return adDefaultDomain;
	}

	/**
	 * Define the AD default domain.
	 * This is used to determine features of this login authority in searches.
	 * 
	 * @param domain The default domain for use with requests made using this object.
	 */
	public void setADDefaultDomain(String domain) {
		adDefaultDomain = domain;
	}

	/**
	 * Allow the LDAP operation timeout period to be set.
	 *
	 * @param timeout The LDAP operation timeout (in milliseconds).
	 */
	public void setOperationTimeout(Integer timeout) {
		// Converted to Long so both overloads store the same type; a null Integer throws
		// NullPointerException.
		operationTimeout = Long.valueOf(timeout.longValue());
	}

	/**
	 * Allow the LDAP operation timeout period to be set.
	 *
	 * @param timeout The LDAP operation timeout (in milliseconds).
	 */
	public void setOperationTimeout(Long timeout) {
		operationTimeout = timeout;
	}

	/**
	 * Get the LDAP operation timeout period.
	 *
	 * @return The LDAP operation timeout (in milliseconds) or null if none
	 * has been set.
	 */
	public Long getOperationTimeout() {
		return operationTimeout;
	}

	/**
	 * Add an additional parameter to this server.
	 * 
	 * @param param A name for the parameter to set.
	 * @param value The value of the parameter.
	 */
	public void addControlParam(String param, Object value) {
		additionalParams.put(param, value);
	}

	/**
	 * Returns a list of the additional LDAP control parameters for the server.
	 * 
	 * @return A list of the additional server parameters.
	 */
	public HashMap<String, Object> getControlParams() {
		// The live map is returned, so changes by the caller alter this object's parameters.
		return additionalParams;
	}

	/**
	 * Return the requested protocol/URL schema to use for the connection.
	 * 
	 * @return The protocol to use for the connection, or null if it is not valid.
	 */
	public Protocol getProtocol() {
		if (protocol.equals("ldap")) {
			return Protocol.LDAP;
		} else if (protocol.equals("ldaps")) {
			return Protocol.LDAPS;
		} else if (protocol.equals("ad")) {
			// Plain "ad" is upgraded to the SSL forest only when SSL is on and client certificates
			// are off.
			if (useSSL && !clientCerts) {
				return Protocol.ADS_FOREST;
			}
			return Protocol.AD_FOREST;
		} else if (protocol.equals("ads")) {
				// "ads" always maps to the SSL forest, regardless of the SSL and certificate
				// flags.
				return Protocol.ADS_FOREST;
		}

		// not a valid protocol
		return null;
	}

	/**
	 * Return the authentication method to use for this connection. If client
	 * certificates are in use then the client certificate method is returned.
	 * 
	 * @return The authentication method to use for this connection.
	 */
	public Auth getAuthMethod() {
		// If we are using client certs then we should indicate this
		// to the system.
		if (clientCerts) {
			// Client certificates take precedence over any auth method parsed from the URL.
			return Auth.CLIENT_CERT;
		}

		// An empty method, as left by a URL with no "auth@" prefix, falls back to the default; a
		// null method throws here.
		if (authMethod.length()==0){
			return Auth.DEFAULT;
		}

		// The URL's prefix is an Auth id, such as "bind" in "bind@ldap://..."; any other value
		// is read as an Auth constant's name in any case, and throws IllegalArgumentException
		// if it is none.
		for (Auth auth : Auth.values()) {
			if (authMethod.equals(auth.getAuthId())) {
				return auth;
			}
		}
		return Auth.valueOf(authMethod.toUpperCase());
	}

	/**
	 * Return the port associated with this connection object. If no 
	 * port has been specified then 0 is returned.
	 * 
	 * @return The port to use for this connection.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Get the username to use for this connection object. If the username
	 * has not been set then null is returned.
	 * 
	 * @return The username for the connection.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Get the password to use for this connection object. If the password
	 * has not been set then null is returned.
	 * 
	 * @return The password for the connection.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set the full URL representing the details of this connection to 
	 * allow the processing to extract the information.
	 * 
	 * @param url The URL to decode into the connection.
	 * 
	 * @return true if the URL was parsed into the connection object, 
	 * false otherwise.
	 */
	public boolean setUrl(String url) {

		// store the url in a readable format.
		fullUrl = url;

		// Before we start to process the string, we must strip off any
		// fluff that is lurking around it
		if (url.startsWith("{")) url = url.substring(1, url.length());
		// Only one outer brace is stripped from each end; for example "{a;b}" becomes "a;b".
		if (url.endsWith("}")) url = url.substring(0, url.length()-1);

		// Split the string into sub URL components
		Pattern separator = Pattern.compile(SEPARATOR);
		// Entries are split on ';'; trailing empty entries are dropped by split, so "a;" yields
		// one entry.
		String[] urls = separator.split(url);

		// Initialise the server list for all the entries
		servers = new String[urls.length];
		try {

			// Process every URL in the list - default to a fairly
			// strict processing scheme to ensure the values provided
			// are the same.
			for (int index = 0; index < urls.length; index++) {
				// Groups are read in order: auth, protocol, host, port, then DN; the query groups
				// after that are not read.
				int group = 1;

				// Create a pattern matcher from the source object
				Matcher matcher = urlPattern.matcher(urls[index]);

				if (!matcher.matches()) {
					// An early return leaves earlier entries' fields set and servers partly
					// filled, unlike the reset in the catch below.
					return false;
				}

				// extract the authorization method from the URL
				String auth = normaliseString(matcher.group(group++));
				// Every entry must carry the same auth method; a differing one throws and resets
				// the parse.
				authMethod = validateData(auth.toLowerCase(), authMethod).toLowerCase();

				// extract the protocol from the URL
				String scheme = normaliseString(matcher.group(group++));
				// All entries must share one protocol, so failover lists cannot mix, for example,
				// ldap and ldaps.
				protocol = validateData(scheme.toLowerCase(), protocol).toLowerCase();
				if (getProtocol() == null) {
					// getProtocol returns null for any scheme other than ldap, ldaps, ad or ads.
					throw new Exception("Unsupported protocol");
				}

				// extract the server and port
				String host = normaliseString(matcher.group(group++));
				// The port is kept only inside the server string; the port field itself is never
				// set by parsing.
				String p = normaliseString(matcher.group(group++));

				if (p.length()==0) {
					servers[index] = host;
				} else {
					StringBuilder server =  new StringBuilder(host);
					server.append(":");
					server.append(p);
					servers[index] = server.toString();
				}

				// extract the context information
				String context = normaliseString(matcher.group(group++));
				// Every entry must name the same base DN, or all must omit it; otherwise parsing
				// fails.
				baseDN = validateData(context, baseDN);

			}
		} catch (Exception e) {
			// we have failed to parse this into correct details, clear
			// any over-processed objects
			authMethod = null;
			// Clearing these lets a later setUrl start fresh, since validateData accepts any value
			// when the state is null.
			protocol = null;
			servers = null;
			baseDN = null;
			port = 0;
			// fullUrl keeps the failed input so it can still be shown for debugging.
			return false;
		}

		return true;
	}


	/**
	 * Retrieve a copy of the full URL that this object was initialised with. If
	 * a call to {@link #setUrl} has not been performed yet, then this value is <code>null</code>. 
	 * 
	 * @return a copy of the textual URL used to initialise this object.
	 */
	public String getUrl() {
		return fullUrl;
	}

	/**
	 * Ensure that a null string is returned as a blank string;
	 * 
	 * @param data The source string to over-ride with an empty string.
	 * 
	 * @return the the source string unless it is null.
	 */
	protected String normaliseString(String data) { 
		if (data==null) {
			return "";
		}

		return data;
	}

	/**
	 * 	Ensure that data is valid for the particular part of the source object.
	 * 
	 * @param source the new data to initialise the object with.
	 * @param state the original data that the object was initialised with.
	 * 
	 * @return the source if the state is not defined or if the source equals the state
	 * 
	 * @throws Exception if the state is defined and differs from the source
	 */
	protected String validateData(String source, String state) throws Exception {
		// The first value seen is accepted; later ones must equal it exactly, which is how all
		// entries are kept consistent.
		if (state == null || state.equals(source)) {
			return source;
		}

		// The server information has already been initialised, we will
		// not allow a new information to be provided. 
		throw new Exception("Invalidate data value");


	}
}
