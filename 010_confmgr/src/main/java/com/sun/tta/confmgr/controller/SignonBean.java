package com.sun.tta.confmgr.controller;

import com.sun.tta.confmgr.DebugHelper;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Authentication;
import com.sun.tta.confmgr.model.Preferences;
import com.sun.web.ui.component.Alert;

import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Chooses between direct sign-on and sign-on from the webtop cookie, and reuses an existing
 * authentication otherwise.
 */
public class SignonBean {
    /** empty set */
    public void setOnLoadJS(String onLoadJS) {
    }

    /** Returns the name of the JavaScript function to call on page load,
    * depending on whether a webtop session cookie is present. Also flags
    * an expired session with an alert.
    */
    public String getOnLoadJS() {
        FacesContext context = FacesContext.getCurrentInstance();
        HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getRequest();
        HttpSession session = (HttpSession)context.getExternalContext().getSession(false);
        String requestSessionID = request.getRequestedSessionId();

        /* Check if request sessionID and actual sessionID are different */
        if (requestSessionID != null && !requestSessionID.equals(session.getId())) {
            int timeout = session.getMaxInactiveInterval();
            Alert alert = DebugHelper.createAlert("info", "login_expired_error_label", "com.sun.tta.confmgr.resource.cm", "login_expired_error_detail", Integer.valueOf(timeout / 60));
            Context.setSessionAttribute(Alert.class.getName(), alert);
        }
        /* Supports directSignon() */
        if(Context.getCookie("TTA_SESSION_OBJECT") == null){
            // Saved for LoginBean.login, which passes it to authenticate and then removes it.
            Context.setSessionAttribute("ttaclientid", Context.getRequestParameter("ttaclientid"));
            return "directSignon()";
        } else
            return "webtopSignon()";
    }

    /** Signs on using the webtop session cookie if present, otherwise
    * uses the existing authentication from the session.
    */
    public String signon() {
        Cookie cookie = Context.getCookie("TTA_SESSION_OBJECT");
        Authentication auth = null;
        Preferences prefs = null;

        if(cookie != null){
            String sessId = cookie.getValue();
            try{
                Context.removeSessionAttribute(Authentication.class.getName());
                Context.removeSessionAttribute(Preferences.class.getName());
                auth = new Authentication("", "", "");
                // Stored before createView so the session already holds this object while the view
                // is set up.
                Context.setSessionAttribute(Authentication.class.getName(),auth);
                auth.createView(sessId);
                prefs = new Preferences(auth.getRawSessionOwner());

                /* Need to remove the cookie from sessionID so that it can't be used to just blindly log right in (ie, a stored bookmark, an old bookmark?)*/

                HttpServletRequest request = (HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest();

                // A same-named cookie with max-age 0 and the context path makes the browser delete
                // the webtop cookie, so a bookmarked URL cannot sign in with it again.
                Cookie removeCook = new Cookie("TTA_SESSION_OBJECT", null);
                removeCook.setPath(request.getContextPath());
                removeCook.setMaxAge(0);
                Context.setCookie(removeCook);

                Context.setSessionAttribute(Preferences.class.getName(), prefs);
                ConfigManagerBean.getBean().setLaunchedFromWebtop(true);

            } catch(Exception e){
                // Any failure sends the user to the login form; the Authentication stored above
                // is removed from the session.
                Context.removeSessionAttribute(Authentication.class.getName());
                return "login";
            }
        } else{
		auth = (Authentication)Context.getSessionAttribute(Authentication.class.getName());
		if ( auth == null )
			return "login";

		prefs = (Preferences)Context.getSessionAttribute(Preferences.class.getName());
	}

        // Without prefs, which can happen when the cookie is absent, the user goes straight to
        // navigation.
        if(prefs != null && prefs.getShowIntro()){
            return "intro";
        } else{
            return "navigation";
        }
    }

}
