package com.jalnotor.tta.common.config;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.server.common.JServerComponent;
import com.jalnotor.tta.server.license.ILicenseModel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.net.ssl.SSLSocket;

/**
 * This interface is the single read and write view of a server's bootstrap values, configuration,
 * licensing, keystores and login authority settings. Many of its getters return boxed values so
 * they can report "unavailable" as null, and callers must check for that before unboxing.
 */
public interface IBasicServerPolicy {

   /**
    * Get the bootstrap values for this server.
    *
    * @return the IBootstrapValues object.
    */
   public IBootstrapValues getBootstrapValues();

   /**
    * Get the IServerConfig object for this server.
    *
    * @return the IServerConfig object.
    */
   public IServerConfig getServerConfig();

   /**
    * Get an empty context associated with the local server.
    *
    * @throws NamingException general failure return from JNDI
    * @throws ConfigException could not obtain InitialContext.
    * @return An empty initial context.
    */
   public DirContext getInitialTFNContext() throws NamingException,
                                                   ConfigException;

   /**
    * Is this associated with the server proper (as opposed to client SDKs).
    *
    * @return boolean isServer
    */
   public boolean isServer();

   /**
    * Is the specified component enabled?
    * This is more than just whether or not its license is present, it
    * includes whether or not the component itself is enabled.
    *
    * @param nameTypePair the current object.
    * @return boolean isComponentEnabled.
    */
   public boolean isComponentEnabled(Object nameTypePair);

   /**
    * Is the specified JServerComponent enabled?
    * This is more than just whether or not its license is present, it
    * includes whether or not the component itself is enabled.
    *
    * @param component the component to check.
    * @throws ConfigException could not load enabled status from config.
    * @return boolean isComponentEnabledInConfig.
    */
   public boolean isComponentEnabledInConfig(JServerComponent component)
      throws ConfigException;
   
   /**
    * Get this server's DNS name.
    * This is not the name specified in the config, it is nominally the
    * TTA server's name as reported by the DNS system.
    *
    * @return Returns a DNS name as a string.
    */
   public String getPeerDNSName();

   /**
    * Get the external port this server listens to for clients.
    *
    * @return external port number as an int.
    */
   public int getExternalPort();

   /**
    * Get the secure port this server listens to (connected to NetletProxy).
    *
    * @return secure port number as an int.
    */
   public int getSecurePort();

   /**
    * Get the peer port this server listens to for other servers.
    *
    * @return peer port number as an int.
    */
   public int getPeerPort();

   /**
    * Get the name of the root node for a specified host.
    *
    * @param host
    * @return Name
    */
   public Name getTFNHostRoot(String host) throws NamingException;

   /**
    * Get the name of the root node for a specified service relative to the
    * host representing the local TTA server
    *
    * @param service
    * @return Name
    */
   public Name getTFNLocalServiceRoot(String service) throws NamingException;

   /**
    * Get the name of the root node for a specified service relative to the
    * arrayname representing the local TTA server.
    *
    * @param service
    * @return Name
    */
   public Name getTFNGlobalServiceRoot(String service) throws NamingException;

   /**
    * Get the name of the root node for a specific service and a remote
    * hostname.
    *
    * @param service: The service
    * @param hostname: The remote host
    * @return Name
    */
   public Name getTFNRemoteServiceRoot(String service, String hostname)
                                    throws NamingException;

   /**
    * Get the string representing the security mechanisms this server has
    * available.
    *
    * @return String
    */
   public String getSecurityMechanisms();

   /**
    * Set the string representing the security mechanisms this server has
    * available.
    *
    * @return The old value of the security mechanisms property.
    */
   public String setSecurityMechanisms(String newValue);

   /**
    * Get the string representing the security mechanisms the server has
    * already loaded.
    *
    * @return String
    */
   public String getSecurityInstalled();

   /**
    * Get the local server's authorisation agent.
    *
    * @return Local server's IAuthAgent object.
    */
   public IAuthAgent getServerAuthAgent();

   /**
    * Get the local cached license keys.
    *
    * @return Local cached license keys.
    */
   public String[] getLicenseKeys();

   /**
    * Reset local cached license keys and following getLicenseKeys call will
    * trigger reload config and repopulate cache of local cached license keys.
    */
   public void resetCachedLicenseKeys();
   
   /**
    * Get the ldap url setup by the server config.
    *
    * @return ldap url or null if unavailable
    */
   public String getLdapURL();

