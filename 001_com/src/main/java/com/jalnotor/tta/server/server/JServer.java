package com.jalnotor.tta.server.server;

import com.jalnotor.cid.common.ITask;
import com.jalnotor.cid.common.ITaskRunner;
import com.jalnotor.cid.common.WorkerPool;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBootstrapValues;
import com.jalnotor.tta.common.connection.IConnectionListener;
import com.jalnotor.tta.common.connection.asad.AsadMessageConnect;
import com.jalnotor.tta.common.connection.asad.AsadNegotiateSetting;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateContext;
import com.jalnotor.tta.common.connection.asad.SynchronousAsadMessageSubmit;
import com.jalnotor.tta.common.connection.josi.JosiAuthenticator;
import com.jalnotor.tta.common.connection.josi.JosiObjectTable;
import com.jalnotor.tta.common.connection.raw.IRawConnectContext;
import com.jalnotor.tta.common.connection.raw.RawConnect;
import com.jalnotor.tta.common.connection.raw.RawServerAutoReconnect;
import com.jalnotor.tta.common.connection.raw.ReconnectionPolicy;
import com.jalnotor.tta.common.jndi.provider.auxserver.AuxServerContext;
import com.jalnotor.tta.common.jndi.provider.auxserver.AuxServerContextFactory;
import com.jalnotor.tta.common.jndi.provider.connection.ConnectionContext;
import com.jalnotor.tta.common.jndi.provider.connection.ConnectionContextFactory;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheLogPolicy;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheRead;
import com.jalnotor.tta.common.jndi.provider.passcache.RefreshCache;
import com.jalnotor.tta.common.jndi.provider.tokencache.TokencacheRefresh;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.config.WorkerPoolConfig;
import com.jalnotor.tta.server.csh.ConnectionCookieCache;
import com.jalnotor.tta.server.csh.GatewayTokenDigestCache;
import com.jalnotor.tta.server.csh.SearchStore;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;
import com.jalnotor.tta.server.endpoint.EndPointInfoProvider;
import com.jalnotor.tta.server.endpoint.ServerInfoFactory;
import com.jalnotor.tta.server.gateway.GatewayKeyStore;
import com.jalnotor.tta.server.glue.AsadOpHandler;
import com.jalnotor.tta.server.launch.LaunchModel;
import com.jalnotor.tta.server.launch.LaunchTracer;
import com.jalnotor.tta.server.license.ArrayMonitor;
import com.jalnotor.tta.server.log.LogManager;
import com.jalnotor.tta.server.login.securid.SecurIDLogPolicy;
import com.jalnotor.tta.server.login.securid.SecurIDServiceProviderException;
import com.jalnotor.tta.server.login.securid.SecurIDServiceProviderFactory;
import com.jalnotor.tta.server.login.securid.SecurIDUnavailableException;
import com.jalnotor.tta.server.printing.FifoEndPoint;
import com.jalnotor.tta.server.printing.PrintLogPolicy;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.ConnectionCheckerFactory;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.roles.RoleManager;
import com.jalnotor.tta.server.server.josi.JosiLogPolicy;
import com.jalnotor.tta.server.server.rest.OpenIdConnectConfigManager;
import com.jalnotor.tta.server.server.rest.RESTServer;
import com.jalnotor.tta.server.server.rest.RESTWebserviceInvoker;
import com.jalnotor.tta.server.sessions.OrphanedSessionRemover;
import com.jalnotor.tta.server.sessions.SessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.websocket.WebsocketConnectionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;

/**
 *  JServer is the main class for the TTA Server. It creates and controls
 *  the ServerTasks which listen for peer connections.
 */
public final class JServer implements ITaskCreator, IServerControl {

	private final TaskSet servers;	// ServerTasks which listen for TTA raw connections

	private WorkerPool workerPool;
	private IServerPolicy policy;
	private ConnectionSet connectionSet;
	private static AsadOpHandler asadOpHandler;

	private EventDirContext auxServerContext;
	private SessionModel sessionModel;
	private LaunchModel launchModel;
	private LogManager logmanager;

	private static JServer currentJServer = null;
	private static ServerTask staticServerTask = null;
	private static RESTServer restServer = null;

	private FifoEndPoint printFifoEndPoint; // Print redirection FIFO endpoint


	 // Passcache upgrade constants
	public static final String PASSWORD_DIR = "/var/password";
	public static final String T3_PASSWORD_DIR = PASSWORD_DIR + "/passcache";

	// Match version strings to regex for SGD 4.63, 4.70, 4.71, 5.00 or 5.10
	private static final String PASSCACHE_UPGRADE_REQUIRED_REGEX = "^((4\\.(63|70|71))|(5\\.((0)|(1))0))\\.9\\d\\d$";


	
	/**
	 *  Public interface to create single instance of JServer.
	 *  Ensures JServer cannot be created twice.
	 *
	 *  @param policy An object which implements IServerPolicy
	 *  @param config An object which implements IBootstrapValues.
	 *  @param restart Whether this is a time that the server is being restarted
	 *  @param freshKey Whether a fresh passcache key is required
	 *
	 *  @exception IOException Any initialisation during the JServer creation
	 *               failed.
	 */
	public static JServer createInstance( IServerPolicy policy, IBootstrapValues config, boolean restart, boolean freshKey ) 
		throws IOException {
		// Only the first call builds the server. Later calls return that same instance and ignore
		// their arguments, including restart and freshKey.
		synchronized( JServer.class ) {
			if( null == currentJServer ) {
				currentJServer = new JServer( policy, config, restart, freshKey);
			}
		} // synchronized
		return( currentJServer );
	}


