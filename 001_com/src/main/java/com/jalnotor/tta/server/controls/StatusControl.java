package com.jalnotor.tta.server.controls;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.cid.common.RunnableTask;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.exec.ObjectServerControl;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.JServer;
import com.jalnotor.tta.server.sessions.ApplicationSessionObject;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Status for a peer server in the array.
 *
 */
public class StatusControl implements ObjectServerControl, Serializable {

    private static final long serialVersionUID = 7832321679790101599L;

    /**
     * Object classes searched by default; each entry pairs by index with the attribute list in
     * DEFAULT_SEARCH_ATTRS.
     */
    private static final String[] DEFAULT_SEARCH_OBJTYPES = {
        "scottawebtopsession",
        "scottaapplicationsession"
    };

    /**
     * Attributes counted per object class, e.g. scottasessionsecurity values for webtop sessions.
     */
    private static final String[][] DEFAULT_SEARCH_ATTRS = {
        { "scottasessionsecurity" },
        { "scottapename" }
    };

    public Procedure getProcedure(String name, Attributes controls, Hashtable environment) {
        // Recognised names are summary, summarysessions3.20 and summarylocalsessions3.20; any
        // other name returns this control, whose execute only reports the bean name.
        if (name.equals("summary")) {
            /*
             * Server status and array authority only; session information
             * is not included.
             */
            return new Procedure() {
                public Object execute() throws Exception {
                    StatusResultImpl result = new StatusResultImpl();
                    addBasicInfo(result);
                    result.setStatusResultType(name);
                    return result;
                }
            };
        }
        else if (name.equals("summarysessions3.20")) {
            /* Get server status and session information found under the views tree.
             */
            return new Procedure() {
                public Object execute() throws Exception {
                    StatusResultImpl result = new StatusResultImpl();
                    addBasicInfo(result);
                    addSessionsInfo( result, ".../_service/sco/tta/views", true,
                            null, null );
                    result.setStatusResultType(name);
                    return result;
                }
            };
        }
        else if (name.equals("summarylocalsessions3.20")) {
            /* Get server status and only local session information. 
             */
            return new Procedure() {
                public Object execute() throws Exception {
                    StatusResultImpl result = new StatusResultImpl();
                    addBasicInfo(result);
                    addLocalSessionsInfo(result );
                    result.setStatusResultType(name);
                    return result;
                }
            };
        }

        return this;
    }

    void addSessionsInfo( final StatusResultImpl result, final String root, 
            final boolean useSub,
            final String[] search_objtypes,
            final String[][] search_attrs )
    throws NamingException {
        // Null arguments fall back to the defaults; the two arrays must have equal length because
        // they are walked in step.
        String[] sopts = search_objtypes != null ? search_objtypes
                : DEFAULT_SEARCH_OBJTYPES;

        String[][] sattrs = search_attrs != null ? search_attrs
                : DEFAULT_SEARCH_ATTRS;

        if ( sopts.length != sattrs.length ) {
            throw new IllegalArgumentException();
        }

        final String[] fobjectTypes = sopts;
        final String[][] fattrs = sattrs;

        /*
         * Signalled by the task once the search is done, whether it
         * succeeded or recorded a naming exception.
         */
        final Object notifier = new Object();
        final boolean[] done = new boolean[1];

        // Creating a new runnable so that this thread can wait until the service sessions have been found.
        RunnableTask task = new RunnableTask() {
            public void run() {
                IServerPolicy policy = ServerPolicy.getServerPolicy();
                try {
                    DirContext srvctx;
                    try {
                        srvctx = (DirContext) policy.getInitialTFNContext().lookup(root);

                        for ( int i = 0; i < fobjectTypes.length; ++i ) {
                            searchSessions( srvctx, useSub,
                                    fobjectTypes[i], fattrs[i], result );
                        }
                    } catch ( ConfigException cfgex ) {
                        // A configuration failure is reported as a naming exception so the catch
                        // below records it against the object types.
                        if (cfgex.getRootCause() instanceof NamingException) {
                            throw (NamingException) cfgex.getRootCause();
                        } else {
                            NamingException namingException = new NamingException();
                            namingException.setRootCause(cfgex);
                            throw namingException;
                        }
                    }
                } catch (final NamingException e) {
                    // A search failure is stored in the result rather than thrown, so callers see
                    // it when they read the counts for those types.
                    result.recordNamingException( fobjectTypes, e );
                } finally {
                    // The notify must run on every path out of the task, or the waiting thread stays
                    // blocked.
                    synchronized (notifier) {
                        done[0] = true;
                        notifier.notify();
                    }
                }
            }
        };

        /*
         * Run the search on the PEER task runner and wait until it is done.
         */
        synchronized ( notifier ) {
            JServer.getServerTask().getTaskRunner("PEER").runTask( task, "P1", true);
            try {
                // Wait until the task marks the search done; a spurious wakeup waits again.
                while ( !done[0] ) {
                    notifier.wait();
                }
            } catch ( InterruptedException ex ) {
                // An interrupt is recorded as an InterruptedNamingException for every searched
                // type instead of being thrown.
                NamingException exout = new InterruptedNamingException();
                exout.setRootCause(ex);
                result.recordNamingException( fobjectTypes, exout );
            }
        }
    }