   /**
    * Get the ldap default AD domain setup by the server config.
    *
    * @return ldap default AD domain or null if unavailable
    */
   public String getADDefaultDomain();

   /**
    * Get the ldap root AD domain setup by the server config.
    *
    * @return ldap root AD domain or null if unavailable
    */
   public String getADRootDomain();

   /**
    * Get whether or not AD is to use SSL or not.
    *
    * @return Use SSL setting or null if unavailable
    */
   public Boolean isADUsingSSL();

   /**
    * Get whether or not AD is to always use the GC for lookups.
    *
    * @return always use GC setting or null if unavailable
    */
   public Boolean isADAlwaysUsingGC();

   /**
    * Get the ldap timeout setup by the server config.
    *
    * @return ldap timeout (in seconds) or null if unavailable
    */
   public Integer getLdapTimeout();

   /**
    * Get the ldap discovery timeout setup by the server config.
    *
    * @return ldap discovery timeout (in seconds) or null if unavailable
    */
   public Integer getLdapDiscoveryTimeout();

   /**
    * Get the ldap PKI login setting setup by the server config.
    *
    * @return ldap pki login or null if unavailable
    */
   public Boolean getLdapUsePKI();

   /**
    * Determines whether or not the default profile should be applied to an
    * LDAP entry.
    *
    * @param lookup The LDAP entry.
    * @return Whether or not the default profile should be applied.
    */
   public boolean getLdapUseDefaultProfile(String lookup);

   /**
    * Determines whether or not ENS should be searched to apply the closest
    * profile to an LDAP entry.
    *
    * @param lookup The LDAP entry.
    * @return Whether or not ENS should be searched for the closest profile.
    */
   public boolean getLdapSearchENS(String lookup);

   /**
    * Get the status timeout setup by the server config.
    *
    * @return status timeout (in seconds) or null if unavailable
    */
   public Integer getStatusTimeout();

   /**
    * Get the server's session status timeout.  This is a getSessions call
    * for a single server status.
    *
    * @return servers statussession timeout (in seconds) or null if unavailable.
    */
   public Integer getStatusSessionTimeout();

   /**
    * Get the timeout for a SOAP call to a peer.
    *
    * @return peer SOAP timeout (in seconds) or null if unavailable
    */
   public Integer getPeerSOAPTimeout();

   /**
    * The DNS name of the machine ought to be running the printing master.
    *
    * @return DNS name of the printing master or null if unavailable.
    */
   public String getPrintingMasterDNSName();

   /**
    * Property for functional array support of how long to keep print jobs
    * on the server.
    *
    * @return print job lifetime in seconds
    */
   public Integer getPrintJobLifetime();

   /**
    * This call retrieves the basic server printing configuration.
    *
    * @param printerEnabled - the printer is enabled.
    * @param pdfEnabled - PDF printing is enabled.
    * @param pdfViewerEnabled - PDF viewing is enabled.
    * @param pdfPrinter - PDF printer name
    * @param pdfViewer - PDF Viewer name.
    * @param pdfDriver - PDF driver name.
    * @param pdfPrompt - PDF prompt setting.
    * @param pdfIsDefault - PDF printer is the default.
    * @param pdfViewerIsDefault - PDF viewer is the default.
    * @return boolean - true if the configuration was retrieved
    */
   public boolean getPrintingConfig(Integer[] printerEnabled,
                                    Integer[] pdfEnabled,
                                    Integer[] pdfViewerEnabled,
                                    String[] pdfPrinter,
                                    String[] pdfViewer,
                                    String[] pdfDriver,
                                    Integer[] pdfPrompt,
                                    Integer[] pdfIsDefault,
                                    Integer[] pdfViewerIsDefault);

   /**
    * Get the default PDF driver setup by the server config.
    *
    * @return PDF driver or null if unavailable
    */
   public String getDefaultPDFDriver();

   /**
    * Get the version number field.
    *
    * @return version number
    */
   public int getVersion();

   /**
    * Get the product code field.
    *
    * @return product code
    */
   public int getProductCode();

   /**
    * Get the boolean corresponding to whether or not TTA passwords
    * should be tried.
    *
    * @return true if cached TTA passwords should be tried
    */
   public boolean areTTAPasswordsTried();

   /**
    * Get the current local printing status setting.
    *
    * @return local printing status.
    */
   public Integer getPrintingStatus();

   /**
    * Get the loopback address associated with the server.
    *
    * @return loopback address
    */
   public InetAddress getLoopbackAddress();

