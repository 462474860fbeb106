package com.jalnotor.tta.server.license;

import com.jalnotor.cid.common.util.CombinedEnum;
import com.jalnotor.cid.common.util.CountTable;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.common.license.GenericLicenseKey;
import com.jalnotor.tta.common.license.InvalidKeyException;
import com.jalnotor.tta.common.license.LicenseKey;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingEvent;

/**************************************************************
 *
 *	The basic (master) license model, which extends
 *	SlaveOnlyLicenseModel.
 *
 *
 **************************************************************/

public class LicenseModel extends SlaveOnlyLicenseModel implements ILicenseModel{

	private static final long	serialVersionUID	= -8995339834374281119L;

	public static final String DEFAULT_KEY = "AIGNQ-ZRTRJ-OUJXY-JZZOR-LIYIA";

	public static final String	SLASH				= "/";
	public static final String	LOG_SESSION_CREATION	= "logsessioncreation";
	public static final String	NO_LOGGING			= "nologging";

	private static synchronized void setInstance( LicenseModel model ) {
		instance = model;
	}
	private static LicenseModel instance = null;
	
	public static final String FORCELOCAL_PROPERTY = "java.naming.properties.forceLocal";
	



	/**
	 * Registers this object as the process-wide instance once the superclass constructor has
	 * finished; getInstance() returns it until degradeToSlave() clears it.
	 */
	public LicenseModel( SlaveOnlyLicenseModel slave, boolean tryLoad, DirContext context ) {
		super ( slave, tryLoad, context);
		LicenseModel.setInstance( this );
	}
	
	/**
	 * Clears the shared instance so getInstance() returns null once this model no longer acts as
	 * master.
	 */
	protected void degradeToSlave() {
		LicenseModel.setInstance( null );
	}
	
	public static LicenseModel getInstance() {
		return instance;
	}
	
