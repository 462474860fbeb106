package com.jalnotor.tta.server.license;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Persistent state information about a single session
 */
public class SessionState implements Serializable {

    /**
     * Keep this value unchanged so previously serialized session states can still be read.
     */
    static final long serialVersionUID = -975028777399624555L;

    /**
     * The filesystem object passed to the constructor
     */
    private String sessionObject;

    /**
     * The application type passed to the constructor
     */
    private String appType;

    /**
     * The session owner passed to the constructor
     */
    private String owner;

    /**
     * The secure passed to the constructor
     */
    private int secure;

    /**
     * The client IP address
     */
    protected InetAddress clientip;

    /**
     * The client security
     */
    protected String security;

    /**
     * The application server host name
     */
    protected String secondtierhost;

    /**
     * The application name
     */
    protected String appname;

    /**
     * The PE server host name
     */
    protected String thirdtierhost;

    /**
     * The time when the session was started
     */
    private long startTime;

    /**
     * Creates a new persistent session state
     *
     * @param sessionObject The filesystem object
     * @param appType The application type
     * @param owner The session owner
     * @param secure The session "secure" parameter
     */
    public SessionState(String sessionObject,
			String appType,
			String owner,
			int secure) {
	this.sessionObject = sessionObject;
	this.appType = appType;
	this.owner = owner;
	this.secure = secure;
	// Set from the wall clock when the state is constructed and never changed afterwards. It is in
	// milliseconds since the epoch.
	this.startTime = System.currentTimeMillis();
    }

    /**
     * @return the session object (filesystem)
     */
    public String getSessionObject() {
	return sessionObject;
    }

    /**
     * @return the application type
     */
    public String getAppType() {
	return appType;
    }

    /**
     * @return the session owner
     */
    public String getOwner() {
	return owner;
    }

    /**
     * @return the secure flag
     */
    public int getSecure() {
	return secure;
    }
    
    /**
     * @return the time when the session was started in milliseconds from Epoch.
     */
    public long getStartTime() {
	return startTime;
    }

    /**
     * Export the session state into machine parsable string value
     * @return the session as toString
     */
    public String toString() {
	// Fields are joined in a fixed order with ", ". A value that itself contains ", " makes the
	// result ambiguous to parse, and null fields print as "null".
	return sessionObject + ", " + appType + ", " + owner + ", " + secure + ", " + startTime;
    }
}
