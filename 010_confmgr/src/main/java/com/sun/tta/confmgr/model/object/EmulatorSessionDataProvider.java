/*
 * Backs a session table: loadSessions builds a directory filter from the entity being viewed plus
 * optional search text, fetches up to one row past the display limit, and turns each reply element
 * into an EmulatorSession. The selected entity's type picks the session attribute it must match,
 * and the SearchModifier picks the attribute the search text is tested against, or a launch time
 * range for TIME. Invalid time input raises a lazy alert and skips the query, leaving an empty
 * list. The list replaces the provider's previous rows, and getSession reads rows back by RowKey.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.LinkedList;

/**
 * Simple data provider wrapper around a list of emulator sessions.
 */
public class EmulatorSessionDataProvider extends ObjectListDataProvider {

    /** resource bundle base name */
    private String mResourceBundle = null;

    /** search modifiers */
    public enum SearchModifier {
        /**
         * Each constant carries the key of its localized label; the chosen constant picks the
         * attribute clause loadSessions adds for the search text.
         */
        IDENT("emulatorSessions_searchModifier_user_value"),
        PROFILE("emulatorSessions_searchModifier_loginProfile_value"),
        APP("emulatorSessions_searchModifier_application_value"),
        SGDSERVER("emulatorSessions_searchModifier_sgdserver_value"),
        APPSERVER("emulatorSessions_searchModifier_appserver_value"),
        TIME("emulatorSessions_searchModifier_loginTime_value");
    
        /* l10n key */
        private final String l10nKey;
        /**
         * Creates an instance
         */
        SearchModifier(String key) {
            l10nKey = key;
        } 
        public String getL10n() {
            // Always reads the fixed cm bundle, not mResourceBundle.
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", l10nKey);
        }
    };

    /**
     * Creates an instance
     */
    public EmulatorSessionDataProvider() {
    }

    /**
     * The bundle name is used by loadSessions to localize known session states.
     */
    public EmulatorSessionDataProvider(String resourceBundle) {
        mResourceBundle = resourceBundle;
    }