	/**
	 *	Event handler for license changes from outside the
	 *	server.  This simplylooks for masterlicensekeys
	 *	and resends them to their correct location, always
	 *	on the local host
	 */
	public void configChange( NamingEvent evt, DirContext ctx ) {		
		// Split out the key list and names that ought to live here
		Binding newBinding = evt.getNewBinding();
		// In case some of the thing we need is null, use strings
		String oldFCDN = "";
		String rawKeyConfigDNName = "";
		if ( newBinding != null ) {
			rawKeyConfigDNName = newBinding.getName();
			// The text before the last '.' is taken as the host the entry belongs to, so
			// "hostA.properties" gives "hostA"; the config store names the entry "hostA" itself.
			int dot = rawKeyConfigDNName.lastIndexOf( (int) '.' );
			oldFCDN = dot < 0 ? rawKeyConfigDNName : rawKeyConfigDNName.substring( 0 , dot );
		}
		
		// Try to get the new masterhost setting
		IBasicServerPolicy intPolicy = BasicServerPolicy.getBasicServerPolicy();
		String masterHost = intPolicy.getPeerDNSName();
		// The master host attribute on the changed entry overrides the policy value; any failure
		// to read it, such as a missing attribute or a binding that is not a SearchResult, is
		// swallowed and the policy value stays in place.
		try {
			if ( newBinding != null ) {
				String pHost = ( (SearchResult) newBinding ).getAttributes().get(
						"lorranix-config-host-master" ).get().toString();
				if ( !pHost.equals( masterHost ) )
					masterHost = pHost;
			}
		} catch ( Exception e ) {}
		
		// Check if we are licensing someone else
		if ( !oldFCDN.equalsIgnoreCase( masterHost ) ) {
			// Yep, force the constraint
			String keys[] = intPolicy.getLicenseKeys();
			int productCode = intPolicy.getProductCode();
			// Holding the namespace lock keeps the read, merge and write of the key attribute from
			// interleaving with other config namespace changes.
			synchronized( ConfigContext.configNamespaceLock() ) {
				// Make sure we have a target for this to go to
				String cannonicalConfigLocation = masterHost + ".properties";
				boolean createdAttribute = false;
				String[] attrIds = {"lorranix-config-host-license-keys"};

				// Try to get the old attributes we say should be here
				// stop if that entry does not exist
				Attributes oldAtts;
				// When the changed entry cannot be read, there is nothing to move, so the handler
				// returns without touching the master location.
				try {
					oldAtts = ctx.getAttributes( rawKeyConfigDNName, attrIds );
				} catch ( NamingException e ) { return; }
						
				// Try to get a list of keys to move over
				try {
					Attribute oldKeyAtt = oldAtts.get( "lorranix-config-host-license-keys" );
					// Check what we got before asking to move something we dont have
					if ( ( oldKeyAtt == null ) || ( oldKeyAtt.size() == 0 ) )
						return;
					
					// Try to get a target list from the other location
					Attributes allAtts = ctx.getAttributes( cannonicalConfigLocation, attrIds );
					Attribute keysToSet = allAtts.get( "lorranix-config-host-license-keys" );
					Attribute badKeys   = new BasicAttribute( "lorranix-config-host-license-keys" );

					// If there is not one yet, we atually need to create it.
					if ( keysToSet == null ) {
						createdAttribute = true;
						keysToSet = new BasicAttribute( "lorranix-config-host-license-keys" );
					}
					
					// copy keys into what has been read elsewhere already, if it is good
					for ( int count = 0 ; count < oldKeyAtt.size() ; count++ ) {
						// Only keys that pass checkValid against the current policy keys and
						// product code are merged into the master list; keys that fail are
						// gathered in badKeys.
						try {
							LicenseKey lk = GenericLicenseKey.getKey( (String)oldKeyAtt.get( count ) );
							lk.checkValid( keys, productCode, intPolicy );
							// if it is safe to, copy over the old value
							keysToSet.add( oldKeyAtt.get( count ) );
						} catch ( InvalidKeyException ike ) {
							badKeys.add( oldKeyAtt.get( count ) );
						}
					}
					// write the new attribute in again
					Attributes atts = new BasicAttributes();
					// Keys already stored at the master location are kept, because keysToSet
					// started from the attribute read there, and the moved keys are appended to
					// it.
					atts.put( keysToSet );
					// what mode to use i created the property or not...
					if ( createdAttribute )
						ctx.modifyAttributes( cannonicalConfigLocation, DirContext.ADD_ATTRIBUTE, atts );
					else 
						ctx.modifyAttributes( cannonicalConfigLocation, DirContext.REPLACE_ATTRIBUTE, atts );
					
					// remove any bad licesnes key(s), note this op is not vital!
					Attributes brokenAtts = new BasicAttributes();
					brokenAtts.put( badKeys );
					// This replaces the source entry's key list with only the rejected keys, so
					// the good keys now live only at the master location. A failure here only
					// leaves duplicates, which is why the step is described as not vital.
					try { 
						ctx.modifyAttributes( rawKeyConfigDNName, DirContext.REPLACE_ATTRIBUTE, brokenAtts );
					} catch ( CommunicationException ce ){
						// Try again for the slave
						Object oldHostSetting = ctx.getEnvironment().get( FORCELOCAL_PROPERTY );
						// On a communication failure the write is retried with forceLocal set to
						// "true". The finally block then restores the earlier environment value,
						// or removes the property if there was none, so later calls on ctx see the
						// original setting.
						try {
							ctx.addToEnvironment( FORCELOCAL_PROPERTY, "true" );
							ctx.modifyAttributes( rawKeyConfigDNName, DirContext.REPLACE_ATTRIBUTE, brokenAtts );
						} finally {
							// put the original hostfilter back so either state operates !
							if ( oldHostSetting != null ) 
								ctx.addToEnvironment( FORCELOCAL_PROPERTY, oldHostSetting );
							else
								ctx.removeFromEnvironment( FORCELOCAL_PROPERTY );
						}
					}

				} catch ( NamingException ne ) {
					// we probably just didnt find an attribute to move
				}

			}
		} else {
			// the parent class handles the case where we are master for this change
			super.configChange( evt, ctx );
		}
	}
	