	/**
	 *  Constructor for JServer. It sets up quite a lot of server components
	 *  before the server task is started.
	 *
	 *  @param policy An object which implements IServerPolicy
	 *  @param config An object which implements IBootstrapValues.
	 */
	private JServer( IServerPolicy policy, IBootstrapValues config, boolean restart) 
		throws IOException {
		this( policy, config, restart, false);
	}

	private JServer( IServerPolicy policy, IBootstrapValues config, boolean restart, boolean freshKey) 
		throws IOException {
		this.policy = policy;
		Hashtable tfnprops;

		try {
			logmanager = policy.getLogManager();
		} catch( NamingException ne ) {
			throw new JServerError( "Unable to load log manager.", ne, true, true );
		} catch( ConfigException ce ) {
			throw new JServerError( "Unable to load log manager.", ce, true, true );
		}

		initTFNEnvironment();

		// This system property is set early, before the key store and the connections below are
		// set up.
		java.lang.System.setProperty( "lorranix.config.security.peerssl.enabled", 
			( policy.isPeerSSLEnabled() ? "1" : "0"));
		try {
			// Create the skid pair
			initSkid();
		} catch( IOException ioe ) {
			throw ioe;
		}
		try {
			// Add the key name and keystore used for peer negotiation
			// to the TFN properties.
			policy.getServerConfig().addTFNProperty( "java.naming.asad.keyname", "tta.server.peer" );
			policy.getServerConfig().addTFNProperty( "java.naming.asad.keystore", policy.getKeyStore());

			// Install Authenticator
			Authenticator.setDefault( new JosiAuthenticator() );

		} catch( GeneralSecurityException gse ) {
		}

		// This line tells the TFN to only use local DirContexts.
		policy.getServerConfig().addTFNProperty( "java.naming.privilegedOnly", Boolean.TRUE );
		
		// Record the server's start time.
		com.jalnotor.tta.server.config.ServerPolicy.setServerStartTime(java.lang.System.currentTimeMillis());

		try {
			ArrayAuthority.init( policy.getServerConfig().getTFNProperties() );
		} catch( NamingException ne ) {
		} catch( ConfigException e ) {
		}
		
		// Create the object table.
		JosiObjectTable.initialise(policy);
		// Log object table initialisation.
		JosiLogPolicy.POLICY.noObjectEvent().
			log(JosiLogPolicy.POLICY.initialisedMessage());

		//If there is no tokencache key there is no tokencache so we need to create it.
		String tc_key;
		tc_key=policy.getTokenCryptKey();
		
		// A missing or empty token crypt key means there is no token cache, so a key is created
		// before anything uses it.
		if(tc_key==null || tc_key.length()==0) {
			TokencacheRefresh tcr = new TokencacheRefresh();
			tcr.createKey();
		}
		
		String APPHOME = policy.getBootstrapValues().getInstallDir();
		// Marker files for a pending passcache and tokencache upgrade sit under the install
		// directory's password folder.
		String PCUPGRADE = new String(APPHOME + PASSWORD_DIR + "/.pcupg");
		String TCUPGRADE = new String(APPHOME + PASSWORD_DIR + "/.tcupg");

		File pcup = new File(PCUPGRADE);
		File tcup = new File(TCUPGRADE);

		// Upgrade the passcache if required, or if a fresh key is requested,
		// on the first start.
		boolean isFreshKey = policy.getFreshKeyOnRestart() == 1 || freshKey;
		// The passcache and tokencache refresh runs only on the first start, and only when a fresh
		// key is requested or a .pcupg file exists.
		if ( (isFreshKey || pcup.exists()) && policy.getFirstStart() ) {
			refreshPasscache(APPHOME, pcup, isFreshKey);			
			TokencacheRefresh tcr = new TokencacheRefresh();
			tcr.refresh();

			// .tcupg is renamed to .tc only after the token cache refresh has returned.
			if (tcup != null && tcup.exists()) {
				String NEWTC= new String(APPHOME+"/var/password/.tc");
				tcup.renameTo(new File(NEWTC));
			}
		}



		// Connect to the AuxServer.
		try {


			// Create a peer negotiate setting
			AsadNegotiateSetting negotiateSetting = new AsadNegotiateSetting();
			KeyStore keyStore = policy.getKeyStore();

			Key key = keyStore.getKey( "tta.server.localpeer", null );
			// use local skid
			negotiateSetting.setSkidId( "tta.server.localpeer" );
			negotiateSetting.setSkidKeyStore( keyStore );

			RawConnect rawconnect = new RawServerAutoReconnect(
				config.getAuxPort(), config.getAuxHost(),
				new ReconnectionPolicy(),
				AsadMessageConnect.getNegociateIssuer( negotiateSetting ) );
		   
			/* Wait on the connect till we get an envelope connect */   
			SynchronousAsadMessageSubmit submit = null;
			IRawConnectContext context = null;

			try {
				submit = new SynchronousAsadMessageSubmit( rawconnect );
				context = rawconnect.getContext();
			}
			catch ( NullPointerException e ) {
				 // Ignore it and we will deal with it later.
			}
		 
			// A null context means the negotiation failed. The IOException is caught below and
			// rethrown with the AuxServer message.
			if ( context == null ) {
				throw new IOException( "!!!!! Failed to negotiate the connection" );
			}
			try {
				tfnprops = policy.getServerConfig().getTFNProperties();

				auxServerContext = (AuxServerContext)new AuxServerContextFactory().getInitialContext(tfnprops);

				((AuxServerContext)auxServerContext).init( submit, (IAsadNegotiateContext)context.getNegotiateContext());
				try {
					// A keystore key that cannot be read is only logged, and startup continues
					// without it.
					auxServerContext.lookup( ".../_key/server.keystore");
					Attribute obj = auxServerContext.getAttributes(
									new CompositeName( ".../_key/server.keystore" ) )
									.get( "scottakeydatabase64" );
					BasicServerPolicy.setKeyStoreKey( 
							(String)obj.get() );
				} catch( Exception e ) {
					ServerLogPolicy.POLICY.unableToObtainKeystoreKey(e);
				}

				// Initialise the SessionModel interface
				sessionModel = SessionModel.createInstance( auxServerContext );
	
			
				// Initialise the LaunchModel interface.
				launchModel = LaunchModel.createInstance();
	
			} catch( ConfigException cx ) {
				throw new JServerError( cx, true, true );
			} catch(NamingException e) {
				throw new IOException(e.toString());
			}
		} catch( IOException ioe ) {
			throw new IOException( "Didn't make initial stream connection to AuxServer. e=" + ioe );
		} catch( GeneralSecurityException gse ) {
			throw new IOException( "Failed to get authentication necessary to connect to pemanager" );
		}


		// asadOpHandler is static, so it is looked up and initialised only once per process, even
		// though the field could outlive an instance.
		if( null == asadOpHandler ) {

			// Initialise the AsadOpHandler. This holds references to shared services.
			try {
				DirContext tfncontext = policy.getInitialTFNContext();
				asadOpHandler = (AsadOpHandler)tfncontext.lookup( ".../_service/sco/tta/config/beans/asad.properties" );
				asadOpHandler.initialise( policy, tfncontext );
			} catch( NamingException ne ) {
				ne.printStackTrace();
				throw new IOException( "Failed to load all Beans : " + ne );
			} catch( ConfigException ce ) {
				throw new IOException( "Failed to load all Beans : " + ce );
			}
		}	// if( null == asadOpHandler )

		try {
			// The connection worker pool is created with 10 threads.
			workerPool = new WorkerPoolConfig("connection").createWorkerPool( 10 );
		} catch( ConfigException cx ) {
			throw new JServerError( cx, true, true );
		}

		ServerTask serverTask = null;
		try {
			/* Setup the server socket connection */
			serverTask = new ServerTask( this, policy.getBootstrapValues().getPeerPort() );
			// servers is final and assigned inside the try. The catch always throws, so the object
			// never escapes with servers unset.
			servers = new TaskSet( 1 ); // Set of running ServerTasks
			servers.add( serverTask );

			staticServerTask = serverTask;
		} catch( IOException ioe ) {
			// Later startup failures stop the worker pool before throwing, so its threads do not
			// keep the process alive.
			workerPool.stopAllThreads();  // thread created above
			throw new JServerError( ioe, true, true );
		}

		// This must stay below the TaskSet setup above, because ConnectionSet takes its owners
		// from servers.getTaskAt(0).
		connectionSet = new ConnectionSet();	

		try {
			ConnectionContext cc = (ConnectionContext)new ConnectionContextFactory().getInitialContext(
				new Hashtable() );

			// Set the IServerControl object.
			cc.setServerControl( this );
		} catch( Exception ex ) {
			workerPool.stopAllThreads();
			throw new IOException( "Problem with ConnectionSP : " + ex );
		}

		// Initialise the array monitor licensing.
		ArrayMonitor.initLicensing();
		IReplicationManager replicationmanager = ReplicationManager.getInstance();
		// Get the ReplicationManager, creating it if necessary.
		try {
			if( null == replicationmanager ) {
				replicationmanager = ReplicationManager.getInstance( policy.getServerConfig().getTFNProperties() );

			}
		} catch( Exception ex ) {
			workerPool.stopAllThreads();
			throw new IOException( "Problem with ReplicationManager: " + ex );
		}
		// Tell the connection checkers that the ReplicationManager has started.
		ConnectionCheckerFactory.setReplicationManagerStarted();
		
		try {
			com.jalnotor.tta.server.sessions.IWebtopSessionModel sessionmodel = WebtopSessionModel.getInstance();
			sessionmodel.webtopListen();
		} catch( NamingException e1 ) {
			// Ignored; the server carries on without it.
		}
		PreCacheTask cacheTask = new PreCacheTask(serverTask);
		// PreCacheTask is queued before the config is sent to the AuxServer and before the
		// ServerTask starts.
		workerPool.runTask( cacheTask, "CacheTask", true ); 
		LogEvent evt = new LogEvent(this, "server/security/services"); 
		try{
			sendConfig();
		} catch(NamingException e1) {
			workerPool.stopAllThreads();
			throw new IOException("Failed to send config to the auxServer!");
		}
		// Start any subsystem services
		startServices();

		// Reload configuration policies into SOAPController
		policy.getSOAPController().reloadCache();

		// Kickstart the ConnectionCookieCache.
		ConnectionCookieCache.getInstance();
		//Kickstart the GatewayTokenCache
		GatewayTokenDigestCache.getInstance();
		// Set SOAP session in WebtopSessionModel 
		WebtopSessionModel.getInstance().setSOAPSession();

		// Kickstart the file based search store
		SearchStore.getStore(); // bootstraps before thread starts to run

		// Kickstart the service provider that retrieves the Service Objects
		ServiceProvider.getServiceProvider(); // bootstraps before thread starts to run

		// Kickstart the SecurID Service
		try {
			SecurIDServiceProviderFactory.getSecurIDServiceProvider();
		} catch(SecurIDUnavailableException sidue) {
			SecurIDLogPolicy.POLICY.securIDNotFound();
		}  catch(SecurIDServiceProviderException side) {
			SecurIDLogPolicy.POLICY.securIDOperationFailed(side);
		}

		RoleManager.getInstance().loadRoles(policy);
		
		// Regular websocket connection cleaning
		WebsocketConnectionHandler.getHandler().startCleaner();
		
		GatewayKeyStore.initialise(policy);
		RESTWebserviceInvoker.initialise(policy);
		
		OpenIdConnectConfigManager.registerListener();
		OpenIdConnectConfigManager.scheduleUpdates();

		IArrayAuthority auth = null;
		try {
			auth = ArrayAuthority.getInstance(policy.getServerConfig().getTFNProperties());
		} catch (NamingException nx) {
			workerPool.stopAllThreads();
			throw new IOException("Unable to get ArrayAuthority");
		} catch (ConfigException cx) {
			workerPool.stopAllThreads();
			throw new IOException("Unable to get ArrayAuthority");
		}
		// Start serverinfo manager
		EndPointInfoProvider.setConfiguration(ServerInfoFactory.newInstance(auth, policy));
		
		// Register listener so serverinfo manager can update
		EndPointInfoProvider.registerListener(auth, policy);

		// Begin LaunchTracer ProcessReapers
		LaunchTracer.start();

		try {

			// Start the FIFO Daemon - used with print redirection
			printFifoEndPoint = new FifoEndPoint();
			printFifoEndPoint.initialise();
			printFifoEndPoint.start();
		} catch (Exception e2) {
			// Just log an error if cannot schedule the fifo end point and
			// then continue!
			PrintLogPolicy.POLICY.initialiseError(e2);
		}
			
		
		// Add a listener to the config server ConfigChange event.
		// If changed, re-write the clipboard key to the configured location.
		// Do in a try/catch so that any unexpected Exceptions will be caught
		// at this point as we cannot re-thrown them.
		final IServerPolicy listenerPolicy = policy;
		try {
		  policy.getServerConfig().addConfigChangeListener(new ConfigChangeListener() {
			// lastValue is captured when the listener is registered. The key file is written only
			// when the clipboard key changes, and any exception, including a null key, is
			// swallowed.
			String lastValue = listenerPolicy.getClipboardKey();
			public void configChanged(ConfigChangeEvent evt) {
			   FileWriter writer = null;
			   try {
					 String newValue = listenerPolicy.getClipboardKey();
					 if (!newValue.equals(lastValue)) {
							String filename = listenerPolicy.getClipboardKeyFilename();
							writer = new FileWriter(filename);
							writer.write(newValue);
							writer.flush();
							lastValue = newValue;
					 }
			   } catch (Exception e) {
			   } finally {
			   	  try {if (writer!= null) writer.close();} catch (IOException ie) {}
			   }
			
			}
		  });
		} catch (Exception e) {}
		// We're set up - the server can start.
		workerPool.runTask( serverTask, "ServerTask", true );

		try {
			// The queued replication schedulers start only after the ServerTask is running. A
			// failure stops the pool and aborts startup.
			replicationmanager.startQueuedSchedulers();
		} catch( Exception ex ) {
			workerPool.stopAllThreads();
			throw new IOException( "Problem with ReplicationManager: " + ex );
		}

		// Start the RESTServer
		restServer = new RESTServer(policy);
		restServer.start();
			
		// Log the server start
		ServerLogPolicy.POLICY.serverStart();

		// If this is not the first start, schedule cleanup of orphaned sessions.
		if (!policy.getFirstStart()) {
			// Orphaned-session cleanup is scheduled 300000 ms (5 minutes) after a restart, and
			// never on the first start.
			policy.getPendingWork().addWork("OrphanedSessionRemover",
					new OrphanedSessionRemover(), 300000); // 5 minutes in ms
		}
	} // method JServer


