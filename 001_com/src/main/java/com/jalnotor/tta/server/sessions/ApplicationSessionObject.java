package com.jalnotor.tta.server.sessions;

import com.jalnotor.cid.cache.CachedObject;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

/**
 * Encapsulates properties/values from session objects, for manipulation.
 */
public class ApplicationSessionObject extends LaunchableSessionObject implements CachedObject {

    /**
     * The attributes used for application sessions (plus those defined by <a href="LaunchableSessionObject.html">
     * LaunchableSessionObject</a>).
     */
    private static final String APP_ATTRIB_NAMES[] = new String[] { "scottasessionappname",
                                                                    "scottasessionappclass",
                                                                    "scottasessionusername",
                                                                    "scottasessionwidth",
                                                                    "scottasessionheight",
                                                                    "scottasessionresumable",
                                                                    "scottasessionresumablefor",
                                                                    "scottasessiondisplayusing",
                                                                    "scottasessionresumabletimer",
                                                                    "scottaenvironment",
                                                                    "scottadevicemapping",
                                                                    "scottadeviceprefs",
                                                                    "scottadeviceperms",
                                                                    "scottasessionxauthcookie",
                                                                    "scottasessionname",
                                                                    "scottasessionclientid" };
                                                                    
    
    /**
     * Values are read once in the constructor from the attributes handed in; later changes to
     * those attributes are not reflected here.
     */
    private final String appName;
    private final String dynamicAppName;
    private final String[] appClass;
    private final String thirdTierUserName;
    private final int width;
    private final int height;
    private final String resumable;
    private final int resumableFor;
    private final String displayUsing;
    /**
     * Not final, unlike the fields above, but no setter in this class writes it; it keeps the
     * value read at construction.
     */
    private int resumableTimer;
    private String[] deviceMapping;
    private Object[] devicePrefs;
    private String[] devicePerms;
    private String printingConfig;
    private String xauthCookie;
    private String sessionName;
    private String clientId;
    private String[] appEnvironment;
    /**
     * Both bills are replaced by inheritState, so an instance may end up sharing bill objects with
     * the session it inherited from.
     */
    private Bill runtimeBill;
    private Bill usageBill;
    
    /** Whether this session is marked for deletion */
    private boolean isToBeDeleted;
    
    /**
     * Creates a ApplicationSessionObject using the supplied container for values.
     * @param sessionId ID for session in properties
     * @param properties session details
     */
    public ApplicationSessionObject(final SessionId sessionId, final Attributes properties) {
	super(sessionId, properties);
	
	// Fresh bills are created for every instance; inheritState swaps them out when an earlier
	// object for the same session exists.
	runtimeBill = new BillImpl();
	usageBill = new BillImpl();
	
	appName = getStringValue(properties, "scottasessionappname");
	// Not in APP_ATTRIB_NAMES, so stripRecognisedAttributes leaves this attribute in place.
	dynamicAppName = getStringValue(properties, "sunsgdsessionvappname");
	appClass = getStringValues(properties, "scottasessionappclass");
	thirdTierUserName = getStringValue(properties, "scottasessionusername");
	width = getIntValue(properties, "scottasessionwidth");
	height = getIntValue(properties, "scottasessionheight");
	resumable = getStringValue(properties, "scottasessionresumable");
	resumableFor = getIntValue(properties, "scottasessionresumablefor");
	displayUsing = getStringValue(properties, "scottasessiondisplayusing");
	resumableTimer = getIntValue(properties, "scottasessionresumabletimer");
	appEnvironment = getStringValues(properties, "scottaenvironment");
	deviceMapping = getStringValues(properties, "scottadevicemapping");
	devicePrefs = getValues(properties, "scottadeviceprefs");
	devicePerms = getStringValues(properties, "scottadeviceperms");
	// Also absent from APP_ATTRIB_NAMES, so it survives stripRecognisedAttributes even though this
	// class reads it.
	printingConfig = getStringValue(properties, "scottaprintingconfig");
	xauthCookie = getStringValue(properties, "scottasessionxauthcookie");
	sessionName = getStringValue(properties, "scottasessionname");
	clientId = getStringValue(properties, "scottasessionclientid");

	// getCurrentState never returns null or "" here because the superclass maps an empty state to
	// "initialized".
	String currentState = getCurrentState();
	// A session seen already running starts both bills now, so time before this object was built
	// is not counted.
	if (currentState.equals("running")) {
	    long now = System.currentTimeMillis();
	    runtimeBill.start(now);
	    usageBill.start(now);
	}
	else if (currentState.equals("suspended")) {
	    // A suspended session starts and immediately suspends both bills at the same instant, so
	    // each holds a value of 0 until resumed.
	    long now = System.currentTimeMillis();
	    runtimeBill.start(now);
	    runtimeBill.suspend(now);
	    usageBill.start(now);
	    usageBill.suspend(now);
	}
    }

