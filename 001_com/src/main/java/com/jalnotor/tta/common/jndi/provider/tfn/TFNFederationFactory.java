package com.jalnotor.tta.common.jndi.provider.tfn;

import com.jalnotor.cid.common.Persistence;
import com.jalnotor.cid.common.util.EasyCloneHashtable;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.extensions.ContextNameResolver;
import com.jalnotor.jndi.federation.FederationFactory;
import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.jndi.search.EvalFilter;

import java.beans.Beans;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.InitialContextFactory;

/**
 * Builds the TFN federation table from the namespace definitions
 * found through the properties provider.
 */
public class TFNFederationFactory extends FederationFactory
{
        /**
         * Property prefix indicating that the property is to be placed in the
         * namespace's ETC environment as a soft property.
         */
        public static final String SOFT_PROPERTY_PREFIX = "+";

        /**
         * Flavour prefix meaning that the flavour is dynamic and is
         * to be determined by a class called TFNFlavourLogic<Suffix>.
         */
        final static String AUTO_PREFIX = "auto";

        final static TFNLogPolicy LOG = TFNLogPolicy.POLICY;
        
        /**
         * Name of property specifying the tfn federation factory's
         * flavour.
         */
        public static final String TFN_FLAVOUR =
                "java.naming.tfn.flavour";

        /**
         * Name of property specifying that the federation is to be refreshed.
         * May have value <code>true</code> or <code>refresh</code>
         * (case-insensitive)
         */
        public static final String REFRESH =
                "java.naming.tfn.refresh";

        /**
         * Name of JNDI property for the properties file's factory class.
         */
        public static final String PROPERTIES_FACTORY =
                "java.naming.properties.factory.initial";

        /**
         * Name of JNDI property for the properties file's URL.
         */
        public static final String PROPERTIES_URL =
                "java.naming.properties.provider.url";

        /**
         * Property name stating that this namespace belongs to a flavour.
         */
        public static final String NAMESPACE_FLAVOUR =
                "lorranix.naming.flavour";

        /**
         * Property name of this namespace's unique ID.
         */
        public static final String NAMSPACEID_PROP =
                "lorranix.naming.namespaceid";

        /**
         * Property name of a factory class that, when present, replaces the
         * namespace's java.naming.factory.initial factory.
         */
        public static final String WRAPPER_FACTORY =
                "lorranix.naming.factory.initial";

        /**
         * Property name of the class name that all composite names
         * passed to this namespace must be instances of after federation.
         */
        public static final String FEDERATE_AFTER_PROP =
                "lorranix.naming.after";

        /**
         * Property name of the name at which to place this namespace as
         * a junction kept as a JNDI reference (and later evaluated to
         * a java.naming.Context).
         */
        public static final String JUNCTION_NAME_PROP =
                "lorranix.naming.junction.name";

        /**
         * Property name of the identifier of a namespace in which to
         * place this namespace as a junction kept as a JNDI reference
         * (and later evaluated to a java.naming.Context).
         */
        public static final String JUNCTION_NAMESPACEID_PROP =
                "lorranix.naming.junction.namespaceid";

        /**
         * Property name of the initial federation factory class.
         */
        public static final String INITIAL_FEDERATION_FACTORY_PROP =
                "java.naming.federation.factory.initial";

        /**
         * Specifies that the namespace caches state changing operations
         * locally before sending them to the namespace.
         */
        public static final String CACHE_PROP =
                "lorranix.naming.factory.cache";

        /**
         * Specifies the class used to resolve context names for federation
         */
        public static final String CNR_NAME_PROP =
                "lorranix.naming.ContextNameResolver";

        /**
         * Instance of TFNNamespace that is kept as a JNDI reference's address.
         */
        public static final String REFADDR_TYPE = "TFNNamespace";

        /**
         * TFN flavour
         */
        private static String flavour;

        /**
         * Properties file's factory class.
         */
        private String propfactory;

        /**
         * URL of the properties file's location.
         */
        private String propurl;

        /**
         * The map of this federation.
         */
        static HashMap tfnFederationTable = null;

        /**
         * True once the federation table has been built completely.
         * Written under the tfnFederationTable lock.
         */
        static volatile boolean tfnFederationBuilt = false;

        /**
         * Junctions made since last reset may be bound to names
         * in some parent junction.
         */
        static Stack junctionBindings = null;