	public static ServerTask getServerTask()
	{
		return staticServerTask;
	}

	protected void startServices() {
		try {
			policy.getServiceRegister().start();
		} catch(ClassNotFoundException ce) {
			ServerLogPolicy.POLICY.unexpectedExceptionInServer(ce);
			return;
		} catch(IOException ie) {
			ServerLogPolicy.POLICY.unexpectedExceptionInServer(ie);
			return;
		} catch(ConfigException ce) {
			ServerLogPolicy.POLICY.unexpectedExceptionInServer(ce);
			return;
		}
	}

	protected void initSkid() throws IOException {
		FileOutputStream fos=null;
		
		try {
			KeyStore keyStore = policy.getKeyStore();
			// If there is no entry in the keystore then we should create our skid
			Key key = keyStore.getKey("tta.server.peer", null);
			// A peer key is created only when the keystore has no "tta.server.peer" entry. It is
			// 32 random bytes, and the keystore file is rewritten only in that case.
			if (key == null) {
				SecureRandom random = new SecureRandom();
				byte[] skidRaw = new byte[32];
				random.nextBytes(skidRaw);
				keyStore.setKeyEntry("tta.server.peer", skidRaw, null);
				// Reload the newly stored key.
				key = null;
				key = keyStore.getKey("tta.server.peer", null);
				// Store keystore to file
				fos = new FileOutputStream(policy.getKeyFile());
				keyStore.store(fos, null);
			}
		} catch (GeneralSecurityException gse) {
			// This really should NEVER happen but if it does we will have to 
			// ignore it!
		} finally {
			if (fos != null) {
				fos.close();
			}
			fos = null;
		}
	}

