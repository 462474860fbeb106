/*
 * Holds the server-side state of one webtop session, read from a case-insensitive JNDI attribute
 * set that initFactory builds from login details and the constructor parses into fields. A runtime
 * bill starts when the object is built and stops in terminated; inheritState lets a successor
 * object keep the ancestor's bill. The webtop state, the grabbing flag and the running-apps list
 * are changed under the object's monitor, so a grab and the grabbing-mode rules cannot interleave.
 * When the cache expires an entry, the matching client session is logged out and tidied through
 * the global session object, and a session event is fired.
 */
package com.jalnotor.tta.server.sessions;

import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.GlobalSessionObject;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.server.soap.SOAPMasterConnectionInfo;

import java.security.SecureRandom;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class WebtopSessionObject extends SessionObject implements Cloneable, CachedObject {
	private static final String[] WEBTOP_ATTRIB_NAMES = {
		"scottasessionlogintime",
		"scottawebtopstate",
		"scottadevicerawdata",
		"scottadeviceperms",
		"scottadeviceaccessibledata",
		"scottaclientprintstate",
		"scottachannelconninfo",
		"scottawebtopsessiongrabbingrun",
		"scottawebtopsessionappsrun",
		"scottawebtopsessionemulatorsecurity",
	};
	/**
	 * Null until createGlobalSessionObject is called, and getClientSessionObject and objectExpired
	 * dereference it, so that call must come first.
	 */
	private GlobalSessionObject m_gso;
	/**
	 * Built in the constructor as a random signed long, a colon and the session id, for example
	 * "-7215:" followed by the id text; setSessionCookie can replace it.
	 */
	private String sessionCookie;
	/**
	 * Set by initFactory to the session id's server timestamp, and the only field
	 * equals(WebtopSessionObject) compares besides the superclass state.
	 */
	private final long loginTime;
	private String webtopState;
	private Candidate candidate;
	private String[] deviceRawData;
	private String[] devicePerms;
	private String[] deviceData;
	private String[] clientPrintState;
	private String[] channelConnInfo;
	private Boolean grabbingRun;
	private String[] appsRun;
	private String emulatorSecurity;
	private String cdm_lastActivity;
	private String print_lastActivity;
	private long emulator_lastActivity;
	private String printingConfig;
	private String connectionName;
	/**
	 * inheritState replaces this with the ancestor's bill, so one bill can span several session
	 * objects.
	 */
	private Bill runtimeBill = new BillImpl();

	public WebtopSessionObject(SessionId id, Attributes attrs, String connectionName) {
		super(id, attrs);
		//Start runtime billing
		runtimeBill.start(System.currentTimeMillis());
		this.connectionName = connectionName;
		loginTime = getLongValue(attrs, "scottasessionlogintime");
		webtopState = getStringValue(attrs, "scottawebtopstate");

		try {
			// Attributes.get returns null for an absent attribute, so a missing candidate shows up
			// as a NullPointerException; that case, a lookup failure and a wrong type all leave
			// candidate null.
			candidate = (Candidate) attrs.get("scottasessionwebtopcandidate").get();
		}
		catch (NamingException exc) {
			// Don't set anything
		}
		catch (NullPointerException exc) {
			// Don't set anything
		}
		catch (ClassCastException exc) {
			// Don't set anything
		}
		deviceRawData = getStringValues(attrs, "scottadevicerawdata");
		devicePerms = getStringValues(attrs, "scottadeviceperms");
		deviceData = getStringValues(attrs, "scottadeviceaccessibledata");
		clientPrintState = getStringValues(attrs, "scottaclientprintstate");
		channelConnInfo = getStringValues(attrs, "scottachannelconninfo");
		// Defaults to false and becomes true only when the stored value's text is exactly "true";
		// initFactory never sets that attribute, so sessions it creates start out of grabbing
		// mode.
		grabbingRun = Boolean.FALSE;

		// -- CDM attr
		cdm_lastActivity = getStringValue(attrs, "scottacdmlastactivity");

		// -- Printer agent attr
		print_lastActivity = getStringValue(attrs, "scottaprintlastactivity");

		// -- Emulator attr
		emulator_lastActivity = getLongValue(attrs, "scottaemulatorsessionlastactivity");
		printingConfig = getStringValue(attrs, "scottaprintingconfig");

		// -- Webtop Session/Device Data
		try {
			// A missing attribute fails here with a NullPointerException, which the catch below
			// absorbs along with every other exception.
			String grabbingRunStr = attrs.get("scottawebtopsessiongrabbingrun").get().toString();
			if (grabbingRunStr.equals("true")) {
				grabbingRun = Boolean.TRUE;
			}
		}
		catch (Exception e) {
			// do nothing - using default value
		}

		SecureRandom rnd = new SecureRandom();
		long randomLong = rnd.nextLong();
		StringBuilder tmp = new StringBuilder(Long.toString(randomLong));
		tmp.append(":");
		tmp.append(id.toString());
		sessionCookie = tmp.toString();
		appsRun = getStringValues(attrs, "scottawebtopsessionappsrun");
		emulatorSecurity = getStringValue(attrs, "scottawebtopsessionemulatorsecurity");
	}

	public void createGlobalSessionObject() {
		m_gso = new GlobalSessionObject();
	}

	public GlobalSessionObject getGlobalSessionObject() {
		return m_gso;
	}

	public ClientSessionObject getClientSessionObject(String sessionId) throws SOAPCallException {
		return m_gso.getClientSessionObject(sessionId);
	}

	/**
	 * Builds the attribute set for a new session and hands it to the constructor; the webtop state
	 * starts as "connected", the client print state as "0", and devicePerms must be non-null
	 * because its length is read.
	 */
	public static WebtopSessionObject initFactory(SessionId sessionId,
												  String sessionOwner, String sessionTemplateOwner, String clientIP,
												  String sessionSecurity, String emulatorSecurity,
												  String peerDNSName, String externalDNSName, Candidate candidate, String[] devicePerms, 
												  String printingConfig, String connectionName) {
		String loginTime = Long.toString(sessionId.getServerTimeStamp());

		Attributes attrs = new BasicAttributes(true);
		BasicAttribute tmpattr = new BasicAttribute("scottasessionowner", sessionOwner);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottasessiontemplateowner", sessionTemplateOwner);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottasessionclientip", clientIP);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottasessionsecurity", sessionSecurity);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottawebtopsessionemulatorsecurity", emulatorSecurity);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottasessionpeerdnsname", peerDNSName);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottasessionexternaldnsname", externalDNSName);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottasessionlogintime", loginTime);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottawebtopstate", "connected");
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottasessionwebtopcandidate", candidate);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottaclientprintstate", Integer.toString(0));
		attrs.put(tmpattr);

		// Last activity times start at the login time
		tmpattr = new BasicAttribute("scottacdmlastactivity", loginTime);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottaprintlastactivity", loginTime);
		attrs.put(tmpattr);
		tmpattr = new BasicAttribute("scottaemulatorsessionlastactivity", loginTime);
		attrs.put(tmpattr);
		// One multi-valued attribute with one value per permission; an empty array yields an
		// attribute with no values.
		BasicAttribute tmpDevicePerms = new BasicAttribute("scottadeviceperms");
		for (int i =0; i<devicePerms.length; i++) {
			tmpDevicePerms.add(devicePerms[i]);
		}
		attrs.put(tmpDevicePerms);
		
		// Store print config in session attrs
		tmpattr = new BasicAttribute("scottaprintingconfig", printingConfig);
		attrs.put(tmpattr);

		return new WebtopSessionObject(sessionId, attrs, connectionName);
	}

	@Override
	public void inheritState(SessionObject ancestor) {
		// Any other SessionObject type, including null, is rejected before the cast.
		if (!(ancestor instanceof WebtopSessionObject)) {
			throw new IllegalArgumentException("Not a WebtopSessionObject: " + ancestor);
		}
		WebtopSessionObject anc = (WebtopSessionObject) ancestor;
		// Afterwards both objects reference the same Bill, so terminated on either one stops it.
		runtimeBill = anc.runtimeBill;
	}

	@Override
	public void terminated() {
		// Stops the bill at the current time; with a shared bill this also ends billing for the
		// ancestor.
		runtimeBill.stop(System.currentTimeMillis());
	}

	public Long getLoginTime() {
		return Long.valueOf(loginTime);
	}

	public String getWebtopState() {
		return webtopState;
	}

	public Candidate getCandidate() {
		return candidate;
	}

	public String getConnectionName() {
		return this.connectionName;
	}

	/**
	 * Switches the state to "grabbed" under the monitor, so of several concurrent callers exactly
	 * one gets true and every later call gets false until the state changes again.
	 */
	public boolean grab() {
		synchronized (this) {
			if (!webtopState.equals("grabbed")) {
				webtopState = "grabbed";
				return true;
			}
			return false;
		}
	}

	public Bill getRuntimeBill() {
		return runtimeBill;
	}

	public String[] getDeviceRawData() {
		return deviceRawData;
	}

	public String[] getDevicePerms() {
		return devicePerms;
	}

	public String[] getDeviceData() {
		return deviceData;
	}

	public String getCdmLastActivity() {
		return cdm_lastActivity;
	}

	public String getPrintLastActivity() {
		return print_lastActivity;
	}

	public long getEmulatorLastActivity() {
		return emulator_lastActivity;
	}

	public String[] getClientPrintState() {
		return clientPrintState;
	}

	public String getPrintingConfig() {
		return printingConfig;
	}

	public String getSessionCookie() {
		return this.sessionCookie;
	}

	public void setSessionCookie(String sessionCookie) {
		this.sessionCookie = sessionCookie;
	}

	public String[] getChannelConnInfo() {
		return channelConnInfo;
	}

	public void setDeviceRawData(String[] deviceRawData) {
		this.deviceRawData = deviceRawData;
	}

	public void setDevicePerms(String[] devicePerms) {
		this.devicePerms = devicePerms;
	}

	public void setDeviceData(String[] deviceData) {
		this.deviceData = deviceData;
	}

	public void setCdmLastActivity(String cdmLastActivity) {
		this.cdm_lastActivity = cdmLastActivity;
	}

	public void setPrintLastActivity(String printLastActivity) {
		this.print_lastActivity = printLastActivity;
	}

	public void setEmulatorLastActivity(long emulatorLastActivity) {
		this.emulator_lastActivity = emulatorLastActivity;
	}

	public void setClientPrintState(String[] clientPrintState) {
		this.clientPrintState = clientPrintState;
	}

	public void setPrintingConfig(String printingConfig) {
		this.printingConfig = printingConfig;
	}

	public void setChannelConnInfo(String[] channelConnInfo) {
		this.channelConnInfo = channelConnInfo;
	}

	/**
	 * Saves the applications currently running in the Webtop session
	 * for a user.
	 *
	 * NOTE - this array will be set to <b>null</b> if the session is in grabbing
	 * mode.
	 *
	 * @param apps the running applications
	 */
	public void setWebtopAppsRun(String[] apps) {
		synchronized (this) {
			// Checked under the same monitor that setGrabbingRun uses, so once grabbing mode is
			// set no later call can store a non-null list.
			if (!grabbingRun) {
				this.appsRun = apps;
			}
			else {
				this.appsRun = null;
			}
		}
	}

	/**
	 * Returns the applications currently running in the server Webtop session.
	 *
	 * NOTE - will return <b>null</b> if the session is a grabbing mode session. The
	 * conversion to <b>null</b> takes places in the "setWebtopAppsRun" method.
	 *
	 * @return the running applications, or <b>null</b> when the session is in grabbing mode.
	 */
	public String[] getWebtopAppsRun() {
		return appsRun;
	}

	public void setEmulatorSecurity(String emulatorSecurity) {
		this.emulatorSecurity = emulatorSecurity;
	}

	public String getEmulatorSecurity() {
		return emulatorSecurity;
	}

	/**
	 * Within this class grabbingRun only ever moves to true after construction, and the app list
	 * is cleared at the same moment.
	 */
	public void setGrabbingRun() {
		synchronized (this) {
			this.grabbingRun = Boolean.TRUE;
			this.appsRun = null;
		}
	}

	public boolean getGrabbingRun() {
		return grabbingRun;
	}

	/**
	 * Attribute object equivalence testing.
	 *
	 * @param obj the object to compare with
	 */
	@Override
	public boolean equals(Object obj) {
		// Requires the exact same runtime class, so a subclass instance never compares equal, then
		// delegates to the typed overload.
		return (obj != null) && (obj.getClass() == getClass()) && equals((WebtopSessionObject) obj);
	}

	@Override
	public int hashCode() {
		// Any attempt to use this object as a hash key fails with this exception.
		throw new UnsupportedOperationException();
	}

	public boolean equals(WebtopSessionObject other) {
		return loginTime == other.getLoginTime().longValue()
			   && super.equals(other);
	}

	@Override
	protected Attributes stripRecognisedAttributes(Attributes attrs) {
		// Removes this class's attribute names from the given set in place, then lets the
		// superclass remove its own from the same set.
		for (int i = 0; i < WEBTOP_ATTRIB_NAMES.length; ++i) {
			attrs.remove(WEBTOP_ATTRIB_NAMES[i]);
		}
		return super.stripRecognisedAttributes(attrs);
	}

	@Override
	public void objectAdded(Cache cache, Object entry) {
		// Nothing to do.
	}

	@Override
	public void objectRemoved(Cache cache, Object entry) {
		// Nothing to do.
	}

	@Override
	public void objectExpired(Cache cache, Object entry) {
		// The cache must key these entries by SessionId, or the cast throws ClassCastException.
		SessionId sessionId = (SessionId) entry;

		// Logs the client session out, drops its SOAP master entry, then removes its event
		// listeners; if no client session exists nothing is done, and a SOAPCallException skips
		// the rest, but the session event below still fires.
		try {
			ClientSessionObject cso = getGlobalSessionObject().getClientSessionObject(sessionId.toString());
			if (cso != null) {
				cso.loggedOut(sessionId.toString());
				SOAPMasterConnectionInfo.getInstance().removeSessionEntry(sessionId.toString());
				cso.tidyEventListeners(sessionId.toString());
			}
		}
		catch(SOAPCallException s) {
			// Ignored.
		}

		// Fire a session event for this session.
		((AbstractSessionModelPart) WebtopSessionModel.getInstance()).fireSessionEvent(this, null);
	}
}
