package com.oracle.sgd.server.passcache;

import com.jalnotor.cid.event.PendingWork;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheLogPolicy;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.ILoginHandler;
import com.jalnotor.tta.server.login.ILogoutHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * Login and logout handler that queues delayed passcache writes and removals. Its properties are
 * bean settings, and determineScope is shared with the refresh and create jobs.
 */
public class PasscacheLifecycleHandler extends JServerComponentBean implements ILoginHandler, ILogoutHandler {
    private static final long serialVersionUID = 1470112852954406565L;

    // some well known attributes
    private String[] PROP_UIDS = {"uid", "sAMAccountName"};

    /**
     * Delay handed to PendingWork for both create and remove jobs.
     */
    private long PROP_PC_WORK_DELAY = 600L;

    private String ENS_TFN_NAME = ".../_ens";

    private String ENS_SEARCH_FILTER = "(&(objectclass=SCOTTAAuxhost)(scottadnsname={0}))";

    private String ARRAY_TFN_NAME = ".../_array";

    private Name entryRootName;

    private boolean searchingEns = true;
    private boolean alwaysDoHostObjects;

    public PasscacheLifecycleHandler() {

        try {

            entryRootName = new CompositeName();
            entryRootName.add("_service");
            entryRootName.add("sco");
            entryRootName.add("tta");
            entryRootName.add("passcache");

        } catch (InvalidNameException e) {

            // If this fails, entryRootName stays null and getEntryRootName would throw until the
            // setter is used.
            PasscacheLogPolicy.POLICY.logPasscacheException(e);
        }
    }

    public void initialiseBean(Reference ref, Name name, Context context) throws NamingException {
        super.initialiseBean(ref, name, context);
    }

    public String getEntryRootName() {
        return entryRootName.toString();
    }

    public void setEntryRootName(String entryRootName) throws NamingException {
        this.entryRootName = new CompositeName(entryRootName);
    }

    public boolean isSearchingEns() {
        return searchingEns;
    }

    public void setSearchingEns(boolean searchingEns) {
        this.searchingEns = searchingEns;
    }

    public boolean isAlwaysDoHostObjects() {
        return alwaysDoHostObjects;
    }

    public void setAlwaysDoHostObjects(boolean alwaysDoHostObjects) {
        this.alwaysDoHostObjects = alwaysDoHostObjects;
    }

    public String[] getPropUids() {
        return PROP_UIDS;
    }

    public void setPropUids(String[] PROP_UIDS) {
        // An empty array is ignored, so there is always at least one attribute to look for. A null
        // array throws.
        if (PROP_UIDS.length != 0)
            this.PROP_UIDS = PROP_UIDS;
    }

    public String getEnsTfnName() {
        return ENS_TFN_NAME;
    }

    public void setEnsTfnName(String ENS_TFN_NAME) {
        this.ENS_TFN_NAME = ENS_TFN_NAME;
    }

    public String getEnsSearchFilter() {
        return ENS_SEARCH_FILTER;
    }

    public void setEnsSearchFilter(String ENS_SEARCH_FILTER) {
        this.ENS_SEARCH_FILTER = ENS_SEARCH_FILTER;
    }

    public String getArrayTfnName() {
        return ARRAY_TFN_NAME;
    }

    public void setArrayTfnName(String ARRAY_TFN_NAME) {
        this.ARRAY_TFN_NAME = ARRAY_TFN_NAME;
    }

    public long getPropPcWorkDelay() {
        return PROP_PC_WORK_DELAY;
    }

    public void setPropPcWorkDelay(long PROP_PC_WORK_DELAY) {
        this.PROP_PC_WORK_DELAY = PROP_PC_WORK_DELAY;
    }

    public void login(DirContext dirContext, ILoginCtx loginCtx, Candidate candidate, IServerPolicy sp) {

        // peer connections don't touch the passcache
        if (loginCtx.getConnectionInformation().isPeerConnection()) {
            return;
        }

        if (!loginCtx.getCachePassword())
            return;

        // A value of 0 for this component setting turns off caching at login.
        if (sp.getServerConfig().getIntValue("cachepasswordloginhandler", "lorranix.config.components") == 0) {
            return;
        }

        try {
            // Resolves the wrapper context to the real one so the job can use it after login has
            // finished.
            DirContext realDirContext = (DirContext) dirContext.lookup("");
            final PendingWork work = sp.getPendingWork();
            // generate a unique key to identify the work
            final Object id = new Object();
            // ensure the work is run once the login response has been sent
            loginCtx.addPostResponseWork(new Runnable() {

                // After the response is sent, this runs the queued job straight away instead of
                // waiting for the delay.
                public void run() {

                    work.runWork(id);
                }
            });

            work.addWork(id, new PasscacheCreate(
                    realDirContext,
                    loginCtx.getCredentialType(),
                    loginCtx.getCredentialValue(),
                    candidate),
                         PROP_PC_WORK_DELAY);

        } catch (NamingException e) {

            PasscacheLogPolicy.POLICY.logPasscacheException(e);
        }
    }

