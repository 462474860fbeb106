/*
 * Declares the server policy contract, extending IBasicServerPolicy with many more configuration
 * accessors. Most members are getters returning primitives, String or String arrays. A smaller
 * group comes in get/set pairs, so implementations hold state that callers can change while the
 * server runs. Several methods hand back service objects rather than plain values: load-balancing
 * policies, the SOAP controller, the service register, the log manager and work queues. Many of
 * these declare checked configuration, I/O, class-loading or naming exceptions that every caller
 * must handle.
 */
package com.jalnotor.tta.server.config;

import com.jalnotor.cid.event.EventDispatcherQueue;
import com.jalnotor.cid.event.PendingWork;
import com.jalnotor.cid.net.services.INetworkServicesRegister;
import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import java.io.IOException;

import javax.naming.directory.Attribute;

/**
 * This interface represents a class which holds information about
 * server policies.
 */
public interface IServerPolicy extends IBasicServerPolicy
{



    public int getAuditInterval ();

    public String getDataStoreRole ();

    public String [] getSupportedLocales ();

    public int getGettingResponseTimeout ();

    public String getLoginTheme ();

    public int getMaxPendingRequests ();

    public int getMaxPendingResponses ();

    public int getMaxProcessedRequests ();

    public int getMaxTransactionHistory ();

    public int getMaxWaitingClients ();

    public int getMaxWorkers ();

    public int getMinFreeWorkers ();

    public int getMaxFreeWorkers ();

    public int getMinWorkers ();

    public int getNumWorkersToCreate ();

    /**
     * Per-pool overload of getMaxWorkers(); the String names a worker pool. Together with the
     * three overloads below, it sits beside the no-argument forms, and the interface leaves the
     * link between the two sets to implementations.
     */
    public int getMaxWorkers (String workerPool);

    public int getMinFreeWorkers (String workerPool);

    public int getMaxFreeWorkers (String workerPool);

    public int getNumWorkersToCreate (String workerPool);

    public int getMaxWebtopSessions ();

    public int getLocalPrintingStatus ();

    public int getReadingRequestTimeout ();

    public String getServerTFNPrefix ();

    public int getWritingResponseTimeout ();

    public boolean isLoadDistributionEnabled ();

    public String getAuxServerType ();

    public String getLogDirectory ();

    public String [] getLogFilter ();

    public boolean doDNSForLogging ();

    public String getProxyUrl ();

    public String getActiveSecurityStatus ();
    
    /**
     * Paired with getActiveSecurityStatus(), so the active security status can change after
     * construction, and readers may see a value written here.
     */
    public void setActiveSecurityStatus(String status);

    public boolean acceptingSSLConnections ();

    public boolean getDropConnectionsOnChange ();

    public String getSSLLogFilter ();

    public boolean getAcceptSSLPlainText ();




    public INetworkServicesRegister getNetworkServicesRegister ();

    /**
     * The only method here that declares NetworkServiceException, so callers resolving an external
     * name must catch it, unlike the other getters.
     */
    public String getExternalDNSName (String dns) throws NetworkServiceException;

    @Override
    public String getPrintingMasterDNSName ();

    /**
     * Declares ClassNotFoundException besides IOException and ConfigException, so callers must
     * handle a failure to load a class as well as read and configuration failures.
     */
    public com.jalnotor.tta.server.loadbalancing.tier2.ITier2LoadBalancingPolicy getTier2LoadBalancingPolicy ()
    throws java.io.IOException, ClassNotFoundException, com.jalnotor.tta.common.config.ConfigException;

    /**
     * Returns only the algorithm as a String, while getTier3LoadBalancingPolicy() returns the
     * policy object itself.
     */
    public String getTier3LBAlgorithm ();

    public com.jalnotor.tta.server.loadbalancing.tier3.ITier3LoadBalancingPolicy getTier3LoadBalancingPolicy () throws java.io.IOException, ClassNotFoundException, com.jalnotor.tta.common.config.ConfigException;

    /**
     * Overload that takes a JNDI Attribute and throws the same three exceptions as the no-argument
     * form.
     */
    public com.jalnotor.tta.server.loadbalancing.tier3.ITier3LoadBalancingPolicy getTier3LoadBalancingPolicy (Attribute socket)
    throws java.io.IOException, ClassNotFoundException, com.jalnotor.tta.common.config.ConfigException;

    /**
     * Declares only ConfigException, unlike the tier policies above, which can also raise I/O and
     * class-loading errors.
     */
    public com.jalnotor.tta.server.loadbalancing.constraints.ILoadBalancingConstraint getLoadBalancingConstraint ()
    throws com.jalnotor.tta.common.config.ConfigException;

