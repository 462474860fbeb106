/*
 * Models one password-cache entry for display: the constructor stores the user identity,
 * application server, login, selected id, type and scope, and the getters derive labels from them.
 * When the identity or server is absent, getters fall back to LDAP user or server strings set
 * afterwards, or to localised labels. The scope and type labels are supplied by the caller through
 * setScopeUI and setTypeUI, and delete removes the entry through an admin command.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;

import java.rmi.RemoteException;

public class Password {
    /**
     * Null for LDAP entries; getUser, getUserName, getIsIdentity and getIsUserShown test it before
     * use.
     */
    private InterId mUserIdentity = null;
    private InterId mAppServer = null;

    private InterId mSelectedId = null;
    
    private String mLogin = "";
    private String msAnonUserId = "";
    private String msLdapUserId = "";
    private String msLdapServer = "";

    private String mType = "";
    private String mScope = "";

    private String typeUI;
    private String scopeUI;
    
    
    /**
     * Construct a new entry. May have a null userId if from LDAP
     */
    public Password(InterId url, InterId appserver, 
            String login, InterId selectedId, String type, String scope) {
        
        // there may be no Id if LDAP password
        mUserIdentity = url;
        mAppServer = appserver;
        mLogin = login;
        mSelectedId = selectedId;
        mScope = scope;
        mType = type;
    }
    
    public void delete() throws RemoteException {

        // Identifies the entry to delete by the person's and the resource's local paths, so both
        // ids must be non-null here.
        TTAWebservice.runAdminCmd("passcache", "delete",
                new String[] {"--person", mUserIdentity.getLocalPath(),
                              "--resource",mAppServer.getLocalPath()});

    }
    
    public InterId getIdentityId() {
        return mUserIdentity;
    }

    public void setLdapUserId(String LdapUserId) {
        msLdapUserId = LdapUserId;
    } // setLdapUserId()

    public void setAnonUserId(String anonUserId) {
        msAnonUserId = anonUserId;
    }
    
    /**
     * This setter and the other empty ones accept a write and discard it; the matching getter
     * always recomputes its value from the fields.
     */
    public void setUser(String x) {}
    public String getUser() {
        // Precedence: with an identity, a non-empty anonymous id wins, else the identity's string
        // form; without one, the LDAP user id, which stays empty unless setLdapUserId was called.
        return (mUserIdentity != null) ? ((msAnonUserId.length() > 0) ? msAnonUserId : mUserIdentity.toString()) : msLdapUserId;
    }

    public void setUserName(String x) {}
    public String getUserName() {
        return (mUserIdentity != null) ? ((msAnonUserId.length() > 0) ? Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                "passwords_userAnon_label") : mUserIdentity.getUiPath()) : Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passwords_userLdap_label");
    }

    public void setIsIdentity(boolean x) {}
    public boolean getIsIdentity() {
        //on ENS passcache entries can have non-identity users
        if (mUserIdentity == null || mUserIdentity.getLocalPath().equals(".../_array")) {
            return false;
        }
        
        return ((msAnonUserId.length() == 0) && (msLdapUserId.length() == 0)) ? true : false;
    } // getIsIdentity()

    public void setIsUserShown(boolean value) {}
    public boolean getIsUserShown() {
        
        boolean isUserShown = false;
   
        if (mUserIdentity != null )  {
            isUserShown = mUserIdentity.equalsPathAndType(mSelectedId);
        }
                  
        return isUserShown;
    }
    
    public InterId getServerId() {
        return mAppServer;
    }

    public void setLdapServer(String ldapServer) {
        msLdapServer = ldapServer;
    }

    public void setAppServer(String x) {}
    public String getAppServer() {
        return (mAppServer != null) ? mAppServer.toString() : msLdapServer;
    } // getAppServer()

    public void setAppServerName(String x) {}
    public String getAppServerName() {
        return (mAppServer != null) ?  mAppServer.getUiPath() : Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                "passwords_userLdap_label");
    } // getAppServerName() 

    public void setIsAppServerShown(boolean x) {}
    public boolean getIsAppServerShown() {
        // Matched on path alone, whereas getIsUserShown also requires the type to match.
        return (mAppServer != null && mAppServer.equalsPath(mSelectedId));
    } // getIsAppServerShown()
    
    public void setIsAppServerEns(boolean x) {}
    public boolean getIsAppServerEns() {
        return (mAppServer != null &&
                (mAppServer.getType().equals(InterId.Type.ENTITY_APPSERVER))) ? true : false;
    }

    public void setLogin(String x) {}
    public String getLogin() {
        return mLogin;
    }  

    
    public void setScope(String x) {}
    public String getScope() {
        return mScope;
    } 

    public void setType(String x) {}    
    public String getType() {
        return mType;
    }
    
    public void setTypeUI(String x) {
        typeUI = x;
    }
    
    public String getTypeUI() {
        return typeUI;
    }

    public String getScopeUI() {
        String myScope = "";
                try {
            // For example, "2" yields the label set through setScopeUI, "0" or "1" yield an empty
            // string, and a non-numeric or null scope falls into the catch and also yields empty.
            int cachingScope = Integer.valueOf(mScope);
            // 0=always cache, 1= never, 2=end-of-session
            myScope = (cachingScope == 2) ? scopeUI : "";
        } catch (NumberFormatException nfe) {
            //Guard against NumberFormatException
        }
        return myScope;
    }


    public void setScopeUI(String x) {
        scopeUI = x;
    }       
}