    public void logout(DirContext dirContext, String name, IConnectionInformation ctx, IServerPolicy sp) {
        // Object identifying the work that needs to be done;
        Object id = new Object();
        // add the work with a delay
        sp.getPendingWork().addWork(
                id,
                new PasscacheRemove(dirContext, name, sp),
                PROP_PC_WORK_DELAY);
    }

    public void disconnect(DirContext dirContext, String name, IConnectionInformation ctx, IServerPolicy sp) {
        if (sp.isAuditPasscacheOnDisconnect()) {
            logout(dirContext, name, ctx, sp);
        }
    }

    /**
     * Find the configured scope for the user. If there is no scope under the user object entry or if we are unable to find the user entry or
     * there is a failure communicating with the Object Store then we return the scope under the server policy.
     *
     * @param fqName the fully qualified name of the user
     * @return the passcache scope
     */
    public static int determineScope(String fqName) {
        // -1 means not found; it is replaced by the server default.
        int scope = -1;

        try {
            IServerPolicy sp = ServerPolicy.getServerPolicy();
            DirContext ctx = sp.getInitialTFNContext();
            scope = determineScope(ctx, fqName, sp);
        } catch (NamingException e) {
            Logger.getLogger(PasscacheLifecycleHandler.class.getName()).log(Level.FINE, null, e);
        } catch (ConfigException e) {
            Logger.getLogger(PasscacheLifecycleHandler.class.getName()).log(Level.FINE, null, e);
        }

        if (scope == -1) {
            scope = ServerPolicy.getServerPolicy().getDefaultPasscacheScope();
        }

        return scope;
    }

    /**
     * Works out the scope for one user. Default 1 is final. Otherwise the last valid
     * PASSCACHE_SCOPE in the user's prefs is used, where prefs of 0 cannot narrow a default of 2.
     * For example, default 2 with prefs 0 gives 2, and default 2 with prefs 3 gives 3.
     */
    public static int determineScope(DirContext dirContext, String fqName, IServerPolicy sp) {
        int defaultPasscacheScope = sp.getDefaultPasscacheScope();
        int prefsPasscacheScope = -1;
        // a default scope of 1 is returned as is
        if (defaultPasscacheScope == 1) return defaultPasscacheScope;

        NamingEnumeration<SearchResult> scopeSearch = null;
        try {
            Name prefNameCompositeName = new CompositeName(".../_service/sco/tta/prefs");
            prefNameCompositeName.add(fqName);
            scopeSearch = dirContext.search(prefNameCompositeName, null);
            while (scopeSearch.hasMore()) {
                SearchResult sr = scopeSearch.next();
                Attributes resultAttrs = sr.getAttributes();
                Attribute prefSpecificPasscacheScope = resultAttrs.get("PASSCACHE_SCOPE");
                if (prefSpecificPasscacheScope == null) {
                    continue;
                } else {
                    // A non-numeric value throws NumberFormatException, which falls back to the default scope.
                    prefsPasscacheScope = Integer.valueOf(prefSpecificPasscacheScope.get().toString());
                }
            }// while(scopeSearch.hasMore())

            // if passcache scope does not match valid set then fall back to the default scope
            prefsPasscacheScope =
            PasscacheConstants.VALID_SCOPES.contains(prefsPasscacheScope) ? prefsPasscacheScope : -1;
        } catch (NamingException e) {
            // failures fall back to the default scope
        } catch (NumberFormatException e) {
            prefsPasscacheScope = -1;
        } finally {
            if (scopeSearch != null) {
                try {
                    scopeSearch.close();
                } catch (NamingException e) {
                    // nothing more to release
                }
            }
        }

        // if no scope is defined in the prefs, fall back to the default server scope;
        // otherwise the default scope decides whether the prefs scope applies
        int scope = defaultPasscacheScope;
        if ((prefsPasscacheScope == defaultPasscacheScope) || (prefsPasscacheScope == -1)) {
            scope = defaultPasscacheScope;
        } else {
            if (defaultPasscacheScope == 2) {
                scope =
                (prefsPasscacheScope == 0) ? defaultPasscacheScope : prefsPasscacheScope;
            } else if (defaultPasscacheScope == 0) {
                scope = prefsPasscacheScope;
            }
        } // any other default scope is kept
        return scope;
    }
}
