/*
 * Keeps an in-memory map from launch host and user name to printer names, built from session
 * entries in a directory and kept current by naming-event listeners. The constructor looks up the
 * views context and registers TableListener for changes to matching session entries. It then
 * registers a config listener and runs initialise to load the sessions that already exist. A
 * session's printer is stored with no expiry while the session is present and is given an expiry
 * when the session goes away, so get returns a printer only while exactly one is live for that
 * host and user. The table is a Hashtable from host key to a Hashtable from user to Entry; host
 * aliases share one inner table, and the methods that touch the table synchronize on the instance.
 */
package com.jalnotor.tta.server.printing;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.EnhancedConfigListener;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

public class NameMapImpl
    implements
        NameMap {
    

    private static final long serialVersionUID = 8780225924041553604L;
    private static final String ATT_NAME =
        "lorranix-config-security-namemap-timeout";


    /**
     * Event-capable context holding the session entries; TableListener is registered on it and
     * initialise searches its _app subtree.
     */
    transient EventDirContext views;
    /**
     * Root context from which views is looked up, and through which host names are resolved to
     * full names and their attributes read.
     */
    transient DirContext tfnCtx;

    // server name (String) -> (user name (String) -> Entry)
    Hashtable table;

    /**
     * Subtree search with no count or time limit (0 means none), returning only the three session
     * attributes and not the bound objects.
     */
    static final SearchControls CONTROLS =
        new SearchControls(
            SearchControls.SUBTREE_SCOPE,
            0,
            0,
            new String[]{
                "scottasessionusername",
                "scottasessionlaunchhostname",
                "scottasessionowner"},
            false,
            false);
    /**
     * JNDI substitutes FILTERARGS into the {n} slots, so the filter matches objects of the session
     * class that have all three attributes present.
     */
    static final String FILTER = "(&(objectclass={0})({1}=*)({2}=*)({3}=*))";
    static final Object[] FILTERARGS =
        new Object[]{
            "scottaapplicationsession",
            "scottasessionusername",
            "scottasessionlaunchhostname",
            "scottasessionowner"};


    /**
     * Null when construction fell back to ConfigListener.
     */
    private final transient MyEnhancedConfigListener m_Listener;

    /**
     * The passed context is resolved with lookup("") and cast to DirContext. The listener is
     * registered before the initial load, so sessions added during the load still reach the table
     * through events.
     */
    public NameMapImpl(Context tfnCtx) throws NamingException, ConfigException {
        this.tfnCtx = (DirContext) tfnCtx.lookup("");
        views =
            (EventDirContext) this.tfnCtx.lookup(
                ".../_service/sco/tta/views");
        table = new Hashtable();

        views.addNamingListener(
            "",
            FILTER,
            FILTERARGS,
            CONTROLS,
            new TableListener());
        // If the directory-backed config listener cannot be built, a plain change listener on the
        // server config is added instead.
        MyEnhancedConfigListener listener = null;
        try {
            listener =
                new MyEnhancedConfigListener(
                    ServerPolicy.getServerPolicy().getInitialTFNContext());
        } catch (NamingException realNamingException) {
            ServerPolicy.getServerPolicy().getServerConfig()
                .addConfigChangeListener(new ConfigListener());
        }

        m_Listener = listener;

        initialise();
    }

    /**
     * Keys are compared in lower case, so the server name and the user are matched without regard
     * to case. The Entry ignores its name argument; its answer depends only on how many of its
     * printers are unexpired.
     */
    public synchronized Name get(Name name, String user)
        throws NameMappingException {
        Hashtable ttlBySvrForUser =
            (Hashtable) table.get(name.toString().toLowerCase());
        if (ttlBySvrForUser == null)
            throw new NoServerMapException(name.toString());
        NameMap uMap = (NameMap) ttlBySvrForUser.get(user.toLowerCase());
        if (uMap == null)
            throw new NoUserMapException(user.toLowerCase());
        try {
            return uMap.get(name, user);
        } catch (NameNotMappedException e) {
            // Once every printer for this user has expired, the user's entry is dropped, so later
            // calls fail with NoUserMapException.
            ttlBySvrForUser.remove(user.toLowerCase());
            throw e;
        }
    }


    public String toString() {
        StringWriter strWtr = new StringWriter();
        try {
            this.dump(strWtr);
        } catch (IOException bigBadPants) {
            // won't happen
        }
        return strWtr.toString();
    }

    /**
     * Writes each user@server pair with its live printers and their expiry times. Aliases share
     * one user table, so the same users are listed again under each alias key.
     */
    public synchronized void dump(Writer wtr) throws IOException {
        PrintWriter prWtr = new PrintWriter(wtr);

        for (Enumeration ents = table.keys(); ents.hasMoreElements();) {
            String server = (String) ents.nextElement();
            Hashtable ttlByUser = (Hashtable) table.get(server);
            for (Enumeration users = ttlByUser.keys();
                users.hasMoreElements();
                ) {
                String user = (String) users.nextElement();
                Entry mapping = (Entry) ttlByUser.get(user);
                Name name;
                try {
                    // Called only to classify the entry: expired entries are skipped, and
                    // ambiguous ones are flagged but still listed.
                    mapping.get(null, user);
                    prWtr.print(user);
                    prWtr.print("@");
                    prWtr.println(server);
                } catch (NameNotMappedException NNMe) {
                    continue;
                } catch (AmbiguousMappingException AMBe) {
                    prWtr.print(user);
                    prWtr.print("@");
                    prWtr.println(server);
                    prWtr.println(" (AMBIGUOUS)");
                } catch (NameMappingException NMEe) {
                    continue;
                }
                for (Enumeration ments = mapping.getAll();
                    ments.hasMoreElements();
                    ) {
                    name = (Name) ments.nextElement();
                    prWtr.print(" -> ");
                    prWtr.println(name);
                    // Long.MAX_VALUE marks a printer whose session is still present, so no expiry
                    // is printed for it.
                    long timeout = mapping.getTimeout(name);
                    if (timeout != Long.MAX_VALUE) {
                        prWtr.print("   (expires ");
                        prWtr.print(new Date(timeout));
                        prWtr.println(")");
                    }
                }
                prWtr.println();
            }
        }
    }

    /**
     * Rebuilds the table from a fresh search, keeping entries whose sessions still exist.
     */
    synchronized void initialise() {
        // Every current entry is first capped to expire one timeout from now. The search below
        // then resets to no expiry those still backed by a session, so only vanished sessions age
        // out. For example, if getTimeoutValue returns 60000, an unmatched entry expires 60000 ms
        // after this call.
        setTimeouts(System.currentTimeMillis() + getTimeoutValue());
        try {
            SearchResult result;
            for (NamingEnumeration ents = views.search("_app", FILTER, FILTERARGS, CONTROLS);
                ents.hasMore();
                ) {
                result = (SearchResult) ents.next();
                // Each result is keyed by its launch host under .../_dns, with the owner as the
                // printer name.
                addEntry(
                    new CompositeName(".../_dns").add(
                        result
                            .getAttributes()
                            .get("scottasessionlaunchhostname")
                            .get()
                            .toString()),
                    result
                        .getAttributes()
                        .get("scottasessionusername")
                        .get()
                        .toString(),
                    new CompositeName(
                        result
                            .getAttributes()
                            .get("scottasessionowner")
                            .get()
                            .toString()));
            }
        } catch (NameNotFoundException oneOfTheComponentsDoesntExist) {
            // no sessions to load
        } catch (NamingException PRBL) {
            // the search failed; the listeners will pick up later changes
        }
    }

    /**
     * Only lowers expiries: an Entry whose expiry is already earlier keeps it, and infinite
     * expiries become the given time.
     */
    synchronized void setTimeouts(long timeout) {
        Enumeration usersByServer = table.elements();
        Enumeration users;
        while (usersByServer.hasMoreElements()) {
            users = ((Hashtable) usersByServer.nextElement()).elements();
            while (users.hasMoreElements()) {
                ((Entry) users.nextElement()).setTimeout(timeout);
            }
        }
    }

    /**
     * The policy value times 1000, used as a millisecond offset from currentTimeMillis; 30 gives
     * 30000.
     */
    long getTimeoutValue() {
        return (ServerPolicy.getServerPolicy().getNameMapTimeout()) * 1000;
    }

    /**
     * Records that this user's sessions from this host print to the given printer and clears any
     * pending expiry for that printer.
     */
    synchronized void addEntry(Name launch, String user, Name printer) {
        
        // An empty host component gives no usable key.
        if (launch.get(launch.size() - 1).length() == 0)
            return;  // can't do anything with it
        
        try {
            // The host is resolved to its full name in the namespace, which replaces the last
            // component. If the lookup fails, the name is kept as given.
            String fqn =
                    ((Context) tfnCtx.lookup(launch)).getNameInNamespace();
            launch =
                launch.getPrefix(launch.size() - 1).add(fqn);
        } catch (NamingException e) {
        }
        Hashtable users = (Hashtable) table.get(launch.toString().toLowerCase());
        if (users == null) {
            // Aliases are registered only the first time a host key is seen; later calls for the
            // same key reuse the existing user table.
            table.put(launch.toString().toLowerCase(), users = new Hashtable());
            
            // if it's a hostname, then let's try and flesh out some of the 
            // aliases
            try {
                // Each NamingException in this block only ends alias registration early; the host
                // key itself is already stored.
                Attributes atts = tfnCtx.getAttributes(launch);
                String dc = null;
                NamingEnumeration ipAddresses;
                Attribute dcAtt = atts.get("domaincomponent");
                if (dcAtt == null)
                    dcAtt = atts.get("dc");
                if (dcAtt == null) {
                    throw new NamingException("Can't do this");
                }
                dc = (String.valueOf(dcAtt.get())).toLowerCase();
                if (dc.length() == 0)
                    throw new NamingException("Can't do this");
                Name domName =
                    launch.getPrefix(launch.size() - 1);
                domName.add(dc);
                String domain = domName.toString().toLowerCase();
                // also register the host's IP addresses as aliases
                Hashtable oldEntry;
                // The domain-component alias replaces any table stored under that key, so two
                // hosts with the same dc value leave the key pointing at whichever host was added
                // last.
                if (!domain.equals(launch.toString().toLowerCase())
                    && (oldEntry = (Hashtable) table.put(domain, users)) != null) {
                    // an existing alias is replaced
                }
                // If ipHostNumber is absent there are no IP aliases to register.
                Attribute ipAtt = atts.get("ipHostNumber");
                if (ipAtt == null)
                    throw new NamingException("Can't do this");
                ipAddresses = ipAtt.getAll();
                while (ipAddresses.hasMore()) {
                    // IP aliases are .../_dns/ plus the address, taken as returned without
                    // lower-casing. Like the dc alias, they overwrite any table already stored
                    // under that key.
                    String ip = ".../_dns/" + ipAddresses.next();
                    if (!ip.equals(launch.toString().toLowerCase())
                        && !ip.equals(domain)
                        && (oldEntry = (Hashtable) table.put(ip, users)) != null) {
                        // an existing alias is replaced
                    }
                }
            } catch (NamingException e) {
                // swallow anything that might be thrown from here
            }
        }
        Entry ment;
        String luser = user.toLowerCase();

        // A new user gets a single-printer Entry with no expiry. For an existing user,
        // resetTimeout adds or revives the printer, which can leave the entry ambiguous.
        if ((ment = (Entry) users.get(luser)) == null)
            users.put(luser, new Entry(printer));
        else
            ment.resetTimeout(printer);
    }

    /**
     * Does not delete: the printer is given an expiry one timeout from now, so a session that
     * reappears before then is revived by addEntry. Unknown hosts or users are ignored.
     */
    synchronized void removeEntry(Name launch, String user, Name printer) {
        try {
            String fqn =
                    ((Context) tfnCtx.lookup(launch)).getNameInNamespace();
            launch =
                launch.getPrefix(launch.size() - 1).add(fqn);
        } catch (NamingException e) {
            LogEvent evt = PrintLogPolicy.POLICY.handleErrorEvent();
            if (evt.test()) {
                evt.log(PrintLogPolicy.POLICY.handleErrorMessage(
                                                 "<removeEntry>",
                                                 e));
            }
        }
        Hashtable users = (Hashtable) table.get(launch.toString().toLowerCase());
        if (users == null)
            return;
        Entry ment = (Entry) users.get(user.toLowerCase());
        if (ment == null)
            return;
        ment.setTimeout(printer, System.currentTimeMillis() + getTimeoutValue());
    }
    

    /**
     * Receives add, change and remove events for session entries matching FILTER under views and
     * forwards them to the outer addEntry and removeEntry.
     */
    class TableListener
        implements NamespaceChangeListener, ObjectChangeListener {


        /**
         * Re-registers this listener on the context that reported the error, then reloads the
         * whole table. A failed re-registration is ignored, and the reload still runs.
         */
        public void namingExceptionThrown(NamingExceptionEvent evt) {
            // attempt to recover by re-registering the listener and
            // reloading the mapping table

            EventDirContext eCtx = (EventDirContext) evt.getEventContext();
            synchronized (eCtx) {
                try {
                    eCtx.addNamingListener(
                        "",
                        FILTER,
                        FILTERARGS,
                        CONTROLS,
                        this);
                } catch (NamingException e) {
                    // if we're here, then we're not really recovering this
                    // whole namingexceptionthrown business.
                }
            } // synchronized
            initialise();
        }

        public void objectAdded(NamingEvent evt) {
            addEntry(evt);
        }

        public void objectChanged(NamingEvent evt) {
            addEntry(evt);
        }

        /**
         * Renames leave the table unchanged.
         */
        public void objectRenamed(NamingEvent evt) {
        }

        /**
         * Reads the old binding's attributes. A binding that is not a SearchResult, or one missing
         * an attribute, is dropped silently by the catches below.
         */
        public void objectRemoved(NamingEvent evt) {
            SearchResult result = null;
            try {
                result = (SearchResult) evt.getOldBinding();
                String launchHostName = result
                    .getAttributes()
                    .get("scottasessionlaunchhostname")
                    .get()
                    .toString();
                String userName = result.getAttributes().get(
                    "scottasessionusername").get().toString();
                String owner = result.getAttributes().get(
                    "scottasessionowner").get().toString();

                // As in addEntry, an empty launch host cannot be keyed.
                if (launchHostName.length() == 0)
                    return;
                removeEntry(new CompositeName(".../_dns").add(launchHostName),
                            userName,
                            new CompositeName(owner));
            } catch (ClassCastException e) {
            } catch (NullPointerException f) {
            } catch (NamingException g) {
            }
        }

        /**
         * Same extraction as objectRemoved but from the new binding; adds and changes both revive
         * or add the printer.
         */
        void addEntry(NamingEvent evt) {
            SearchResult result = null;
            try {
                result = (SearchResult) evt.getNewBinding();
                String launchHostName = result
                    .getAttributes()
                    .get("scottasessionlaunchhostname")
                    .get()
                    .toString();
                String userName = result.getAttributes().get(
                    "scottasessionusername").get().toString();
                String owner = result.getAttributes().get(
                    "scottasessionowner").get().toString();

                NameMapImpl.this.addEntry(new CompositeName(".../_dns").add(launchHostName),
                              userName,
                              new CompositeName(owner));
            } catch (ClassCastException e) {
            } catch (NullPointerException f) {
            } catch (NamingException g) {
            }
        }
    }

    /**
     * Fallback used when the directory config listener cannot be created. It reloads only when the
     * policy timeout differs from the value it last saw. Because setTimeouts only lowers expiries,
     * a longer timeout does not extend entries that already have one.
     */
    class ConfigListener
        implements ConfigChangeListener {
        long timeout = NameMapImpl.this.getTimeoutValue();


        public synchronized void configChanged(ConfigChangeEvent evt) {
            long nt = NameMapImpl.this.getTimeoutValue();
            if (timeout != nt) {
                timeout = nt;
                NameMapImpl.this.initialise();
            }
        }
    }

    // This entire thing just tries to make sure that we send the jobs to the 
    // right place, based on whatever hints we have handy regarding where the 
    // job is coming from, and where it may or may not be going.
    
    static class Entry
        implements
            NameMap {

        private static final long serialVersionUID = -6029305568007065068L;
        static final long INFINITE_TIMEOUT = Long.MAX_VALUE;
        /**
         * Holds either one printer in name and timeout, with names and timeouts null, or several
         * printers in names and timeouts, whose elements pair up by index while name is null.
         * prune returns a list of one to the single form.
         */
        Vector names;
        Vector timeouts;
        Name name;
        /**
         * Expiry in ms since the epoch for the single form; INFINITE_TIMEOUT means the session is
         * still present.
         */
        long timeout = INFINITE_TIMEOUT;

        public Entry(Name name) {
            this.name = name;
        }

        /**
         * The result depends only on how many printers survive prune: none throws
         * NameNotMappedException, one is returned, and more throws AmbiguousMappingException.
         * Example: printer A with no expiry and printer B that expired a second ago prune to A
         * alone, so A is returned.
         */
        public Name get(Name name, String user) throws NameMappingException {
            switch (prune()) {
                case 0 :
                    throw new NameNotMappedException();
                case 1 :
                    return (names != null && !names.isEmpty())
                        ? (Name) names.firstElement()
                        : this.name;
                default :
                    throw new AmbiguousMappingException();
            }
        }

        /**
         * Yields the single name first, then any list entries; after prune only one of the two
         * forms holds values.
         */
        public Enumeration getAll() {
            prune();
            return new Enumeration() {
                Name next = name;
                Enumeration enm;
                {
                    if (names != null)
                        enm = names.elements();
                }

                public boolean hasMoreElements() {
                    return next != null
                        || (enm != null && enm.hasMoreElements());
                }

                public Object nextElement() {
                    // The finally clears next after its value is taken, so the single name is
                    // returned once.
                    if (next != null)
                        try {
                            return next;
                        } finally {
                            next = null;
                        }
                    else if (enm != null)
                        return enm.nextElement();
                    else
                        throw new NoSuchElementException();
                }
            };
        }

        /**
         * Caps every printer's expiry at the given time and leaves earlier expiries unchanged.
         */
        public void setTimeout(long timeout) {
            if (timeouts != null) {
                for (int i = timeouts.size() - 1; i >= 0; i--) {
                    MutableLong mlong = (MutableLong) timeouts.elementAt(i);
                    if (mlong.longValue()
                        > timeout)
                        mlong
                            .setValue(timeout);
                }
            } else if (name != null && this.timeout > timeout)
                this.timeout = timeout;
        }

        /**
         * Sets the named printer's expiry exactly, whether earlier or later; a name not held is
         * ignored.
         */
        public void setTimeout(Name name, long timeout) {
            if (names != null) {
                for (int i = names.size() - 1; i >= 0; i--) {
                    if (name.equals(names.elementAt(i))) {
                        ((MutableLong) timeouts.elementAt(i)).setValue(timeout);
                        break;
                    }
                }
            } else if (this.name != null && this.name.equals(name))
                this.timeout = timeout;
        }

        /**
         * Returns INFINITE_TIMEOUT for a name not held, which dump shows as no expiry.
         */
        public long getTimeout(Name name) {
            if (names != null)
                for (int i = names.size() - 1; i >= 0; i--) {
                    if (name.equals(names.elementAt(i)))
                        return ((MutableLong) timeouts.elementAt(i))
                            .longValue();
                }
            if (this.name != null && this.name.equals(name))
                return timeout;
            return INFINITE_TIMEOUT;
        }

        /**
         * Marks the printer as current with no expiry. It revives the printer if held, or appends
         * it to the lists if not. A different single name is turned into a two-element list, and
         * otherwise the printer is stored as the single name.
         */
        public void resetTimeout(Name name) {
            if (names != null) {
                for (int i = names.size() - 1; i >= 0; i--) {
                    if (name.equals(names.elementAt(i))) {
                        ((MutableLong) timeouts.elementAt(i)).setValue(INFINITE_TIMEOUT);
                        return;
                    }
                }
                // must need to add to it
                names.addElement(name);
                timeouts.addElement(new MutableLong(INFINITE_TIMEOUT));
            } else if (this.name != null && !this.name.equals(name)) {
                names = new Vector();
                timeouts = new Vector();
                names.addElement(this.name);
                timeouts.addElement(new MutableLong(this.timeout));
                names.addElement(name);
                timeouts.addElement(new MutableLong(INFINITE_TIMEOUT));
                this.name = null;
            } else {
                this.name = name;
                this.timeout = INFINITE_TIMEOUT;
            }
        }

        /**
         * Drops printers whose expiry is before now and returns how many remain; get relies on
         * this count.
         */
        public int prune() {
            long curTime = System.currentTimeMillis();
            int sz;
            if (names != null) {
                for (int i = names.size() - 1; i >= 0; i--) {
                    if (((Number) timeouts.elementAt(i)).longValue() < curTime) {
                        names.removeElementAt(i);
                        timeouts.removeElementAt(i);
                    }
                }
                // Case 1 falls through to case 0, so the survivor is copied into name and timeout
                // and the lists are then discarded. Example: lists holding A and B, with B
                // expired, become name A with names null.
                switch (sz = names.size()) {
                    case 1 :
                        name = (Name) names.firstElement();
                        timeout =
                            ((Number) timeouts.firstElement()).longValue();
                    case 0 :
                        names = null;
                        timeouts = null;
                }
                return sz;
            } else {
                // In the single form, a null or expired name counts as none and is cleared.
                if (name != null && timeout >= curTime)
                    return 1;
                name = null;
                return 0;
            }
        }

        public void dump(Writer wtr) throws IOException {
            new PrintWriter(wtr).println(name);
        }

    }

    /**
     * Watches entries that carry the ATT_NAME attribute one level under the server policy context,
     * and reloads the table when that attribute changes.
     */
    @SuppressWarnings("serial")
    class MyEnhancedConfigListener
        extends EnhancedConfigListener {

        public MyEnhancedConfigListener(DirContext serverPolicy)
            throws NamingException {
            super(serverPolicy);
        }

        public void objectChanged(NamingEvent evt) {
            if (hasAttributeChanged(evt, NameMapImpl.ATT_NAME)) {
                NameMapImpl.this.initialise();
            }
        }

        protected String getListenSpec() {
            return "(" + NameMapImpl.ATT_NAME + "=*)";
        }

        protected int getSearchScope() {
            return SearchControls.ONELEVEL_SCOPE;
        }
    }

    /**
     * Number whose value can change in place, so an expiry in the timeouts list is updated without
     * replacing the element; equality and hashing use the current value.
     */
    static class MutableLong
        extends Number {

        private static final long serialVersionUID = -1373901755478216639L;
        private long value;

        public MutableLong(long value) {
            this.value = value;
        }

        public void setValue(long value) {
            this.value = value;
        }

        public byte byteValue() {
            return (byte) value;
        }

        public short shortValue() {
            return (short) value;
        }

        public int intValue() {
            return (int) value;
        }

        public long longValue() {
            return value;
        }

        public float floatValue() {
            return value;
        }

        public double doubleValue() {
            return value;
        }

        public String toString() {
            return String.valueOf(value);
        }

        public int hashCode() {
            return (int) (value ^ (value >> 32));
        }

        public boolean equals(Object o) {
            if (o == null || !(o instanceof MutableLong))
                return false;

            return value == ((MutableLong) o).longValue();
        }

    }

}
