/*
 * Backs the login form: it holds the server, user name and password typed in, and its login action
 * authenticates them and moves the session attributes into a fresh session. A failed login stores
 * the exception in the session and sets bIsLoginException. getAlertBinding turns a stored
 * exception, or an expired session, into an Alert. The alert's summary and detail resource keys
 * are kept in the session so later calls can rebuild the localized text. The flag lives on the
 * bean and not the session, so the authentication-error alert is only chosen when login ran on
 * this same instance.
 */
package com.sun.tta.confmgr.controller;

import com.sun.tta.confmgr.DebugHelper;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Authentication;
import com.sun.tta.confmgr.model.Preferences;
import com.sun.web.ui.component.Alert;
import com.lorranix.tta.webservices.TTAException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Maps to the Login.jsp and checks if the Login form credentials is correct.
 */
public class LoginBean {
    /**
     * The server defaults to "localhost"; setServer trims whatever the form sends.
     */
    private String msServer   = "localhost";
    private String msPassword = "";
    private String msUserName = "";

    /*
     * Used to identify login errors,
     *    initial value = false
     *    set to true when loginException caught
     */
    private boolean bIsLoginException = false;

    /**
     * Action method with three outcomes: "login" on any failure, "intro" when the new preferences
     * ask for the intro page, otherwise "success".
     */
    public String login() {
        Preferences prefs;
        try {
            Authentication aAuthentication = null;
            // Reset so that a failure from an earlier attempt does not make getAlertBinding show
            // the authentication message.
            bIsLoginException = false;

            // Clears the authentication, preferences, alert keys and exception left by an earlier
            // attempt so none of them carry into this one.
            Context.removeSessionAttribute(Authentication.class.getName());
            Context.removeSessionAttribute(Alert.class.getName());
            Context.removeSessionAttribute("ALERT_SUMMARY_KEY");
            Context.removeSessionAttribute("ALERT_DETAIL_KEY");
            Context.removeSessionAttribute(Exception.class.getName());
            Context.removeSessionAttribute(Preferences.class.getName());

            // Built from the form values before the password field is blanked.
            aAuthentication = new Authentication(msServer, msUserName, msPassword);
            /* knock the password out of the control right away */
            msPassword = "";
            FacesContext context = FacesContext.getCurrentInstance();
            // Authenticates with this request's browser locale and the client id stored under
            // "ttaclientid" by SignonBean.getOnLoadJS, which may be null if that never ran.
            aAuthentication.authenticate(((HttpServletRequest)context.getExternalContext().getRequest()).getLocale(), (String)Context.getSessionAttribute("ttaclientid"));
            // Reached only when authenticate returns normally, so a failed attempt leaves the
            // client id in place for the next try.
            Context.removeSessionAttribute("ttaclientid");

            /* harvest the setAttributes map and copy it. We need to do this because we need to create a new session, and if we set a new one, all the model context is lost. What we do here is put all the core attributes in a table, invalidate our current session, get a new one, insert the attributes into the new one, and carry on as normal. */

            HttpSession session = (HttpSession)context.getExternalContext().getSession(false);
            // With no existing session, nothing is copied and no new session is made here.
            if(session != null){
                // The snapshot must be taken before invalidate, because an invalidated session's
                // attributes can no longer be read.
                Map attributeMap = new HashMap();

                for(Enumeration enumer = session.getAttributeNames(); enumer.hasMoreElements();){
                    String attrName = (String)enumer.nextElement();
                    attributeMap.put(attrName, session.getAttribute(attrName));
                }

                // Invalidating and then calling getSession(true) gives the authenticated user a
                // new session ID instead of the one used before login.
                session.invalidate();
                session = (HttpSession)context.getExternalContext().getSession(true);

                Object oAttrName;
                // Puts each captured attribute back into the new session under the same name.
                for(Iterator i = attributeMap.keySet().iterator(); i.hasNext();){
                    oAttrName = i.next();
                    session.setAttribute((String)oAttrName, attributeMap.get(oAttrName));
                }
            }

            // Stored after the session swap so it lands in the new session.
            Context.setSessionAttribute(Authentication.class.getName(), aAuthentication);

            // Preferences are created for the session owner reported by the authentication.
            prefs = new Preferences(aAuthentication.getRawSessionOwner());

            Context.setSessionAttribute(Preferences.class.getName(), prefs);

        } catch (Exception e) {
            // Tells getAlertBinding that the stored exception came from a login attempt.
            bIsLoginException = true;
            // unwrap backend exceptions
            if(e instanceof RuntimeException && e.getCause() instanceof Exception){
                // Replaces a RuntimeException with its cause when that cause is an Exception;
                // otherwise the RuntimeException itself is stored.
                e = (Exception)e.getCause();
            }
            // The stored exception drives isAlert, getAlertBinding and getDetails on the login
            // page this returns to.
            Context.setSessionAttribute(Exception.class.getName(), e);
            return "login";
        }

        // prefs is always assigned here, because every path that skips its assignment returns from
        // the catch block.
        if (prefs.getShowIntro()){
            return "intro";
        }
        else{
            return "success";
        }
    }