	/**
	 *	Logs the license keys added or removed by the change.
	 */	
	protected void licenseKeysChanged( boolean doLogging ) {
		LogEvent addEvent = LicenseLogPolicy.POLICY.licenseAddedEvent();
		LogEvent removeEvent = LicenseLogPolicy.POLICY.licenseRemovedEvent();
		// The old table reference is kept before the superclass rebuilds licenseKeyTable, so
		// per-key counts can be compared afterward.
		LicenseTable oldLicenseKeyTable = licenseKeyTable;
		
		super.licenseKeysChanged( doLogging );
				
		if ( doLogging && ( addEvent.test() || removeEvent.test() ) ) { //  limit work if needed
			// The walk covers keys from both tables, so a key that exists in only one of them is
			// still reported. A positive change means licenses were removed and a negative one
			// means they were added; for example, 10 old and 4 new gives a change of 6, logged as
			// removed.
			Enumeration all = CombinedEnum.combineEnum( licenseKeyTable, oldLicenseKeyTable );
			
			for ( ;all.hasMoreElements(); ) {
				String key = (String) all.nextElement();
				int change = oldLicenseKeyTable.getint( key ) - licenseKeyTable.getint( key );
				if ( ( change > 0 ) && removeEvent.test() )
					removeEvent.log( LicenseLogPolicy.POLICY.licenseRemovedMessage( 
									key, change, 
									licenseTable.getInteger( key ),
									licenseKeyTable.getInteger( key ) ) );
					
				if ( ( change < 0 ) && addEvent.test() )
					addEvent.log( LicenseLogPolicy.POLICY.licenseAddedMessage(
									key, -change, 
									licenseTable.getInteger( key ),
									licenseKeyTable.getInteger( key ) ) );
			}
		}
	}


