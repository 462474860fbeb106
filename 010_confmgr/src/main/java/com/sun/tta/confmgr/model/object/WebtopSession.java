/*
 * Models one webtop session for the admin screens. A session is filled either from a list row,
 * through the full constructor, or on demand by loadSession. loadSession asks the web service for
 * one session by id, or for the caller's own session when no id is set, and caches each returned
 * attribute group as a parsed response. The getters read single values from those cached groups.
 * The identity, profile, server and login-time getters prefer values given to the constructor and
 * otherwise derive them from the server group and cache them. The TCC methods act only when no id
 * is set, and startTCC stores a launch code fragment that getTccLaunchCode later returns.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;
import com.lorranix.tta.webservices.ILorranixWebtopSession;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebtopSession {
    
    private static Log log = LogFactory.getLog(WebtopSession.class);
    
    /**
     * A null id selects the caller's own session. In loadSession it chooses lookupSession over
     * adminLookupSession, and it lets the TCC methods run at all.
     */
    private String mId = null;
    private InterId mUserIdentity = null;
    private InterId mUserProfile = null;
    private InterId mSgdServer = null;
    private InterId mSelectedId = null; // for shown flag
    private long mLoginTime = 0L;
    
    /**
     * Parsed attribute groups stay null until loadSession fills them, and each getter returns ""
     * while its group is null. mActivityResp is only ever filled when mId is set.
     */
    private IResponse mActivityResp = null;
    private IResponse mAppResp = null;
    private IResponse mClientResp = null;
    private IResponse mConnResp = null;
    private IResponse mServerResp = null;
    private String mTccLaunchCode = null;
    
    public WebtopSession() {  
    }
    
    public WebtopSession(String id) {
        mId = id;
    }
    
    /**
     * Used by WebtopSessionDataProvider with values taken from a search row, so the identity,
     * profile, server and login-time getters can answer without mServerResp.
     */
    public WebtopSession(String id, InterId user, InterId profile, InterId sgd, long loginTime, InterId selection) {
        mId = id;
        mUserIdentity = user;
        mUserProfile = profile;
        mSgdServer = sgd;
        mLoginTime = loginTime;
        mSelectedId = selection;
    }
    
    /**
     * Returns true when at least one of the four requested groups is found. Only the first child
     * of the response root is examined, and its children are matched by element name. With an id,
     * an extra activity query runs first. A RemoteException from the main lookup propagates to the
     * caller.
     */
    public boolean loadSession() throws RemoteException {
        if (log.isTraceEnabled()) log.trace("loadSession:");
        ILorranixWebtopSession ttaWS = TTAWebservice.getWebtopSession();
        String authToken = TTAWebservice.getAuthenticationToken();
        String[] sessionAttributes = { "connectionattributes",
                                        "clientattributes",
                                        "applicationattributes",
                                        "serverattributes" };
        String xml;
        if (null != mId) {
            // Any failure of the activity query is swallowed, which leaves mActivityResp null so
            // the last-activity getters return "".
            try {
                xml = ttaWS.adminGetSessionPEInfo(authToken, mId);
                mActivityResp = TTAWebservice.parseXmlResponse(xml);
            } catch(Exception ignore) {}
            if (log.isTraceEnabled()) log.trace("  adminLookupSession");
            xml = ttaWS.adminLookupSession(authToken, mId, sessionAttributes);
        } else {
            if (log.isTraceEnabled()) log.trace("  lookupSession");
            xml = ttaWS.lookupSession(authToken, sessionAttributes);
        }
        if (log.isTraceEnabled()) { log.trace("  xml=" + xml); }

        IResponse mainResp = TTAWebservice.parseXmlResponse(xml);
        
        boolean foundSession = false;
        Enumeration elements = mainResp.getChildren();
        // Only the first entry under the root is used; further entries are ignored.
        if (elements.hasMoreElements()) {
            IResponse response = (IResponse)elements.nextElement();
            elements = response.getChildren();
            while (elements.hasMoreElements()) {
                IResponse subResp = (IResponse)elements.nextElement();
                // Elements with any other name are skipped and do not count as finding the
                // session.
                if (subResp.getElementName().equals("applicationattributes")) {
                    foundSession = true;
                    mAppResp = subResp;
                } else if (subResp.getElementName().equals("clientattributes")) {
                    foundSession = true;
                    mClientResp = subResp;
                } else if (subResp.getElementName().equals("connectionattributes")) {
                    if (log.isTraceEnabled()) log.trace("  got mConnResp=" + mConnResp);
                    foundSession = true;
                    mConnResp = subResp;
                } else if (subResp.getElementName().equals("serverattributes")) {
                    foundSession = true;
                    mServerResp = subResp;
                }
            }
        }
        return foundSession;
    }
    
    /**
     * Existence means the first group of the first entry is serverattributes and carries a
     * non-null first owner value. A RemoteException yields false; other exceptions propagate.
     */
    public static boolean doesSessionExist(String sessionID) {
        boolean exists = false;
        ILorranixWebtopSession ttaWS = TTAWebservice.getWebtopSession();
        String authToken = TTAWebservice.getAuthenticationToken();
        String[] sessionAttributes = { "scottasessionowner" };
        try{
            String xml = ttaWS.adminLookupSession(authToken, sessionID, sessionAttributes);
            IResponse resp = TTAWebservice.parseXmlResponse(xml);
            Enumeration elements = resp.getChildren();
            if (elements.hasMoreElements()) {
                resp = (IResponse)elements.nextElement();
                elements = resp.getChildren();                         
                if (elements.hasMoreElements()) {
                    resp = (IResponse)elements.nextElement();
                    if (resp.getElementName().equals("serverattributes")) {
                        String[] systemId = TTAWebservice.getAttributeIgnoreCase(resp, "scottasessionowner");
                        if (systemId.length > 0 && systemId[0] != null) {
                            exists = true;
                        }
                    }
                }
            }
        }catch(RemoteException ignore) {}
        return exists;
    }
    
    /**
     * Passes the id array to TTAWebservice.endWebtopSessions and returns its int result unchanged.
     */
    public static int endSessions(String[] sessionIds) throws RemoteException {
        return TTAWebservice.endWebtopSessions(sessionIds);
    }
    
    public String getId0() {
        return mId;
    }
    public void setId0(String id) {
        if (log.isTraceEnabled()) log.trace("setId0=" + id);
        mId = id;
    }
    
    /**
     * The identity is derived once from the first owner value in the server group and cached.
     * getUserName and getIsUserShown reuse it, so whichever of the three runs first builds it.
     */
    public String getUser() {
        if ((null == mUserIdentity) && (null != mServerResp)) {
            String uid = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessionowner")[0];
            mUserIdentity = new InterId(uid, InterId.Type.IDENTITY, InterId.Backend.UNKNOWN);
        }
        return mUserIdentity.toString();
    }
    public String getUserName() {
        if ((null == mUserIdentity) && (null != mServerResp)) {
            String uid = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessionowner")[0];
            mUserIdentity = new InterId(uid, InterId.Type.IDENTITY, InterId.Backend.UNKNOWN);
        }
        return mUserIdentity.getUiPath();
    }
    public boolean getIsUserShown() {
        if ((null == mUserIdentity) && (null != mServerResp)) {
            String uid = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessionowner")[0];
            mUserIdentity = new InterId(uid, InterId.Type.IDENTITY, InterId.Backend.UNKNOWN);
        }
        // Compares both path and type against the selected node, so the flag is true only when the
        // list was loaded for this same user identity.
        return ((null != mUserIdentity) && mUserIdentity.equalsPathAndType(mSelectedId));
    }
    
    public String getLoginProfile() {
        if ((null == mUserProfile) && (null != mServerResp)) {
            // The profile is built as an ENTITY_USER in the ENS backend from the template owner
            // value, and it is cached for the two getters below.
            String tid = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessiontemplateowner")[0];
            mUserProfile = new InterId(tid, InterId.Type.ENTITY_USER, InterId.Backend.ENS);
        }
        return mUserProfile.toString();
    }
    public String getLoginProfileName() {
        if ((null == mUserProfile) && (null != mServerResp)) {
            String tid = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessiontemplateowner")[0];
            mUserProfile = new InterId(tid, InterId.Type.ENTITY_USER, InterId.Backend.ENS);
        }
        return mUserProfile.getUiPath();
    }
    public boolean getIsLoginProfileShown() {
        if ((null == mUserProfile) && (null != mServerResp)) {
            String tid = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessiontemplateowner")[0];
            mUserProfile = new InterId(tid, InterId.Type.ENTITY_USER, InterId.Backend.ENS);
        }
        return ((null != mUserProfile) && mUserProfile.equalsPathAndType(mSelectedId));
    }
    
    public String getLoginTime() {
        // Formats the numeric timestamp from getLoginTimestamp through Context.getL10nDateTime.
        return Context.getL10nDateTime(getLoginTimestamp());
    }
    public long getLoginTimestamp() {
        // A value of 0 means "not known yet". The first call parses the server value with
        // Long.parseLong, which throws NumberFormatException on non-numeric text.
        if ((0L == mLoginTime) && (null != mServerResp)) {
            String str = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessionlogintime")[0];
            mLoginTime = Long.parseLong(str);
        }
        return mLoginTime;
    }
    
    public String getSgdServer() {
        if ((null == mSgdServer) && (null != mServerResp)) {
            String dns = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessionpeerdnsname")[0];
            mSgdServer = new InterId(dns, InterId.Type.SGDSERVER, InterId.Backend.ENS);
        }
        return mSgdServer.toString();
    }
    public String getSgdServerName() {
        if ((null == mSgdServer) && (null != mServerResp)) {
            String dns = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessionpeerdnsname")[0];
            mSgdServer = new InterId(dns, InterId.Type.SGDSERVER, InterId.Backend.ENS);
        }
        // Returns getUiName, while the user and profile getters return getUiPath.
        return mSgdServer.getUiName();
    }
    public boolean getIsSgdServerShown() {
        if ((null == mSgdServer) && (null != mServerResp)) {
            String dns = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessionpeerdnsname")[0];
            mSgdServer = new InterId(dns, InterId.Type.SGDSERVER, InterId.Backend.ENS);
        }
        // Uses equalsPath only, without the type check used for user and profile, so matching the
        // server's path is enough.
        return ((null != mSgdServer) && mSgdServer.equalsPath(mSelectedId));
    }
    
    /**
     * Each plain getter below returns the first value of one attribute from one cached group, or
     * "" when that group was not loaded.
     */
    public String getSecurity() {
        String str = "";
        if (null != mServerResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottasessionsecurity")[0];
        }
        return str;
    }
    
    /**
     * The connection getters read from the connectionattributes group.
     */
    public String getPort() {
        String str = "";
        if (null != mConnResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mConnResp, "port")[0];
        }
        return str;
    }
            
    public String getConnectionBaseRoute() {
        String str = "";
        if (null != mConnResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mConnResp, "baseroute")[0];
        }
        return str;
    }
    
    public String getFirewallTraversal() {
        String str = "";
        if (null != mConnResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mConnResp, "firewalltraversal")[0];
        }
        return str;
    }
    
    public String getClientIP() {
        String str = "";
        if (null != mConnResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mConnResp, "connectionclientip")[0];
        }
        return str;
    }

    public String getTCCPort() {
        String str = "";
        if (null != mConnResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mConnResp, "tccport")[0];
        }
        return str;
    }
    
    public String getUserAgent() {
        String str = "";
        if (null != mConnResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mConnResp, "useragent")[0];
        }
        return str;
    }

    /**
     * Lets a view test whether the client group came back before it shows the client getters,
     * which would otherwise all return "".
     */
    public boolean hasClientProperties() {
        return (null != mClientResp);
    }
    
    public String getClientLocation() {
        String str = "";
        if (null != mClientResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mClientResp, "tcccode")[0];
        }
        return str;
    }
    
    public String getClientLogFile() {
        String str = "";
        if (null != mClientResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mClientResp, "tcclogfile")[0];
        }
        return str;
    }

    public String getClientOS() {
        String str = "";
        if (null != mClientResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mClientResp, "tccos")[0];
        }
        return str;
    }

    public String getClientPrinterName() {
        String str = "";
        if (null != mClientResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mClientResp, "tccprintername")[0];
        }
        return str;
    }

    public String getClientPrintStatus() {
        String str = "";
        if (null != mServerResp) {
            // The print status is read from the server group, not the client group like the
            // getters around it.
            str = TTAWebservice.getAttributeIgnoreCase(mServerResp, "scottaclientprintstate")[0];
        }
        return str;
    }

    public String getClientDisplayWidth() {
        String str = "";
        if (null != mClientResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mClientResp, "tccscreenwidth")[0];
        }
        return str;
    }
    
    public String getClientDisplayHeight() {
        String str = "";
        if (null != mClientResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mClientResp, "tccscreenheight")[0];
        }
        return str;
    }
    
    public String getClientColorDepth() {
        String str = "";
        if (null != mClientResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mClientResp, "tcccolordepth")[0];
        }
        return str;
    }
    
    // Application attributes
    public String getDefaultListenerId() {
        String str = "";
        if (null != mAppResp) {
            // The value comes from the "defaulthelperid" attribute of the application group.
            str = TTAWebservice.getAttributeIgnoreCase(mAppResp, "defaulthelperid")[0];
        }
        return str;
    }
    
    // other attributes
    public String getLastCdmActivity() {
        String str = "";
        // Activity values exist only for sessions loaded by id, because only that path fills
        // mActivityResp.
        if (null != mActivityResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mActivityResp, "scottacdmlastactivity")[0];
        }
        return str;
    }
    
    public String getLastPrintActivity() {
        String str = "";
        if (null != mActivityResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mActivityResp, "scottaprintlastactivity")[0];
        }
        return str;
    }
    
    public String getLastEmulatorActivity() {
        String str = "";
        if (null != mActivityResp) {
            str = TTAWebservice.getAttributeIgnoreCase(mActivityResp, "scottaemulatorsessionlastactivity")[0];
        }
        return str;
    }
    
    // management methods
    public void setTCCConfiguration(String location, String code, String name, String log) throws RemoteException {
        // exit for existing sessions
        if (null != mId) { return; }
        
        ILorranixWebtopSession ttaWS = TTAWebservice.getWebtopSession();
        String authToken = TTAWebservice.getAuthenticationToken();
        // Sends the four values with the auth token and keeps no local state.
        ttaWS.setTCCConfiguration(authToken, location, code, name, log);
    }
    
    public void startTCC(String protocol, String address, String appcode) throws RemoteException, Exception {
        if (log.isTraceEnabled()) log.trace("startTCC");
        
        // exit for existing sessions
        if (null != mId) { return; }
        
        ILorranixWebtopSession ttaWS = TTAWebservice.getWebtopSession();
        String authToken = TTAWebservice.getAuthenticationToken();
        // Only a mask is logged, so the token value never reaches the trace log.
        if (log.isTraceEnabled()) log.trace("  authToken=" + (null != authToken ? "****" : null));
        
        String xml = ttaWS.startTCC(authToken, protocol, address, appcode);
        if (log.isTraceEnabled()) log.trace("  xml=" + xml);
        IResponse resp = TTAWebservice.parseXmlResponse(xml);
        if (log.isTraceEnabled()) log.trace("  resp=" + resp);
        // A null parsed response becomes a generic Exception. Otherwise the first codefragment
        // value is kept for getTccLaunchCode.
        if (null == resp) { throw new Exception("startTCC failed"); }
        mTccLaunchCode = TTAWebservice.getAttributeIgnoreCase(resp, "codefragment")[0];
    }
    
    /**
     * Picks the first view whose map value prints as a string that Boolean.parseBoolean accepts as
     * true, then associates that view. HashMap iteration order is unspecified, so which view is
     * chosen among several true ones is arbitrary. Any failure of the association call makes the
     * result false. Unlike the other TCC methods, this one does not check mId.
     */
    public boolean associateTCC() throws RemoteException, Exception {
        boolean tccRunning = false;
        String tccViewId = null;
        // determine whether tcc has been launched
        HashMap views = TTAWebservice.getViewsList();
        Iterator it = views.keySet().iterator();
        String id;
        while (it.hasNext()) {
	      id = it.next().toString();
            if (Boolean.parseBoolean(views.get(id).toString())) {
                tccViewId = id;
                tccRunning = true;
                break;
            }
        }
        // associate
        if (tccRunning) {
            try {
                ILorranixWebtopSession ttaWS = TTAWebservice.getWebtopSession();
                String authToken = TTAWebservice.getAuthenticationToken();
                ttaWS.associateTCC(authToken, tccViewId);
            } catch (Exception e) {
                tccRunning = false;
            }
        }
        return tccRunning;
    }
    
    /**
     * Stays null until startTCC succeeds on a session without an id.
     */
    public String getTccLaunchCode() {
        return mTccLaunchCode;
    }
}