    /**
     * True when a login exception or an alert built earlier is in the session.
     */
    public boolean isAlert() {
        return Context.getSessionAttribute(Exception.class.getName()) != null ||
               Context.getSessionAttribute(Alert.class.getName()) != null;
    }

    /**
     * Generates Alert based on Login Error
     * @return Alert -- panel Alert displayed when Login exception caught
     */
    public Alert getAlertBinding() {
        // On the first call no alert is stored, so one is built; later calls rebuild its localized
        // text from the stored keys.
        Exception e = (Exception)Context.getSessionAttribute(Exception.class.getName());
        Alert alert = (Alert)Context.getSessionAttribute(Alert.class.getName());
        String sMsgKeySum = (String)Context.getSessionAttribute("ALERT_SUMMARY_KEY");
        String sMsgKeyDet = (String)Context.getSessionAttribute("ALERT_DETAIL_KEY");

        // First pass: choose summary and detail keys from the exception, or from an expired
        // session, and create the alert.
        if(alert == null){
            if(e != null){
                // Example: with the flag set and a TTAException, the summary is
                // "login_auth_error_label" and the detail is the fault string itself. That detail
                // is not a key, so it does not end in "_detail" and is never re-localized.
                if(bIsLoginException){
                    sMsgKeySum = "login_auth_error_label";
                    sMsgKeyDet = (e instanceof TTAException) ? ((TTAException)e).getFaultString() : e.getMessage();
                    alert = DebugHelper.createAlert("error", sMsgKeySum,
                                                    "com.sun.tta.confmgr.resource.cm", sMsgKeyDet);
                } else if (DebugHelper.isBackendSessionLost(e)){
                    sMsgKeySum = "login_SGDsession_error_label";
                    sMsgKeyDet = "login_SGDsession_error_detail";
                    alert = DebugHelper.createAlert("warning", sMsgKeySum,
				        "com.sun.tta.confmgr.resource.cm",sMsgKeyDet);
                } else{
                    sMsgKeySum = "login_exception_error_label";
                    sMsgKeyDet = "login_exception_error_detail";
                    alert = DebugHelper.createAlert("error", sMsgKeySum,
		        "com.sun.tta.confmgr.resource.cm",sMsgKeyDet);
                    alert.setLinkText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "login_exceptionDetail_label"));
                    alert.setLinkToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "login_exceptionDetail_tooltip"));
                    alert.setLinkURL("/faces/jsp/AlertDetails.jsp");
                    alert.setLinkTarget("_blank");
                }
            } else {
                // With no exception, the only alert possible is the expired-session notice.
                FacesContext context = FacesContext.getCurrentInstance();
                HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getRequest();
                HttpSession session = (HttpSession)context.getExternalContext().getSession(false);
                String requestSessionID = request.getRequestedSessionId();

                // A requested session ID that differs from the current session's means the
                // browser's old session was replaced. Example: a 1800-second timeout reads as 30
                // minutes; integer division turns 90 seconds into 1.
                if (requestSessionID != null && !requestSessionID.equals(session.getId())) {
                    int timeout = session.getMaxInactiveInterval();
                    sMsgKeySum = "login_expired_error_label";
                    sMsgKeyDet = "login_expired_error_detail";
                    alert = DebugHelper.createAlert("info", sMsgKeySum,
                        "com.sun.tta.confmgr.resource.cm", sMsgKeyDet, Integer.valueOf(timeout / 60));
                }
            }
            // With nothing to report, an empty Alert is returned and nothing is stored, so isAlert
            // stays false.
            if (alert == null) {
                alert = new Alert();
            } else {
                // The keys are saved so the branch below can rebuild the text on later renders.
                Context.setSessionAttribute(Alert.class.getName(), alert);
                Context.setSessionAttribute("ALERT_SUMMARY_KEY", sMsgKeySum);
                Context.setSessionAttribute("ALERT_DETAIL_KEY", sMsgKeyDet);
            }
        } else if ((sMsgKeySum != null) && sMsgKeySum.endsWith("_label")) {
            alert.setSummary(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", sMsgKeySum));
            // The authentication-error detail is re-read from the exception, because it was never
            // a resource key.
            if(sMsgKeySum.compareTo("login_auth_error_label") == 0 && e != null){
                sMsgKeyDet = (e instanceof TTAException) ? ((TTAException)e).getFaultString() : e.getMessage();
                alert.setDetail(sMsgKeyDet);
            }
            // Only a detail key ending in "_detail" is re-localized. The expired message is
            // formatted again with the current timeout in minutes.
            if ((sMsgKeyDet != null) && sMsgKeyDet.endsWith("_detail")){
                if(sMsgKeyDet.compareTo("login_expired_error_detail") == 0){
                    FacesContext context = FacesContext.getCurrentInstance();
                    int timeout = ((HttpSession)context.getExternalContext().getSession(false)).getMaxInactiveInterval();
                    alert.setDetail(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", sMsgKeyDet, Integer.valueOf(timeout / 60)));
                } else{
                    alert.setDetail(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", sMsgKeyDet));
                }
            }
            // Restores the details link for the generic exception alert.
            if(sMsgKeySum.compareTo("login_exception_error_label") == 0){
                alert.setLinkText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "login_exceptionDetail_label"));
                alert.setLinkToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "login_exceptionDetail_tooltip"));
                alert.setLinkURL("/faces/jsp/AlertDetails.jsp");
                alert.setLinkTarget("_blank");
            }
            // The alert and its keys are stored again after Context.cleanSession(), so they are
            // present whatever that call removes.
            Context.cleanSession();
            Context.setSessionAttribute(Alert.class.getName(), alert);
            Context.setSessionAttribute("ALERT_SUMMARY_KEY", sMsgKeySum);
            // A null detail key is not stored.
            if(sMsgKeyDet != null)
                Context.setSessionAttribute("ALERT_DETAIL_KEY", sMsgKeyDet);
        }
        return alert;
    }

    /**
     * Alert isn't really "bound", but its easier to let the
     * constructor create it, then work with it.
     */
    public void setAlertBinding(Alert alert) {
    }

    /**
     * Returns the chained stack trace of the stored exception, or "No details." when there is
     * none.
     */
    public String getDetails() {
        Exception e = (Exception)Context.getSessionAttribute(Exception.class.getName());
        return (e == null) ? "No details." : DebugHelper.getChainedStackTrace(e);
    }

    public String getServer() {
        return msServer;
    }

    /**
     * @param server host address ( ex : localhost )
     */
    public void setServer(String server) {
        // Surrounding whitespace is removed before the value is stored.
        server = server.trim();
        msServer = server;
    }

    public String getUserName() {
        return msUserName;
    }

    public void setUserName(String userName) {
        msUserName = userName;
    }

    /**
     * Returns an empty string once login has built the Authentication.
     */
    public String getPassword() {
        return msPassword;
    }

    public void setPassword(String password) {
        msPassword = password;
    }


}