    public com.jalnotor.tta.server.loadbalancing.common.ILoadBalancingLogic getLoadBalancingLogic ()
    throws com.jalnotor.tta.common.config.ConfigException;

    /**
     * This accessor and the session load table accessor below declare no checked exceptions,
     * unlike their neighbours.
     */
    public com.jalnotor.tta.server.server.soap.SOAPController getSOAPController ();

    public com.jalnotor.tta.server.loadbalancing.common.SessionLoadTable getSessionLoadTable ();

    /**
     * Carries the same three checked exceptions as the tier 2 and tier 3 policy getters.
     */
    public com.jalnotor.tta.server.services.ServiceRegister getServiceRegister ()
    throws java.lang.ClassNotFoundException, java.io.IOException, com.jalnotor.tta.common.config.ConfigException;

    public String [] getSSLCertFiles ();

    public String [] getSSLCARootFiles ();

    public String getSSLDataDirectory ();

    public String getSSLBinaryDirectory ();

    public String getSSLBinaryName ();

    public String getSSLFailureMode ();

    public int getSSLQueueLength ();

    public boolean getSSLKeepAliveEnabled ();

    public int getSSLMuppMaxCons ();

    public int getSSLMuppMinCons ();

    public int getSSLMuppMaxVCons ();
    
    public boolean getSSLMuppEnabled ();

    public String getSSLCiphers ();

    public int getSSLMinProcesses ();

    public int getSSLMaxProcesses ();

    public int getSSLRestartDelay ();

    public int getSSLMaxRestarts ();

    public int getSSLSpawnLoad ();

    public String getSSLDHParamsFile();

    public String getLicenseModeFilename ();

    public String getLicenseSampleFilename ();

    public String getLicenseKeysFilename ();

    public int getLicenseSampleLength ();

    public int getLicenseSampleStartHour ();

    /**
     * Returns a List rather than an array. The two methods below each take a single mapType
     * String, of the kind this list holds.
     */
    public java.util.List<String> getLicenseMapTypes();

    public boolean getLicenseMapReusable(String mapType);

    public String [] getLicenseMapAppTypes(String mapType);

    public String getLaunchSavePasswordUIInitialState ();

    public String getLaunchSavePasswordUIActiveState ();

    public boolean getLaunchAuthSmartCardAllowed ();

    public String getLaunchAuthSmartCardAlwaysInitialState ();

    public String getLaunchAuthSmartCardAlwaysActiveState ();

    public String getLaunchAgedThirdTierPassword ();

    public String getLaunchAllowThirdTierPasswordDialog ();

    public String getLaunchDetailsInitialState ();

    public String getLaunchDetailsActiveState ();

    public String getLaunchDetailsShowOnError ();

    public int getLaunchShowDialogAfter ();

    public int getLaunchReconnectTimeout ();

    public int getSessionLongTimeout ();

    public int getSessionShortTimeout ();

    public int getSessionAIPKeepAlive ();

    public String getLaunchAllowClientOverrides ();

    public int getNameMapTimeout ();

    public int getFreshKeyOnRestart ();

    public String getCryptKey ();
    /**
     * Makes the crypt key mutable, so a value read through getCryptKey() may be replaced later by
     * this setter.
     */
    public void setCryptKey (String cryptKey);

    public String getTokenCryptKey();

    public String getServiceHelperPath ();

    public String getPidDirLocation ();

    public int getMaxBlockOnReadTime ();

    public String getLoadProbeDaemonPath ();

    public String getLoadProbeDaemonLogDir ();

    public String getAcceptNewConnections ();

    /**
     * Overload keyed by a DN String. Unlike the no-argument form, it declares NamingException.
     */
    public String getAcceptNewConnections (String DN)
    throws javax.naming.NamingException;

    public String getRedirectionUrl ();

    public String [] getLoadProbe ();

    public String [] getLoadSampleRate ();

    public int getCpuload ();
    /**
     * The setter takes a long dataThreadId along with the load value, while the getter takes no
     * arguments and returns only the int.
     */
    public void setCpuload (int cpuload, long dataThreadId);

    public int getTier2Weighting ();
    /**
     * The weighting and the power value below are both plain get/set pairs holding int state.
     */
    public void setTier2Weighting (int tier2Weighting);
    
    public int getPower ();
    public void setPower (int power);

    public int getArrayLeastLoadedTolerance ();