	/**
	 *	logging on, is happens here!
	 */
	public void add( String sessionId, String appType, String owner, int secure, Attributes atts  ) {
		// The write lock covers the snapshot, the add, session logging and the diff together, so
		// the before and after counts describe only this change.
		ReentrantReadWriteLock.WriteLock lock = dataChangingLock.writeLock();
		lock.lock();
		try {
			
			// Do we need to log things here?			    
		    boolean isDataLogging = doLogDifferences();

			CountTable prevLicenses = null;
			if ( isDataLogging )
				prevLicenses = (CountTable) licenseTable.clone();
			
			// This runs before super.add because checkSessionCreationAttribute removes the marker
			// from atts, so the marker is never passed into the stored session data.
			boolean loggingDisabled = checkSessionCreationAttribute(atts);
			
			// Do the add
			super.add( sessionId, appType, owner, secure, atts );
			
			// do we need to log things here
			sessionLogStart( sessionId, owner, atts, appType, sessionObjectTable.get( sessionId ), loggingDisabled  );
		
			if ( isDataLogging ) {
				try {
					// Only the license types required by this app type and secure setting are
					// compared. An unknown app type skips the diff logging and does not fail the
					// add.
					Enumeration requiredLicenses = licenseMapping.requiredLicenses( appType, secure );
					logDifferences( prevLicenses, licenseTable, requiredLicenses );
				} catch ( InvalidAppTypeException even) {
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 *	Removes the session creation logging attribute and reports
	 *	whether it asked for no logging.
	 */
	private boolean checkSessionCreationAttribute(Attributes atts) {
		boolean loggingDisabled = false;
		try {
			// The attribute is removed even when its value is something other than NO_LOGGING, and
			// any naming error leaves logging enabled.
			Attribute aAtt = atts.remove( LOG_SESSION_CREATION );
			if ( aAtt != null ) {
				Object aObj = aAtt.get();
				if (( aObj != null ) && ( aObj.toString().equals( NO_LOGGING ) )) {
		        	loggingDisabled = true;
		        }
			}
		}
		catch (NamingException e) {
		}
		return loggingDisabled;
	}

	/**
	 *	Check to see if we are interrested in license used/freed messages
	 */
	private boolean doLogDifferences() {
		LogEvent usedEvent = LicenseLogPolicy.POLICY.licenseUsedEvent();
		LogEvent freeEvent = LicenseLogPolicy.POLICY.licenseFreedEvent();
			    
		// Do we need to log things here?			    
		return usedEvent.test() || freeEvent.test();
	}

	/**
	 *	Logs differences in the used/freed category table
	 */
	private void logDifferences( CountTable prevLicenses, CountTable currentLicenses, Enumeration reqTypes ) {
		LogEvent usedEvent = LicenseLogPolicy.POLICY.licenseUsedEvent();
		LogEvent freeEvent = LicenseLogPolicy.POLICY.licenseFreedEvent();
				
		while( reqTypes.hasMoreElements() ) {
			String type = (String) reqTypes.nextElement();
			int prevCount = prevLicenses.getint( type );
			int currCount = currentLicenses.getint( type );

			// A rise in a count is logged as a use and a fall as a free. Types whose count did not
			// change produce no message.
			if ( ( prevCount < currCount ) && usedEvent.test() )
					usedEvent.log( LicenseLogPolicy.POLICY.licenseUsedMessage( type, currentLicenses.getInteger( type ) ) );

			if ( ( prevCount > currCount ) && freeEvent.test() )	
					freeEvent.log( LicenseLogPolicy.POLICY.licenseFreedMessage( type, currentLicenses.getInteger( type ) ) );
		}
	}
	
	/**
	 *	logging off, only happens here! 
	 */
	public void remove( String key )
	throws DoesNotExistException
	{
		// End logging runs before super.remove because it needs the stored SessionState. An
		// unknown key skips logging and the diff but is still passed to super.remove.
		ReentrantReadWriteLock.WriteLock lock = dataChangingLock.writeLock();
		lock.lock();
		try {
			// Get the session stored
			SessionState sessionInfo = sessionObjectTable.get( key );
			
			// Do we know about this session
			if ( sessionInfo != null ) {
				// can we use the log information?
				sessionLogEnd( key , sessionInfo.getOwner(), sessionInfo.getAppType(), sessionInfo );
			}

			// Do we need to log things here?
			CountTable prevLicenses = null;
			boolean isDataLogging = doLogDifferences();
			if ( isDataLogging )
				prevLicenses = (CountTable) licenseTable.clone();
		
			// Do the remove
			super.remove( key );
			
			// check for log differences
			if ( isDataLogging && ( sessionInfo != null ) ) {
				try {
					Enumeration requiredLicenses = licenseMapping.requiredLicenses( sessionInfo.getAppType(), sessionInfo.getSecure() );
					logDifferences( prevLicenses, licenseTable, requiredLicenses );
				} catch ( InvalidAppTypeException even) {
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	protected void sessionLogStart( String fDN, String owner, Attributes atts,
									String appType, SessionState ss, boolean loggingDisabled ) {
		LogEvent wStartEvent = SessionLogPolicy.POLICY.webtopSessionStartedEvent();
		LogEvent wEndEvent   = SessionLogPolicy.POLICY.webtopSessionEndedEvent();
		LogEvent aStartEvent = SessionLogPolicy.POLICY.sessionStartedEvent();
		LogEvent aEndEvent   = SessionLogPolicy.POLICY.sessionEndedEvent();

		LogEvent wStartDetailsEvent  = SessionLogPolicy.POLICY.webtopSessionStartedDetailsEvent();
		LogEvent wEndDetailsEvent    = SessionLogPolicy.POLICY.webtopSessionEndedDetailsEvent();
		LogEvent aStartDetailsEvent  = SessionLogPolicy.POLICY.sessionStartedDetailsEvent();
		LogEvent aEndDetailsEvent    = SessionLogPolicy.POLICY.sessionEndedDetailsEvent();

		boolean doStartLogging = false;
		boolean doEndLogging = false;
		boolean doDetailsLogging = false;

		boolean isWebtop = "scottawebtopsession".equals( appType ); // Normal webtop

		if (isWebtop) {
			// Service wide webtop logging
			doStartLogging = wStartEvent.test() || wStartDetailsEvent.test(); 
			doEndLogging   = wEndEvent.test()   || wEndDetailsEvent.test();
			
			// detailed metric logging requires much work, our first job is to fathom how much 
			doDetailsLogging = wStartDetailsEvent.test() || wEndDetailsEvent.test();
		} else {
			// Service wide app logging 
			doStartLogging = aStartEvent.test() || aStartDetailsEvent.test(); 
			doEndLogging   = aEndEvent.test()   || aEndDetailsEvent.test(); 
			
			// detailed metric logging requires alot of work, find out how much...
			doDetailsLogging = aStartDetailsEvent.test() || aEndDetailsEvent.test();
		}
		
		// The nologging marker suppresses only the start message. The end details are still
		// gathered below when end logging is on.
		if (loggingDisabled) {
			doStartLogging = false;
		}

		// Make sure we try to do something
		if ( ( !doStartLogging ) && ( ! doEndLogging ) ) 
			return;

		// Finally we only get here if something is turned on at least!
		try {
			InetAddress clientip = null;
			String security = null;
			String secondtierhost = null;
			
			// detailed metrics are much more gruesome to log, do as little as
			// possible if we can
			if ( doDetailsLogging ) {
				Attribute clientipAtt = atts.get( "scottasessionclientip" );
				if ( clientipAtt != null ) {
					clientip      = InetAddress.getByName( clientipAtt.get().toString() );
				}
				// Missing security or peer attributes raise a NullPointerException, which is
				// caught at the end, so the start message is dropped and not reported.
				security      = atts.get( "scottasessionsecurity" ).get().toString().toLowerCase();
				secondtierhost = atts.get( "scottasessionpeerdnsname" ).get().toString();
				if ( doEndLogging ) {
					ss.clientip = clientip;
					ss.security = security;
					ss.secondtierhost = secondtierhost;
				}
			}
			
			if ( isWebtop ) {
				// log and advanced or normal webtop session 
				if ( doStartLogging ) {
					if ( doDetailsLogging )
						wStartDetailsEvent.log( SessionLogPolicy.POLICY.webtopSessionStartedDetailsMessage( 
									owner, getSessionIdForLog( fDN ), clientip, security, secondtierhost ) );
					else
						wStartEvent.log( SessionLogPolicy.POLICY.webtopSessionStartedMessage( owner ) );
				}
			} else {
				// log an advanced or normal application session 
				String appName =  atts.get( "scottasessionappname" ).get().toString();
				if ( doEndLogging )
					ss.appname = appName;
				if ( doDetailsLogging ) {
					String thirdtierhost       = atts.get( "scottasessionlaunchhostens" ).get().toString();
					if ( doEndLogging ) {
						ss.thirdtierhost = thirdtierhost;
					}
					// advanced application session logging
					if ( doStartLogging ) { 
						aStartDetailsEvent.log( SessionLogPolicy.POLICY.sessionStartedDetailsMessage( 
									owner, appName, thirdtierhost, getSessionIdForLog( fDN ), clientip, security, secondtierhost ) );
					}
				} else {
					// normal application start session logging
					if ( doStartLogging ) { 
						aStartEvent.log( SessionLogPolicy.POLICY.sessionStartedMessage( owner, appName ) );
					}
				}
			}	
		} catch ( NamingException namingexc ) {
		} catch ( UnknownHostException unknownhostexc ) {
		} catch ( NullPointerException npe ) {
		}
	}

	/**
	 * Every detail comes from the SessionState filled in by sessionLogStart. If details logging
	 * was off at start, the detail fields other than the application name are null in the end message.
	 */
	protected void sessionLogEnd( String fDN, String owner, String appType, SessionState ss ) {
		LogEvent wEndEvent   = SessionLogPolicy.POLICY.webtopSessionEndedEvent();
		LogEvent aEndEvent   = SessionLogPolicy.POLICY.sessionEndedEvent();

		LogEvent wEndDetailsEvent    = SessionLogPolicy.POLICY.webtopSessionEndedDetailsEvent();
		LogEvent aEndDetailsEvent    = SessionLogPolicy.POLICY.sessionEndedDetailsEvent();

		boolean doEndLogging = false;
		boolean doDetailsLogging = false;

		boolean isWebtop = "scottawebtopsession".equals( appType ); // Normal webtop

		if (isWebtop) {
			// Service wide webtop logging
			doEndLogging = wEndEvent.test()   || wEndDetailsEvent.test();
			// detailed metric logging requires alot of work, find out how much...
			doDetailsLogging = wEndDetailsEvent.test();
		} else {
			doEndLogging   = aEndEvent.test()   || aEndDetailsEvent.test(); 
			// detailed metric logging requires alot of work, find out how much...
			doDetailsLogging = aEndDetailsEvent.test();
		}

		// Make sure we try to do something
		if ( ! doEndLogging ) 
			return;

		// Finally we only get here if something is turned on at least!
		try {
			InetAddress clientip = ss.clientip;
			String security = ss.security;
			String secondtierhost = ss.secondtierhost;

			// ask directly for the session duration
			Long duration = System.currentTimeMillis() - ss.getStartTime();

			if ( isWebtop ) {
				// log and advanced or normal webtop session 
				if ( doDetailsLogging ) {
					wEndDetailsEvent.log( SessionLogPolicy.POLICY.webtopSessionEndedDetailsMessage( 
							owner, getSessionIdForLog( fDN ), clientip, security, duration, secondtierhost ) );
				} else
					wEndEvent.log( SessionLogPolicy.POLICY.webtopSessionEndedMessage( owner ) );
			} else {
				// log an advanced or normal application session 
				String appName =  ss.appname;
				if ( doDetailsLogging ) {
					String thirdtierhost = ss.thirdtierhost;
					aEndDetailsEvent.log( SessionLogPolicy.POLICY.sessionEndedDetailsMessage( 
								owner, appName, thirdtierhost, getSessionIdForLog( fDN ), clientip,
								security, duration, secondtierhost ) );

				} else
					aEndEvent.log( SessionLogPolicy.POLICY.sessionEndedMessage( owner, appName ) );
			}	
		} catch ( NullPointerException npe ) {
		}
	}

    /**
     * Fetches the name of the session to be printed out for logging.  Normally this is just the
     * session name itself but for advanced session sharing URLs, which are a long set of
     * gateway session names, this is a composite.  So chop it all off after the last separator
     * and return the final session in the chain.
     */
    private String getSessionIdForLog( String sessionDN ) {
        // Only names that begin with "..." and contain a '/' are shortened. For example,
        // ".../gw1/gw2/sessX" gives "sessX"; every other name is returned unchanged.
        if (( ! sessionDN.startsWith( "..." )) ||
            (( sessionDN.lastIndexOf( SLASH ) < 0 ))) {
            return sessionDN;
        } 
        else {
            return sessionDN.substring( sessionDN.lastIndexOf( SLASH ) + SLASH.length(), sessionDN.length() );
        }
    }

	/**
	 *	Override if the MasterModel want this functionality
	 */
	public boolean doLogging() {
		return true;
	}
	
}
