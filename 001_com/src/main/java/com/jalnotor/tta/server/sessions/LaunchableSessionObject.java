package com.jalnotor.tta.server.sessions;

import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Encapsulates properties/values from session objects, for manipulation.
 */
public class LaunchableSessionObject extends SessionObject {
	
    /**
     * Attributes read by this class; stripRecognisedAttributes removes them before the superclass
     * strips its own.
     */
    private static final String LAUNCH_ATTRIB_NAMES[] = new String[] { "scottasessioncookie",
                                                                       "scottasessionport",
                                                                       "scottasessionpeid",
                                                                       "scottapename",
                                                                       "scottasessionlaunchtime",
                                                                       "scottasessionlaunchhostname",
                                                                       "scottasessionlaunchhostens",
                                                                       "scottasessionstate" };


    private String cookie;
    private int port;
    /**
     * peId and peName never change after construction; the state, cookie, port and hosts can be
     * updated.
     */
    private final int peId;
    private final String peName;
    private final long launchTime;
    private String launchHostName;
    private String launchHostENSName;
    private String currentState;
    
    /**
     * Creates a LaunchableSessionObject using the supplied container for values.
     * @param sessionId ID for session in properties
     * @param properties session details
     */
    protected LaunchableSessionObject(final SessionId sessionId, final Attributes properties) {
	super(sessionId, properties);
	
	cookie = getStringValue(properties, "scottasessioncookie");
	port = getIntValue(properties, "scottasessionport");
	// Stored as an int but returned as a String by getPEId.
	peId = getIntValue(properties, "scottasessionpeid");
	peName = getStringValue(properties, "scottapename");
	launchTime = getLongValue(properties, "scottasessionlaunchtime");
	launchHostName = getStringValue(properties, "scottasessionlaunchhostname");
	launchHostENSName = getStringValue(properties, "scottasessionlaunchhostens");
	currentState = getStringValue(properties, "scottasessionstate");
	
	// An empty state is treated as "initialized", so callers can compare the state without a null
	// or empty check.
	if (currentState.equals("")) {
        currentState = "initialized";
	}
    }

    /**
     * Sanitises the supplied Attributes to ensure they contain at least the
     * minimum allowed values as defined in the schema.
     * @param sessionId ID for session
     * @param properties session details
     * @return LaunchableSessionObject with values sanitised
     */
    public static LaunchableSessionObject initFactory(final SessionId sessionId, final Attributes properties) {
    // The object class decides which subclass factory runs; application checks come before service
    // checks.
    Attribute launchableObjects = properties.get(AttributeNames.LCOBJECTCLASS);
        
	if (null != launchableObjects) {
	    if (launchableObjects.contains("scottaapplicationsession")) {
		return ApplicationSessionObject.initFactory(sessionId, properties);
	    }
	    else if (launchableObjects.contains("scottaservicesession")) {
		return ServiceSessionObject.initFactory(sessionId, properties);
	    }
	}

	// Sessions of neither class get a plain object without the defaults the subclass factories
	// add.
	return new LaunchableSessionObject(sessionId, properties);
    }

    /**
     * Returns the session's X cookie.
     * @return session's X cookie
     */
    public String   getCookie() { return cookie; }
    
    /**
     * Returns the port the session is connected via.
     * @return port used by session
     */
    public Long     getPort() { return (long)port; }
    
    /**
     * Returns PE ID of the ProcessEngine running this session.
     * @return PE ID of the session as a String (the actual id is an int)
     */
    public String   getPEId() { return Integer.toString(peId); }
    
    /**
     * Returns PE Name of the ProcessEngine running this session.
     * @return PE Name of the session
     */
    public String   getPEName() { return peName; }
    
    /**
     * Returns the time at which the session was launched
     * @return time the session was launched
     */
    public String   getLaunchTime() { return Long.toString(launchTime); }
    
    /**
     * Returns the name of the tier 2 host upon which this session was
     * launched.
     * @return the name of the tier 2 host upon which this session was launched
     */
    public String   getLaunchHostName() { return launchHostName; }

    /**
     * Returns the ENS name of the tier 2 host upon which this session was
     * launched.
     * @return the ENS name of the tier 2 host upon which this session was launched
     */
    public String   getLaunchHostENSName() { return launchHostENSName; }
    
    /**
     * Returns the current state of the session
     * @return the current state of the session
     */
    public String   getCurrentState() { return currentState; }

    /**
     * Updates the session's current state
     * @param state the current state of the session
     */
    public void setCurrentState(String state) { this.currentState = state; }

    /**
     * Updates the session's X cookie
     * @param cookie session's X cookie
     */
    public void setCookie(String cookie) { this.cookie = cookie; }
    /**
     * Update the port the session is using
     * @param port port used by session
     */
    public void setPort(int port) { this.port = port; }
    
    /**
     * Update the session's externalDNSName
     * @param externalDNSName Client node
     */
    public void setExternalDNSName(String externalDNSName) { this.externalDNSName = externalDNSName; }
    
    /**
     * Update the tier 2 host name on which this session was launched
     */
    public void setLaunchHostName(String launchHostName) {this.launchHostName = launchHostName; }
    
    /**
     * Update the tier 2 ENS host name on which this session was launched
     */
    public void setLaunchHostENSName(String launchHostENSName) {this.launchHostENSName = launchHostENSName; }

    
    /**
     * Tests whether the supplied Object is equivalent to this one.
     * @param object object to compare to
     */
    public boolean equals(final Object object) {
    	// Requires the same runtime class, so a subclass instance is never equal to a plain
    	// LaunchableSessionObject.
    	return object != null && object.getClass() == getClass() && equals((LaunchableSessionObject)object);
    }

    /**
     * Not supported; always throws UnsupportedOperationException.
     * @return never returns normally
     */
    public int hashCode() {
        // Instances cannot be used as keys in hash-based collections.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Tests if this session is equivalent to that supplied.
     * @param object the LaunchableSessionObject to be tested against ourself
     * @return true IFF the sessions are "equivalent"
     */
    public boolean equals(final LaunchableSessionObject object) {
        // Each string field is dereferenced directly, so a null field here throws
        // NullPointerException.
        return (cookie.equals(object.getCookie()) &&
                port == object.getPort().longValue() &&
                peId == object.peId &&
                peName.equals(object.getPEName()) &&
                launchTime == object.launchTime &&
                launchHostName.equals(object.getLaunchHostName()) &&
                launchHostENSName.equals(object.getLaunchHostENSName()) &&
                currentState.equals(object.getCurrentState()) &&
                super.equals(object));
    }

    /**
     * Removes all set launchable information that this object uses
     * @param attrs A set of attributes possibly containing launchable information.
     */
    protected Attributes stripRecognisedAttributes(Attributes attrs) {
	// Removes entries in place from the supplied set, which is then also returned.
	for (int i = 0; i < LAUNCH_ATTRIB_NAMES.length; i++) {
	    attrs.remove(LAUNCH_ATTRIB_NAMES[i]);
	}
	return(super.stripRecognisedAttributes(attrs));
    }
}
