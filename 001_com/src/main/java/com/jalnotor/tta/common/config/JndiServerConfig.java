package com.jalnotor.tta.common.config;

import com.jalnotor.cid.common.ApplicationError;
import com.jalnotor.cid.common.URLParser;
import com.jalnotor.cid.event.SimpleEventManager;
import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.tta.common.jndi.replication.CorruptReplicaException;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * Manages the configuration database guts for the IServerConfig interface.
 */
public class JndiServerConfig extends BaseServerConfig {
	public static final String CONFIG_ACCESS        = "lorranix.config.access";
	public static final String CONFIG_ACCESS_SERVER = "server";
	public static final String TFN_STATUS = "status";
	public static final String TFN_CONFIG = "config";
	public static final String TFN_BOOTSTRAP = "bootstrap";

	// events
	SimpleEventManager eventManager = new SimpleEventManager("config") {
		protected void dispatch(EventObject event, EventListener listener) {
			((ConfigChangeListener)listener).configChanged((ConfigChangeEvent)event);
		}
	};

	JndiListener namingListener;

	String identifier;
	private boolean getFromDisk = true;
	private boolean isInServer = false; // running in the server; reload re-registers with the status service
	private Hashtable attributeLocation = new Hashtable();

	public JndiServerConfig(String identifier) throws ConfigException {
		this(identifier, System.getProperties());
    }

	public JndiServerConfig(String identifier, Hashtable defaultProperties) throws ConfigException {
		super(defaultProperties);

        this.identifier = identifier;

		// determine wether this is in the server or client
		Hashtable sysprops = System.getProperties();
        String access = (String)sysprops.get(CONFIG_ACCESS);

		// Start by assuming the remote path works; only the server access property or a failed
		// remote fetch switches to reading from disk.
		getFromDisk = false; // assume X interface works.
		Hashtable tmp = null;

		try {
			// The system property lorranix.config.access set to "server" marks this process as
			// the server, which always reads the database directly and re-registers with the
			// status service on reload.
			if (access != null && access.equals(CONFIG_ACCESS_SERVER)) {
				isInServer = true;
				getFromDisk = true; // server must access direct from disk
			}
			else {
				try {
					tmp = getConfigFromServer();
					if (tmp == null) throw new NamingException();
		            setLoadedProperties( tmp);
				}
                catch (NamingException e) {
					getFromDisk = true;
				}
			}
		
			if (getFromDisk) {
				IBasicServerPolicy basicServerPolicy = BasicServerPolicy.getBasicServerPolicy();

				// only apply trivial constraints to scottaconfig objects
				String flavour = System.getProperty("java.naming.tfn.flavour");
				// Host object constraints run only for the "jserver-tta2" naming flavour, and they
				// run before the first search so that search can see a host object they bind.
				if ("jserver-tta2".equals(flavour)) {
					new JndiServerConfigConstraints(basicServerPolicy,
													this).run();
				}

				// set the loaded details
				setLoadedProperties(refresh(search(identifier)));

		        // look up the global replica; if it is reported corrupt, retry once and reload afterwards
		        Name globalConfigTFN = basicServerPolicy.getTFNGlobalServiceRoot(TFN_CONFIG);
				// A corrupt replica gets exactly one retry; a second CorruptReplicaException
				// leaves the constructor as a ConfigException. When the retry succeeds, the
				// properties loaded earlier may be stale, so they are loaded again.
				boolean replicaRepaired = false;

				Context ic = new InitialContext(getTFNProperties());
				try {
					ic.lookup(globalConfigTFN);
				}
				catch (CorruptReplicaException e) {
					replicaRepaired = true;
					// re-attempt lookup
					Context retry = new InitialContext(getTFNProperties());
					try {
						retry.lookup(globalConfigTFN);
					}
					finally {
						retry.close();
					}
				}
				finally {
					ic.close();
				}

				if (replicaRepaired) {
					// need to re-load
					setLoadedProperties(refresh(search(identifier)));
				}
			}

			// only register for listener if master toggle active
			if (Boolean.getBoolean("com.jalnotor.tta.common.config.events")) {
				namingListener = new JndiListener(getTFNProperties());
				namingListener.register();
			}

			// provide a default authentication agent (if not otherwise specified)
			if (null == defaults.get("java.naming.auth.agent")) {
				Context ctx = new InitialContext(getTFNProperties());
        		Object agent = new PermissiveLocalServerAuthAgent(ctx);
				defaults.put("java.naming.auth.agent", agent);
        		properties.put("java.naming.auth.agent", agent);
        		tfn.put("java.naming.auth.agent", agent);
			}
		}
		catch (NamingException e) {
			 throw new ConfigException(e);
        }
	}