    /**
     * load emulator sessions related to the given id, optionally narrowed by
     * searchText matched against user, login profile, application, SGD server,
     * app server or launch time
     * @return empty array, or when the display limit is exceeded:
     * [0]- max to display
     * [1]- actual number of sessions
     */
    public Integer[] loadSessions(InterId identity, String searchText, SearchModifier searchModifier) throws RemoteException {

        // The filter is an LDAP-style AND of objectclass, one clause for the viewed entity,
        // optional search clauses, and a closing parenthesis added at the end.
        String sessionsFilter = "";
        // Stays empty unless more sessions exist than the display limit allows.
        Integer[] displayLimit = new Integer[0];
        LinkedList objects = new LinkedList();
        // The per-row reads below use these indexes: 0 id, 1 owner, 2 profile, 3 app, 4 SGD
        // server, 5 DNS host, 6 ENS host, 7 launch time, 8 state.
        String sessAttrList[] = {"scottasessionid",
                    "scottasessionowner",
                    "scottasessiontemplateowner",
                    "scottasessionappname",
                    "scottasessionpeerdnsname",
                    "scottasessionlaunchhostname",
                    "scottasessionlaunchhostens",
                    "scottasessionlaunchtime",
                    "scottasessionstate",
                    "scottasessionappclass"};

        //filter to get sessions
        sessionsFilter = "(&(objectclass=scottalaunchablesession)";

        // Type checks run in this order, so an SGD server or a user identity is matched before the
        // entity type tests, and any other type falls through to the application clause.
        if (identity.isSgdServer()) {
            sessionsFilter += "(scottasessionpeerdnsname=" +
                    TypeConvertor.escapeForTTAFilter(identity.getLocalPath()) + ")";

        } else if (identity.isUserIdentity()) {
            sessionsFilter += "(scottasessionowner=" +
                    TypeConvertor.escapeForTTAFilter(identity.getLocalPath()) + ")";

        } else if (identity.getType().equals(InterId.Type.ENTITY_USER) ||
                identity.getType().equals(InterId.Type.ENTITY_PROFILE)) {

            sessionsFilter += "(scottasessiontemplateowner=" +
                    TypeConvertor.escapeForTTAFilter(identity.getLocalPath()) + ")";

        } else if (identity.getType().equals(InterId.Type.ENTITY_APPSERVER) ||
                identity.getType().equals(InterId.Type.ENTITY_VIRTUALAPPSERVER)) {

            // App servers match on the current entity's local path, read from
            // Entity.currentEntity() instead of identity.
            sessionsFilter += "(scottasessionlaunchhostens=" +
                    TypeConvertor.escapeForTTAFilter(Entity.currentEntity().getId().getLocalPath()) + ")";

        } else {
            sessionsFilter += "(scottasessionappname=" +
                    TypeConvertor.escapeForTTAFilter(identity.getLocalPath()) + ")";
        }

        // "*" when no search text is given
        String userSearchText = "*";
        // Cleared only by invalid time input, which then skips the web service query entirely.
        boolean validInput = true;

        if (searchText != null && searchText.length() != 0) {
            userSearchText = searchText.trim();
            // Text without "*" is escaped and wrapped, so "bob" becomes "*bob*", a contains match;
            // text with "*" keeps the user's wildcards. TIME text is only trimmed here.
            if (!searchText.contains("*") && !searchModifier.equals(SearchModifier.TIME)) {
                userSearchText = "*" + TypeConvertor.escapeForTTAFilter(userSearchText) + "*";
            } else if (!searchModifier.equals(SearchModifier.TIME)) {
                userSearchText = escapeKeepingWildcards(userSearchText);
            }
        }
        // Plain "*" or empty text adds no search clause, so all sessions of the viewed entity are
        // listed.
        if (!userSearchText.equals("*")) {
            if (searchModifier.equals(SearchModifier.IDENT)) {
                sessionsFilter += "(scottasessionowner=" + userSearchText + ")";
            } else if (searchModifier.equals(SearchModifier.PROFILE)) {
                sessionsFilter += "(scottasessiontemplateowner=" + userSearchText + ")";
            } else if (searchModifier.equals(SearchModifier.SGDSERVER)) {
                sessionsFilter += "(scottasessionpeerdnsname=" + userSearchText + ")";
            } else if (searchModifier.equals(SearchModifier.APPSERVER)) {
                sessionsFilter += "(scottasessionlaunchhostname=" + userSearchText + ")";
            } else if (searchModifier.equals(SearchModifier.APP)) {
                sessionsFilter += "(scottasessionappname=" + userSearchText + ")";
            } else {
                // Defaults give an open range: 0 up to Long.MAX_VALUE, narrowed by whichever
                // bounds the text supplies.
                long bigtime = java.lang.Long.MAX_VALUE;
                long startTime = 0;
                long endTime = bigtime;
                SimpleDateFormat failsafe = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try {

                    // Accepted forms are "-END", "START-" and "START-END", each a "yyyy/MM/dd
                    // HH:mm:ss" date-time; the range splits at the first hyphen found.
                    if (userSearchText.startsWith("-")) {
                        endTime = failsafe.parse(searchText.substring(1, searchText.length())).getTime();

                    } else if (userSearchText.endsWith("-")) {
                        startTime = failsafe.parse(searchText.substring(0, searchText.length() - 1)).getTime();

                    } else if (userSearchText.contains("-")) {
                        int hyphenIndex = userSearchText.indexOf("-");
                        startTime = failsafe.parse(searchText.substring(0, hyphenIndex)).getTime();
                        endTime = failsafe.parse(searchText.substring(hyphenIndex + 1, searchText.length())).getTime();

                    } else {
                        //invalid time format!!
                        ConfigManagerBean.getBean().setLazyAlertBinding(
                                "error",
                                "dateFormat_info_label",
                                "dateFormat_info_detail");
                        // Text with no hyphen is rejected with the date format alert.
                        validInput = false;
                    }
                } catch (Exception te) {
                    // Parse failures give the same alert as a missing hyphen.
                    ConfigManagerBean.getBean().setLazyAlertBinding(
                            "error",
                            "dateFormat_info_label",
                            "dateFormat_info_detail");
                    validInput = false;
                }
                // Bounds are written as epoch milliseconds; with invalid input they stay 0 and
                // Long.MAX_VALUE, but the filter is then never sent.
                sessionsFilter += "(scottasessionlaunchtime>=" + java.lang.Long.toString(startTime) + ")";
                sessionsFilter += "(scottasessionlaunchtime<=" + java.lang.Long.toString(endTime) + ")";
            }
        }

        sessionsFilter += ")";

        int maxToDisplay = Context.getDisplayLimit();
        // one more than the limit is fetched to detect an overflow
        int ses_count = maxToDisplay + 1;
        int curSessionNum = 0;
        if (validInput) {
            // The query asks for at most ses_count rows; with a limit of 100 that is 101, and the
            // loop cap enforces the same bound locally.
            Enumeration e = TTAWebservice.getEmulatorSessions(sessionsFilter, sessAttrList, ses_count).getChildren();
            while ((curSessionNum < ses_count) && e.hasMoreElements()) {
                curSessionNum++;
                IResponse each = (IResponse) e.nextElement();
                String sessionId = TTAWebservice.getAttributeIgnoreCase(each, sessAttrList[0])[0];
                String userName = TTAWebservice.getAttributeIgnoreCase(each, sessAttrList[1])[0];
                String loginProfile = TTAWebservice.getAttributeIgnoreCase(each, sessAttrList[2])[0];
                String appName = TTAWebservice.getAttributeIgnoreCase(each, sessAttrList[3])[0];
                String sgdServer = TTAWebservice.getAttributeIgnoreCase(each, sessAttrList[4])[0];
                String appServerDns = TTAWebservice.getAttributeIgnoreCase(each, sessAttrList[5])[0];
                String appServer = TTAWebservice.getAttributeIgnoreCase(each, sessAttrList[6])[0];
                String status = TTAWebservice.getAttributeIgnoreCase(each, sessAttrList[8])[0];
                String[] appClasses = TTAWebservice.getAttributeIgnoreCase(each, "scottasessionappclass");
                long sessStartTime =
                        Long.parseLong(TTAWebservice.getAttributeIgnoreCase(each, sessAttrList[7])[0]);
                // Known states are replaced by localized text, so the suspended flag is read from
                // the server's state first; unknown states pass through unchanged.
                boolean suspended = "suspended".equalsIgnoreCase(status);
                // A missing state becomes the localized "invalid" text; states other than the
                // three known ones are kept as sent.
                if (status == null) {
                    status = Context.getL10nMessage(mResourceBundle, "emulatorSessions_status_invalid_value");
                } else if (status.equalsIgnoreCase("running")) {
                    status = Context.getL10nMessage(mResourceBundle, "emulatorSessions_status_run_value");
                } else if (status.equalsIgnoreCase("suspended")) {
                    status = Context.getL10nMessage(mResourceBundle, "emulatorSessions_status_suspend_value");
                } else if (status.equalsIgnoreCase("initialized")) {
                    status = Context.getL10nMessage(mResourceBundle, "emulatorSessions_status_init_value");
                }
                boolean characterApp = false;
                // A session is a character application when any of its object classes is
                // "scottacharacterapplication".
                for (String s : appClasses) {
                    if (s.equals("scottacharacterapplication")) {
                        characterApp = true;
                        break;
                    }
                }

                // The viewed identity is passed as the selected id, so each row can tell which of
                // its columns is the entity being viewed.
                EmulatorSession es = new EmulatorSession(
                        sessionId,
                        new InterId(userName, InterId.Type.IDENTITY, InterId.Backend.UNKNOWN),
                        new InterId(loginProfile, InterId.Type.ENTITY_USER, InterId.Backend.ENS),
                        new InterId(appName, InterId.Type.ENTITY, InterId.Backend.ENS),
                        new InterId(sgdServer, InterId.Type.SGDSERVER, InterId.Backend.ENS),
                        appServer,
                        appServerDns,
                        sessStartTime,
                        status,
                        suspended,
                        characterApp,
                        identity);

                objects.add(es);
            }
            // Fetching limit+1 rows proves overflow: with limit 100, a 101st row is dropped and a
            // separate count query supplies the real total, returning [100, total].
            if (curSessionNum > maxToDisplay) {
                //remove the extra entry beyond the display limit
                objects.removeLast();
                int maxAvailable = TTAWebservice.getEmulatorCount(sessionsFilter);
                displayLimit = new Integer[]{maxToDisplay, maxAvailable};
            }
        }
        // The old rows are cleared and replaced even on invalid input, so the table then shows no
        // sessions.
        clearObjectList();
        setList(objects);
        return displayLimit;

    } // loadSessions

    /**
     * Cast is valid because loadSessions only adds EmulatorSession objects.
     */
    public EmulatorSession getSession(RowKey row) {
        return (EmulatorSession) getObject(row);
    }

    /**
     * escapes the text for a filter value, keeping each '*' as a wildcard
     */
    public static String escapeKeepingWildcards(String text) {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps empty leading and trailing parts, so "a*b" gives ["a","b"], rebuilt
        // as escaped a, "*", escaped b, and "*x" gives ["","x"], rebuilt as "*x".
        String[] parts = text.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('*');
            }
            // Empty parts add nothing, so runs of "*" come back unchanged while each other part is
            // escaped.
            if (parts[i].length() != 0) {
                sb.append(TypeConvertor.escapeForTTAFilter(parts[i]));
            }
        }
        return sb.toString();
    }
}
