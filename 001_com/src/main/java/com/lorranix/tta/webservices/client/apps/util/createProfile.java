/*
 * A command-line tool that creates one profile object in the remote datastore, filled with a fixed
 * set of default settings. main reads a session token from the first line of a file, then points
 * each web-service interface of a ServiceLocator at an endpoint under the given base URL. It
 * fetches the locator back through ServiceLocatorHolder and, only when both the token and the
 * locator are present, calls createDefaultProfile with the profile name. Every failure is printed
 * to standard error rather than thrown, so a run can end without creating a profile and without a
 * non-zero exit.
 */
package com.lorranix.tta.webservices.client.apps.util;

import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ILorranixAdmin;
import com.lorranix.tta.webservices.ILorranixDatastore;
import com.lorranix.tta.webservices.ILorranixEmulatorSession;
import com.lorranix.tta.webservices.ILorranixEvent;
import com.lorranix.tta.webservices.ILorranixExternalAuth;
import com.lorranix.tta.webservices.ILorranixPrint;
import com.lorranix.tta.webservices.ILorranixUser;
import com.lorranix.tta.webservices.ILorranixUtility;
import com.lorranix.tta.webservices.ILorranixWebtopContent;
import com.lorranix.tta.webservices.ILorranixWebtopSession;
import com.lorranix.tta.webservices.Item;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;

public class createProfile
{
    
    /**
     * Builds the profile attributes as a flat array of alternating names and values, then copies
     * them into Item pairs for a single datastore.create call under the given name.
     */
    public void createDefaultProfile(String ssoTok, IServiceLocator loc,
                                     String defaultProfileName, String baseURL)
    {
        // Any failure, including a missing datastore or a rejected create, is reported on
        // standard error; the caller gets no other sign the profile was not made.
        try {
            ILorranixDatastore datastore = loc.getDatastore();

            // Holds names at even indexes and values at odd indexes; the 100 slots leave room for
            // 50 pairs.
            String[] args = new String[100];
            int i=0;

            // objectclass
            args[i++] = "objectclass";
            args[i++] = "sunsgdprofile";

            // starting url
            args[i++] = "url";
            args[i++] = "/sgd/index.jsp";

            // autostart boolean
            args[i++] = "autostart";
            args[i++] = "false";
            // autologin boolean
            args[i++] = "autologin";
            args[i++] = "false";

            // mode
            args[i++] = "mode";
            args[i++] = "browser";

            // mobile client
            args[i++] = "mobile_client";
            args[i++] = "false";

            // proxy
            args[i++] = "proxy";
            args[i++] = "browser";
            // usehttp
            args[i++] = "usehttp";
            args[i++] = "false";
            // usesocks
            args[i++] = "usesocks";
            args[i++] = "false";

            // reconnect mode
            args[i++] = "reconnect_mode";
            args[i++] = "reconnect_always";
            // number of retries
            args[i++] = "reconnect_attempts";
            args[i++] = "6";
            // interval to wait between retries (seconds)
            args[i++] = "reconnect_interval";
            args[i++] = "10";

            // logging
            args[i++] = "logging";
            args[i++] = "logging_errorsonly";

            // PDF Viewer
            args[i++] = "pdfviewer";
            // An empty value is allowed: only an empty name, at an even index, ends the list.
            args[i++] = "";

            // span monitors
            args[i++] = "spanmonitors";
            args[i++] = "false";

            // pointerwarp
            args[i++] = "pointerwarp";
            args[i++] = "false";

            // preferred language
            args[i++] = "preferredlang";
            args[i++] = "en";

            // shortcuts
            args[i++] = "rdpactivewindowsnapshot";
            args[i++] = "";
            args[i++] = "rdpcurrentdesktopsnapshot";
            args[i++] = "";
            args[i++] = "fullscreentoggle";
            args[i++] = "";
            args[i++] = "scaletofittoggle";
            args[i++] = "";
            args[i++] = "iconifykiosk";
            args[i++] = "";

            // clipboard redirection ("UpdateSelection" and "WhenSelection")
            args[i++] = "copyto";
            args[i++] = "Automatic";
            args[i++] = "pastefrom";
            args[i++] = "Automatic";

            // match client keyboard
            args[i++] = "matchclientkbd";
            args[i++] = "true";

            // Keyboard
            args[i++] = "iso639";
            args[i++] = "";
            args[i++] = "iso3166";
            args[i++] = "";
            args[i++] = "keyboard";
            args[i++] = "";
            args[i++] = "subtype";
            args[i++] = "";

            // end marker
            args[i++] = "";

            Item[] fields = null;

            // calculate the number of valid attribute value pairs
            int validPairs = 0;
            // Caps the count at 40 pairs, so anything after the fortieth is ignored even if more
            // names follow.
            int maxAttrs = 40;
            // Walks the names only (args[2*i]) and counts until the first empty one; with the
            // entries above it stops at i = 29, so validPairs is 29.
            for(i=0; i < maxAttrs && (args[2*i].length()>0) ; i++) {
                validPairs++;
            }

            // create a properly sized array
            fields = new Item[validPairs];
            // populate array
            for(i=0; i < fields.length; i++) {
                // Pair i takes its name from slot 2*i and its value from slot 2*i+1, e.g. pair 1
                // is url = /sgd/index.jsp.
                fields[i] = new Item(args[2*i], args[2*i+1]);
            }

            // create the profile
            datastore.create(ssoTok, defaultProfileName, fields);
        } catch(Exception e) {
            System.err.println("Could not create profile " + defaultProfileName + ": " + e);
        }
    }
            