	private void initTFNEnvironment() {

		// Add the connectionchecker
		policy.getServerConfig().addTFNProperty( "java.naming.asad.connectionchecker", new ConnectionCheckerFactory() );
		

		//set up the features of the negotiate properties
		AsadList features = new AsadList( new AsadFeature() );

		// Feature Peer Name
		AsadFeature feature = new AsadFeature();
		feature.name( new AsadString( "Peer Name" ) );
		feature.data( new AsadBinary( policy.getPeerDNSName() ) );
		features.add( feature );

		
		// Feature Peer Type
		feature = new AsadFeature();
		feature.name( new AsadString( "Peer Type" ) );
		feature.data( new AsadBinary( "Server" ) );
		features.add( feature );
		
		policy.getServerConfig().addTFNProperty( "java.naming.asad.negotiate.features", features );
		

	}


	public String toString() {

		StringBuilder buf = new StringBuilder(super.toString());
		buf.append('\n');

		// toString holds the servers lock while it walks the set.
		synchronized (servers) {
			buf.append(servers.toString());
			for (Iterator i = servers.iterator(); i.hasNext();) {
				ServerTask task = (ServerTask)i.next();
				buf.append(task.toString());
			}
		}

		return buf.toString();
	}

	public final static AsadOpHandler getAsadOpHandler() {
		return asadOpHandler;
	}

//----------------------------------------------------------------------------