    /** Add the statistics for any sessions being served locally. This uses
     * the session model directly instead of searching the directory.
     * 
     * @param result 
     */
    void addLocalSessionsInfo( final StatusResultImpl result ) {
        /*
         * Signalled by the task once the local sessions have been counted.
         */
        final Object notifier = new Object();
        final boolean[] done = new boolean[1];

        RunnableTask task = new RunnableTask() {
            public void run() {
                try {
                    for (int i = 0; i < DEFAULT_SEARCH_OBJTYPES.length; ++i) {
                        searchLocalSessions(DEFAULT_SEARCH_OBJTYPES[i],
                                DEFAULT_SEARCH_ATTRS[i], result );
                    }
                } finally {
                    // Signalled once counting ends, even on failure; the caller holds this lock until it
                    // waits, so the notice is not lost.
                    synchronized (notifier) {
                        done[0] = true;
                        notifier.notify();
                    }
                }
            }
        };

        // Creating a new runnable so that this thread can wait until the local sessions have been found.
        synchronized (notifier) {
            JServer.getServerTask().getTaskRunner("PEER").runTask( task, "P2", true);
            try {
                // A spurious wakeup waits again until the task marks the counting done.
                while ( !done[0] ) {
                    notifier.wait();
                }
            } catch (final InterruptedException e) {
                NamingException exout = new InterruptedNamingException();
                exout.setRootCause(e);
                result.recordNamingException( DEFAULT_SEARCH_OBJTYPES, exout );
            }
        }
    }

    void searchSessions( DirContext srvctx, boolean useSub,
            String objectType, String[] attr,
            StatusResultImpl result )
    throws NamingException {
        /*
         * Counts the sessions with the given object class and, for each
         * requested attribute, how many sessions carry each distinct value,
         * mapping the value to its count in a Hashtable.
         */

        /*
         * Do the search to find all of the matching sessions. 
         */
        String searchFilter = "(objectclass={0})";
        // The type is passed as a filter argument, so special characters in it are escaped by the
        // directory search.
        Object args[] = new Object[] { objectType };

        SearchControls ctrls = new SearchControls();
        if ( useSub ) {
            ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        } else {
            ctrls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }
        // Only the counted attributes are fetched for each entry.
        ctrls.setReturningAttributes(attr);

        NamingEnumeration entries = srvctx.search( "", searchFilter, args, ctrls );

        /*
         * Iterate over all the results to find the session types and value
         * counts.
         */
        Hashtable table = new Hashtable();
        int count = 0;
        try {
        while ( entries.hasMore() ) {
            SearchResult sr = (SearchResult) entries.next();
            ++count;

            /* Iterate over all of the desired attributes. */
            for ( int i = 0; i < attr.length; ++i ) {
                // Get the attribute out of the SearchResult
                Attribute attribute = sr.getAttributes().get(attr[i]);
                String name;
                if ( attribute == null ) {
                    // Entries without the attribute are counted under "unknown".
                    name = "unknown";
                } else {
                    name = String.valueOf(attribute.get());
                }

                // Counts are held in one-element int arrays so they can be incremented in place;
                // e.g. three entries with value "ssl" leave {3} under "ssl".
                int[] cnum = (int[]) table.get( name );
                if ( cnum == null ) {
                    table.put( name, new int[] { 1 } );
                } else {
                    ++cnum[0];
                }
            }
        }
        } finally {
            entries.close();
        }

        /*
         * Enter the results. 
         */
        synchronized (result) {
            result.putSessionsCount(objectType, count);
            result.putSessionsTypes(objectType, table);
        }
    }


