/*
 * Backs a table of webtop sessions. loadSessions builds a filter string from the selected tree
 * node and optional search text, fetches at most one more session than the display limit, and
 * turns each serverattributes element into a WebtopSession. Each session carries the node as its
 * selection, which drives its shown flags. The provider's list is then replaced with these
 * sessions. The extra fetched row only detects overflow; when it appears it is dropped and the
 * total is fetched separately. getSession returns the object behind a table row.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.Preferences;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class WebtopSessionDataProvider extends ObjectListDataProvider {
    
    /**
     * Selects which attribute the search text constrains. getL10n resolves the display label from
     * the cm resource bundle.
     */
    public enum SearchModifier {
        IDENT       ("webtopSessions_searchModifier_user_value"),
        PROFILE     ("webtopSessions_searchModifier_loginProfile_value"),
        SERVER      ("webtopSessions_searchModifier_server_value"),
        TIME        ("webtopSessions_searchModifier_loginTime_value");
        
        private final String l10nKey;
        SearchModifier(String key) { l10nKey = key; }        
        public String getL10n() {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",l10nKey);
        }
    }
    
    /**
     * nodeId must not be null. Its kind sets the base constraint: an SGD server filters on peer
     * DNS name, a user identity on owner, and any other node on template owner.
     */
    public Integer[] loadSessions(InterId nodeId, String searchText, SearchModifier searchWhat)
        throws RemoteException
    {
        // Return Integer[] = { shown_count, found_count }
        //   or an empty array if everything was shown.
        
        Integer[] totals = new Integer[0];
        LinkedList<WebtopSession> objList = new LinkedList<WebtopSession>();
        
        // get filtered list data
        String[] requiredAttrs = { "scottasessionid",
                                    "scottasessionowner",
                                    "scottasessionpeerdnsname",
                                    "scottasessionlogintime",
                                    "scottasessiontemplateowner"
                                  };
        // The filter is opened with "(&" and the objectclass term. Its closing ")" is added only
        // after all terms, so every constraint must be appended before that point. Example: a
        // server node plus IDENT text "abc" gives
        // (&(objectclass=scottawebtopsession)(scottasessionpeerdnsname=<escaped
        // path>)(scottasessionowner=*<escaped abc>*)).
        String base = "(&(objectclass=scottawebtopsession)";
        String filter;
        if (nodeId.isSgdServer()) {
            filter =  base + "(scottasessionpeerdnsname=" +
                                      TypeConvertor.escapeForTTAFilter(nodeId.getLocalPath()) + ")";
        } else if (nodeId.isUserIdentity()) {
            filter = base + "(scottasessionowner=" +
                                      TypeConvertor.escapeForTTAFilter(nodeId.getLocalPath()) + ")";
        } else {
            filter = base + "(scottasessiontemplateowner=" +
                                      TypeConvertor.escapeForTTAFilter(nodeId.getLocalPath()) + ")";
        }
        
        String searchStr;
        // Null or empty text becomes "*", which adds no extra term. TIME text is only trimmed,
        // never wrapped or escaped, so the date parsing below sees it as typed.
        if ((null == searchText) || (searchText.length() == 0)) {
            searchStr = "*";
        } else {
            searchStr = searchText.trim();
            // Wildcards are added only when the user typed none. Text that already contains "*"
            // keeps its wildcards and has the rest escaped, and time searches are never wrapped.
            if (! searchText.contains("*") && ! searchWhat.equals(SearchModifier.TIME)) {
                // no wildcards, add them at start/end of string
                searchStr = "*" + TypeConvertor.escapeForTTAFilter(searchStr) + "*";
            } else if (! searchWhat.equals(SearchModifier.TIME)) {
                // Text that contains "*" is escaped by
                // EmulatorSessionDataProvider.escapeKeepingWildcards instead of being wrapped.
                searchStr = EmulatorSessionDataProvider.escapeKeepingWildcards(searchStr);
            }
        }
        // assume success
        boolean gotFilter = true;
        // add more detailed constraints
        if (! searchStr.equals("*")) {
            if (searchWhat.equals(SearchModifier.IDENT)) {
                filter += "(scottasessionowner=" + searchStr + ")";
            } else if (searchWhat.equals(SearchModifier.PROFILE)) {
                filter += "(scottasessiontemplateowner=" + searchStr + ")";
            } else if (searchWhat.equals(SearchModifier.SERVER)) {
                filter += "(scottasessionpeerdnsname=" + searchStr + ")";
            } else {    // login time
                // Unbounded ends default to 0 and Long.MAX_VALUE. "-X" sets only the end, "X-"
                // only the start, and "X-Y" splits at the first hyphen. The pattern uses slashes
                // and colons, so the separator is the only hyphen. Parsing uses the JVM's default
                // time zone.
                long start = 0L;
                long end = Long.MAX_VALUE;
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try {
                    if (searchStr.startsWith("-")) {
                        // end only
                        end = dateFormat.parse(searchStr.substring(1)).getTime();
                    } else if (searchStr.endsWith("-")) {
                        // start only
                        start = dateFormat.parse(searchStr.substring(0, searchStr.length()-1)).getTime();
                    } else if (searchStr.contains("-")) {
                        // range
                        int index = searchStr.indexOf("-");
                        start = dateFormat.parse(searchStr.substring(0, index)).getTime();
                        end = dateFormat.parse(searchStr.substring(index + 1)).getTime();
                    } else {
                        // bad format
                        ConfigManagerBean.getBean().setLazyAlertBinding("error", "dateFormat_info_label", "dateFormat_info_detail");
                        // A bad format queues an alert and skips the query. The time terms are
                        // still appended, but the list ends up empty and totals stays empty.
                        gotFilter = false;
                    }
                } catch (Exception ignore) {
                    // bad format
                    ConfigManagerBean.getBean().setLazyAlertBinding("error", "dateFormat_info_label", "dateFormat_info_detail");
                    gotFilter = false;
                }
                filter += "(scottasessionlogintime>=" + Long.toString(start) + ")";
                filter += "(scottasessionlogintime<=" + Long.toString(end) + ")";
            }
        }
        
        // close filter
        filter += ")";
        
        // Example: with limit 50, fetch is 51. If 51 sessions arrive, the 51st is removed and the
        // result is {50, count}.
        int limit = Context.getDisplayLimit();
        int fetch = limit + 1;
        int iterator = 0;
        if (gotFilter) {
            IResponse results =
                TTAWebservice.getWebtopSessions(filter, requiredAttrs, fetch);
            // The pre-order walk visits every node of the result tree. Only serverattributes
            // elements count toward fetch, and the loop stops once fetch of them are read.
            PreOrderEnumeration enumeration = new PreOrderEnumeration(results);
            
            Preferences.getPreferences().getShowPrefixes();
            while (iterator < fetch && enumeration.hasMoreElements()) {
                IResponse element = (IResponse)enumeration.nextElement();
                if (element.getElementName().equals("serverattributes")) {
                    String idStr = TTAWebservice.getAttributeIgnoreCase(element, "scottasessionid")[0];
                    String owner = TTAWebservice.getAttributeIgnoreCase(element, "scottasessionowner")[0];
                    String template = TTAWebservice.getAttributeIgnoreCase(element, "scottasessiontemplateowner")[0];
                    String server = TTAWebservice.getAttributeIgnoreCase(element, "scottasessionpeerdnsname")[0];
                    // A non-numeric login time throws NumberFormatException, which escapes
                    // loadSessions.
                    long logtime = Long.parseLong(TTAWebservice.getAttributeIgnoreCase(element, "scottasessionlogintime")[0]);
                    // Passing nodeId as the selection makes each row's shown flag compare against
                    // the node this list was loaded for.
                    objList.add(new WebtopSession(idStr,
                                                new InterId(owner, InterId.Type.IDENTITY, InterId.Backend.UNKNOWN),
                                                new InterId(template, InterId.Type.ENTITY_USER, InterId.Backend.ENS),
                                                new InterId(server, InterId.Type.SGDSERVER, InterId.Backend.ENS),
                                                logtime, nodeId));                   
                    ++iterator;
                }
            }
            if (iterator > limit) {
                // we've got too many, remove last entry and get total
                objList.removeLast();
                // Asks for the full count with the same filter, because the fetched rows stop at
                // limit + 1.
                int foundWebtopSessions = TTAWebservice.getWebtopCount(filter);
                totals = new Integer[] { limit, foundWebtopSessions };
            }
        }
        // remove all old data
        clearObjectList();
        // add new data
        setList(objList);
        // Returns the empty array unless the fetch overflowed the limit, including when a bad date
        // skipped the query.
        return totals;
    }
    
    /**
     * rowKey0 must belong to this provider's current list; the object stored there is cast to
     * WebtopSession.
     */
    public WebtopSession getSession(RowKey rowKey0) {
        return (WebtopSession)getObject(rowKey0);
    }
}