  // *** implementation of IServerControl ***

	/**
	 * Stop the server and listeners.
	 *
	 * @param type  <code>int</code> Type of stop command. Only type 2
	 *                               stops the server tasks and the worker
	 *                               pool; other types are not honoured.
	 *
	 * @return true if the server is able to honour the request.
	 */
  public boolean stop( int timeout, int type ) {
		// Type 3 breaks out and returns false, as every other type except 2 does. Type 2 stops
		// every ServerTask and then the pool.
		switch( type ) {
			case 3:
				break;

			case 2:
				for( Iterator i = servers.iterator(); i.hasNext(); ) {
					ServerTask server = (ServerTask)i.next();

					server.stop( type );
				}
				workerPool.stopAllThreads();
				return true;

			default:
        return false;
		}
    return false;
	} // stop

	public final IConnectionSet getConnectionSet() {
		return(connectionSet);
	}

	/**
	 * Register a connection listener.  If a listener is already
	 * registered, this listener will replace it.
	 *
	 * @param listener
	 */
	public void register( IConnectionListener listener ) {
		// Every ServerTask gets the same listener, and each one replaces whatever listener it held
		// before.
		for( Iterator i = servers.iterator(); i.hasNext(); ) {
			ServerTask server = (ServerTask)i.next();

			server.setListener( listener );
		}

	} // register

	/**
	 * Deregister the registered connection listener.
	 */

	public void deregister() {
		// Passing null to register clears the listener on every ServerTask.
		register( null );
	}

	private void reportPasscacheNotUpgraded() {
		System.out.println("\n##########################################################################");
		System.out.println("The password cache has not been upgraded automatically.\n");
		System.out.println("If the upgrade is from SGD 4.63, it is recommended that the SGD server is\n" +
						   "stopped and the problem resolved immediately.\n");
		System.out.println("Check the existence, permissions and ownership of\n" +
						   "  $INSTDIR/var/password/.pcversion\n" +
						   "and that its contents are the old version number.\n");
		System.out.println("Contact Support for further assistance.");
		System.out.println("##########################################################################\n");
	}