        /**
         * Create the federation table.  All the entries defining namespaces
         * (attributes containing the property lorranix.naming.namespaceid)
         * are collected first; only then are the namespaces loaded.
         */
        @Override
        public Map getFederationTable(Hashtable env) throws NamingException
        {
                // The refresh flag is read before REFRESH is removed from env, so a value of
                // "true" or "refresh" (any case) forces a rebuild. Anything else, including null,
                // reuses the existing table once a build has completed.
                boolean refresh = false;
                String temp = (String) env.get(REFRESH);

                if(temp != null
                        && (temp.equalsIgnoreCase("true")
                        || temp.equalsIgnoreCase("refresh")))
                {
                        refresh = true;
                }
                // REFRESH is removed so that it is not copied into tableEnv or into the
                // environments built from env later, where it would trigger another refresh.
                env.remove(REFRESH);

                synchronized(TFNFederationFactory.class)
                {
                        // The first call creates the table and the junction stack under the class
                        // lock. A later call without refresh returns the same shared map instance.
                        if(tfnFederationTable == null)
                        {
                                tfnFederationTable = new HashMap();
                                junctionBindings = new Stack();

                                // Persistence.add is called only when the table is first created,
                                // never on a refresh.
                                Persistence.add(TFNFederationFactory.class);
                        }
                        else
                        {
                                // a "true" refresh also resets the tfn flavour
                                if(refresh && temp.equalsIgnoreCase("true"))
                                {
                                        // Only "true" clears the flavour, so it is read again from
                                        // TFN_FLAVOUR below. "refresh" keeps the current flavour,
                                        // which is how the auto-flavour re-entry keeps the flavour
                                        // it has just resolved.
                                        flavour = null;
                                }
                        }
                }

                /*
                 * Locking is on the table object so that a
                 * rebind etc. to the master namespace does not
                 * cause a reset while we're creating the standard
                 * tables.
                 */
                // A call made while this thread builds the table (a namespace's own lookup) takes
                // the table as it stands, and so does any call once a build has completed.
                if(refresh == false && (tfnFederationBuilt || Thread.holdsLock(tfnFederationTable)))
                {
                        return tfnFederationTable;
                }
                synchronized(tfnFederationTable)
                {
                        // A call without refresh from another thread waits here for a build in
                        // progress and returns the table only once a build has completed.
                        if(refresh == false && tfnFederationBuilt)
                        {
                                return tfnFederationTable;
                        }
                        tfnFederationBuilt = false;

                        // Reset runs inside the table lock and before the search, so old junctions
                        // are unbound and both tables are empty before any namespace is reloaded.
                        resetFederationTable();

                        DirContext dc = null;
                        NamingEnumeration props = null;
                        try
                        {
                                Hashtable tableEnv = (Hashtable) env.clone();

                                // The flavour is taken from env only when unset. With neither a
                                // stored flavour nor TFN_FLAVOUR present, flavour stays null and
                                // flavour.startsWith below throws NullPointerException, which the
                                // RuntimeException branch logs and rethrows.
                                if(flavour == null)
                                {
                                        flavour = (String) env.get(TFN_FLAVOUR);
                                }

                                // propurl and propfactory are captured on the first build and
                                // reused on later builds, even if a later env carries different
                                // values.
                                if(propurl == null)
                                {
                                    propurl = (String) tableEnv.get(PROPERTIES_URL);
                                }
                                tableEnv.put(Context.PROVIDER_URL, propurl);

                                // Log table creation startup status message
                                LogEvent event = LOG.tableCreationStartedEvent();
                                if(event.test())
                                {
                                    event.log(LOG.tableCreationStartedMessage(flavour, propurl));
                                }

                                // We could possibly have a trouble with a property
                                // ending up in this Hashtable and being visible to
                                // whoever is using the provider. Such a property cannot
                                // be Context.URL_PKG_PREFIXES but it could be
                                // Context.FACTORY_INITIAL.
                                if(propfactory == null)
                                {
                                    propfactory = (String) tableEnv.get(PROPERTIES_FACTORY);
                                }
                                tableEnv.put(Context.INITIAL_CONTEXT_FACTORY, propfactory);

                                SearchControls c = new SearchControls();
                                c.setSearchScope(SearchControls.SUBTREE_SCOPE);
                                c.setReturningObjFlag(true);
                                String filter;
                                // Arguments {1} and {2} are both the "<flavour>" flavour key. For
                                // a fixed flavour such as "x", the filter matches entries that
                                // have a namespace id, are not lorranix.naming.flavour.x=false,
                                // and are either flavour.x=true or flavour.all=true.
                                Object[] filterArgs =
                                        new Object[] {
                                                PropertyFile.keyToAttributeID(NAMSPACEID_PROP),
                                                PropertyFile.keyToAttributeID(NAMESPACE_FLAVOUR + "." + flavour),
                                                PropertyFile.keyToAttributeID(NAMESPACE_FLAVOUR + "." + flavour),
                                                PropertyFile.keyToAttributeID(NAMESPACE_FLAVOUR + ".all")
                                        };

                                if(flavour.startsWith(AUTO_PREFIX) == false)
                                {
                                        filter = "(&"
                                                + "({0}=*)"
                                                + "(!({1}=false))"
                                                + "(|({2}=true)({3}=true)))";

                                }
                                else
                                {
                                        // An auto flavour matches only entries that are explicitly
                                        // marked with that auto flavour. {2} and {3} are unused
                                        // here.
                                        filter = "(&({0}=*)({1}=true))";
                                }
                                dc = new InitialDirContext(tableEnv);

                                props = dc.search("", filter, filterArgs, c);

                                Hashtable tmpTable = new Hashtable();
                                while(props.hasMoreElements())
                                {
                                        SearchResult sr = (SearchResult) props.nextElement();
                                        // Every match has the namespace id attribute because of
                                        // the {0}=* term, so the .get() lookup is not null.
                                        String nsid
                                                = (String) sr.getAttributes()
                                                .get(PropertyFile.keyToAttributeID(NAMSPACEID_PROP)).get();

                                        // Several entries can share one namespace id, for example
                                        // a local and an "all" definition. The first is cloned and
                                        // later ones are merged into it.
                                        Attributes oldret = (Attributes) tmpTable.get(nsid);
                                        if(oldret == null)
                                        {
                                                tmpTable.put(nsid, sr.getAttributes().clone());
                                                continue;
                                        }

                                        /*
                                         * Build one set of properties from the
                                         * local and global flavour properties,
                                         * one attribute at a time.
                                         */

                                        NamingEnumeration propset = sr.getAttributes().getAll();
                                        while(propset.hasMore())
                                        {
                                                Attribute propattr = (Attribute) propset.next();
                                                // put replaces the attribute and returns the
                                                // previous one. A differing previous value is an
                                                // error unless the attribute is a flavour flag.
                                                // Equal duplicates are accepted.
                                                Attribute retattr = oldret.put(propattr);

                                                // ignore multivalued flavours
                                                if(propattr.getID().startsWith(NAMESPACE_FLAVOUR) == false
                                                        && retattr != null
                                                        && retattr.equals(propattr) == false)
                                                {
                                                        throw new ConfigurationException(
                                                                "Error building namespace "
                                                                + nsid
                                                                + ": Multiple instances of property "
                                                                + retattr.getID()
                                                                + "\n1. " + retattr
                                                                + "\n2. " + propattr);
                                                }
                                        }

                                        tmpTable.put(nsid, oldret);
                                }

                                // Namespaces are loaded only after all entries are merged, because
                                // a junction namespace can recursively load the namespace it is
                                // placed in from tmpTable.
                                Enumeration nsset = tmpTable.keys();
                                while(nsset.hasMoreElements())
                                {
                                    loadNameSpace((String) nsset.nextElement(), tmpTable);
                                }
                        }
                        catch(NamingException e)
                        {
                            LogEvent event = LOG.tableCreationFailureEvent();
                            if(event.test())
                            {
                                event.log(LOG.tableCreationFailureMessage(flavour, e));
                            }
                            throw e;
                        }
                        catch(RuntimeException e)
                        {
                            LogEvent event = LOG.tableCreationFailureEvent();
                            if(event.test())
                            {
                                event.log(LOG.tableCreationFailureMessage(flavour, e));
                            }
                            throw e;
                        }
                        catch(Exception e)
                        {
                            LogEvent event = LOG.tableCreationFailureEvent();
                            if(event.test())
                            {
                                event.log(LOG.tableCreationFailureMessage(flavour, e));
                            }
                            NamingException tmp = new ConfigurationException("Error building federation");
                            tmp.setRootCause(e);
                            throw tmp;
                        }
                        finally
                        {
                            closeQuietly(props, dc);
                        }

                        // A fixed flavour ends here. An auto flavour has only loaded the
                        // auto-marked namespaces, which the logic class uses to pick the real
                        // flavour.
                        if(flavour.startsWith(AUTO_PREFIX) == false)
                        {
                            tfnFederationBuilt = true;

                            // Log table creation success message
                            LogEvent event = LOG.tableCreationSuccessEvent();
                            if(event.test())
                            {
                                event.log(LOG.tableCreationSuccessMessage(flavour));
                            }
                            return tfnFederationTable;
                        }

                        // auto flavour: load the logic class that picks the real flavour
                        String autoflavour = flavour.substring(AUTO_PREFIX.length());

                        TFNFlavourLogic logic;

// The logic class lives in the same package as the runtime class. For example, the flavour
// "autoAdmin" yields <package>.TFNFlavourLogicAdmin.
String logicPkg = getClass().getName();
logicPkg = logicPkg.substring(0, logicPkg.lastIndexOf('.') + 1);
String logicClass = logicPkg + "TFNFlavourLogic" + autoflavour;
try
{
        logic = (TFNFlavourLogic)Beans.instantiate(
                null, logicClass);

        // Log success logic load message
        LogEvent event = LOG.logicLoadSuccessEvent();
        if (event.test())
        {
            event.log(LOG.logicLoadSuccessMessage(logicClass));
        }
}
catch (IOException e)
{
    // Log failed logic load message
    LogEvent event = LOG.logicLoadFailureEvent();
    if (event.test())
    {
        event.log(LOG.logicLoadFailureMessage(logicClass, e));
    }
    NamingException tmp = new ConfigurationException(
        "Failed to load logic: " + autoflavour);
    tmp.setRootCause(e);
    throw tmp;
}
catch (ClassNotFoundException e)
{
    // Log failed logic load message
    LogEvent event = LOG.logicLoadFailureEvent();
    if (event.test())
    {
        event.log(LOG.logicLoadFailureMessage(logicClass, e));
    }
    NamingException tmp = new ConfigurationException(
        "Failed to load logic: " + autoflavour);
    tmp.setRootCause(e);
    throw tmp;
}

                        Hashtable moreEnv = new Hashtable();
                        String newFlavour;

                        try
                        {
                                Hashtable tableEnv = (Hashtable) env.clone();
                                // This factory itself is used as the initial context factory, so
                                // the logic class sees the federation built from the auto-flavour
                                // namespaces.
                                tableEnv.put(Context.INITIAL_CONTEXT_FACTORY, getClass().getName());

                                DirContext logicCtx = new InitialDirContext(tableEnv);
                                try
                                {
                                        newFlavour = logic.getFlavour(logicCtx, moreEnv);
                                }
                                finally
                                {
                                        closeQuietly(null, logicCtx);
                                }
                        }
                        catch(NamingException e)
                        {
                            // Log table creation failure message
                            LogEvent event = LOG.tableCreationFailureEvent();
                            if(event.test())
                            {
                                event.log(LOG.tableCreationFailureMessage(flavour, e));
                            }
                            throw e;
                        }
                        // A result with the auto prefix would recurse without end, so it is
                        // rejected.
                        if(newFlavour.startsWith(AUTO_PREFIX))
                        {
                                throw new ConfigurationException("Bad auto flavour: " + newFlavour);
                        }
                        flavour = newFlavour;

                        Hashtable tableEnv;
                        // The entries of moreEnv, which the logic may have filled, are copied into
                        // a fresh clone of env. Keys are stringified.
                        synchronized(moreEnv)
                        {
                                tableEnv = (Hashtable) env.clone();

                                // We need a shallow copy of moreEnv, so that it
                                // can last longer than this synchronized block
                                Enumeration propenum = moreEnv.keys();
                                while(propenum.hasMoreElements())
                                {
                                        String k = propenum.nextElement().toString();
                                        tableEnv.put(k, moreEnv.get(k));
                                }

                        }
                        // Tell ourselves to do the whole thing again
                        tableEnv.put(REFRESH, "refresh");

                        Map f = getFederationTable(tableEnv);

                        // Putting the extra props in the root namespace makes
                        // them ETC props.
                        TFNNamespace root = 
                                (TFNNamespaceFactory.getNamespaceTable().get("root"));
                        root.addFixedProps(moreEnv);

                        return f;
                }
        }