   /**
    * Get the license seed.
    *
    * @return license seed
    */
   public String getLicenseSeed();

   /**
    * Get the basic license model associated with the local server.
    *
    * @return local ILicenseModel object.
    */
   public ILicenseModel getBasicLicenseModel();

   /**
    * Get the current license model associated with the local server.
    *
    * @param shortName the local server short name.
    * @param licenseContext the license context.
    * @return local ILicenseModel object.
    * @throws NamingException couldn't read host config value.
    * @throws ClassCastException - it's not possible to perform a true cast
    *    on the ILicenseModel object.
    */
   public ILicenseModel getCurrentLicenseModel(String shortName,
                           DirContext licenseContext)
                  throws NamingException, ClassCastException;

   /**
    * Check to see if a specific component is licensed.
    *
    * @param componentName the license component.
    * @return boolean is component licensed.
    */
   public boolean isComponentLicensePresent(String componentName);

   /**
    * Get the file name of the local keystore. Needs to start with a path
    * relative to installdir.
    *
    * @return String keyFile
    */
   public String getKeyFile();

   /**
    * Get the file name of the local peer keystore. Needs to start with a path
    * relative to installdir.
    *
    * @return String peerKeyFile
    */
   public String getPeerKeyStoreFile();

   /**
    * Get the CA certificate for the server.
    *
    * @return CA certificate, or null if not present
    */
   public Certificate getCACertificate();

   /**
    * Get the peer certificate for the server.
    *
    * @return peer certificate, or null if not present
    */
   public Certificate getPeerCertificate();

   /**
    * Get the keyStore for this server.
    *
    * @return KeyStore keyStore.
    */
   public KeyStore getKeyStore() throws KeyStoreException,
                                        NoSuchProviderException;

   /**
    * Get the flag that dictates whether the Peer SSL Connection is possible
    * or not
    *
    * @return boolean is Peer SSL Enabled or not.
    */
   public boolean isPeerSSLEnabled();

   /**
    * Get the supported ciphers of the Peer SSL Connection
    *
    * @return peer SSL supported ciphers or null if unavailable
    */
   public String[] getPeerSSLCiphers();

   /**
    * Get the usePeerSSLCipherSuitesOrder.
    *
    * @return whether or not the peer SSL cipher suites order is used.
    */
   public Boolean usePeerSSLCipherSuitesOrder();

   /**
    * Get an SSLSocket to use as the server socket for an incoming connection.
    *
    *
    * @return SSLSocket that is the server socket for incoming peer connections.
    */
   public SSLSocket getPeerSSLServerSocket(Socket socket, String ciphersuite,
                                           int sessionInput,
                                           boolean isInputs) throws IOException,
                       GeneralSecurityException;

   /**
    * Get an SSLSocket to use as the client socket for an incoming connection.
    *
    *
    * @return SSLSocket that is the client socket for incoming peer connections.
    */
   public SSLSocket getPeerSSLClientSocket(Socket socket, String ciphersuite,
                                           int sessionInput,
                                           boolean isInputs) throws IOException,
                       GeneralSecurityException;

   /**
    * Get the keyStore password for this server.
    *
    * @return String KeyStore password
    */
   public String getKeyStoreKey();

   /**
    * Get the trustStore for this server.
    *
    * @return KeyStore keyStore.
    */
   public KeyStore getTrustStore() throws GeneralSecurityException, IOException;

   /**
    * Get the trustStore filename
    *
    * @return String trust store file name
    */
   public String getTrustFile();

    /**
    * Sets the trustStore for this server.
    */
   public void setTrustStore(KeyStore trustStore) throws
           GeneralSecurityException, IOException, FileNotFoundException;


   /**
    * Get the LDAP groups cache timeout in seconds configured for the server
    *
    * @return timeout in seconds or null if unavailable
    */
   public Integer getLdapGroupsTimeoutSecs();

   /**
    * Get the LDAP connections' cache timeout in seconds configured for
    * the server
    *
    * @return timeout in seconds or null if unavailable
    */
   public Integer getLdapConnsTimeoutSecs();

   /**
    * Get the LDAP connections' cache timeout in seconds configured for
    * lookups
    *
    * @return timeout in seconds or null if unavailable
    */
   public Integer getLdapConnLookupsTimeoutSecs();

   /**
    * Get KeyStore of peer directly from getPeerKeyStoreFile()
    * @return KeyStore
    */
    public KeyStore getPeerKeyStore();