    /**
     * Returns the first line of the file as the session token, or null if the file cannot be
     * opened or read, or is empty; no error is reported in any of these cases.
     */
    public String setSessionID(String filename) {

        String tta_ssotok = null;

        try {

            FileReader in = new FileReader(filename);
            BufferedReader inStream = new BufferedReader(in);

            tta_ssotok = inStream.readLine();
            inStream.close();
        }
        catch (Exception e) {
        }
        return tta_ssotok;
    }
            
    public void setBaseURL(IServiceLocator loc, String baseURL) {

        try {
            String servletBase = baseURL + "/soap/services/document/";
            // Each port is registered under the interface's fully qualified class name, and its
            // path is the lower-cased service name.
            loc.setPort(ILorranixAdmin.class.getName(), new URL(servletBase + "admin"));
            loc.setPort(ILorranixDatastore.class.getName(), new URL(servletBase + "datastore"));
            loc.setPort(ILorranixEmulatorSession.class.getName(), new URL(servletBase + "emulatorsession"));
            loc.setPort(ILorranixEvent.class.getName(), new URL(servletBase + "event"));
            loc.setPort(ILorranixExternalAuth.class.getName(), new URL(servletBase + "externalauth"));
            loc.setPort(ILorranixPrint.class.getName(), new URL(servletBase + "print"));
            loc.setPort(ILorranixUser.class.getName(), new URL(servletBase + "user"));
            loc.setPort(ILorranixUtility.class.getName(), new URL(servletBase + "utility"));
            loc.setPort(ILorranixWebtopContent.class.getName(), new URL(servletBase + "webtopcontent"));
            loc.setPort(ILorranixWebtopSession.class.getName(), new URL(servletBase + "webtopsession"));

            // Reached only if all ten URLs parse; a malformed one skips this, leaving the ports
            // already set on loc but not placing loc in the holder.
            ServiceLocatorHolder.setLocator(loc);
        } catch(MalformedURLException mue) {
            System.err.println("Invalid base URL " + baseURL + ": " + mue.getMessage());
        }
    }

    public static void main(String argv[]) {

        String ssoTok = null;
        String defaultProfileName = null;
        String baseURL = null;
		
        // Three arguments are needed, in order: session-ID file, base URL, profile name.
        if(argv.length < 3) {
            System.err.println("Usage: java createProfile <SessionIDFile> <base URL> <default profile name>");
            System.exit(1);
        }
	
        createProfile profilehack = new createProfile();
        ServiceLocator loc = new ServiceLocator();
        ssoTok = profilehack.setSessionID(argv[0]);
        profilehack.setBaseURL(loc, argv[1]);
		
        defaultProfileName = argv[2];

        // Read back through the holder, which setBaseURL fills only on success, so the check below
        // also covers a bad base URL.
        IServiceLocator l = ServiceLocatorHolder.getLocator();

        if(ssoTok != null && l != null && defaultProfileName != null) {
            profilehack.createDefaultProfile(ssoTok, l, defaultProfileName, argv[1]);
        }
    }
}