    /** Get the count and types for locally served sessions.
     * This reads the session models instead of searching the directory.
     * 
     * @param objectType
     * @param attr
     * @param result
     */
    void searchLocalSessions( String objectType, String[] attr,
            StatusResultImpl result ) {
        Hashtable table = new Hashtable();
        int count = 0;
        // Only the two default object types are known here; any other type records a count of zero
        // and an empty table.
        if ( objectType.equals( "scottawebtopsession" ) ) {
            WebtopSessionModel wmodel = (WebtopSessionModel) WebtopSessionModel.getInstance();
            for ( Enumeration e = wmodel.listSessions(); e.hasMoreElements(); ) {
                WebtopSessionObject sess = (WebtopSessionObject) e.nextElement();
                ++count;

                /* Iterate over all of the desired attributes. */
                for ( int i = 0; i < attr.length; ++i ) {
                    String name;
                    // Only scottasessionsecurity is counted for webtop sessions; other attribute
                    // names are ignored.
                    if ( attr[i].equals( "scottasessionsecurity" ) ) {
                        name = sess.getConnectionSecurity();
                        if ( name == null ) {
                            name = "unknown";
                        }
                        int[] cnum = (int[]) table.get(name);
                        if ( cnum == null ) {
                            table.put(name, new int[] { 1 });
                        } else {
                            ++cnum[0];
                        }
                    }
                }
            }
        }
        else if ( objectType.equals( "scottaapplicationsession" ) ) {
            EmulatorSessionModel smodel = (EmulatorSessionModel) EmulatorSessionModel.getInstance();
            for ( Enumeration e = smodel.listSessions(); e.hasMoreElements(); ) {
                Object sessobj = e.nextElement();
                // Non-application sessions in the emulator model are skipped and not counted.
                if ( sessobj instanceof ApplicationSessionObject ) {
                    ApplicationSessionObject sess = (ApplicationSessionObject)sessobj;
                    ++count;

                    /* Iterate over all of the desired attributes. */
                    for ( int i = 0; i < attr.length; ++i ) {
                        String name;
                        if ( attr[i].equals( "scottapename" ) ) {
                            name = sess.getPEName();
                            if ( name == null ) {
                                name = "unknown";
                            }
                            int[] cnum = (int[]) table.get(name);
                            if ( cnum == null ) {
                                table.put(name, new int[] { 1 });
                            } else {
                                ++cnum[0];
                            }
                        }
                    }
                }
            }
        }

        /*
         * Enter the results. 
         */
        synchronized (result) {
            result.putSessionsCount( objectType, count);
            result.putSessionsTypes( objectType, table);
        }
    }

    void addBasicInfo( StatusResultImpl result )
    throws NamingException {
        // Fresh tables must be set before any session info is added, or the put methods fail on
        // null tables.
        result.setSessionsCount(new Hashtable());
        result.setSessionsTypesTable(new Hashtable());
        IServerPolicy policy = ServerPolicy.getServerPolicy();

        DirContext srvctx;
        try {
            srvctx = policy.getInitialTFNContext();
        } catch ( ConfigException cfgex ) {
            if (cfgex.getRootCause() instanceof NamingException) {
                throw (NamingException) cfgex.getRootCause();
            } else {
                NamingException namingException = new NamingException();
                namingException.setRootCause(cfgex);
                throw namingException;
            }
        }

        /* Look up the server status and take a snapshot of the array authority.
         */
        result.setServerStatus(srvctx.lookup(".../_dns/" + policy.getPeerDNSName() + "/_service/sco/tta/status/server"));
        // The authority is copied into a serializable snapshot so the result can be returned as an
        // object.
        result.setArrayAuthority( new StashedArrayAuthority( srvctx ) );
    }

    public Object execute() throws Exception {
        return new BasicAttributes("bean", "Status");
    }
}
