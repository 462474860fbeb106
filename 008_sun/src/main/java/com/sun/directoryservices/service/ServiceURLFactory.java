package com.sun.directoryservices.service;

/**
 * The <code>ServiceURLFactory</code> class is responsible for generating and
 * formatting service urls.
 * 
 */
public class ServiceURLFactory {
	/**
	 * Public constant to flag that a url should be generated without a port
	 * specified.
	 */
	public static final int NO_PORT = -1;

	/**
	 * Fixed at construction; every generateURL overload reads these two fields and never writes
	 * them.
	 */
	private Auth defaultAuth;
	private Protocol defaultProtocol;

	/**
	 * An enum used to identify the different authentication types supported in
	 * the service url string.
	 */
	public enum Auth {
		/**
		 * No authentication prefix is written to the url.
		 */
		DEFAULT(null),
		/**
		 * Uses a simple bind operation to establish credentials.
		 */
		SIMPLE_BIND("bind"),
		/**
		 * Uses a binder operation (oldapc) to establish credentials.
		 */
		ORACLE_LDAPC("oldapc"),
		/**
		 * Uses kerberos to authenticate the underlying provider.
		 */
		KERBEROS("kerb"),
		/**
		 * Uses a client cert to authenticate.
		 */
		CLIENT_CERT("cert");

		/**
		 * Null only for DEFAULT, whose id generateServiceUrl never writes.
		 */
		private String id;

		/**
		 * Creates an enum.
		 * 
		 * @param id The id for the enum type.
		 */
		private Auth(String id) {
			this.id = id;
		}

		/**
		 * Returns the string id for the enum type.
		 * 
		 * @return The id of the authentication type.
		 */
		public String getAuthId() {
			return id;
		}

	}

	/**
	 * An enum used to identify the different protocols that may be used within
	 * the string.
	 */
	public enum Protocol {
		/**
		 * The protocol that will be used when connecting to an LDAP store.
		 */
		LDAP("ldap"),
		/**
		 * The protocol that will be used when connecting to an LDAP store, but
		 * the connection will be established over an SSL connection.
		 */
		LDAPS("ldaps"),
		/**
		 * The protocol that should be used when connecting to an entire
		 * Microsoft Active Directory forest.
		 */
		AD_FOREST("ad"),
		/**
		 * The protocol that should be used when connecting to an entire
		 * Microsoft Active Directory forest over SSL.
		 */
		ADS_FOREST("ads"),
		/**
		 * The protocol that should be used when connecting to a single domain
		 * within an Microsoft Active Directory forest.
		 */
		AD_DOMAIN("ad-domain"),
		/**
		 * The protocol that should be used when connecting to a single domain
		 * within an Microsoft Active Directory forest over SSL.
		 */
		ADS_DOMAIN("ads-domain");

		private String id;

		/**
		 * Creates an enum.
		 * 
		 * @param id The id for the enum.
		 */
		private Protocol(String id) {
			this.id = id;
		}

		/**
		 * Returns a string that represents the id associated with the protocol.
		 * 
		 * @return The id of the protocol.
		 */
		public String getProtocolId() {
			return id;
		}
	}

	/**
	 * Creates a new factory for the given protocol.
	 * 
	 * @param defaultProtocol The protocol to use when generating urls.
	 */
	protected ServiceURLFactory(Protocol defaultProtocol) {
		// With this constructor no credential prefix is ever written.
		this.defaultProtocol = defaultProtocol;
		this.defaultAuth = Auth.DEFAULT;
	}

	/**
	 * Creates a new factory for the given protocol and authentication scheme
	 * identifier.
	 * 
	 * @param defaultProtocol The protocol to user when generating service urls.
	 * @param defaultAuth The authentication method to use when generating
	 *            service urls.
	 */
	protected ServiceURLFactory(Protocol defaultProtocol, Auth defaultAuth) {
		// A null auth is not DEFAULT, so generateServiceUrl would call getAuthId on null and
		// throw.
		this.defaultProtocol = defaultProtocol;
		this.defaultAuth = defaultAuth;
	}