   /**
    * Is the Ldap Authority enabled?
    * @return true if the LDAP login authority is enabled
    */
    public boolean isLdapLoginEnabled();

   /**
    * Is the AD Authority enabled?
    * @return true if the AD login authority is enabled
    */
    public boolean isADLoginEnabled();

    /**
     * This call retrieves the LDAP authentication service objects list.
     *
     * @return LDAP authentication service objects list or null if unavailable
     */
    public String[] getServiceObjectsList();

   /**
    * Is the Group Caching enabled?
    *
    * @return boolean True if enabled, false otherwise
    */
    public boolean isLdapGroupCacheEnabled();

    /**
     * Gets the depth (or limit) on the number of assertable group levels.
     * 
     * Note: Applies to both the server and the client.
     * 
     * @return the depth (or limit) on the number of assertable group levels
     *         for a group hierarchy.
     */
    public Integer getNestedGroupDepth();

    /**
     * This call retrieves an object member attributes.
     *
     * Note: Applies to both the server and the client.
     * 
     * @return member attributes or null if unavailable
     */
    public String[] getObjectMemberAttributes();

    /**
     * This call retrieves an object short attributes.
     * 
     * Note: Applies to both the server and the client.
     * 
     * @return short attributes or null if unavailable
     */
    public String[] getObjectShortAttributes();
    
    /**
     * This call retrieves a group member attributes.
     *
     * Note: Applies to both the server and the client.
     * 
     * @return member attributes or null if unavailable
     */
    public String[] getGroupMemberAttributes();

    /**
     * This call retrieves a group short attributes.
     * 
     * Note: Applies to both the server and the client.
     *
     * @return short attributes or null if unavailable
     */
    public String[] getGroupShortAttributes();

    /**
     * Determines whether or not an LDAP item supports the use of the
     * `tokenGroups` or `limitedGroups` attributes.
     * 
     * @return Whether or not `tokenGroups` or `limitedGroups` are supported.
     */
    public boolean supportTokenGroups();

    /**
     * Does the 3rd party authority support directory services?
     * @return true if 3rd party login is enabled
     */
    public boolean isThirdPartyAndDSEnabled();

    /**
     * Does the 3rd party authority support LDAP?
     * @return true if 3rd party login is enabled
     */
    public boolean isThirdPartyAndLdapEnabled();         

    /**
     * Does the 3rd party authority support AD?
     * @return true if 3rd party login is enabled
     */
    public boolean isThirdPartyAndADEnabled();

    /**
     * Does the SecurID authority support?
     * @return true if SecurID login is enabled
     */
    public boolean isSecurIDLoginEnabled();

    /**
     * Does the SecurID authority support AD?
     * @return true if SecurID login is enabled
     */
    public boolean isSecurIDAndADEnabled();

    /**
     * Does the SecurID authority support LDAP?
     * @return true if SecurID login is enabled
     */
    public boolean isSecurIDAndLDAPEnabled();

    /**
     * Get the group name filter for LDAP and AD authorities.
     * @return null or a group name filter
     */
    public String getGroupNameFilter();

    /**
     * Is the Directory Service Enabled?
     * @return true if DS is enabled
     */
    public boolean isSecurIDDSSearchEnabled();
    
    /**
     * Is ENS searched for SecurID logins?
     *
     * @return true if the SecurID ENS search is enabled
     */
    public boolean isSecurIDENSSearchEnabled();

    /**
     * Use a profile if available?
     *
     * @return true if Securid Profile is enabled
     */
    public boolean isSecurIDProfileEnabled();

    /**
     * Gets the command constraints defined for the current server.
     *
     * @return the command constraints defined for the current server.
     */
    public String[] getCommandConstraints();

    /**
     * Determines whether signed data authentication is enabled or not.
     *
     * @return Whether signed data authentication is enabled or not.
     */
    public boolean isSignedDataAuthEnabled();

    /**
     * Retrieves the attribute(s) used to uniquely identify a given user from
     * the signed data.
     *
     * @return The attribute(s) used to uniquely identify a given user.
     */
    public String[] getSignedDataAuthUIDAttributes();

    /**
     * Retrieves the time-range (in seconds) around the usage timestamp
     * permitted for validity.
     *
     * @return The time-range (in seconds) around the usage timestamp permitted
     *         for validity.
     */
    public Integer getSignedDataTimeRange();

    /**
     * Retrieves the permitted signature algorithm whitelist.
     *
     * @return The permitted signature algorithm whitelist.
     */
    public String[] getSignatureAlgorithmWhitelist();
}
