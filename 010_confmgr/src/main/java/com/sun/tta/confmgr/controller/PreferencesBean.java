/*
 * Wraps a Preferences object fetched once, through Preferences.getPreferences(), when the bean is
 * constructed. The bean exposes two boolean flags to a form plus a save action. The setters change
 * only that object; save persists it and returns to whichever view the config manager bean
 * reports.
 */
package com.sun.tta.confmgr.controller;

import com.sun.tta.confmgr.model.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.naming.NamingException;

/** This is a wrapper around the model's preferences.
 */
public class PreferencesBean {
    private Preferences mPreferences = null;

    public PreferencesBean() throws FileNotFoundException, IOException {
        mPreferences = Preferences.getPreferences();
    }

    /* action */    
    public String save() throws FileNotFoundException, IOException, NamingException{
        mPreferences.save();
        // Example: if ConfigManagerBean reports navigation view, the outcome is "navigationview";
        // otherwise it is "objectview".
        return ConfigManagerBean.getBean().isNavigationView() ? "navigationview" : "objectview";
    }

    /**
     * The page's "naming attributes" option maps onto the model's showPrefixes flag.
     */
    public boolean getAreNamingAttributesShown() {
        return mPreferences.getShowPrefixes();
    }

    public void setAreNamingAttributesShown(boolean show) {
        mPreferences.setShowPrefixes(show);
    }

    public boolean getIsInlineHelpShown() {
        return mPreferences.getShowInlineHelp();
    }

    public void setIsInlineHelpShown(boolean show) {
        mPreferences.setShowInlineHelp(show);
    }
}