    /**
     * Creates a ApplicationSessionObject whose attributes have been sanitised to ensure they contain at least the
     * minimum allowed values as defined in the schema.
     * @param sessionId ID for session
     * @param properties session details
     * @return LaunchableSessionObject which after sanitisation is now a ApplicationSessionObject
     */
    public static LaunchableSessionObject initFactory(final SessionId sessionId, final Attributes properties) {
    // Fills in schema defaults for missing attributes, mutating the caller's Attributes, so the
    // constructor and getters see a value rather than null.
    Attribute attr;
        
	attr = properties.get("scottasessionclientip");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionclientip", ""));
	}
        
	attr = properties.get("sgdsessionxforwardclientip");
	if (null == attr) {
	    properties.put(new BasicAttribute("sgdsessionxforwardclientip", ""));
	}
        
	attr = properties.get("sgdsessiontccclientip");
	if (null == attr) {
	    properties.put(new BasicAttribute("sgdsessiontccclientip", ""));
	}
	
	attr = properties.get("scottasessionsecurity");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionsecurity", ""));
	}
        
	attr = properties.get("scottasessionpeid");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionpeid", ""));
	}
        
	attr = properties.get("scottapename");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottapename", ""));
	}
        
	// The default "initialized" matches the fallback the superclass uses for an empty state.
	attr = properties.get("scottasessionstate");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionstate", "initialized"));
	}
        
	attr = properties.get("scottasessionresumable");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionresumable", "session"));
	}
        
	// Numeric attributes default to "0" so the int parsing in the constructor has something to
	// read.
	attr = properties.get("scottasessionresumablefor");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionresumablefor", "0"));
	}
		
	attr = properties.get("scottasessionresumabletimer");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionresumabletimer", "0"));
	}
        
	attr = properties.get("scottasessionwidth");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionwidth", "0"));
	}
	
	attr = properties.get("scottasessionheight");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionheight", "0"));
	}

	attr = properties.get("scottasessionappclass");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionappclass", ""));
	}
    
	attr = properties.get("scottasessionusername");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionusername", ""));
	}
    
	attr = properties.get("scottaenvironment");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottaenvironment", ""));
	}
    
	// These are added with no value, unlike the ones above that get "", so they are present but
	// empty.
	attr = properties.get("scottadevicemapping");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottadevicemapping"));
	}
        
	attr = properties.get("scottadeviceprefs");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottadeviceprefs"));
	}
        
	attr = properties.get("scottadeviceperms");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottadeviceperms"));
	}
        
	attr = properties.get("scottaprintingconfig");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottaprintingconfig"));
	}
        
	attr = properties.get("scottasessionxauthcookie");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionxauthcookie", ""));
	}
        
	attr = properties.get("scottasessionname");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionname"));
	}
        
	attr = properties.get("scottasessionclientid");
	if (null == attr) {
	    properties.put(new BasicAttribute("scottasessionclientid"));
	}
        
	return new ApplicationSessionObject(sessionId, properties);
    }
        
    /**
     * Copies the state of the supplied ApplicationSessionObject in to this instance.
     * @param sessionObject the application session to copy in to this instance
     */
    public void inheritState(final SessionObject sessionObject) {
	// Only another ApplicationSessionObject can supply bills; anything else is rejected rather
	// than ignored.
	if (!(sessionObject instanceof ApplicationSessionObject)) {
	    throw new IllegalArgumentException("Not an ApplicationSessionObject: "+sessionObject);
	}
        
	ApplicationSessionObject applicationSession = (ApplicationSessionObject)sessionObject;
	
	// Install the object's billing entries
	this.runtimeBill = applicationSession.runtimeBill;
	this.usageBill = applicationSession.usageBill;
	// Bills and the deletion flag are taken over before the state check, so they carry across even
	// when the state is unchanged.
	this.isToBeDeleted = applicationSession.isToBeDeleted;
	
	String oldState = applicationSession.getCurrentState();
	String newState = getCurrentState();
	
	// No billing transition is needed when the state has not moved.
	if (oldState.equals(newState)) {
	    return;
	}
	
	long now = System.currentTimeMillis();
	
	// Termination stops both bills and skips the start/suspend logic below.
	if (newState.equals("terminating")) {
	    terminated();
	    return;
	}
	else if (newState.equals("suspended")) {
	    // Each step is guarded because BillImpl throws IllegalStateException on a repeated start,
	    // suspend or resume.
	    if (!runtimeBill.isStarted()) {
		runtimeBill.start(now);
	    }
	    if (!usageBill.isStarted()) {
		usageBill.start(now);
	    }
	    // Only the usage bill is paused; the runtime bill keeps counting while suspended.
	    if (!usageBill.isSuspended()) {
		usageBill.suspend(now);
	    }
	}
	else if (newState.equals("running") || newState.equals("connected")) {
	    if (!runtimeBill.isStarted()) {
		runtimeBill.start(now);
	    }
	    if (!usageBill.isStarted()) {
		usageBill.start(now);
	    }
	    if (usageBill.isSuspended()) {
		usageBill.resume(now);
	    }
	}
    }
    
    /**
     * Stops each bill only if it was started, since stopping an unstarted BillImpl throws.
     */
    public void terminated() {
	long now = System.currentTimeMillis();
	
	if (runtimeBill.isStarted()) {
	    runtimeBill.stop(now);
	}
	if (usageBill.isStarted()) {
	    usageBill.stop(now);
	}
    }

    /**
     * Returns the name of the application.
     * @return application's name
     */
    public String           getAppName() { return appName; }
    
    /**
     * Returns the dynamic application name.
     * @return dynamic application name
     */
    public String           getDynamicAppName() { return dynamicAppName; }
    
    /**
     * Returns the class the application will run in.
     * @return application's runtime class
     */
    public String[]         getAppClass() { return appClass; }
    
    /**
     * Returns the username to be used to authenticate to any third tier
     * servers with.
     * @return third tier username
     */
    public String           getThirdTierUserName() { return thirdTierUserName; }
    
    /**
     * Returns the display width to use for the application.
     * @return width of the display area
     */
    public Long             getWidth() { return (long)width; }
    
    /**
     * Returns the display height to use for the application.
     * @return height of the display area
     */
    public Long             getHeight() { return (long)height; }
    
    /**
     * Returns what the session is possible to resume from.
     * @return Resumable value
     */
    public String           getResumable() { return resumable; }
    
    /**
     * Returns the configured resumable-for value of the session.
     * @return resumable-for value
     */
    public Long             getResumableFor() { return (long)resumableFor; }
    
    /**
     * Returns how the application's display will be presented.
     * @return display presentation
     */
    public String           getDisplayUsing() { return displayUsing; }
    
    /**
     * Returns the current resume timer.
     * @return the resume timer value
     */
    public Long             getResumableTimer() { return (long)resumableTimer; }
    
    /**
     * Returns the configured environment for the application's process.
     * @return configured environment for the application's process
     */
    public String[]         getAppEnvironment() { return appEnvironment; }

    /**
     * Returns the application's configured device mapping.
     * @return application's configured device mapping
     */
    public String[]         getDeviceMapping() { return deviceMapping; }

    /**
     * Returns the Attribute for the device mapping array.
     * @return the Attribute representing the current device mapping array
     */
    public Attribute        getDeviceMappingAtt() {
	// Builds a new attribute each call; a null mapping yields an attribute with no values.
	Attribute att = new BasicAttribute("scottadevicemapping");
	if (deviceMapping != null) {
	    for (int i = 0; i < deviceMapping.length; i++) {
		att.add(deviceMapping[i]);
	    }
	}
	return att;
    }

    /**
     * Returns the application's configured device preferences.
     * @return the application's configured device preferences
     */
    public Object[]         getDevicePrefs() { return devicePrefs; }
    
    /**
     * Returns the application's configured device permissions.
     * @return the application's configured device permissions
     */
    public String[]         getDevicePerms() { return devicePerms; }
    
    /**
     * Returns the Attribute for the device permissions array.
     * @return the Attribute representing the current device permissions array
     */
    public Attribute        getDevicePermsAtt() {
	Attribute att = new BasicAttribute("scottadeviceperms");
	if (devicePerms != null) {
	    for (int i = 0; i < devicePerms.length; i++) {
		att.add(devicePerms[i]);
	    }
	}
	return att;
    }
    
    /**
     * Returns the session's current printing information.
     * @return the session's current printing information
     */
    public String           getPrintingConfig() { return printingConfig; }
    
    /**
     * Returns the Attribute for the printing config string.
     * @return the Attribute representing the current printing config string
     */
    public Attribute        getPrintingConfigAtt() {
    // A null printingConfig gives an attribute carrying a single null value, not an empty one.
    return new BasicAttribute("scottaprintingconfig", printingConfig);
    }


    /**
     * Returns the X cookie for the session.
     * @return the X cookie for the session
     */
    public String           getXAuthCookie() { return xauthCookie; }

    /**
     * Returns the session's name
     * @return the session's name
     */
    public String           getSessionName() { return sessionName; }

    /**
     * Returns the client ID
     * @return the client ID
     */
    public String           getClientId() { return clientId; }

    /**
     * Returns the runtime bill for the session.
     * @return the runtime bill for the session
     */
    public Bill             getRuntimeBill() { return runtimeBill; }
    
    /**
     * Returns the usage bill for the session.
     * @return the usage bill for the session
     */
    public Bill             getUsageBill() { return usageBill; }
    

    /**
     * Tries for determine if this session is equal to the supplied one.
     * @param object the ApplicationSessionObject to be tested against ourself
     * @return true iff the objects are "equivalent"
     */
    public boolean          equals(final ApplicationSessionObject object) {
        // The array fields and string fields are dereferenced directly, so a null in this object
        // throws NullPointerException.
        if (appEnvironment.length != object.getAppEnvironment().length) return false;
        for (int i=0 ; i < appEnvironment.length ; i++) {
            if (!appEnvironment[i].equals(object.getAppEnvironment()[i])) return false;
        }
        if (appClass.length != object.getAppClass().length) return false;
        for (int i=0 ; i < appClass.length ; i++) {
            if (!appClass[i].equals(object.getAppClass()[i])) return false;
        }
        // Widths and other ints compare against the Long getters by widening, e.g. 800 == 800L.
        return (appName.equals(object.getAppName()) &&
                thirdTierUserName.equals(object.getThirdTierUserName()) &&
                width == object.getWidth().longValue() &&
                height == object.getHeight().longValue() &&
                resumable.equals(object.getResumable()) &&
                resumableFor == object.getResumableFor().longValue() &&
                displayUsing.equals(object.getDisplayUsing()) &&
                resumableTimer == object.getResumableTimer().longValue() &&
                sessionName.equals(object.getSessionName()) &&
                clientId.equals(object.getClientId()) &&
                super.equals(object));
    }
    
    /**
     * Tests whether the supplied Object is equivalent to this one.
     * @param object object to compare to
     */
    public boolean equals(final Object object) {
        // Exact class match is required, so a subclass instance never equals this class.
        return object != null && object.getClass() == getClass() && equals((ApplicationSessionObject)object);
    }
    
    /**
     * Not supported; always throws UnsupportedOperationException.
     * @return never returns normally
     */
    public int hashCode() {
        // Instances cannot go into hash-based collections; any hashCode call throws.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Remove all set attributes that this object uses
     * @param attrs A set of attributes possibly containing application related attributes.
     */
    protected Attributes stripRecognisedAttributes(Attributes attrs) {
	// There are a lot of attributes here to go through so encoded only
	// one list to go through and don't do any copying...
	for (int i = 0; i < APP_ATTRIB_NAMES.length; i++) {
	    // Removes from the supplied set in place and then lets the superclass strip its own names.
	    attrs.remove(APP_ATTRIB_NAMES[i]);
	}
	return super.stripRecognisedAttributes(attrs);
    }
    
    /**
     * Updates the device mapping.
     * @param dMapping the device mapping
     */
    public void setDeviceMapping(String dMapping[]) { this.deviceMapping = dMapping; }

    /**
     * The flag survives replacement of this object because inheritState copies it.
     */
    public void setPendingDeletion(boolean isToBeDeleted) {
	this.isToBeDeleted = isToBeDeleted;
    }

    public boolean isPendingDeletion() { return isToBeDeleted; }
    
    /**
     * Do nothing (no-op)
     * 
     * @param cache the Cache the object was added to
     * @param key the Object key used to store a reference to the <code>CachedObject</code>
     */
    public void objectAdded(com.jalnotor.cid.cache.Cache cache, Object key) {
    }
    
    /**
     * Does nothing when the object is removed from the cache.
     */
    public void objectRemoved(com.jalnotor.cid.cache.Cache cache, Object key) {
    }
    
    /**
     * This object has been removed from the cache due to an expired session.
     * 
     * <P>Removes the session from the emulator session model.
     * 
     * @param cache the Cache the object was added to
     * @param key the Object key used to store a reference to the <code>CachedObject</code>
     */
    public void objectExpired(com.jalnotor.cid.cache.Cache cache, Object key) {
    	((EmulatorSessionModel)EmulatorSessionModel.getInstance()).removeSession((String)key, this);
    }
}