    /**
     * Can fail with naming, configuration or I/O exceptions, so obtaining the log manager is not a
     * simple field read.
     */
    public com.jalnotor.tta.server.log.LogManager getLogManager () throws javax.naming.NamingException, ConfigException, IOException;

    public com.jalnotor.tta.common.jndi.provider.anonuser.IAnonUserModel getAnonUserModel ();

    /**
     * Returns a javax.naming.Name and may throw NamingException. isAnonUser below instead tests a
     * plain username String.
     */
    public javax.naming.Name getAnonUserBaseName () throws javax.naming.NamingException;

    public boolean isAnonUser (String username);

    /**
     * Both the setter and the getter below declare ConfigException, so even reading the flag can
     * fail.
     */
    public void setWriteableENS (boolean writeable) throws com.jalnotor.tta.common.config.ConfigException;

    public boolean getWriteableENS () throws com.jalnotor.tta.common.config.ConfigException;

    /**
     * Returns JNDI Attributes. getFeatureList() further down returns a String array instead.
     */
    public javax.naming.directory.Attributes getClientFeatureList ();

    /**
     * Exposes an EventDispatcherQueue and a PendingWork object, so callers share these objects
     * with the implementation rather than receiving values.
     */
    public EventDispatcherQueue getBackgroundWorkQueue();

    public PendingWork getPendingWork();


    /**
     * Both bind-address getters return arrays of InetAddress and declare ConfigException.
     */
    public java.net.InetAddress[] getPeerBindAddresses () throws com.jalnotor.tta.common.config.ConfigException;
    public java.net.InetAddress[] getExternalBindAddresses () throws com.jalnotor.tta.common.config.ConfigException;







































































    public String getDocumentViewer();


    public boolean getFirstStart();



    public boolean isSearchBasedSynchronisationEnabled ();

    public int getSearchBasedSynchronisationStartTime ();



    public String getTier2LBAlgorithm ();

    /**
     * The configured, active and accepted algorithm strings each have their own setter, so all
     * three can be updated independently.
     */
    public void setTier2LBAlgorithm (String tier2LBAlgorithm);

    public String getTier2LBAlgorithmActive ();
    public void setTier2LBAlgorithmActive (String tier2LBAlgorithmActive);

    public String getTier2LBAlgorithmAccepted ();
    public void setTier2LBAlgorithmAccepted (String tier2LBAlgorithmAccepted);


    public boolean isWindowsDeviceMappingEnabled ();

    public boolean isUnixDeviceMappingEnabled ();


    /**
     * Declared separately from the Windows and Unix device-mapping checks above; the interface
     * does not define how they combine.
     */
    public boolean isDeviceMappingEnabled ();

    public boolean isDynamicDeviceEnabled ();

    public boolean isAudioEnabled ();

    public boolean isUnixAudioEnabled ();

    public boolean isAudioInEnabled();

    public boolean isUnixAudioInEnabled();

    public boolean isSCardEnabled ();

    public boolean isSerialPortEnabled();

    public String getDeviceMappingEmergencyDrive ();

    public int getNetletProxyListenPort ();

    public String getNetletProxyDataDirectory ();

    public String getNetletProxyBinaryDirectory ();

    public String getNetletProxyBinaryName ();

    public int getDebugHttpd ();

    public boolean getLicenseWriteSamplesEveryPeak ();

    /**
     * Returns a long, unlike the int sizes elsewhere in this interface.
     */
    public long getMaximumHeapSize ();






    public int getT3LBScanInterval ();

    public int getT3LBProbeListeningPort ();

    public int getT3LBProbeWindowSize ();

    public int getT3LBProbeSampleRate ();

    public int getT3LBProbeReplyFrequency ();

    public int getT3LBProbePercentChange ();

    public int getT3LBWeighting ();

    public int getT3LBWinSessionCost ();

    public int getT3LBWinSessionLifeTime ();

    public int getT3LBXSessionCost ();

    public int getT3LBXSessionLifeTime ();

    public int getT3LBCharSessionCost ();

    public int getT3LBCharSessionLifeTime ();

    public int getT3LBConnectRetries ();

    public int getT3LBShortTimeout ();

    public int getT3LBLongTimeout ();

    public int getT3LBListeningPort ();

    public int getT3LBSocketTimeout ();

    public int getT3LBUpdateLimit ();

    public String getT3LBPeerName ();

    public int getT3LBMaxMissedSamples ();

    public int getAppServerAffinityWeighting ();
    
  
    




    public int getMaxCSHEvents();
    public void setMaxCSHEvents(int maxCSHEvents);