	/**
	 * Creates a factory for generating services urls.
	 * 
	 * @param defaultProtocol The protocol to assigned to the factory.
	 * @return A factory for generating service urls.
	 */
	public static ServiceURLFactory createFactory(Protocol defaultProtocol) {
		return new ServiceURLFactory(defaultProtocol);
	}

	/**
	 * Creates a factory for generating services urls.
	 * 
	 * @param defaultProtocol The protocol to assigned to the factory.
	 * @param defaultAuth The authentication scheme to assigned to the factory.
	 * @return A factory for generating service urls.
	 */
	public static ServiceURLFactory createFactory(Protocol defaultProtocol, Auth defaultAuth) {
		return new ServiceURLFactory(defaultProtocol, defaultAuth);
	}

	/**
	 * Generates a service url using the factory's default protocol and
	 * authentication scheme.
	 * 
	 * @param hostName The host name of the server, must be in the format
	 *            <code>host</code> or <code>host:port</code>.
	 * @return A service url containing the given host and the assigned
	 *         authentication and protocol.
	 */
	public String generateURL(String hostName) {
		// Passing -1 means no trailing port; any port must come from "host:port" entries.
		return generateServiceUrl(defaultAuth, defaultProtocol, new String[] { hostName }, -1, null);
	}

	/**
	 * Generates a service url using the factory's default protocol and
	 * authentication scheme.
	 * 
	 * @param hostName The host name of the server, must be in the format
	 *            <code>host</code>.
	 * @param port The port to connect to.
	 * @return A service url containing the given host and the assigned
	 *         authentication and protocol.
	 */
	public String generateURL(String hostName, int port) {
		// For "host" only: a "host:port" entry plus this port gives both a bracketed and a
		// trailing port.
		return generateServiceUrl(defaultAuth, defaultProtocol, new String[] { hostName }, port, null);
	}

	/**
	 * Generates a service url using the factory's default protocol and
	 * authentication scheme.
	 * 
	 * @param hostName The host name of the server, must be in the format
	 *            <code>host</code> or <code>host:port</code>.
	 * @param baseDN The base dn to connect to.
	 * @return A service url containing the given host and the assigned
	 *         authentication and protocol.
	 */
	public String generateURL(String hostName, String baseDN) {
		// A null or empty baseDN writes no "/" suffix.
		return generateServiceUrl(defaultAuth, defaultProtocol, new String[] { hostName }, -1, baseDN);
	}

	/**
	 * Generates a service url using the factory's default protocol and
	 * authentication scheme.
	 * 
	 * @param hostName The host name of the server, must be in the format
	 *            <code>host</code>.
	 * @param port The port to connect to.
	 * @param baseDN The base dn to connect to.
	 * @return A service url containing the given host and the assigned
	 *         authentication and protocol.
	 */
	public String generateURL(String hostName, int port, String baseDN) {
		return generateServiceUrl(defaultAuth, defaultProtocol, new String[] { hostName }, port, baseDN);
	}

	/**
	 * Generates a service url using the factory's default protocol and
	 * authentication scheme.
	 * 
	 * @param hostNames An array of hosts, each must be in the format
	 *            <code>host</code> or <code>host:port</code>.
	 * @return A service url containing the given hosts and the assigned
	 *         authentication and protocol.
	 */
	public String generateURL(String[] hostNames) {
		// An empty array gives a url ending in "://", with no host.
		return generateServiceUrl(defaultAuth, defaultProtocol, hostNames, -1, null);
	}

	/**
	 * Generates a service url using the factory's default protocol and
	 * authentication scheme.
	 * 
	 * @param hostNames An array of hosts, each must be in the format
	 *            <code>host</code>.
	 * @param port The port to connect to.
	 * @return A service url containing the given hosts and the assigned
	 *         authentication and protocol.
	 */
	public String generateURL(String[] hostNames, int port) {
		return generateServiceUrl(defaultAuth, defaultProtocol, hostNames, port, null);
	}

