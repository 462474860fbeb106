/*
 * Models one emulator session for display in a table, filled either all at once through the long
 * constructor or lazily from a server lookup. loadSession asks the emulator web service for one
 * session by id and keeps the first returned response in mAttributes. Each display getter fills
 * its field from that response on first use when the field is still unset, then formats it through
 * InterId. Fields set by a constructor take precedence, because every getter reads mAttributes
 * only while its field is null or zero. The is…Shown getters compare a field with mSelectedId, the
 * entity the table is shown for.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;
import com.lorranix.tta.webservices.ILorranixEmulatorSession;
import com.lorranix.tta.webservices.Item;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmulatorSession {

    /**
     * Shared commons-logging logger; only loadSession uses it, to trace the raw XML reply at trace
     * level.
     */
    private static Log log = LogFactory.getLog(EmulatorSession.class);
    private String mId = null;
    /**
     * This field and the four InterId fields after it stay null until set by the long constructor
     * or filled lazily from mAttributes by their getters.
     */
    private InterId mUserIdentity = null;
    private InterId mUserProfile = null;
    private InterId mApplication = null;
    private InterId mSgdServer = null;
    private InterId mAppServer = null;
    private String mAppServerDns = null;
    // UI context:
    private InterId mSelectedId = null;
    /**
     * Zero means "not set yet": getStartTimestamp reloads from mAttributes only while this is 0.
     */
    private long mStartTime = 0;
    /**
     * Status passed in by the constructor; getStatus returns it only when mAttributes is null.
     */
    private String mStatus = null;
    private boolean mbIsSuspended = false;
    private boolean mbIsCharacterApp = false;
    /**
     * First session element of the loadSession reply; null until loadSession finds one, and then
     * every lazy getter stays on its null or empty fallback.
     */
    private IResponse mAttributes;

    /**
     * Creates a new instance
     */
    public EmulatorSession() {
    }

    /**
     * Only the id is set, so this instance is meant to be filled by loadSession and the lazy
     * getters.
     */
    public EmulatorSession(String id) {
        this.mId = id;
    }

    /**
     * Builds a fully populated session from one row of a session search. displayInfo becomes
     * mSelectedId, the entity the list is shown for, which the is…Shown getters compare against.
     */
    public EmulatorSession(
            String id,
            InterId identity,
            InterId profile,
            InterId application,
            InterId sgdServer,
            String appServerId,
            String appServerDns,
            long startTime,
            String status,
            boolean isSuspended,
            boolean isCharacterApp,
            InterId displayInfo)
            throws RemoteException {

        mId = id;
        mUserIdentity = identity;
        mUserProfile = profile;
        mApplication = application;
        mSgdServer = sgdServer;
        // A null app server id still yields a non-null InterId of nulls, so the lazy app server
        // getters never fill it from mAttributes for objects built here.
        if (appServerId == null) {
            mAppServer = new InterId(null, null, null);
        } else {
            // A given id is tagged as an ENS app server, the same typing the lazy getters use.
            mAppServer = new InterId(appServerId, InterId.Type.ENTITY_APPSERVER, InterId.Backend.ENS);
        }
        mAppServerDns = appServerDns;
        mStartTime = startTime;
        mStatus = status;
        mbIsSuspended = isSuspended;
        mbIsCharacterApp = isCharacterApp;
        mSelectedId = displayInfo;
    }

    /** load session */
    public void loadSession() throws RemoteException {

        ILorranixEmulatorSession es = TTAWebservice.getEmulatorSession();
        String token = TTAWebservice.getAuthenticationToken();
        String[] attribs = new String[]{
            /* 0 */ "scottasessionowner",
            /* 1 */ "scottasessiontemplateowner",
            /* 2 */ "scottasessionappname",
            /* 3 */ "scottasessionpeerdnsname",
            /* 4 */ "scottasessionlaunchhostname",
            /* 5 */ "scottasessionlaunchhostens",
            /* 6 */ "scottasessionlaunchtime",
            /* 7 */ "scottasessionstate",
            /* 8 */ "scottasessionpeid",
            /* 9 */ "scottasessionusername",
            /* 10 */ "scottaemulatorsessionlastactivity",
            /* 11 */ "scottasessionstate",
            /* 12 */ "scottasessionresumable",
            /* 13 */ "scottasessionclientip"
        };

        // Looks up only this session's id and returns the reply as one XML string.
        String cmp = es.lookupSessions(token, new String[]{this.mId}, attribs);

        if (log.isTraceEnabled()) {
            log.trace("xml=" + cmp);
        }

        // Only the first child of the parsed reply is kept; an empty reply leaves mAttributes as
        // it was.
        Enumeration e = TTAWebservice.parseXmlResponse(cmp).getChildren();
        if (e.hasMoreElements()) {
            mAttributes = (IResponse) e.nextElement();
        }
        // The ENS launch host always replaces mAppServer after a successful lookup, even one set
        // earlier by a constructor, unlike the other fields, which stay lazy.
        if (mAttributes != null) {
            this.mAppServer = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, attribs[5])[0],
                    InterId.Type.ENTITY_APPSERVER,
                    InterId.Backend.ENS);
        }
    }

    /**
     * Searches the appservers container for entries whose DNS name matches the escaped argument.
     * It returns ".../_ens/" plus the dn of the first "datastoreitem" element, skipping elements
     * of other names, and the argument unchanged when none is found.
     */
    private String getAppServerLocalPath(String appProfUserName) throws RemoteException {

        Enumeration tmpE = TTAWebservice.searchDatastore(
                ".../_ens/o=appservers",
                "(&(cn=*)(scottadnsname=" + TypeConvertor.escapeForTTAFilter(appProfUserName) + "))",
                new String[]{"objectclass", "dn"},
                true);
        IResponse tmpR = null;
        while (tmpE.hasMoreElements()) {
            tmpR = (IResponse) tmpE.nextElement();
            if (tmpR.getElementName().equals("datastoreitem")) {
                return ".../_ens/" +
                        TTAWebservice.getAttributeIgnoreCase(tmpR, "dn")[0];
            }
        }
        return appProfUserName;
    }

    /**
     * Static pass-through that ends all given sessions in one web service call and returns its
     * count unchanged.
     */
    public static int endSessions(String[] ids) throws RemoteException {
        return TTAWebservice.endEmulatorSessions(ids);
    }

    /**
     * Plain accessor for the session id given to a constructor or setId0.
     */
    public String getId0() {
        return mId;
    }

    public void setId0(String id) {
        this.mId = id;
    }

    /** display properties */
    public void setSuspended(String suspended) {
        /* do nothing */
    }

    public String getSuspended() {
        return Boolean.toString(mbIsSuspended);
    }

    public void setCharacterApp(String charApp) {
        /* do nothing */
    }

    public String getCharacterApp() {
        return Boolean.toString(mbIsCharacterApp);
    }

    /** user */
    public String getUser() {
        // The same lazy fill opens each owner getter, so whichever getter runs first creates
        // mUserIdentity from "scottasessionowner" as an identity of unknown backend.
        if (mUserIdentity == null && mAttributes != null) {
            mUserIdentity = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionowner")[0],
                    InterId.Type.IDENTITY,
                    InterId.Backend.UNKNOWN);
        }
        // toString gives the full InterId form, the two name getters below give UI paths.
        return mUserIdentity == null ? null : mUserIdentity.toString();
    }

    public String getUserName() {
        if (mUserIdentity == null && mAttributes != null) {
            mUserIdentity = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionowner")[0],
                    InterId.Type.IDENTITY,
                    InterId.Backend.UNKNOWN);
        }
        return mUserIdentity == null ? null : mUserIdentity.getUiPath();
    }

    public String getTruncatedUserName() {
        if (mUserIdentity == null && mAttributes != null) {
            mUserIdentity = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionowner")[0],
                    InterId.Type.IDENTITY,
                    InterId.Backend.UNKNOWN);
        }
        // getUiPath(true) asks for the truncated path form, where the getter above asks for the
        // full one.
        return mUserIdentity == null ? null : mUserIdentity.getUiPath(true);
    }

    public boolean getIsUserShown() {
        if (mUserIdentity == null && mAttributes != null) {
            mUserIdentity = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionowner")[0],
                    InterId.Type.IDENTITY,
                    InterId.Backend.UNKNOWN);
        }
        // Compares only paths, so a match counts whatever InterId type mSelectedId has.
        return mUserIdentity != null && mUserIdentity.equalsPath(mSelectedId);
    }

    public String getLoginProfile() {
        if (mUserProfile == null && mAttributes != null) {
            // Profile owner is typed ENTITY_PROFILE here, while the long constructor callers may
            // pass another type.
            mUserProfile = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessiontemplateowner")[0],
                    InterId.Type.ENTITY_PROFILE,
                    InterId.Backend.ENS);
        }
        return mUserProfile == null ? null : mUserProfile.toString();
    }

    public String getLoginProfileName() {
        if (mUserProfile == null && mAttributes != null) {
            mUserProfile = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessiontemplateowner")[0],
                    InterId.Type.ENTITY_PROFILE,
                    InterId.Backend.ENS);
        }
        return mUserProfile == null ? null : mUserProfile.getUiPath(true);
    }

    public boolean getIsLoginProfileShown() {
        if (mUserProfile == null && mAttributes != null) {
            mUserProfile = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessiontemplateowner")[0],
                    InterId.Type.ENTITY_PROFILE,
                    InterId.Backend.ENS);
        }
        // Stricter than the other is…Shown checks: path and type must both match mSelectedId.
        return mUserProfile != null && mUserProfile.equalsPathAndType(mSelectedId);
    }

    /** application */
    public String getApplication() {
        if (mApplication == null && mAttributes != null) {
            // Lazy fill from "scottasessionappname", typed as an X application entity in ENS.
            mApplication = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionappname")[0],
                    InterId.Type.ENTITY_X_APPLICATION,
                    InterId.Backend.ENS);
        }
        return mApplication == null ? null : mApplication.toString();
    }

    public String getAppName() {
        if (mApplication == null && mAttributes != null) {
            mApplication = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionappname")[0],
                    InterId.Type.ENTITY_X_APPLICATION,
                    InterId.Backend.ENS);
        }
        return mApplication == null ? null : mApplication.getUiPath();
    }

    public String getTruncatedAppName() {
        if (mApplication == null && mAttributes != null) {
            mApplication = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionappname")[0],
                    InterId.Type.ENTITY_X_APPLICATION,
                    InterId.Backend.ENS);
        }
        return mApplication == null ? null : mApplication.getUiPath(true);
    }

    /**
     * True when the session's application is the selected entity.
     */
    public boolean getIsAppShown() {
        if (mApplication == null && mAttributes != null) {
            mApplication = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionappname")[0],
                    InterId.Type.ENTITY_X_APPLICATION,
                    InterId.Backend.ENS);
        }
        // True when the application path equals mSelectedId's, the same path-only test as for the
        // user.
        return mApplication != null && mApplication.equalsPath(mSelectedId);
    }

    /** SGD Server */
    public String getSgdServer() {
        if (mSgdServer == null && mAttributes != null) {
            // The peer DNS name becomes a primary SGD server id of unknown backend.
            mSgdServer = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionpeerdnsname")[0],
                    InterId.Type.SGDSERVER_PRIMARY,
                    InterId.Backend.UNKNOWN);
        }

        return mSgdServer == null ? null : mSgdServer.toString();
    }

    public String getSgdServerName() {
        if (mSgdServer == null && mAttributes != null) {
            mSgdServer = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionpeerdnsname")[0],
                    InterId.Type.SGDSERVER_PRIMARY,
                    InterId.Backend.UNKNOWN);
        }
        // SGD servers are shown by UI name, not by the UI path used for the other entities.
        return mSgdServer == null ? null : mSgdServer.getUiName();
    }

    public boolean getIsSgdServerShown() {
        if (mSgdServer == null && mAttributes != null) {
            mSgdServer = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionpeerdnsname")[0],
                    InterId.Type.SGDSERVER_PRIMARY,
                    InterId.Backend.UNKNOWN);
        }
        return mSgdServer != null && mSgdServer.equalsPath(mSelectedId);
    }

    /** App Server */
    public String getAppServer() throws RemoteException {
        if (mAppServer == null && mAttributes != null) {
            // Lazy fill from the ENS launch host; it runs only for objects made without the long
            // constructor and before loadSession sets the field.
            mAppServer = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionlaunchhostens")[0],
                    InterId.Type.ENTITY_APPSERVER,
                    InterId.Backend.ENS);
        }
        return mAppServer == null ? null : mAppServer.toString();
    }

    public String getAppServerName() throws RemoteException {
        if (mAppServer == null && mAttributes != null) {
            mAppServer = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionlaunchhostens")[0],
                    InterId.Type.ENTITY_APPSERVER,
                    InterId.Backend.ENS);
        }
        return mAppServer == null ? null : mAppServer.getUiPath();
    }

    public String getTruncatedAppServerName() throws RemoteException {
        if (mAppServer == null && mAttributes != null) {
            mAppServer = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionlaunchhostens")[0],
                    InterId.Type.ENTITY_APPSERVER,
                    InterId.Backend.ENS);
        }
        return mAppServer == null ? null : mAppServer.getUiPath(true);
    }

    public boolean getIsAppServerShown() throws RemoteException {
        if (mAppServer == null && mAttributes != null) {
            mAppServer = new InterId(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionlaunchhostens")[0],
                    InterId.Type.ENTITY_APPSERVER,
                    InterId.Backend.ENS);
        }
        // Also true when the truncated UI path contains "_dns", whatever mSelectedId is.
        return mAppServer != null && (mAppServer.equalsPath(mSelectedId) || mAppServer.getUiPath(true).contains("_dns"));
    }

    public String getAppServerDns() throws RemoteException {
        if (mAppServerDns == null && mAttributes != null) {
            // Plain host name string, kept apart from the ENS app server id.
            mAppServerDns = TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionlaunchhostname")[0];
        }

        return mAppServerDns;
    }

    public boolean getIsAppServerDnsShown() throws RemoteException {
        if (mAppServerDns == null && mAttributes != null) {
            mAppServerDns = TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionlaunchhostname")[0];
        }
        // Shown whenever a host name is known, from the constructor or from mAttributes.
        return mAppServerDns != null;
    }

    /** time */
    public String getStartTime() {
        // Formats the epoch millisecond timestamp through the application's localized date-time
        // helper.
        return Context.getL10nDateTime(getStartTimestamp());
    }

    public long getStartTimestamp() {
        // Parsed once from the launch time attribute; a non-numeric value makes Long.parseLong
        // throw NumberFormatException.
        if (mStartTime == 0 && mAttributes != null) {
            mStartTime = Long.parseLong(
                    TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionlaunchtime")[0]);
        }
        return mStartTime;
    }

    /** other  app server details */
    public String getAppServerUser() {
        // Empty string before loadSession; this getter and the four after it read mAttributes on
        // every call and cache nothing.
        String appServerUser = "";
        if (mAttributes != null) {
            appServerUser = TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionusername")[0];
        }
        return appServerUser;
    }
    
    public String getStatus() {
        // The constructor status is only a fallback: after loadSession the server state attribute
        // wins.
        String status = mStatus;
        if (mAttributes != null) {
            status = TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionstate")[0];
        }
        return status;
    }
        
    public String getLastActivity() {
        String lastActivity = "";
        if (mAttributes != null) {
            lastActivity = TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottaemulatorsessionlastactivity")[0];
        }
        return lastActivity;
    }
    
    public String getResumability() {
       String resumability = "";
        if (mAttributes != null) {
            resumability = TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionresumable")[0];
        }
        return resumability;
    }
    
    public String getClientIP() {
         String clientIp = "";
        if (mAttributes != null) {
            clientIp = TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionclientip")[0];
        }
        return clientIp;
    }
    
    public String getProtocolEngine() {
         String protocolEngine = "";
        if (mAttributes != null) {
            protocolEngine = TTAWebservice.getAttributeIgnoreCase(mAttributes, "scottasessionpeid")[0];
        }
        return protocolEngine;
    }

    /**
     * Starts a new session on the named protocol engine with the given attributes; it neither
     * reads nor changes this object's fields.
     */
    public void startSession(String peName, Item[] attributes) throws RemoteException {

        ILorranixEmulatorSession ses = TTAWebservice.getEmulatorSession();
        ses.startSession(TTAWebservice.getAuthenticationToken(), peName, attributes);
    }
} // class