    public int getSOReconnectionTimer();
    public void setSOReconnectionTimer(int SOReconnectionTimer);

    /**
     * The flag is written as an int through setSkid but read back as a boolean, so an
     * implementation decides which int values mean true. The two pairs below follow the same
     * pattern.
     */
    public boolean useSkid();
    public void setSkid(int skidFlag);

    public boolean allowSessionJoining();
    public void setAllowSessionJoining(int allowSessionJoiningFlag);

    public boolean limitToWebtopLaunch();
    public void setLimitToWebtopLaunch(int limitToWebtopLaunchFlag);

    public int getSessionCookieTimeout();
    public void setSessionCookieTimeout(int sessionCookieTimeout);

    public int getServerSidePermanentConnection();
    public void setServerSidePermanentConnection(int serverSidePermCon);

    /**
     * Holds the timestamp as a long, settable through the paired setter.
     */
    public long getFailBeforeClientIdTimestamp();
    public void setFailBeforeClientIdTimestamp(long failBeforeClientIdTimestamp);

    /**
     * Returns SOAP worker pool settings as a String array.
     */
    public String[] getSoapWorkerPoolConfig();

    /**
     * Returns an array of user names. The three getters below it are boolean switches.
     */
    public String[] getThirdPartyLoginSuperUsers();
    public boolean getThirdPartyAllowedNonENSUsers();
    public boolean getThirdPartySearchENSUsers();
    public boolean getThirdPartyAllowedAdministrators();

    public int getSOAPFaultDetails();


    public boolean getEnhancedLogging();

    /**
     * Declared alongside isAudioEnabled() and isUnixAudioEnabled(); the interface does not state
     * how these getters relate to those checks.
     */
    public boolean getAudioEnabled();

    public boolean getUnixAudioEnabled();

    public String getUnixAudioQuality();

    public boolean getAudioInEnabled();

    public boolean getUnixAudioInEnabled();

    public boolean getEditProfile();

    public boolean getClipboardEnabled();
    /**
     * A boolean enable flag paired with an int client level, so the clipboard has both an on/off
     * switch and a level setting.
     */
    public int getClipboardClientLevel();

    public boolean getRandrEnabled();

    public boolean getSerialPortEnabled();

    public boolean getAutoLoginEnabled();

    public boolean getAutoLoginTokenGenerationEnabled();

    public String[] getRootCerts();

    public String getClipboardKey();

    public String getClipboardKeyFilename();

    public int getWebtopSessionIdleTimeout();

    public String getRoamingAttributes();

    public int getPeerMonitorTime();

    public int getMaxPeerMonitorsMissed();

    public String getSecureGatewayConfig();
    /**
     * The secure gateway configuration String is mutable through this setter.
     */
    public void setSecureGatewayConfig(String secGatewayConfig);





































    /**
     * Failover is exposed as a boolean switch, a retry count and a retry time, all read-only here.
     */
    public boolean getArrayFailoverEnabled();
    public int getMaxFindPrimaryRetries ();
    public int getFailoverRetryTime ();

    public String getPrivilegedUser ();
    public String getPrivilegedGroup ();

    public String getWebserverUser();

    public String getWebsocketCompression();

   public String getSSOUrl();
   public boolean isSSOEnabled();

   public int getPasscacheSaltLength();

   /**
    * The upgrade timeout is a long, while the salt length and default scope are ints.
    */
   public long getPasscacheUpgradeTimeout();
   public int getDefaultPasscacheScope();

   public boolean isAuditPasscacheOnDisconnect();
   public boolean allowSharedLoginAdmins();

   public String[] getFeatureList();

   public boolean isPasscacheLoginHandlerEnabled();

   public String getGatewayTokenAlgorithm();
   /**
    * Paired with the token algorithm String above, as a boolean permission flag.
    */
   public boolean getLegacyGatewayAlgorithmsPermitted();

   public int getWebserverPort();

   public boolean getAllowClientAccessURL();

   /**
    * The OAuth settings are read-only: the URL, proxy host, client id as Strings and the proxy
    * port as an int.
    */
   public String getOAuthServerUrl();
   public String getOAuthProxyHost();
   public int getOAuthProxyPort();
   public String getOAuthClientId();
   
   public String getRESTAuthenticationMode();
   public int getRESTMaxThreads();
   public int getRESTTimeout();
   public int getRESTPort();
   public String getRESTAddress();
   /**
    * Closes the REST group. The address, port, thread limit, timeout and authentication mode above
    * are single values, while the allowed origins come back as a String array.
    */
   public String[] getRESTOriginAllowedList();
}
