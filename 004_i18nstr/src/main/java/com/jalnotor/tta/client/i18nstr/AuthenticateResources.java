/*
 * Supplies the login-stage texts as a ListResourceBundle: getContents hands its key/text table to
 * ListResourceBundle, which builds the lookup from it. Callers then fetch a text by key and fill
 * its {n} placeholders with arguments. In every key here, the digit after the leading letter
 * equals the number of placeholders in the text, so E1_Image takes one argument and W2_DefFont
 * takes two.
 */
package com.jalnotor.tta.client.i18nstr;

import java.util.ListResourceBundle;

public class AuthenticateResources extends ListResourceBundle {


    /**
     * Each row pairs a key with its text, and keys must be unique within this table. In "You
     * can''t" the apostrophe is doubled because MessageFormat-style formatting treats a single
     * quote as the start of quoted text; the doubled quote comes out as one apostrophe.
     */
    static final Object[][] sm_Contents = {
                { "E0_LblBadOldPwd",			"Old password does not match password typed in original request" },
                { "E0_Denied", 					"Failed to log in to Lorranix. (Permission denied)" },
                { "E0_Failed", 					"Incorrect username or password. Please try again." },
                { "E0_NoSecureServer",			"No secure server available. Login not possible." },
                { "E0_ServerDisabled",          "Disabled server. Login not possible." },
                { "E0_Images",			 		"Error loading images!" },
                { "E1_Image", 					"Error loading image {0}" },
                { "I0_ConnIntl", 				"Secure (SSL) connections available" },
                { "I0_ConnStd", 				"" },
                { "I0_ConnStrong", 				"Secure (SSL) connections available" },
                { "I0_ConnUndef", 				"Undefined Connection" },
                { "I0_Images", 					"Loading images - please wait..." },
                { "I0_Start", 					"Login Applet started" },
                { "I0_User", 					"Locating user - please wait..." },
                { "I1_LblAgedSecTitle",		 	"Lorranix password has expired.  "+
                                                 "Please supply new authentication for {0}" },
		{ "S1_User", 					"Displaying webtop for {0}" },
                { "W0_Anon", 					"You can''t log in anonymously to this server." },
                { "W2_DefColour", 				"Using default foreground color \"{0}\" for caption, \"{1}\"." },
                { "W2_DefFont", 				"Using default font \"{0}\" for caption, \"{1}\"." },
                { "E0_InsufficientLicenses", 			"No licenses available." },
                { "E0_EvalExpired", 				"Evaluation period has expired." },
                { "E1_UnrecognisedError", 				"Login returned error code {0}." }
	    };

    /**
     * ResourceBundle.getBundle creates the bundle by reflection, so it needs this public
     * no-argument constructor.
     */
    public AuthenticateResources () {
		super();
    }


    /**
     * Returns the shared static table itself rather than a copy.
     */
    public Object[][] getContents() {
	return sm_Contents;
    }
}
