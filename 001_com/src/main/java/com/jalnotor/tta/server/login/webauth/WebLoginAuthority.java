/*
 * Login authority that only advertises the web user profile: authenticate and getAllMatches always
 * return an empty LoginResult, so it never supplies a candidate itself.
 */
package com.jalnotor.tta.server.login.webauth;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.DelegatedAuthorityLoginAuthority;
import com.jalnotor.tta.server.login.ILoginAuthority;
import com.jalnotor.tta.server.login.LoginResult;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

public class WebLoginAuthority extends DelegatedAuthorityLoginAuthority implements ILoginAuthority {
    private static final long serialVersionUID = 7640916951938332977L;
    /**
     * Profile name returned by both beanGetProfileObject and getRegisteredProfileNames; the setter
     * replaces it.
     */
    private String webUserProfile = ".../_ens/o=Lorranix System Objects/cn=Web User Profile";

    public WebLoginAuthority() {
        super();
    }

    public void setWebUserProfile(String webUserProfile) {
        this.webUserProfile = webUserProfile;
    }
    public String getWebUserProfile() {
        return webUserProfile;
    }

    public String beanGetProfileObject() {
        return webUserProfile;
    }

    public boolean canDoAmbiguous() {
        return false;
    }

    /**
     * Ignores all its arguments; the empty result means no candidates from this authority,
     * whatever the connection or data.
     */
    public LoginResult authenticate(DirContext ctx, String tfn, String data, String[] authtypes, IConnectionInformation cinfo, IServerPolicy policy) {
        return new LoginResult();
    }

    public LoginResult getAllMatches(DirContext ctx, String profile, String tfn, String searchstring, IConnectionInformation cinfo, IServerPolicy policy) {
        // not implemented for this type of authority...
        return new LoginResult();
    }

    /**
     * A one-element enumeration holding webUserProfile as it is at call time.
     */
    public Enumeration getRegisteredProfileNames(DirContext ctx) {
        Vector v = new Vector(1);
        v.addElement(webUserProfile);
        return v.elements();
    }
}