        /**
         * @return the TFN System-specific flavour string.
         */
        public static String getTFNFlavour()
        {
                return flavour;
        }

        private static void closeQuietly(NamingEnumeration ne, Context ctx)
        {
                try
                {
                        if(ne != null)
                                ne.close();
                }
                catch(NamingException e)
                {}
                try
                {
                        if(ctx != null)
                                ctx.close();
                }
                catch(NamingException e)
                {}
        }


        /**
         * Resets the federation table by unbinding the junctions and
         * clearing out the federation and namespace tables.
         * Callers synchronize on tfnFederationTable.
         */
        private void resetFederationTable()
        {
                unbindJunctions();

                // delete it all
                tfnFederationTable.clear();

                TFNNamespaceFactory.getNamespaceTable().clear();
        }

        private void unbindJunctions()
        {
                if(junctionBindings == null)
                        return;

                // The stack is emptied in LIFO order, so junctions are unbound before the
                // subcontexts created for them. Unbind failures are ignored so that the reset
                // always completes.
                while(junctionBindings.isEmpty() == false)
                {
                        BindingRecord rec
                                = (BindingRecord) junctionBindings.pop();
                        try
                        {
                                rec.unbind();
                        }
                        catch(NamingException e)
                        {}
                }
        }


        /**
         * Load a namespace based on its name. Chances are the attributes
         * received are of use later on, so we just keep them around in a
         * Hashtable.
         */
        TFNNamespace loadNameSpace(String nsid, Hashtable tmpTable) throws Exception
        {
                HashMap table = TFNNamespaceFactory.getNamespaceTable();
                // This check is outside the lock. The second overload checks again under the lock.
                if(table.containsKey(nsid))
                {
                    return (TFNNamespace) table.get(nsid);
                }
                else
                        synchronized(table)
                        {
                                // If nsid is not in tmpTable, for example a junction target that
                                // was filtered out, the attributes are null.
                                Properties props = PropertyFile.propsFromAttributes((Attributes) tmpTable.get(nsid));
                                return loadNameSpace(props, tmpTable);
                        }
         }


