package com.oracle.sgd.server.passcache;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheLogPolicy;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.services.BaseService;
import com.jalnotor.tta.server.services.ServiceException;

import javax.naming.Binding;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * Listens for config changes to track the primary array role. It also watches user preference
 * containers and queues an audit when a user's PASSCACHE_SCOPE changes.
 */
public class PasscacheManagerService extends BaseService implements ConfigChangeListener {

    private DirContext initialTFNContext;
    private IServerPolicy sp;
    private boolean isConfigChangeListenerRegistered;
    private boolean isManagerServiceRunning;
    // Filter for the naming listener on the user preferences tree
    public static final String LISTEN_SPEC = "(objectclass=container)";
    private static final Long WORK_TIME = 600L;
    private UserPreferenceListener userPrefsChangeListener;
    private EventDirContext userPrefEventCtx;

    @Override
    public void start(IServerPolicy serverPolicy, DirContext iTFNContext) {

        sp = serverPolicy;
        initialTFNContext = iTFNContext;

        //Add config change listener for changes to array admin status.
        if (!isConfigChangeListenerRegistered) {
            try {
                //register for config changes to determine when we are the primary or secondary array machine
                serverPolicy.getServerConfig().addConfigChangeListener(this);

                isConfigChangeListenerRegistered = true;
                PasscacheLogPolicy.POLICY.logAuditServiceStart();

            } catch (ConfigException e) {
                PasscacheLogPolicy.POLICY.logPasscacheException(e);
            }
        }
        try {
            // register a naming event listener to ensure that any pref changes on or under '_service/sco/tta/prefs/' are handled by the
            // passcache service
            userPrefEventCtx = ( EventDirContext )initialTFNContext.lookup(".../_service/sco/tta/prefs/");

            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            userPrefsChangeListener = new UserPreferenceListener();
            userPrefEventCtx.addNamingListener("", LISTEN_SPEC, sc, userPrefsChangeListener);
            isManagerServiceRunning = true;
        } catch (NamingException ex) {
            PasscacheLogPolicy.POLICY.logPasscacheException(ex);
        }
    }

    @Override
    public void shutdownNicely() {
        try {
            // Skipped if start failed before the event context was looked up.
            if (userPrefEventCtx != null) {
                userPrefEventCtx.removeNamingListener(userPrefsChangeListener);
            }
        } catch (NamingException ex) {
            PasscacheLogPolicy.POLICY.logPasscacheException(ex);
        }
        isManagerServiceRunning = false;
        PasscacheLogPolicy.POLICY.logAuditServiceStopped();
    }

    @Override
    public void shutdownNow() {
        try {
            if (userPrefEventCtx != null) {
                userPrefEventCtx.removeNamingListener(userPrefsChangeListener);
            }
        } catch (NamingException ex) {
            PasscacheLogPolicy.POLICY.logPasscacheException(ex);
        }
        isManagerServiceRunning = false;
        PasscacheLogPolicy.POLICY.logAuditServiceStopped();
    }

    public void configChanged(ConfigChangeEvent event) {

        try {
            boolean isPrimary = ArrayAdminUtil.isPrimary(BasicServerPolicy.getBasicServerPolicy().getPeerDNSName());
            // Flips the service only when the running state and the primary role disagree, so
            // repeated config events cause no work.
            if (isManagerServiceRunning && !isPrimary) {
                // no longer the primary array machine - stop the manager service
                PasscacheLogPolicy.POLICY.logManagerServiceNoLongerPrimary();
                shutdownNicely();
            } else if (!isManagerServiceRunning && isPrimary) {
                // now the primary array machine - enable the manager service
                enable(sp, initialTFNContext);
            }
        } catch (ServiceException se) {
            PasscacheLogPolicy.POLICY.logPasscacheException(se);
        } catch (NamingException ne) {
            PasscacheLogPolicy.POLICY.logPasscacheException(ne);
        }
    }
    // ######################## INNER CLASS FOR USER PREFS CHANGE LISTENER ####################################

    class UserPreferenceListener implements ObjectChangeListener {

        SearchResult toSearchResult(Binding arg) {
            return arg instanceof SearchResult ? ( SearchResult )arg : null;
        }

        int getPasscacheScope(SearchResult searchResult) throws NamingException, NumberFormatException {
            int scope = -1;

            if (searchResult == null || searchResult.getAttributes().size() == 0) {
                return scope;
            } else {
                // first check for the passcache_scope attribute
                // although it is not invalid to have no passcache_scope attribute, for the purposes of this handler
                // we don't need to pay it any heed - return -1
                Attribute prefSpecificPasscacheScope = searchResult.getAttributes().get("PASSCACHE_SCOPE");
                if ((prefSpecificPasscacheScope != null) && (prefSpecificPasscacheScope.size() > 0)) {
                    // if there is no value we still need to return -1 - i.e. ignore this attribute
                    Object value = prefSpecificPasscacheScope.get();
                    // A non-numeric value throws NumberFormatException, which objectChanged logs
                    // as an invalid pref scope.
                    return (value != null) ? Integer.parseInt(value.toString()) : -1;
                } else {
                    return -1;
                }
            }
        }

        public void objectChanged(NamingEvent evt) {
            SearchResult newSearchResult = toSearchResult(evt.getNewBinding());
            SearchResult oldSearchResult = toSearchResult(evt.getOldBinding());
            try {

                int newPasscacheScope = getPasscacheScope(newSearchResult);
                // only delegate the work if the passcache scope is explicitly set at this level
                if (newPasscacheScope == -1 || (newPasscacheScope == getPasscacheScope(oldSearchResult))) {
                    // no need to delegate if there's nothing in the pref for us to update
                    // PASSCACHE_SCOPE refers to the NEW scope in the pref
                } else {
                    // Strips the webtopprefs suffix and the quoting from the pref name to get the
                    // user's fully qualified name.
                    String fqName = newSearchResult.getName().replace("/webtopprefs", "").replace("\"", "");
                    PasscacheAuditAction pa = new PasscacheAuditAction(fqName);
                    // The action is its own work key, so each change queues its own job.
                    ServerPolicy.getServerPolicy().getPendingWork().addWork(pa, pa, WORK_TIME);

                    AuditPasscacheLogPolicy.POLICY.profileChange(
                            fqName,
                            ".../_service/sco/tta/prefs/",
                            evt.getChangeInfo(),
                            oldSearchResult,
                            newSearchResult);
                }
            } catch (NumberFormatException nfe) {
                PasscacheLogPolicy.POLICY.invalidPasscachePrefScope(oldSearchResult, newSearchResult);
            } catch (NamingException ne) {
                PasscacheLogPolicy.POLICY.failedToProcessPasscachePrefChange(oldSearchResult, newSearchResult, ne);
            }
        }

        public void namingExceptionThrown(NamingExceptionEvent evt) {
            PasscacheLogPolicy.POLICY.logPasscacheException(evt.getException());
        }
    } // class UserPreferenceListener
}