	/**
	 * Registers this config with the status service.
	 */
	public void registerWithStatus() throws ConfigException {
		try {
			IBasicServerPolicy basicServerPolicy = BasicServerPolicy.getBasicServerPolicy();
			Context ic = basicServerPolicy.getInitialTFNContext();
			Name name = basicServerPolicy.getTFNLocalServiceRoot(TFN_STATUS).add(TFN_CONFIG);
			// Rebind replaces any earlier binding, so calling this again simply republishes the
			// current loaded values and bootstrap values.
			ic.rebind(name, loaded);
			name = basicServerPolicy.getTFNLocalServiceRoot(TFN_STATUS).add(TFN_BOOTSTRAP);
			ic.rebind(name, BootstrapValues.instance());
		}
		catch (NamingException e) {
			throw new ConfigException(e);
		}
	}

	/**
	 * Attempts to reregister with the status service, ignoring any errors.
	 */
	private void reRegisterWithStatus() {
		try {
			registerWithStatus();
		}
		catch (ConfigException ignore) {
		}
	}

	// events

	public void addConfigChangeListener(ConfigChangeListener l) throws ConfigException {
		eventManager.addEventListener(l);
	}

	public void removeConfigChangeListener(ConfigChangeListener l) throws ConfigException {
		eventManager.removeEventListener(l);
	}

	// attribute/values <--> properties
	// multi-valued attributes result in an Object[] value
	//     (where ordinality of values is preserved)
	protected Hashtable refresh(NamingEnumeration all) throws NamingException {
		Hashtable hashtable = new ConfigHashtable();

		while (all.hasMore()) {
		    SearchResult search = (SearchResult)all.next();
			Attributes searchAttributes = search.getAttributes();
			if (searchAttributes == null) continue;
			NamingEnumeration atts = searchAttributes.getAll();
			while (atts.hasMore()) {
				Attribute attribute = (Attribute)atts.next();
		        String key = attribute.getID();
				if (key.equalsIgnoreCase(AttributeNames.LCOBJECTCLASS)) {
					continue;
				}

				// attribute is *not* wholly synonymous with a property because of 2 things: 
				//   1. the equivalent syntax in scotta names does not allow for hierarchy
				//   2. the . isn't allowed (therefore we have to use -)
				Attribute single = attribute.getAttributeDefinition().getAttributes("").get("SINGLE-VALUE");
				Object value = null;

				// isSingle == false therefore value is object array
				if (single != null && single.get().toString().equalsIgnoreCase("true")) {
					value = attribute.get();
				}
				else {
					Object[] values = new Object[attribute.size()];
					NamingEnumeration vals = attribute.getAll();
					int i=0;
					while (vals.hasMore()) {
					    values[i++] = vals.next();
					}
					value = values;
				}
				// Attribute IDs use '-' where property keys use '.', so the ID is converted back
				// to the key form.
				hashtable.put(PropertyFile.attributeIDToKey(key),value);
		    }
		}
		return hashtable;
    }

	//----------------------

	DirContext getSearchContext() throws NamingException {
		// On disk the default properties are used and names are relative ("local", "global").
		// Remotely the naming properties are used, and names come from the service roots.
		if (getFromDisk) {
			return new InitialDirContext(getDefaultProperties());
		}

		try {
			return new InitialDirContext(getTFNProperties());
		}
		catch (ConfigException e) {
			throw new NamingException(e.getMessage());
		}
	}

	public NamingEnumeration search(String filterString) throws NamingException {
		return search(new Filter(filterString));
	}

	public NamingEnumeration search(String filterString, Object[] filterArgs) throws NamingException {
		return search(new Filter(filterString, filterArgs));
    }

	// local and global
	NamingEnumeration searchLocal(Filter filter) throws NamingException {
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		searchControls.setReturningObjFlag(false);

		DirContext ic = getSearchContext();
		Name name = null;
		if (getFromDisk) {
			name = new CompositeName("local");
		}
		else {
			name = BasicServerPolicy.getBasicServerPolicy().getTFNLocalServiceRoot(TFN_CONFIG);
		}
		return ic.search(name, filter.formatAsRFC2254Search(null), searchControls);		
	}

