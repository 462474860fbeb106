/*
 * Holds general client texts as a ListResourceBundle: URL-creation failures, bad parameters,
 * denied privileges, download results and proxy defaults. Keys use the same letter-and-digit
 * scheme as the sibling bundles, where the digit counts the {n} placeholders a caller must supply.
 */
package com.jalnotor.tta.client.i18nstr;

import java.util.ListResourceBundle;

public class GeneralResources extends ListResourceBundle {

    /**
     * The order of placeholders in a text need not follow the order of arguments. E2_BadVal puts
     * {1} before {0}, so the arguments ("port", "x") give Invalid value "x" for parameter "port".
     * E4_Deprec is joined from two literals at compile time into one sentence that takes four
     * arguments.
     */
    static final Object[][] sm_Contents = {
	    { "E0_BadPlatform",	"Platform not supported" },
            { "E0_EntryURL",	"Error creating entry page URL" },
            { "E0_DocRoot",		"Error creating doc root URL" },
            { "E0_VerURL",		"Error creating version conflict page URL" },
            { "E1_AppURL",		"Error creating application URL: {0}" },
            { "E1_BadFont",		"Font \"{0}\" is not available on client." },
            { "E1_BadPort",		"Invalid port number: {0}" },
            { "E1_DocURL",		"Error creating document URL: {0}" },
            { "E1_Download",	"Failed to save {0} to disk" },
            { "E1_ErrURL",		"Error creating error page URL: {0}" },
            { "E1_ImageURL", 		"Error creating image URL: {0}" },
            { "E1_LogURL",		"Error creating login URL: {0}" },
            { "E1_ShutURL",	"Error creating shutdown page URL: {0}" },
            { "E1_TrayURL",	"Error creating webtop tray URL: {0}" },
            { "E1_WebtopURL",	"Error creating webtop frameset URL: {0}" },
            { "E2_BadVal",		"Invalid value \"{1}\" for parameter \"{0}\"." },
            { "E2_PrivDen",	"{0} privilege denied: {1}" },
            { "E4_Deprec",		"{0} \"{1}\" on applet \"{2}\" is deprecated; " + 
		    "its replacement is {3}." },
            { "I0_Method",		"Method" },
            { "I0_Parameter",	"Parameter" },
            { "I3_LogFmt",		"{0} {1}: {2}" },
            { "S2_Download",	"Saved {0} to {1}" },
            { "W0_ProxyDirect",     "Proxy parameter not set so defaulting to DIRECT"},
             { "W0_ProxyFrameDefault", "Proxy frame parameter has not been set so defaulting to _self"}
	};

    /**
     * ResourceBundle.getBundle needs this public no-argument constructor to create the bundle
     * reflectively.
     */
    public GeneralResources () {
	super();
    }

    /**
     * Returns the static table, which ListResourceBundle reads when it first builds its key
     * lookup.
     */
    public Object[][] getContents() {
	return sm_Contents;
    }
}
