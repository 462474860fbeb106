/*
 * String constants naming the profile's object class, its attribute keys and the values some of
 * those keys accept. Each key's text matches a literal that createProfile writes into a new
 * profile, for example "reconnect_mode" with "reconnect_always".
 */
package com.lorranix.tta.webservices.client.apps.util;

public class variables
{
    public static final String PROFILE_CLASSNAME = "sunsgdprofile";
    /**
     * Builds the filter text "(objectclass=sunsgdprofile)" from PROFILE_CLASSNAME, so the two
     * cannot drift apart.
     */
    public static final String PROFILE_OBJECTCLASS = "(objectclass=" + PROFILE_CLASSNAME + ")";

    public static final String AUTOSTART = "autostart";

    public static final String AUTOLOGIN = "autologin";

    public static final String URL = "url";

    public static final String MODE = "mode";
    /**
     * The three values accepted by the MODE key; createProfile uses the browser one.
     */
    public static final String MODE_INTEGRATED = "integrated";
    public static final String MODE_BROWSER = "browser";
    public static final String MODE_BOTH = "both";

    public static final String MOBILE_CLIENT = "mobile_client";

    public static final String PROXY_MODE = "proxy";
    /**
     * PROXY_MODE values; the host and port keys that follow belong with the specify choice, where
     * the proxy is named explicitly rather than taken from the browser.
     */
    public static final String PROXY_BROWSER = "browser";
    public static final String PROXY_SPECIFY = "specify";
    public static final String USEHTTP = "usehttp";
    public static final String USESOCKS = "usesocks";
    public static final String HTTPHOST = "httphost";
    public static final String SOCKSHOST = "sockshost";
    public static final String HTTPPORT = "httpport";
    public static final String SOCKSPORT = "socksport";

    public static final String RECONNECT_MODE = "reconnect_mode";
    /**
     * Values for RECONNECT_MODE; the attempts and interval keys hold a count and a number of
     * seconds, written as strings such as "6" and "10".
     */
    public static final String RECONNECT_ALWAYS = "reconnect_always";
    public static final String RECONNECT_ASK = "reconnect_ask";
    public static final String RECONNECT_NEVER = "reconnect_never";
    public static final String RECONNECT_ATTEMPTS = "reconnect_attempts";
    public static final String RECONNECT_INTERVAL = "reconnect_interval";

    public static final String LOGGING = "logging";
    /**
     * Values for LOGGING, listed from no logging up to all messages.
     */
    public static final String LOGGING_OFF = "logging_off";
    public static final String LOGGING_ERRORSONLY = "logging_errorsonly";
    public static final String LOGGING_ERRORSANDWARNINGSONLY = "logging_errorsandwarningsonly";
    public static final String LOGGING_ALL = "logging_all";

    public static final String PDFVIEWER = "pdfviewer";

    public static final String SPANMONITORS = "spanmonitors";

    public static final String POINTERWARP = "pointerwarp";

    public static final String PREFERREDLANG = "preferredlang";
    public static final String PREFERREDLANG_EN = "en";

    /**
     * Keys for keyboard shortcuts; createProfile stores an empty value for each.
     */
    public static final String ACTIVE_WINDOW_SNAPSHOT = "rdpactivewindowsnapshot";
    public static final String CURRENT_DESKTOP_SNAPSHOT = "rdpcurrentdesktopsnapshot";
    public static final String FULL_SCREEN_TOGGLE = "fullscreentoggle";
    public static final String SCALE_TO_FIT_TOGGLE = "scaletofittoggle";
    public static final String ICONIFY_KIOSK = "iconifykiosk";

    public static final String UPDATE_SELECTION = "copyto";				// ClipboardAccess_UpdateSelection
    public static final String WHEN_SELECTION = "pastefrom"; 			// ClipboardAccess_WhenSelection

    public static final String MATCH_CLIENT_KEYBOARD = "matchclientkbd";

    /**
     * Keyboard keys; the ISO names refer to language codes (639) and country codes (3166).
     */
    public static final String ISO639 = "iso639";
    public static final String ISO3166 = "iso3166";
    public static final String KEYBOARD = "keyboard";
    public static final String SUBTYPE = "subtype";
}