	NamingEnumeration searchGlobal(Filter filter) throws NamingException {
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		searchControls.setReturningObjFlag(false);

		DirContext ic = getSearchContext();
		Name name = null;
		if (getFromDisk) {
			name = new CompositeName("global");
		}
		else {
			name = BasicServerPolicy.getBasicServerPolicy().getTFNGlobalServiceRoot("config");
		}
		return ic.search(name, filter.formatAsRFC2254Search(null), searchControls);		
    }

    /**
     * Both searches start at once; the result lists every local entry first, then every global
     * one, and switches to global only after local reports no more.
     */
    NamingEnumeration search(Filter filter) throws NamingException {
		// return a properties list ordered with local first then global,
		// keys ordered local, then global
		final NamingEnumeration localResults = searchLocal(filter);
		final NamingEnumeration globalResults = searchGlobal(filter);

        return new BaseListEnumerator() {
			boolean first = true;

			/**
			 * Returns true iff more items need to be enumerated.
			 */
			public boolean hasMore() throws NamingException {
				if (!first) return globalResults.hasMore();
				if (localResults.hasMore()) return true;
				first = false;
				return hasMore();
			}

			public Object next() throws NamingException {
				if (first) return localResults.next();
				return globalResults.next();
			}
		};
    }

	private Hashtable getConfigFromServer() throws NamingException {
		// retrieve config from server over connection
		
        String flavour = (String)System.getProperties().get("java.naming.tfn.flavour");
        // Disconnected flavours never try the server and go straight to reading from disk.
        if ((flavour != null) && (flavour.startsWith("disconnected-"))) {
            throw new NamingException();
        }

		try {
			Hashtable properties = new Hashtable();

            properties.put("java.naming.asad.timeout", "10000");

			// use a reflective invocation of the next class so that we don't have to have
			// all of the client code in the classpath, but still refer to the client class 
			Class clientCC = Class.forName("com.jalnotor.tta.admin.common.CCContextProvider");

			Class[] argTypes = { String.class, Hashtable.class };
			Method method = clientCC.getMethod("resolveToObjectWithURL", argTypes);

			IBootstrapValues bootstrapValues = BootstrapValues.instance();
            Name serviceRoot = BasicServerPolicy.getBasicServerPolicy().getTFNLocalServiceRoot(TFN_STATUS);
            Name statusName = serviceRoot.add(TFN_CONFIG);
			URLParser parser = new URLParser("asad", bootstrapValues.getPeerHost(), bootstrapValues.getPeerPort(), statusName.toString());

			Object[] args = new Object[] { parser.toString(), properties };
			Object obj = method.invoke(null, args);
			return (Hashtable)obj;
		}
		catch (ClassCastException e) {
			return null;
		}
		catch (InvocationTargetException e) {
			// Only naming failures inside the call are passed back to the caller; any other
			// failure gives null.
			Throwable t = e.getTargetException();
			if (t instanceof NamingException) {
				throw (NamingException)t;
			}
		}
		catch (Exception e) {
			return null;
		}
		return null;
	}

	//----------------------

	/**
	 * This method should be invoked when changes to the underlying data state are known to have happened
	 * and must/should be reflected in this instance.
	 */
	public void reload() {
		try {
			if (getFromDisk) {
				setLoadedProperties(refresh(search(identifier)));

				if (isInServer) {
					// running in the server, so write to the config table directly
					reRegisterWithStatus();
				}
			}
			else {
				try {
					Hashtable tmp = getConfigFromServer();
					if (tmp == null) throw new NamingException();
					setLoadedProperties(tmp);
				}
				catch (ClassCastException ex) { /* collection error */ }
			}
		}
		catch (NamingException ignore) {
			return;
		}

		ConfigChangeEvent event = new ConfigChangeEvent(this);
			
		eventManager.fireEvent(event);

		// clear any attribute location information
		attributeLocation.clear();
	}
	
	// in the case of disk-based clients, locate attribute and write
	public String setValue(String key, String value, String section, String subsection) {
		// The stored value goes to the directory under the name returned by super.setValue with
		// '.' turned into '-'. Write failures are silent, so the in-memory value can differ from
		// the directory; a setting no config entry holds (no location) is kept in memory only.
		String result = super.setValue(key, value, section, subsection);
		String attributeName = result.replace('.', '-');
		try {
			Name tfn = getLocation(attributeName, section, subsection);
			if (tfn != null) {
				DirContext ic = BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext();
				ic.modifyAttributes(tfn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes(attributeName, key));
			}
		}
		catch (NamingException e) {
		}
		catch (ConfigException ignore) {
		}
		return result;
	}

