/*
 * Provides the transport-layer texts as a ListResourceBundle, covering bootstrap, connecting and
 * reconnecting, locale changes, protocol negotiation and proxy or direct connections. Keys follow
 * the sibling bundles' scheme, where the digit gives the placeholder count. Some keys, such as
 * I0_ConnIntl and I0_Start, also appear in AuthenticateResources with different wording; each
 * resolves only within the bundle it is looked up in.
 */
package com.jalnotor.tta.client.i18nstr;

import java.util.ListResourceBundle;

public class TransportResources extends ListResourceBundle {

    /**
     * I4_ConnAttempt expects host, port, attempt number and attempt limit in that order, so the
     * arguments ("srv", "443", "2", "5") give Trying to connect to srv:443 again (2 of 5).
     * W2_MissFeature contains a newline escape, so its formatted text spans two lines.
     */
    static final Object[][] sm_Contents = {
	    { "E0_BadLogout",	"Cannot log out of Lorranix. Please close your web browser." },
            { "E0_FatalDisp",	"Unable to dispatch response" },
            { "E0_JDK11",		"Requires a browser with JDK 1.1 support" },
            { "E0_NoClntTSP",   "Security is enabled on the server, but the client Security Pack is missing." },
            { "E1_BadLocale",	"Bad locale: {0}" },
            { "E1_ChngLocale",	"Unable to change locale: {0}" },
            { "E1_LostQry",		"Unable to map response to query, transaction id: {0}" },
            { "E1_Reconnect",	"Unable to connect: {0}" },
            { "E3_NegFailure",	"Client ({1}) and server ({2}) are incompatible.  Error code: {0}" },
            { "I0_ConnIntl",	"secure (standard encryption)" },
            { "I0_ConnStd",		"standard" },
            { "I0_ConnStrong",	"secure (strong encryption)" },
            { "I0_ConnUndef",	"undefined" },
            { "I0_Start",		"Commencing Bootstrap" },
            { "I1_Connecting",	"Connecting to {0} server..." },
            { "I2_ChngLocale",	"Changing locale from {0} to {1}" },
            { "I2_ConnChange",	"Changing connection type from {0} to {1}" },
            { "I2_ConnMade",	"Successfully connected to {0}:{1}" },
            { "I4_ConnAttempt",	"Trying to connect to {0}:{1} again ({2} of {3})" },
            { "S2_ChngLocale",	"Changed locale from {0} to {1}" },
            { "W0_ConnLost",	"Connection lost. Attempting to reconnect..." },
            { "E0_RefusedTitle","Webtop disconnected" },
            { "W2_MissFeature", "Missing negotiation feature {0}\n...using implicit default {1}" },

			/* Standard transport connection messages */
			{ "S2_StandardProxy",  "Proxy server configured - using standard connection to proxy server {0}:{1}"},
	        { "S2_StandardDirect", "Using standard connection to Lorranix server {0}:{1}"},
			{ "E2_FailedStandardProxy", "Failed to create standard connection to proxy server {0}:{1}"},
	        { "E0_FailedStandardProxy", "Failed attempt to make standard connection to proxy server"},
            { "E0_NoSocksStandard", "No support for SOCKS connection"}
	};

    /**
     * ResourceBundle.getBundle can only instantiate the bundle through a public no-argument
     * constructor like this one.
     */
    public TransportResources () {
	super();
    }

    /**
     * Returns the static table itself, which ListResourceBundle reads to build its key lookup.
     */
    public Object[][] getContents() {
	return sm_Contents;
    }
}