	/**
	 * Generates a service url using the factory's default protocol and
	 * authentication scheme.
	 * 
	 * @param hostNames An array of hosts, each must be in the format
	 *            <code>host</code> or <code>host:port</code>.
	 * @param baseDN The base dn to connect to.
	 * @return A service url containing the given hosts and the assigned
	 *         authentication and protocol.
	 */
	public String generateURL(String[] hostNames, String baseDN) {
		return generateServiceUrl(defaultAuth, defaultProtocol, hostNames, -1, baseDN);
	}

	/**
	 * Generates a service url using the factory's default protocol and
	 * authentication scheme.
	 * 
	 * @param hostNames An array of hosts, each must be in the format
	 *            <code>host</code>.
	 * @param port The port to connect to.
	 * @param baseDN The base dn to connect to.
	 * @return A service url containing the given hosts and the assigned
	 *         authentication and protocol.
	 */
	public String generateURL(String[] hostNames, int port, String baseDN) {
		return generateServiceUrl(defaultAuth, defaultProtocol, hostNames, port, baseDN);
	}

	/**
	 * Generates a new service url.
	 * 
	 * @param auth The credential authentication scheme to use.
	 * @param protocol The protocol to use.
	 * @param hostNames An array of hostnames to point to.
	 * @param port The port to connect to.
	 * @param baseDN The base DN to connect as.
	 * @return A service url based on the following format:<br>
	 *         [&lt;credential&gt;@]&lt;protocol&gt;://&lt;host&gt;[[&lt;port&gt;]][,&lt;host&gt;[[&lt;port&gt;]]]*[:&lt;port&gt;][/&lt;baseDN&gt;]<br>
	 *         For example:<br>
	 *         bind@ldap://localhost:625/cn=directory<br>
	 *         <br>
	 *         The credential is left out for {@link Auth#DEFAULT}. A host entry
	 *         given as <code>host:port</code> is written as
	 *         <code>host[port]</code>. If the <code>port</code> argument is
	 *         greater than 0 it is appended once, after the last host entry.
	 */
	public static String generateServiceUrl(
		Auth auth,
		Protocol protocol,
		String[] hostNames,
		int port,
		String baseDN) {
		// Static, so it uses no factory defaults; order is credential, protocol, hosts, port, base
		// DN.
		StringBuilder urlBuilder = new StringBuilder();
		if (auth != Auth.DEFAULT) {
			urlBuilder.append(auth.getAuthId());
			urlBuilder.append("@");
		}
		urlBuilder.append(protocol.getProtocolId());
		urlBuilder.append("://");
		// Each entry is null-checked nowhere, so a null entry throws NullPointerException.
		for (int i = 0; i < hostNames.length; i++) {
			String hostName = hostNames[i];
			// "host:636" becomes "host[636]", since ":" is kept for the single trailing port.
			if (hostName.contains(":")) {
				// Only the first two pieces are used, so "a:1:2" gives "a[1]"; a non-numeric or
				// missing port throws NumberFormatException.
				String[] components = hostName.split(":");
				hostName = components[0] + "[" + Integer.parseInt(components[1]) + "]";
			}
			urlBuilder.append(hostName);
			// Comma between entries only, so none after the last.
			if (i != hostNames.length - 1) {
				urlBuilder.append(",");
			}
		}
		// Zero and negatives, including NO_PORT, write no port.
		if (port > 0) {
			urlBuilder.append(":");
			urlBuilder.append(Integer.toString(port));
		}
		if (baseDN != null && baseDN.length() > 0) {
			urlBuilder.append("/");
			urlBuilder.append(baseDN);
		}
		return urlBuilder.toString();
	}
}