	// in the case of disk-based clients, locate attributes and write
	public void setValues(String[] keys, String[] values, String section, String subsection) {
		// Empty arrays or arrays of unequal length change nothing.
		if (keys.length == 0 || keys.length != values.length) return;

		String[] attribute = new String[keys.length];
		Name[] tfns = new Name[keys.length];

		Name common = null;
		boolean allCommon = true;
		try {
			for (int i=0; i<keys.length; i++) {
				attribute[i] = super.setValue(keys[i], values[i], section, subsection).replace('.', '-');
				if (attribute[i] != null) {
					tfns[i] = getLocation(attribute[i], section, subsection);
					common = (common == null) ? tfns[i] : common;
					// When every attribute lives in the same entry, one modify call writes all of
					// them; otherwise each attribute is written separately.
					allCommon = allCommon && tfns[i] != null && tfns[i].equals(common);
				}
				else {
					allCommon = false;
				}
			}
	
			// access cfg object for locations

			DirContext ic = BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext();
			if (allCommon) {
				Attributes atts = new BasicAttributes();
				for (int i=0; i<attribute.length; i++) {
					atts.put(new BasicAttribute(attribute[i],keys[i]));
				}
				ic.modifyAttributes(common, DirContext.REPLACE_ATTRIBUTE, atts);
			}
			else {
				// access cfg object for each attribute
				for (int i=0; i<attribute.length; i++) {
					if (tfns[i] != null) {
						ic.modifyAttributes(tfns[i], DirContext.REPLACE_ATTRIBUTE, new BasicAttributes(attribute[i], keys[i]));
					}
				}
			}
		}
		catch (NamingException ignore) {
		}
		catch (ConfigException ignore) {
		}
	}

	/**
	 * The global entries are searched first, then local ones. More than one match in a scope gives
	 * null, and so does no match in either scope. Only found names are cached, until the next
	 * successful reload.
	 */
	public Name getLocation(String attributeKey, String section, String tag) throws NamingException {
		Name name = (Name)attributeLocation.get(attributeKey);
		
		if (name == null) {
			// determine name
			boolean found = false;
			boolean global = true;

			while (!found) {
				Filter configFilter = new Filter("(&({0}=*))", new Object[]{attributeKey});
				configFilter.addLogicalOperand(new Filter(identifier));

				NamingEnumeration searchResults;
				if (global) {
					searchResults = searchGlobal(configFilter);
				}
				else {
					searchResults = searchLocal(configFilter);
				}

				SearchResult searchItem = null;

				while (searchResults.hasMore()) {
					if (found) return null; // ambiguous: more than one matching entry
					found = true;
					searchItem = (SearchResult)(searchResults.next());
				}

				if (found) {
					name = new CompositeName(searchItem.getName());
					// Relative result names are made absolute under the config root of the scope
					// that was searched.
					if (searchItem.isRelative()) {
						IBasicServerPolicy basicServerPolicy = BasicServerPolicy.getBasicServerPolicy();
						if (global) {
							name = basicServerPolicy.getTFNGlobalServiceRoot(TFN_CONFIG).addAll(name);
						}
						else {
							name = basicServerPolicy.getTFNLocalServiceRoot(TFN_CONFIG).addAll(name);
						}
					}
					attributeLocation.put(attributeKey, name);
				}
				else {
					if (global) {
						// failed - try the other as well.
						global = false;
					}
					else {
						// no more places to try
						return null;
					}
				}
			}
		}

		return name;
	}

	//----------------------
	// Private classes describing this manager
	//----------------------
	class JndiListener implements NamespaceChangeListener, ObjectChangeListener {
		Hashtable environment;

		public JndiListener(Hashtable environment) throws NamingException {
			this.environment = environment;
		}

		public void register() throws NamingException {
			Name [] lookups;
			IBasicServerPolicy basicServerPolicy = BasicServerPolicy.getBasicServerPolicy();
			// Remote clients watch only the local status root. Disk readers watch both the local
			// and global config roots.
			if (!getFromDisk) {
				Name name = basicServerPolicy.getTFNLocalServiceRoot(TFN_STATUS);
				lookups = new Name[] { name };
			}
			else {
				Name localName = basicServerPolicy.getTFNLocalServiceRoot("config");
				Name globalName = basicServerPolicy.getTFNGlobalServiceRoot("config");
				lookups = new Name[] { localName, globalName };
			}
			for (int i=0; i<lookups.length; i++) {
				register(lookups[i]);
			}
		}