        /**
         * Load a namespace.
         */
        TFNNamespace loadNameSpace(Properties props, Hashtable tmpTable) throws Exception
        {
            HashMap table = TFNNamespaceFactory.getNamespaceTable();
            synchronized(table)
            {
                String id = props.getProperty(NAMSPACEID_PROP);
                String after = props.getProperty(FEDERATE_AFTER_PROP);
                String junctionName = props.getProperty(JUNCTION_NAME_PROP);
                String junctionNsids = props.getProperty(JUNCTION_NAMESPACEID_PROP);
                String factoryName = props.getProperty(Context.INITIAL_CONTEXT_FACTORY);
                String wrapperFactoryName = props.getProperty(WRAPPER_FACTORY);
                String context2CompClassName = props.getProperty(CNR_NAME_PROP);

                String cache = props.getProperty(CACHE_PROP);
                boolean cacheupdates = (cache != null && cache.equalsIgnoreCase("true"));

                if(table.containsKey(id))
                {
                    return (TFNNamespace) table.get(id);
                }

                Hashtable fixedProps = new EasyCloneHashtable(10);

                Hashtable env = new Hashtable();

                // Every namespace environment carries its own id under
                // java.naming.provider.namespaceid.
                env.put("java.naming.provider.namespaceid", id);

                if(context2CompClassName != null)
                {
                    ContextNameResolver cnr = (ContextNameResolver)
                        Class.forName(context2CompClassName).newInstance();
                    env.put("java.naming.spi.ContextNameResolver", cnr);
                }

                Enumeration propnames = props.propertyNames();
                while(propnames.hasMoreElements())
                {
                    String k = (String) propnames.nextElement();
                    String v = props.getProperty(k);

                    // A key starting with "+" goes, without the "+", into the fixed (soft)
                    // properties instead of env. A bare "+" is dropped.
                    if(!k.startsWith(SOFT_PROPERTY_PREFIX))
                    {
                        env.put(k, v);
                    }
                    else if(k.length() > SOFT_PROPERTY_PREFIX.length())
                    {
                        fixedProps.put(k.substring(SOFT_PROPERTY_PREFIX.length()), v);
                    }
                }

                if(factoryName == null)
                {
                    throw new ConfigurationException("Error building namespace "
                            + id + ": no java.naming.factory.initial property.");
                }

                InitialContextFactory icf = (InitialContextFactory)
                    Class.forName(factoryName).newInstance();

                // The wrapper factory fully replaces icf, but factoryName is still required and
                // its class is still instantiated.
                if(wrapperFactoryName != null)
                {
                    icf = (InitialContextFactory)
                        Class.forName(wrapperFactoryName).newInstance();
                }

                TFNNamespace ns = new TFNNamespace(icf, fixedProps, env, cacheupdates);
                // The namespace is registered before its federation or junction is set up, so a
                // recursive load that reaches the same id returns it instead of looping.
                table.put(id, ns);


                if(junctionName == null)
                {
                    // build federation
                    if(after == null)
                    {
                        throw new ConfigurationException("Error building namespace "
                            + id + ": no lorranix.naming.after property.");
                    }

                    // EvalFilters supersede classes
                    Object key = null;
                    // The "after" value is tried first as a filter if it starts with "(", then as
                    // a class, and otherwise kept as the raw string.
                    if(after.startsWith("("))
                    {
                        key = new EvalFilter(after);
                    }
                    if(key == null)
                    {
                        try
                        {
                            key = Class.forName(after);
                        }
                        catch(ClassNotFoundException e)
                        {
                        }
                    }
                    if(key == null)
                    {
                        key = after;
                    }

                    registerNameSpace(
                        tfnFederationTable, key, ns);

                    return ns;
                }
                else
                {
                    // build junction

                    if(junctionNsids == null)
                    {
                        throw new ConfigurationException("Error building namespace "
                            + id + ": no lorranix.naming.junction.namespaceid property.");
                    }


                    // Both the junction ids and the junction names are whitespace-separated lists.
                    // Every name is bound in every listed target namespace.
                    StringTokenizer st = new StringTokenizer(junctionNsids);
                    while(st.hasMoreTokens())
                    {
                        String junctionNsid = st.nextToken();

                        TFNNamespace juncns = loadNameSpace(junctionNsid, tmpTable);

                        // Reference that resolves to this namespace through
                        // TFNNamespaceFactory.
                        StringRefAddr ra = new StringRefAddr(REFADDR_TYPE, id);
                        Reference ref = new Reference(Context.class.getName(), ra,
                                TFNNamespaceFactory.class.getName(), null);


                        // Each successful rebind is pushed so that the next reset unbinds it.
                        Context theJunctionNS = juncns.getInitialContext(new Hashtable());

                        StringTokenizer jn_st = new StringTokenizer(junctionName);
                        while(jn_st.hasMoreTokens())
                        {
                                String junction = jn_st.nextToken();

                                try
                                {
                                    theJunctionNS.rebind(junction, ref);
                                    junctionBindings.push(new BindingRecord(
                                            theJunctionNS, junction));
                                }
                                catch(NameNotFoundException e)
                                {
                                        Name jncomp = theJunctionNS.getNameParser("").parse(junction);

// Note that this is premature:
// junctionBindings is pushed after createSubcontext even when
// the subsequent rebind fails.  Also, the failure should only be ignored
// if the context to be created does, in fact, exist.  Otherwise it could have
// been created and then immediately committed for destruction and the
// failure should occur.  To these ends, the failure should be caught.
                                        for(int ii = 1; ii < jncomp.size(); ii++)
                                        {
                                                Name jncompUp = jncomp.getPrefix(ii);
                                                try
                                                {
                                                        theJunctionNS.createSubcontext(jncompUp);

                                                        junctionBindings.push(
                                                                new BindingRecord(
                                                                theJunctionNS, jncompUp));

                                                }
                                                catch(NamingException nameExc)
                                                {}
                                        }

                                        theJunctionNS.rebind(junction, ref);

                                        junctionBindings.push(new BindingRecord(
                                                theJunctionNS, junction));
                                }
                        }
                    }
                }
                return ns;
            }
        }
}