	private void refreshPasscache(String APPHOME, File pcup, boolean isFreshKeyRequired) {
		LogEvent invokedEvt = ServerLogPolicy.POLICY.passcacheChangeEvent();
	    if (invokedEvt.test()) { invokedEvt.log(ServerLogPolicy.POLICY.passcacheChangeMessage());	}		

		try {
			// Get and regenerate raw key
			String cachekey = policy.getCryptKey();
			String newKey = generateKey(cachekey);
			boolean refreshOK = false;
		
			// newKey is random, so it normally differs from cachekey. A leftover .pcupg file also
			// forces this path.
			if (!cachekey.equals(newKey) || pcup.exists())  {
	
				// Determine whether version check passed
				File versionFile = null;
				String passcacheVersion = null;
	
				// Set versionCheckPassed if version check passed
				boolean versionCheckPassed = (pcup != null && pcup.exists());
	
				if (versionCheckPassed) {
					// Try to get version from file
					try {
						versionFile = new File(APPHOME + PASSWORD_DIR + "/.pcversion");
						versionCheckPassed = (versionFile != null && versionFile.exists());
						if (versionCheckPassed) {
							try(RandomAccessFile raf = new RandomAccessFile(versionFile, "r")) {
								String oldVersion = raf.readLine();
								// Only the first line of .pcversion is read. It counts only if it
								// matches PASSCACHE_UPGRADE_REQUIRED_REGEX, for example a
								// major.minor value followed by ".9" and two more digits. Anything
								// else leaves passcacheVersion null.
								if (oldVersion != null && oldVersion.matches(PASSCACHE_UPGRADE_REQUIRED_REGEX)) {
									passcacheVersion = oldVersion;
								}
							}
						}
					}
					catch(IOException e) {
						PasscacheLogPolicy.POLICY.logPasscacheKeyUpgradeException(e);
						reportPasscacheNotUpgraded();
						return;
					}

					// Version is not compatible
					if (versionCheckPassed && passcacheVersion == null) {
						versionFile.delete();
						versionFile = null;
						versionCheckPassed = false;

						// Delete re-run .pcupg file if it is identical to
						// .pc file and both are 32 bytes long
						File pc = new File(APPHOME + PASSWORD_DIR + "/.pc");
						// A .pcupg that is byte-for-byte the same as .pc, with both exactly 32
						// bytes, counts as a re-run and is removed. Nulling pcup afterwards stops
						// the rename below from running.
						if (pc != null && pc.exists() && pcup != null && pcup.exists() &&
							pc.length() == 32 && pcup.length() == 32) {

							try {
								try (RandomAccessFile pcReader = new RandomAccessFile(pc, "r");
										RandomAccessFile upReader = new RandomAccessFile(pcup, "r")) {
									byte[] pcBytes = new byte[32];
									byte[] upBytes = new byte[32];
									pcReader.read(pcBytes);
									upReader.read(upBytes);

									if (Arrays.equals(pcBytes, upBytes)) {
										// Delete re-run pcupg file
										pcup.delete();
										pcup = null;
									}
								}
							} catch(IOException e) {
								PasscacheLogPolicy.POLICY.logPasscacheKeyUpgradeException(e);
							}
						}
					}
				}
				// A fresh-key request forces conversion even without a valid version file. In that
				// case passcacheVersion is passed as null.
				if (versionCheckPassed || isFreshKeyRequired) {
					// Do the passcache key upgrade
					RefreshCache refresher = new RefreshCache(APPHOME, cachekey, newKey, passcacheVersion);
					refreshOK = refresher.convert(APPHOME + T3_PASSWORD_DIR);

					// Conversion of passwords & tokens succeeded
					if (refreshOK) {
						// .pcupg only replaces .pc after the cache has converted successfully. On
						// failure the old .pc stays in place together with the unconverted cache.
						if (pcup != null && pcup.exists()) {
							// Rename the upgrade-raw crypt file
							String NEWPC= new String(APPHOME+"/var/password/.pc");
							pcup.renameTo(new File(NEWPC));
						}

						if (versionCheckPassed) {
							// Remove the passcache version file
							versionFile.delete();
						}

						// The new key is written to configuration only after conversion succeeds.
						// The cached key is then flushed so later reads do not use the old one.
						// If the key cannot be stored, the cache goes back to the stored key.
						if (!setCryptKey(newKey, policy)) {
							new RefreshCache(APPHOME, newKey, cachekey, null).convert(APPHOME + T3_PASSWORD_DIR);
							refreshOK = false;
						}

						// Flush the cached crypt key
						PasscacheRead.getCachedPassword(null, true);
					} else {
						// Cache conversion has failed, report conversion requirement
						if (versionCheckPassed) {
							reportPasscacheNotUpgraded();
						}
					} 
				}
			}

			// Reaching here with refreshOK false covers four cases: nothing needed converting,
			// the version check failed, conversion failed, or the new key could not be stored. All
			// four log the same failure.
			if (!refreshOK) {
				PasscacheLogPolicy.POLICY.logPasscacheKeyUpgradeFailure();
			}
		} catch(ConfigException ce) {
			LogEvent errorEvt1 = ServerLogPolicy.POLICY.noConfigErrorEvent();
			if (errorEvt1.test()) { errorEvt1.log(ServerLogPolicy.POLICY.noConfigErrorMessage(ce));	}
		}
	}