		protected void register(Name name) throws NamingException {
			if (getFromDisk) {
				register((EventDirContext)(new InitialDirContext(environment).lookup(name)));
			}
			else {
				// via connection
				SearchControls controls = new SearchControls(SearchControls.OBJECT_SCOPE, 0, 0, new String[0], false, false);
				String filter = "config";
				Object[] filterArgs = new Object[] {};
				
				try {
					// Loaded by reflection so the client classes are needed only for the remote
					// path; any failure that is not a naming failure becomes an ApplicationError.
					Class clientCC = Class.forName("com.jalnotor.tta.admin.common.CCConfigContextProvider");
					Class[] argTypes = { Hashtable.class, Name.class, String.class, String.class, Object[].class, SearchControls.class, NamespaceChangeListener.class };
					Method method = clientCC.getMethod("addNamingListener", argTypes);
					Object[] args = new Object[] { environment, name, filter, "(objectclass=*)", filterArgs, controls, this };
					method.invoke(null, args);
				}
				catch (InvocationTargetException e) {
					Throwable t = e.getTargetException();
					if (t instanceof NamingException) {
						throw (NamingException)t;
					}
					throw new ApplicationError(t);
				}
				catch (Exception e) {
					throw new ApplicationError(e);
				}
			}
		}

		protected void register(EventDirContext eventDirContext) throws NamingException {
			if (getFromDisk) {
				eventDirContext.addNamingListener("", identifier, new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, null, false, false), this);
			}
			else {
				eventDirContext.addNamingListener(TFN_CONFIG, "(objectclass=*)", new SearchControls(SearchControls.OBJECT_SCOPE, 0, 0, new String[0], false, false), this);
			}
		}

		/**
		 * After a listener error the configuration is reloaded and the listener is registered
		 * again on the same context, so events keep arriving.
		 */
		public void namingExceptionThrown(NamingExceptionEvent exceptionEvent) {
			ConfigLogPolicy.POLICY.namingExceptionEvent();
	
			reload();
           	try {
				register((EventDirContext)exceptionEvent.getEventContext());
			}
			catch (NamingException e) {
				throw new ApplicationError(e);
			}
		}

		public void objectAdded(NamingEvent namingEvent) {
			ConfigLogPolicy.POLICY.namingEvent("added", namingEvent.getOldBinding(), namingEvent.getNewBinding(), namingEvent.getChangeInfo());
			reload();
		}

		public void objectRemoved(NamingEvent namingEvent) {
			ConfigLogPolicy.POLICY.namingEvent("removed", namingEvent.getOldBinding(), namingEvent.getNewBinding(), namingEvent.getChangeInfo());
			reload();
		}

		public void objectChanged(NamingEvent namingEvent) {
			ConfigLogPolicy.POLICY.namingEvent("changed", namingEvent.getOldBinding(), namingEvent.getNewBinding(), namingEvent.getChangeInfo());
			Attributes from = ((SearchResult)namingEvent.getOldBinding()).getAttributes();
			Attributes to = ((SearchResult)namingEvent.getNewBinding()).getAttributes();
			if (from == null || from.size() == 0 || to == null || to.size() == 0) {
				reload();
			}
			else {
				// subtract dynamic objects (these can vary at will)
				from = (Attributes)from.clone();  to = (Attributes)to.clone();
				// from
				from.remove("lorranix-config-host-load-cpuload");
				from.remove("lorranix-config-host-load-cpuloadref");
				from.remove("lorranix-config-host-load-power");
				// to
				to.remove("lorranix-config-host-load-cpuload");
				to.remove("lorranix-config-host-load-cpuloadref");
				to.remove("lorranix-config-host-load-power");
				// subtract attributes that match (i.e. only variable changes are worth mentioning)
				Enumeration enumera = to.getAll();
				while (enumera.hasMoreElements()) {
					Attribute attribute = (Attribute)enumera.nextElement();
					Attribute match = from.get(attribute.getID());
					if (match == null) {
						from=null;
						break;
					}
					if (attribute.equals(match)) {
						from.remove(match.getID());
					}
					else {
						from=null;
						break;
					}
				}
				// A reload happens if an attribute was added or changed, or if "from" still holds
				// attributes, meaning some were removed.
				if (from == null || from.size() > 0) {
					reload();
				}
			}
		}

		public void objectRenamed(NamingEvent namingEvent) {
			ConfigLogPolicy.POLICY.namingEvent("renamed", namingEvent.getOldBinding(), namingEvent.getNewBinding(), namingEvent.getChangeInfo());
			reload();
		}
	}
}
