/*
 * Loads, defaults and saves per-user UI preferences in one preferences.properties file in the
 * servlet container's temporary directory. The file is shared by all users, with keys of the form
 * <user>_<Setting>. The constructor reads the file, takes each stored flag or keeps or computes a
 * default, and writes the file back if any flag was missing. getActiveService checks the stored
 * service on use and falls back to a default. save rereads the file under a class-wide lock before
 * writing, so other users' keys are kept.
 */
package com.sun.tta.confmgr.model;

import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.object.ServiceObject;
import com.sun.tta.confmgr.model.object.WebtopAuthentication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Preferences {


    /**
     * Set by load() to the file path that storeData() later writes to, so load() must run before
     * any store.
     */
    private File               mPrefPath            = null;
    private Properties         mPreferences         = new Properties();
    private String             msUser               = "";
    private boolean            mbShowIntro          = false;
    private boolean            mbShowPrefixes       = true;
    /**
     * Overridden to false by the constructor when no stored value exists.
     */
    private boolean            mbShowPrefixesNew    = true;
    private boolean            mbShowSearchInfo     = true;
    private boolean            mbShowInlineHelp     = true;
    private String             msActiveService      = null;

    static private Log log = LogFactory.getLog(ServiceObject.class);

    public Preferences(String sUser) throws java.io.FileNotFoundException, java.io.IOException { // load file on creation

        boolean bSaveNeeded = false;

        msUser = sUser;
        // Read the preferences from the file
        load();

        // For each property check if it's been stored already. If not set the default and save

        {
            String sTempSearchInfo = mPreferences.getProperty(msUser + "_ShowSearchInfo");

            if (sTempSearchInfo == null) {
                bSaveNeeded = true;
            } else {
                mbShowSearchInfo = TypeConvertor.getBooleanValue(sTempSearchInfo);
            }
        }
        {
            String sTempIntro = mPreferences.getProperty(msUser + "_ShowIntro");

            if (sTempIntro == null) {
                bSaveNeeded = true;
            } else {
                mbShowIntro = TypeConvertor.getBooleanValue(sTempIntro);
            }
        }
        {
            String sTempPrefixes = mPreferences.getProperty(msUser + "_ShowPrefixes");

            if (sTempPrefixes == null) {
                // The initial ShowPrefixes value mirrors whether LDAP is configured for the
                // session's Authentication object, which the session must already hold.
                Authentication authentication =
                        (Authentication) Context.getSessionAttribute(Authentication.class.getName());

                mbShowPrefixes = authentication.isLdapConfigured();
                bSaveNeeded = true;
            } else {
                mbShowPrefixes = TypeConvertor.getBooleanValue(sTempPrefixes);
            }
        }
        {
            String sTempPrefixesNew = mPreferences.getProperty(msUser + "_ShowPrefixesNew");

            if (sTempPrefixesNew == null) {
                mbShowPrefixesNew = false; // Defaults to false
                bSaveNeeded = true;
            } else {
                mbShowPrefixesNew = TypeConvertor.getBooleanValue(sTempPrefixesNew);
            }
        }

        {
            String sTempInlineHelp = mPreferences.getProperty(msUser + "_ShowInlineHelp");

            if (sTempInlineHelp == null) {
                bSaveNeeded = true;
            } else {
                mbShowInlineHelp = TypeConvertor.getBooleanValue(sTempInlineHelp);
            }
        }

        {
            // The active service is read without a default here; getActiveService fills it in on
            // first use.
            msActiveService = mPreferences.getProperty(msUser + "_ActiveService");
        }

        // Saving the defaults here writes only the flags and a non-null active service, and the
        // file is not reread first as save() does.
        if (bSaveNeeded) {
            storeData();
        }
    }

    public static Preferences getPreferences() { 
        Object objPreferences = null;

        // Returns the instance stored in the session under this class name; unlike ObjectHistory,
        // it never creates one.
        objPreferences = Context.getSessionAttribute(Preferences.class.getName());
        objPreferences = (Preferences) objPreferences;

        return (Preferences) objPreferences;
    }

    public boolean getShowSearchInfo() {
        return mbShowSearchInfo;
    }

    public void setShowSearchInfo(boolean bShowSearchInfo) {
        mbShowSearchInfo = bShowSearchInfo;
    }

    public boolean getShowIntro() {
        return mbShowIntro;
    }

    public void setShowIntro(boolean bShowIntro) {
        mbShowIntro = bShowIntro;
    }

    public boolean getShowPrefixes() {
        return mbShowPrefixes;
    }

    public void setShowPrefixes(boolean bShowPrefixes) {
        mbShowPrefixes = bShowPrefixes;
    }

    public boolean getShowPrefixesNew() {
        return mbShowPrefixesNew;
    }

    public void setShowPrefixesNew(boolean bShowPrefixesNew) {
        mbShowPrefixesNew = bShowPrefixesNew;
    }

    public boolean getShowInlineHelp() {
        return mbShowInlineHelp;
    }

    public void setShowInlineHelp(boolean bShowInlineHelp) {
        mbShowInlineHelp = bShowInlineHelp;
    }

    public String getActiveService() {

        try {
            if (msActiveService != null) {

                //Check it is still a valid service object
                {
                    // Check the service is enabled (and valid)
                    ServiceObject.ServiceObjectType type = null;

                    // The expected service type follows the array server's repository type: an
                    // LDAP repository needs an ldap service, and any other needs an ad service.
                    if (Server.arrayServer().getRepositoryType() == WebtopAuthentication.LdapType.ldap) {
                        type = ServiceObject.ServiceObjectType.ldap;
                    } else {
                        type = ServiceObject.ServiceObjectType.ad;
                    }

                    ServiceObject so = ServiceObject.getServiceObject(msActiveService);

                    // A stored id that no longer resolves, has the wrong type or is disabled is
                    // discarded.
                    if ((so == null) || (!so.getType().equals(type)) || (!so.isEnabled())) {
                        // Fall back to the default service below
                        msActiveService = null;
                    }
                }
            }
        } catch (Exception e) {
            // An exception during this check leaves the stored id in place and is only logged.
            log.error("Unable to check the active service " + e);
        }

        if (msActiveService == null) {

            // Example: a stored service that was disabled is replaced by the default active
            // service. The new id is written to the file, so the next Preferences built for the
            // same user reads it back.
            msActiveService = ServiceObject.getDefaultActiveService();


            try {

                // Save default active service into preferences
                save();
            } catch (Exception e) {
                log.error("Unable to save active service " + e);
            }
        }

        return msActiveService;
    }

    public void setActiveService(String sActiveService) {
        msActiveService = sActiveService;
    }

    public void save() throws java.io.FileNotFoundException, java.io.IOException {
        // Rereading under the lock merges this user's values into the latest file contents, so
        // keys another session saved since this object's last load are not lost.
        synchronized (Preferences.class) {
            // Read the preferences from the file
            load();

            storeData();
        }
    }

    private void load() throws java.io.FileNotFoundException, java.io.IOException { 

        String sTemp = null;

        // The file lives in the directory given by the standard javax.servlet.context.tempdir
        // attribute. A missing file leaves the loaded properties as they were, so defaults apply.
        sTemp = ((File) (Context.getServletContext().getAttribute("javax.servlet.context.tempdir"))).getAbsolutePath();
        sTemp += System.getProperty("file.separator") + "preferences.properties";

        mPrefPath = new File(sTemp);

        if (mPrefPath.exists()) {

            FileInputStream fis = new FileInputStream(sTemp);

            // Properties.load adds the file's keys to those already held. Rereading therefore
            // keeps in-memory keys absent from the file and replaces the rest.
            mPreferences.load(fis);
            fis.close();
        }
    }

    private void storeData() throws java.io.FileNotFoundException, java.io.IOException {
        // Each boolean is converted with TypeConvertor and stored under the user-prefixed key. The
        // whole property set, including other users' keys, is then rewritten to the file.
        mPreferences.setProperty(msUser + "_ShowSearchInfo", TypeConvertor.getStringValue(mbShowSearchInfo));
        mPreferences.setProperty(msUser + "_ShowIntro", TypeConvertor.getStringValue(mbShowIntro));
        mPreferences.setProperty(msUser + "_ShowPrefixes", TypeConvertor.getStringValue(mbShowPrefixes));
        mPreferences.setProperty(msUser + "_ShowPrefixesNew", TypeConvertor.getStringValue(mbShowPrefixesNew));
        mPreferences.setProperty(msUser + "_ShowInlineHelp", TypeConvertor.getStringValue(mbShowInlineHelp));

        if (msActiveService != null) {
            mPreferences.setProperty(msUser + "_ActiveService", msActiveService);
        }

        FileOutputStream fos = new FileOutputStream(mPrefPath);

        mPreferences.store(fos, "");
        fos.close();
    }
}