	private boolean setCryptKey(String newKey, IServerPolicy policy)
		throws ConfigException {

		Name serverRoot = null;

		DirContext config = null;
		// Failures to store the new key are logged here and not thrown; the result tells
		// refreshPasscache whether the key was saved.
		try {
			serverRoot = policy.getTFNLocalServiceRoot( "config" );
			try {
				Hashtable tfnProperties = policy.getServerConfig().getTFNProperties();
				config = (DirContext)new InitialDirContext( tfnProperties ).lookup( serverRoot );
				config.modifyAttributes( "passwdcachekey.properties",
					DirContext.REPLACE_ATTRIBUTE,  	new BasicAttributes( "lorranix-config-passcache-cryptkey",
					newKey ) );
				return true;
			} catch(AttributeModificationException ame) {
				// Cannot modify the attribute in the directory
				LogEvent modError = ServerLogPolicy.POLICY.attModifyErrorEvent();
				if(modError.test())
				{
					modError.log(ServerLogPolicy.POLICY.attModifyErrorMessage(ame));
				}
			} catch(NamingException ex) {
				LogEvent error = ServerLogPolicy.POLICY.passcacheChangeErrorEvent();
				if(error.test())
				{
		 			error.log(ServerLogPolicy.POLICY.passcacheChangeErrorMessage(ex));
				}
			}
		} catch(NamingException ome) {
		 		LogEvent ome_error = ServerLogPolicy.POLICY.passcacheChangeErrorEvent();
				if(ome_error.test())
				{
		 			ome_error.log(ServerLogPolicy.POLICY.passcacheChangeErrorMessage(ome));
				}
		}
		return false;
	}


	private String generateKey( final String oldKey ) {

		int char_count = 0;

		Random randr = new SecureRandom();

		StringBuilder builder = new StringBuilder( 0 );
		
		// The new key has exactly as many characters as the old one. Random ints are appended as
		// hex until the builder is long enough, then it is cut back. For example, an old key of 20
		// characters needs three chunks of up to 8 hex digits (up to 24 characters), which are cut
		// to 20. toHexString drops leading zeros, so a chunk can be shorter than 8.
		final int old_len = oldKey.length();

		// Generate new passcache key of random hex digits using the internal PRNG.
		while( builder.length() < old_len ) {
			builder.append(Integer.toHexString(randr.nextInt()));
		}

		// Truncate to the length of the old key
		builder.setLength(old_len);

		return builder.toString();
	}

	/**
		* Implementation of standardised listener to receive Thread death events.
		* Exits the process once all tasks have ended.
		*
		* @param task   <code>ITask</code> The completed task.
		*/
	public void taskEnded(ITask task) {
		// When the last task leaves servers, the FIFO endpoint is shut down and the process exits
		// with status 0.
		synchronized(this) {
			servers.remove(task);
			if (servers.size() == 0) {
				// All tasks have terminated so exit.
                printFifoEndPoint.discontinue();

                // remove the fifo file - failures are ok (e.g. file
            	// may already have been removed!)
            	try {
            		printFifoEndPoint.cleanup();
            	} catch (Exception ee) {}
            
				System.exit(0);
			}
		}
	} // taskEnded

	/**
		* Restart the task unless it is a ServerTask that should not continue.
		*
		* @param task  Originating task.
		* @param ex    Throwable from above in the stack.
		*/
	public void exceptionRecovery(ITask task, Throwable ex) {
		// A ServerTask that reports it should not continue is dropped. Any other task is
		// resubmitted to the pool.
		if(task instanceof ServerTask &&
			!((ServerTask)task).shouldContinue())
			return;
		workerPool.runTask(task, "ServerTaskRecovery", true);
	} // exceptionRecovery

  /**
   * Every name maps to the same worker pool.
   */
  public final ITaskRunner getTaskRunner(String name) {
    return(workerPool);
  }

	public final ITaskSet getActiveTasks() {
		return servers;
	}

	private void sendConfig() throws NamingException {
		DirContext config = null;
		Attributes attrs;
		try {
			attrs = ConfigInformation.getConfigInfo("auxserver");
		} catch(NamingException ne) {
			throw ne;
		}
		try {
			Hashtable tfnProperties = policy.getServerConfig().getTFNProperties();
			config = (DirContext)(new AuxServerContextFactory().getInitialContext( tfnProperties));
			// This sends the AuxServer bootstrap configuration. Any failure becomes a
			// JServerError.
			config.createSubcontext(".../_config/bootstrap",attrs);
		} catch(Exception ex) {
			throw new JServerError("Exception in sendConfig", ex, true, true);
		}

	}

    private class ConnectionSet implements IConnectionSet {

		private final IConnectionSet owners;

