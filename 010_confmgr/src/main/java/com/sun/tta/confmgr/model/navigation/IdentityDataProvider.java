/*
 * Builds the table of identities that own webtop or emulator sessions, as a list provider that the
 * UI reads by row key. loadIdentities runs two searches through the admin web service with the
 * same owner filter and merges the results into one Identity per owner. It then caps the list at
 * the configured display limit. Webtop results come first and decide whether a session can be
 * ended; emulator results then add counts or new rows. The returned array is empty when everything
 * fit, or holds the limit and the full webtop and emulator totals when it did not.
 */
package com.sun.tta.confmgr.model.navigation;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.Preferences;
import com.sun.tta.confmgr.model.object.EmulatorSessionDataProvider;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class IdentityDataProvider extends ObjectListDataProvider {
		/**
		 * Name of the resource bundle used to look up the localized webtop session labels.
		 */
		private String mResourceBundle = null;

        public IdentityDataProvider(String someResourceBundle){
                super();
		mResourceBundle = someResourceBundle;
        }

        /**
         * Load an LDAP list of all the identities with webtop or emulator sessions
         */
        public Integer[] loadIdentities(String filter) throws RemoteException {
            Integer[] result = new Integer[0];
            // A filter with no "*" is escaped and wrapped for a substring match, e.g. "bob"
            // becomes "*bob*". A filter that already has "*" keeps its wildcards and has the rest escaped.
            if ((filter == null) || (filter.length() == 0)) {
                // An absent filter matches every owner.
                filter = "*";
            }
            else if (! filter.contains("*")) {
                filter = "*" + TypeConvertor.escapeForTTAFilter(filter.trim()) + "*";
            }
            else {
                filter = EmulatorSessionDataProvider.escapeKeepingWildcards(filter);
            }
            String webFilter = "(&(objectclass=scottawebtopsession)(scottasessionowner=" + filter + "))";
            HashMap identities = new HashMap();
            int count = 0;
            String[] attrs = {
                    "scottasessionid",
                    "scottasessionowner",
                    "scottasessionsecurity",
            };
            int displayLimit = Context.getDisplayLimit();
            int webLimit = displayLimit +1;     // we only need limit+1 to know if we have exceeded the limit

            IResponse dResponse = TTAWebservice.getWebtopSessions(webFilter, attrs, webLimit);
            PreOrderEnumeration pe = new PreOrderEnumeration(dResponse);
            Preferences.getPreferences().getShowPrefixes();
            String myUid = TTAWebservice.getAuthenticationToken();
            // Example with a display limit of 100: reading stops once 101 distinct owners are
            // held, which already shows that the list overflowed.
            while ((count < webLimit) && (pe.hasMoreElements())) {
                IResponse iResponse = (IResponse) pe.nextElement();
                if (iResponse.getElementName().equals("serverattributes")) {

                    String scottasessionid = TTAWebservice.getAttributeIgnoreCase(iResponse, "scottasessionid")[0];
                    String scottasessionowner = TTAWebservice.getAttributeIgnoreCase(iResponse, "scottasessionowner")[0];
                    String scottasessionsecurity = TTAWebservice.getAttributeIgnoreCase(iResponse, "scottasessionsecurity")[0];
                    InterId uid = new InterId(scottasessionowner, InterId.Type.IDENTITY, InterId.Backend.UNKNOWN);
                    // A session whose id appears in the caller's authentication token is the
                    // caller's own, so it is marked as one that cannot be ended.
                    boolean bEnd = ! myUid.contains(scottasessionid);
                    Identity scottamodelIdentity = new Identity(uid, bEnd);
                    if ((scottasessionid != null) && (scottasessionid.length() > 0)) {
                            scottamodelIdentity.setWebtopSessionId(scottasessionid);
                    }
                    // Any security value other than STD or SSL gets the unknown label.
                    if (scottasessionsecurity.equals("STD")) {
                            scottamodelIdentity.setWebtopSession(Context.getL10nMessage(mResourceBundle, "identities_webSessionSTD_value"));
                    } else if (scottasessionsecurity.equals("SSL")) {
                            scottamodelIdentity.setWebtopSession(Context.getL10nMessage(mResourceBundle, "identities_webSessionSSL_value"));
                    } else {
                            scottamodelIdentity.setWebtopSession(Context.getL10nMessage(mResourceBundle, "identities_webSessionUnknown_value"));
                    }
                    // Keyed by owner, so a second webtop session for the same owner replaces the
                    // first, and count grows only for an owner not seen before.
                    if (identities.put(scottasessionowner, scottamodelIdentity) == null) {
                        count++;
                    }
                }
            }

            String emuFilter = "(&(objectclass=scottalaunchablesession)(scottasessionowner=" + filter + "))";
            // only look for emulator sessions while still below the limit
            if (count < webLimit) {
                String[] sessionAttrs = { "scottasessionowner"};
                dResponse = TTAWebservice.getEmulatorSessions(emuFilter, sessionAttrs, webLimit);

                pe = new PreOrderEnumeration(dResponse);
                while ((count < webLimit) && (pe.hasMoreElements())) {
                    IResponse iResponse = (IResponse) pe.nextElement();
                    if (iResponse.getElementName().equals("emulatorsession")) {
                        String scottasessionowner = TTAWebservice.getAttributeIgnoreCase(iResponse, "scottasessionowner")[0];
                        // An owner already found among the webtop sessions keeps that row and only
                        // gains a count.
                        Identity m = (Identity) identities.get(scottasessionowner);
                        if (m == null) {   // this session is for a new identity only having emulator sessions
                            InterId uid = new InterId(scottasessionowner, InterId.Type.IDENTITY, InterId.Backend.UNKNOWN);
                            // Owners with only emulator sessions are never marked as endable.
                            m = new Identity(uid, false);
                            m.setWebtopSession(Context.getL10nMessage(mResourceBundle,"identities_webSessionNone_value"));
                            identities.put(scottasessionowner, m);
                            count++;
                        }
                        // Each emulator session adds one, so the row counts every emulator session
                        // seen for that owner before the scan stopped.
                        m.incrementEmulatorSessions();
                    }
                }
            }

            LinkedList ll = new LinkedList();
            for (Identity m : (Collection<Identity>) identities.values()) {
                ll.add(m);
            }

            // apply display limit
            if (count > displayLimit) {
                // Count is at most one above the limit, so dropping one entry brings the list back
                // to the limit; which entry goes depends on HashMap iteration order.
                ll.removeLast();
            // there may be more in LDAP than found so far. Report this now
                int webCount = TTAWebservice.getWebtopCount(webFilter);
                int emuCount = TTAWebservice.getEmulatorCount(emuFilter);
                result = new Integer[] { displayLimit , webCount, emuCount};
            }
            // The previous rows are discarded before the new list is installed.
            this.clearObjectList();
            this.setList(ll);
            return result;
    }

        /**
         * Returns the Identity at the given row; the cast holds because the only list set in this
         * class holds Identity objects.
         */
        public Identity getSession(RowKey rk){
                return (Identity)this.getObject(rk);
        }

}