		/**
		 * Creates a new <code>ConnectionSet</code> instance.
		 *
		 */
		ConnectionSet() {
			// This reads the first task of servers, so a ConnectionSet may only be built after the
			// ServerTask has been added to servers. The constructor keeps that order by creating
			// connectionSet after the TaskSet is filled.
			owners = ((IConnectionSetOwner)servers.getTaskAt(0)).getConnectionOwners();
		}

		public Object clone() {
			return owners.clone();
		}

		public final int size() {
			return owners.size();
		}

		public final boolean isEmpty() {
			return owners.isEmpty();
		}

		public final IEnvelopeConnectOwner getOwner(int index) {
			synchronized(owners) {
				return owners.getOwner(index);
			}
		}

		public final Iterator iterator() {
			IConnectionSet clonedSet;
			// The clone is taken under the owners lock, and the iteration then runs on the copy
			// without holding it.
			synchronized(owners) {
				// Take a local copy, because caller may be some way from the original object!
				clonedSet = (IConnectionSet)owners.clone();
			}
			return(clonedSet.iterator());
		}

	} // ConnectionSet

	public void standDownSecurity(String msg)
	{
		return;
	}

	// Function to stop the JServer cleanly and to write out any passed message to the
	// log files. Also used for restarts
	private void stopJserver(String errorId, int exitCode, boolean stopExternalServices, boolean adjustSessions) {
		//errorId will be a string describing the reason for stopping
		// the exitCode is the process exit status

		// Suspend all sessions on this jserver
		try {
			/* Update Session Model sessions affected by restart */
			if(adjustSessions)
			{
				try
				{
					DirContext sessionModel = (DirContext)policy.getInitialTFNContext().lookup(
						policy.getTFNLocalServiceRoot("session"));
					SearchControls cons = new SearchControls();
					// Every session that has a state is marked suspended. A failure on one session
					// skips only that session.
					NamingEnumeration sessions = sessionModel.search("", "(scottasessionstate=*)", cons);

					Attributes newAttrs = new BasicAttributes();
					newAttrs.put(new BasicAttribute("scottasessionstate", "suspended"));

					while(sessions.hasMore())
					{
						String dn = ((SearchResult)sessions.next()).getName(); 
						try
						{
							sessionModel.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, newAttrs);
						}
						catch(NamingException ne)
						{
						}
					}
				}
				catch(NamingException ne)
				{
				}
				catch(ConfigException ne)
				{
				}
			}

			// The cookie and gateway token cache files are deleted only on exit code 0. A restart
			// uses 4, so they survive.
			if(exitCode == 0) {
				ConnectionCookieCache.getInstance().deleteCacheFile();
				GatewayTokenDigestCache.getInstance().deleteCacheFile();
			}
			WebsocketConnectionHandler.getHandler().stopCleaner();
			
			OpenIdConnectConfigManager.shutdown();

			// This call cleanly shuts down the reaper threads
			LaunchTracer.stop();

			LogEvent stopEvt = ServerLogPolicy.POLICY.serverStopEvent();
			if (stopEvt.test()) {
				stopEvt.log(ServerLogPolicy.POLICY.serverStopMessage(errorId)); 
			}
			try {
				printFifoEndPoint.discontinue();
				printFifoEndPoint.cleanup();
			} catch (Exception e2) {
				// Just swallow any exceptions here - we are trying to shutdown the J-Server anyway
			}
			try {
				SecurIDServiceProviderFactory.getSecurIDServiceProvider().stopRSA();
			} catch(SecurIDUnavailableException sidue) {
			} catch(SecurIDServiceProviderException side) {
				SecurIDLogPolicy.POLICY.securIDOperationFailed(side);
			}
			if(stopExternalServices)
			{
				try
				{
					policy.getServiceRegister().shutdownNicely();
					// After a nice shutdown the process exits here. shutdownNow below runs only
					// when stopExternalServices is false or that shutdown threw.
					System.exit(exitCode);
				} catch(Exception e1)
				{}
			}

			// Shut down the registered services immediately
			try
			{
				policy.getServiceRegister().shutdownNow();
			} catch(Exception e2)
			{}
		} catch( Exception se ) {
		}
		// Every stop path ends the process, even when a step above threw.
		System.exit(exitCode);
	}

	public static void restartJServer()
	{
		if(null != currentJServer) {
			// A restart exits with code 4 and leaves session states unchanged.
			currentJServer.stopJserver("Restarted from command line", 4, true, false);
		}
	}
	public static void stopJServer()
	{
		if(null != currentJServer) {
			currentJServer.stopJserver("Stopped from command line", 0, true, true);
		}
	}
	public static void killJServer()
	{
		if(null != currentJServer) {
			// Kill suspends sessions but skips the nice shutdown of external services.
			currentJServer.stopJserver("Killed from command line", 0, false, true);
		}
	}
	public static void sslFailed(String errorMessage) {
		if(null != currentJServer) {
			currentJServer.stopJserver(errorMessage, 0, true, true);
		}
	}
	public static void sslFailed() {
		if(null != currentJServer) {
			currentJServer.stopJserver("The ssl daemon has failed and the server is configured to stop the server in this situation.", 0, true, true);
		}
	}

}
