package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.cid.common.EscapedStringSplitter;
import com.jalnotor.cid.common.FileNames;
import com.jalnotor.cid.common.LocaleHelper;
import com.jalnotor.cid.common.SearchAndReplacer;
import com.jalnotor.cid.common.SlashCharacterEscaper;
import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.cid.common.URLParser;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.provider.asadpeer.AsadObjectContext;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.jndi.search.SplitSoundexApproximator;
import com.jalnotor.jndi.search.StringApproximator;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.PartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.jndi.toolkit.utils.JavaAttributeConversion;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.jndi.toolkit.utils.SchemaCache;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.jndi.util.ENSTreeContentValidator;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingListener;

/**
 * <p>
 * Implements a javax.naming.Context for the disk based directory service.
 * </p>
 * 
 * <p>
 * Reading operations hold the read lock of the cache. Changing operations take its write lock, releasing and afterwards restoring any read locks held by the current thread.
 * </p>
 * 
 * @exclude
 */
public class DiskDSContext extends PartialCompositeContext implements AsadObjectContext {

	static final DiskDSLogPolicy POLICY = DiskDSLogPolicy.POLICY;

	/**
	 * Separator character for attribute-value assertions. Must be a single character.
	 */
	static public final String AVA_SEPERATOR = "=";

	/**
	 * Separator characters for relative distinguished names. These must all be single characters.
	 */
	static public final String RDN_SEPERATOR = "+";

	/**
	 * Set of special characters for relative distinguished names. Every character in this set must be escaped wherever it occurs as a regular character.
	 */
	static public final String RDN_SPECIAL_CHARACTERS = "=+";

	/**
	 * The name of the dn attribute.
	 */
	static public final String DN_ID = "dn";

	/**
	 * Property for getting writes done under a specific uid.
	 */
	static public final String DISKDS_UID = "java.naming.tfn.diskds.uid";

	/**
	 * Property for getting writes done under a specific gid.
	 */
	static public final String DISKDS_GID = "java.naming.tfn.diskds.gid";

	/**
	 * The initial naming context for this directory.
	 */
	private DiskDSInitialContext initial;

	/**
	 * The object cache for the directory.
	 */
	private DiskDSCache privatecache;

	/**
	 * The root directory for this context.
	 */
	private File directory;

	/**
	 * While this is true, writers wait before taking the write lock.
	 */
	protected boolean readOnly = false;

	/**
	 * Object to synchronise the readOnly flag.
	 */
	protected static Object readOnlyMonitor = new Object();

	/**
	 * Table of named caches for name handled by this namespace.
	 */
	private static final HashMap<String, DiskDSCache> cachetable = new HashMap<String, DiskDSCache>();

	/**
	 * Table of named approximators for name handled by this namespace.
	 */
	private static HashMap<String, StringApproximator> approximators = new HashMap<String, StringApproximator>();

	/**
	 * The string approximator used for this namespace. It wraps the configured default approximator.
	 */
	Approximator approximator;

	/**
	 * The prefix to names in the ASAD-DAS format.
	 */
	private CompositeName asadprefix;

	/**
	 * The objectclasses which are containers.
	 */
	private volatile ArrayList<String> containerClasses;

	/**
	 * The names of the forward link attributes which are maintained.
	 */
	private ArrayList<String> forwardLinkNames;

	/**
	 * The names of the back link attributes which are maintained.
	 */
	private ArrayList<String> backLinkNames;

	/**
	 * The names of the operational attributes.
	 */
	private ArrayList<String> operationalAttributes;

	/**
	 * A boolean used as a flag to tell whether forwardLinkNames, backLinkNames, and operationalAttributes have been set or not.
	 */
	private boolean[] loadedLinkNames;

	/**
	 * Set to true, when the references property is not empty, if referential integrity should be mantained.
	 */
	private boolean maintainReferentialIntegrity;

	/**
	 * A flag indicating whether this will use the DN attribute as a primary key.
	 */
	private boolean useDistinguishedNames;

	/**
	 * A flag indicating whether names are treated case insensitively.
	 */
	private boolean useCaseInsensitiveNames;

	/**
	 * A flag indicating whether this will use a schema and apply syntax checks.
	 */
	private boolean useSchemaChecking;

	/**
	 * A flag indicating whether attribute aliases are allowed.
	 */
	private boolean allowAttributeAliases;

	/**
	 * A flag indicating whether this copy of the DiskDSContext will delete the RDN attribute if the RDN is modified.
	 */
	private boolean deleteRDN = true;

	/**
	 * The default value for the deleteRDN property.
	 */
	private static final boolean DELETE_RDN_DEFAULT = true;

	/**
	 * A flag indicating the type of aliasing being used by this copy of the DiskDSContext when performing base lookups. If true, base objects are dereferenced, otherwise base objects are not dereferenced during lookups.
	 */
	private boolean derefBaseLookups = true;

	/**
	 * The default value for the derefBaseLookups property.
	 */
	private static final boolean DEREF_BASE_LOOKUPS_DEFAULT = true;

	/**
	 * A flag indicating the type of aliasing being used by this copy of the DiskDSContext when performing subordinate lookups. If true, subordinate objects are dereferenced, otherwise subordinate objects are not dereferenced during lookups.
	 */
	private boolean derefSubordinateLookups = true;

	/**
	 * The default value for the derefSubordinateLookups property.
	 */
	private static final boolean DEREF_SUBORDINATE_LOOKUPS_DEFAULT = true;

	/**
	 * The maximum number of names that may be dereferenced when performing a name resolution that involves aliases. By default, this is 10.
	 */
	private int maxAliasNames = MAX_ALIAS_NAMES_DEFAULT;

	/**
	 * The default value for the maxAliasNames property.
	 */
	private static int MAX_ALIAS_NAMES_DEFAULT = 10;

	/**
	 * A list of the property name prefixes we try for every property. Order is most significant first.
	 */
	private ArrayList<String> desiredPropPrefixes;

	/**
	 * The initialisation state of this context.
	 */
	private InitState initialised;

	/**
	 * Enumeration of the states in which the context may be.
	 */
	protected enum InitState {
		/**
		 * The state in which the context is created, before initialisation.
		 */
		NOT,
		/**
		 * The state in which the context is partially initialised. At this point the context appears to contain the required variables.
		 */
		PARTIAL,
		/**
		 * The state in which the context is fully initialised.
		 */
		FULL
	}

	/**
	 * If true then there are changes to any of the environment properties yet to be mapped back to our internals.
	 */
	boolean uncommitedEnvChanges;

	/**
	 * Cache of forwardLinkNames. The key is the identifier of the SchemaCache, so contexts using the same schema share the names.
	 */
	static HashMap<Object, ArrayList<String>> forwardLinkNamesCache = new HashMap<Object, ArrayList<String>>(4);

	/**
	 * Cache of backLinkNames. The key is the identifier of the SchemaCache, so contexts using the same schema share the names.
	 */
	static HashMap<Object, ArrayList<String>> backLinkNamesCache = new HashMap<Object, ArrayList<String>>(4);

	/**
	 * Cache of operationalAttributes. The key is the identifier of the SchemaCache, so contexts using the same schema share the names.
	 */
	static HashMap<Object, ArrayList<String>> operationalAttributesCache = new HashMap<Object, ArrayList<String>>(4);

	/**
	 * Returns the top level context for the directory.
	 * 
	 * @return The top directory object context.
	 */
	public DiskDSInitialContext getInitial() {
		return initial;
	}

	/**
	 * Returns the local caching service being used for the context. It is shared by all contexts using the same cache type.
	 * 
	 * @return The caching service entry point.
	 */
	public DiskDSCache getCache() {
		return privatecache;
	}

	/**
	 * Returns the prefix for asad names.
	 * 
	 * @return The prefix which is used to define asad object names.
	 */
	public CompositeName asadPrefix() {
		return asadprefix;
	}

	/**
	 * Returns whether referential integrity should be mantained.
	 * 
	 * @return True if referential integrity is being mantained
	 * @see "property references"
	 */
	public final boolean maintainReferentialIntegrity() {
		return maintainReferentialIntegrity;
	}

	/**
	 * Returns whether we use distinguished names.
	 * 
	 * @return True if we use distinguished names.
	 * @see "property distinguishedNames"
	 */
	public final boolean useDistinguishedNames() {
		return useDistinguishedNames;
	}

	/**
	 * Returns whether we use case insensitive names.
	 * 
	 * @return True if we use case insensitive names.
	 * @see "property caseSensitiveNames"
	 */
	public final boolean useCaseInsensitiveNames() {
		return useCaseInsensitiveNames;
	}

	/**
	 * Returns whether we use schema checking.
	 * 
	 * @return True if we use schema checking.
	 * @see "property useSchema"
	 */
	public final boolean useSchemaChecking() {
		return useSchemaChecking;
	}

	/**
	 * Returns whether the context refers to an alias.
	 * 
	 */
	public final boolean isAliasName() throws NamingException {
		return !initial.dir(getLocalName()).equals(directory);
	}

	/**
	 * Returns the canonical context proper for the context. This may return the same context if it is not an alias name. It is calculated by looking up the canonical path from the initial context.
	 * 
	 */
	public final DiskDSContext getCanonicalContext() throws NamingException {
		if (!isAliasName()) {
			return this;
		}
		String prefix = getInitial().dir(null).getPath();
		// The canonical directory path, minus the root directory prefix, is split on the file
		// separator and decoded back into name components.
		String relativeName = FileNames.decodeSpecialChars(getObject().getDirectory().getPath().substring(prefix.length()));
		Name relativeCompositeName = new CompositeName();
		StringSplitter splitter = new StringSplitter(relativeName, File.separator);
		while (splitter.hasMoreTokens()) {
			relativeCompositeName.add(splitter.nextToken());
		}
		return (DiskDSContext) getInitial().lookup(relativeCompositeName);
	}

	/**
	 * Creates a context. If another context is given, its settings are inherited.
	 * 
	 * @param env
	 *            The environment.
	 * @param name
	 *            The name of the context.
	 * @param rootdirectory
	 *            The directory of the context, or null to take it from the provider url.
	 * @param otherContext
	 *            The context to inherit from, or null.
	 */
	protected DiskDSContext(Hashtable env, CompositeName name, File rootdirectory, DiskDSContext otherContext) throws NamingException {
		super(env, name, otherContext);
		initialised = InitState.NOT;
		this.directory = rootdirectory;
		if (otherContext != null) {
			inherit(otherContext);
			initialised = InitState.PARTIAL;
		}
	}

	/**
	 * Initialises the context from its properties. An uninitialised context becomes the initial context; the directory is taken from the provider url if it is not known yet.
	 */
	protected void init() throws NamingException {
		// NOT means this is the initial context; all settings are read from properties. PARTIAL
		// means the settings came from inherit, and only the directory may still be missing.
		if (initialised == InitState.NOT) {
			// This context is the initial context.
			initial = (DiskDSInitialContext) this;

			// Build up the list of desired property name prefixes, most important first.
			desiredPropPrefixes = new ArrayList<String>(3);
			String protocolName = getPropertyProtocolName();
			desiredPropPrefixes.add("java.naming." + protocolName + ".");
			desiredPropPrefixes.add("java.naming.ldap." + protocolName + ".");
			desiredPropPrefixes.add("java.naming.");

			// Commit our environment parameters to our data.
			environmentChangedEvent();
			commitEnvironmentChanges();

			// Load other properties.
			String cacheType = getPropertyString("objectType", "Asad"); // Defaults to "Asad"
			// The cache table is static and shared across all initial contexts, so one cache
			// instance serves every context of the same objectType.
			synchronized (cachetable) {
				// Caches are shared between all contexts using the same cache type.
				privatecache = cachetable.get(cacheType);
				if (privatecache == null) {
					// Dynamically load the cache class.
					privatecache = (DiskDSCache) loadClass("DiskDSCache" + cacheType);
					if (privatecache == null) {
						throw namingException(ConfigurationException.class, "bad cache type: " + cacheType, null);
					}
					cachetable.put(cacheType, privatecache);
				}
			}

			// The prefix is essential
			String prefix = getPropertyString("prefix");
			if (prefix == null) {
				throw namingException(ConfigurationException.class, "no asad name prefix.", null);
			}
			asadprefix = new CompositeName(prefix);

			// Naming options.
			useDistinguishedNames = getPropertyBoolean("distinguishedNames", false);
			useCaseInsensitiveNames = !getPropertyBoolean("caseSensitiveNames", true);
			useSchemaChecking = getPropertyBoolean("useSchema", false);
			// Schema checking forces case insensitive names.
			useCaseInsensitiveNames |= useSchemaChecking;
			allowAttributeAliases = getPropertyBoolean("allowAttributeAliases", false);
			forwardLinkNames = new ArrayList<String>(1);
			backLinkNames = new ArrayList<String>(1);
			loadedLinkNames = new boolean[] { false };
			operationalAttributes = new ArrayList<String>(1);
			if (useDistinguishedNames) {
				operationalAttributes.add(DN_ID);
			}
			// Any non-blank "references" value enables referential integrity; "auto" is one such
			// value.
			this.maintainReferentialIntegrity = (getPropertyString("references", "").trim().length() > 0);

			// Create the approximator.
			String approximatorName = getPropertyString("factory.stringmatch");
			StringApproximator approx;
			if (approximatorName == null || approximatorName.trim().length() == 0) {
				approx = SplitSoundexApproximator.SPLIT_SOUNDEX_APPROXIMATOR;
			} else {
				// Approximators are shared; load the class only the first time.
				synchronized (approximators) {
					approx = approximators.get(approximatorName);
					if (approx == null) {
						approx = (StringApproximator) loadClass("DiskDSApprox" + approximatorName);
						if (approx == null) {
							throw namingException(ConfigurationException.class, "bad match type: " + approximatorName, null);
						}
						approximators.put(approximatorName, approx);
					}
				}
			}
			this.approximator = new Approximator(approx);

			initialised = InitState.PARTIAL;
		}

		if (initialised == InitState.PARTIAL) {
			// Without a directory we take it from the provider url.
			if (directory == null) {
				String url = getPropertyString("provider.url");
				if (url == null) {
					throw namingException(ConfigurationException.class, "no provider url.", null);
				}
				try {
					// Only file URLs are accepted.
					URLParser urlparser = new URLParser(url);
					if (!urlparser.getProtocol().equals("file")) {
						throw namingException(ConfigurationException.class, "bad provider url.", null);
					}

					String filename = urlparser.getFile();
					// Remove all trailing separators.
					char separator = File.separatorChar;
					// Both the platform separator and "/" are removed from the end. For example,
					// "/data/ds//" becomes "/data/ds".
					while (filename.length() > 0 && (filename.charAt(filename.length() - 1) == separator || filename.charAt(filename.length() - 1) == '/')) {
						filename = filename.substring(0, filename.length() - 1);
					}

					// Substitute all the '/'s for the actual file system separators.
					if (separator != '/') {
						filename = SearchAndReplacer.replaceAll(filename, '/', separator);
					}

					directory = new File(filename);
					if (!directory.exists()) {
						throw namingException(ConfigurationException.class, "bad provider url: does not exist: " + directory, null);
					}
					// The canonical path is stored so that directory comparisons such as
					// isAliasName and the prefix length used in getCanonicalContext work on
					// resolved paths.
					directory = new File(directory.getCanonicalPath());
				} catch (NamingException error) {
					throw error;
				} catch (RuntimeException error) {
					POLICY.runtimeError(error);
					throw error;
				} catch (Exception error) {
					throw namingException(ConfigurationException.class, "bad provider url", error, null);
				}
			}
			initialised = InitState.FULL;
		}
	}

	/**
	 * Copy constructor.
	 */
	public DiskDSContext(DiskDSContext ctx) throws NamingException {
		super(ctx);
		initialised = InitState.FULL;
		this.directory = ctx.directory;
		inherit(ctx);
	}

	/**
	 * This function inherits variables from an initialised context. It does not set the directory or environment.
	 * 
	 * @param ctx
	 *            The context to inherit from.
	 */
	private void inherit(DiskDSContext ctx) {
		initial = ctx.initial;
		privatecache = ctx.privatecache;
		asadprefix = ctx.asadprefix;
		useDistinguishedNames = ctx.useDistinguishedNames;
		useCaseInsensitiveNames = ctx.useCaseInsensitiveNames;
		useSchemaChecking = ctx.useSchemaChecking;
		forwardLinkNames = ctx.forwardLinkNames;
		backLinkNames = ctx.backLinkNames;
		operationalAttributes = ctx.operationalAttributes;
		maintainReferentialIntegrity = ctx.maintainReferentialIntegrity;
		loadedLinkNames = ctx.loadedLinkNames;
		allowAttributeAliases = ctx.allowAttributeAliases;
		deleteRDN = ctx.deleteRDN;
		approximator = ctx.approximator;
		derefBaseLookups = ctx.derefBaseLookups;
		derefSubordinateLookups = ctx.derefSubordinateLookups;
		maxAliasNames = ctx.maxAliasNames;
		containerClasses = ctx.containerClasses;
		desiredPropPrefixes = ctx.desiredPropPrefixes;
	}

	/**
	 * This function acknowledges that we must check the environment the next time we do anything interesting. This is because we allow for modifications to the environment between commands.
	 */
	protected final void environmentChangedEvent() throws NamingException {
		uncommitedEnvChanges = true;
	}

	/**
	 * This function is called to read properties out of the environment, cache them away in a working format, and then reset the mapping flag.
	 */
	protected void commitEnvironmentChanges() {
		if (!uncommitedEnvChanges) {
			return;
		}
		deleteRDN = getPropertyBoolean("deleteRDN", DELETE_RDN_DEFAULT);
		String dereferenceMode = getPropertyString("derefAliases");
		if (dereferenceMode == null) {
			// Default mode: dereference always.
			derefBaseLookups = DEREF_BASE_LOOKUPS_DEFAULT;
			derefSubordinateLookups = DEREF_SUBORDINATE_LOOKUPS_DEFAULT;
		} else {
			dereferenceMode = dereferenceMode.toLowerCase();
			if (dereferenceMode.equals("never")) {
				derefBaseLookups = false;
				derefSubordinateLookups = false;
			} else if (dereferenceMode.equals("searching")) {
				derefBaseLookups = false;
				derefSubordinateLookups = true;
			} else if (dereferenceMode.equals("finding")) {
				derefBaseLookups = true;
				derefSubordinateLookups = false;
			} else if (dereferenceMode.equals("always")) {
				derefBaseLookups = true;
				derefSubordinateLookups = true;
			} else {
				throw new IllegalArgumentException("Illegal value for derefAliases property.");
			}
		}
		maxAliasNames = getPropertyInteger("maxAliasNames", MAX_ALIAS_NAMES_DEFAULT);
		uncommitedEnvChanges = false;
	}

	/**
	 * An enumeration consisting of all the desired property names.
	 */
	protected Enumeration getDesiredPropertyNames(final String name) {
		final Enumeration names = Collections.enumeration(desiredPropPrefixes);
		return new Enumeration() {
			public boolean hasMoreElements() {
				return names.hasMoreElements();
			}

			public Object nextElement() {
				return ((String) names.nextElement()) + name;
			}
		};
	}

	/**
	 * Loads a helper class. It is looked up in the package of the current class, then in those of its superclasses. It is made as an instance and then returned.
	 * 
	 * @param fileName
	 *            The simple name of the helper class.
	 */
	private Object loadClass(String fileName) {
		// Each class up the hierarchy is tried, so a subclass in another package still finds
		// helpers defined next to DiskDSContext. Any failure to load or instantiate is treated as
		// "not here".
		Class context = this.getClass();
		while (context != null) {
			String name = context.getName();
			int index = name.lastIndexOf('.');
			name = (index < 0 ? "" : name.substring(0, index + 1)) + fileName;
			try {
				return Class.forName(name).newInstance();
			} catch (Exception exception) {
				context = context.getSuperclass();
				continue;
			}
		}
		return null;
	}

	/**
	 * Returns an object which changes whenever the database changes.
	 * 
	 * @return The serial of the directory, or null for silent operations or if it cannot be read.
	 */
	public Long changeID() {
		try {
			return silentOperation() ? null : Long.valueOf(initial.serial());
		} catch (NamingException error) {
			return null;
		}
	}

	/**
	 * This function is called to determine how many of the passed components are parsed into the context.
	 * 
	 * @param remainder
	 *            The remaining names that have been passed for parsing.
	 * @return The index of the first component starting with an underscore, or the number of components.
	 */
	public int spliceName(Name remainder) throws NamingException {
		int index;
		int len = remainder.size();

		// Stop at the first word beginning with an underscore.
		for (index = 0; index < len; index++) {
			String word = remainder.get(index);
			if (word.startsWith("_")) {
				break;
			}
		}
		return index;
	}

	/**
	 * This function adds the values in one attribute to another. It returns the reference to the target attribute.
	 * 
	 * @param fromAttr
	 *            The attribute to take values from.
	 * @param toAttr
	 *            The attribute to receive the modification.
	 * 
	 * @return The toAttr which contains the items.
	 */
	private Attribute addValues(Attribute fromAttr, Attribute toAttr) throws NamingException {
		for (NamingEnumeration allFrom = fromAttr.getAll(); allFrom.hasMore();) {
			toAttr.add(allFrom.next());
		}
		return toAttr;
	}

	/**
	 * This function removes the values in one attribute from another. It returns the reference to the target attribute.
	 * 
	 * @param fromAttr
	 *            The attribute whose values will be removed.
	 * @param toAttr
	 *            The attribute having elements removed based on the contents of the from attribute.
	 * 
	 * @return The toAttr which contains the items.
	 */
	private Attribute removeValues(Attribute fromAttr, Attribute toAttr) throws NamingException {
		for (NamingEnumeration allFrom = fromAttr.getAll(); allFrom.hasMore();) {
			toAttr.remove(allFrom.next());
		}
		return toAttr;
	}

	/**
	 * Aggregates two Attributes into a single entry.
	 * 
	 * @param base
	 *            The first Attributes.
	 * @param baseExtra
	 *            The second Attributes.
	 */
	private Attributes aggregate(Attributes base, Attributes baseExtra) throws NamingException {
		if (base == null) {
			return baseExtra;
		}
		if (baseExtra == null) {
			return base;
		}
		// Calling clone creates modifiable attribute objects.
		base = (Attributes) base.clone();
		for (NamingEnumeration all = baseExtra.getAll(); all.hasMore();) {
			Attribute attr = (Attribute) ((Attribute) all.next()).clone();
			Attribute baseAttr = base.get(attr.getID());
			if (baseAttr != null) {
				attr = addValues(baseAttr, attr);
			}
			base.put(attr);
		}
		return base;
	}

	/**
	 * This function removes from the target attribute every value which, trimmed, is in the name attribute, and then adds all the name values. It returns the reference to the target attribute.
	 * 
	 * <p>
	 * This function modifies the target attribute.
	 * </p>
	 * 
	 * @param nameAttr
	 *            The parsed name attribute.
	 * @param destAttr
	 *            The attribute to receive the modification.
	 * 
	 * @return The destAttr which contains the items.
	 */
	private Attribute addTrimmedNameValues(Attribute nameAttr, Attribute destAttr) throws NamingException {
		// Get rid of anything already in the target attribute which matches a value in the source attribute.
		for (int idx = 0; idx < destAttr.size(); idx++) {
			// Values are trimmed before comparison because name values are parsed trimmed. After a
			// removal the index steps back by one so that the value shifted into this slot is not
			// skipped. Example: with destAttr holding [" x", "y"] and name x, the result is ["y",
			// "x"].
			String value = ((String) destAttr.get(idx)).trim();
			if (nameAttr.contains(value)) {
				destAttr.remove(idx);
				--idx;
			}
		}

		// Stuff the name attributes in.
		for (NamingEnumeration all = nameAttr.getAll(); all.hasMore();) {
			Object value = all.next();
			destAttr.add(value);
		}
		return destAttr;
	}

	/**
	 * This function parses the last component of a Name as a relative distinguished name.
	 * 
	 * @param dn
	 *            A Distinguished Name as a Name.
	 * @return The attributes of the relative distinguished name.
	 * 
	 * @exception InvalidNameException
	 *                If the DN cannot be successfully parsed.
	 */
	public final Attributes parseDistinguishedName(Name dn) throws NamingException {
		return parseDistinguishedName(dn, false, null);
	}

	/**
	 * This function parses the last component of a Name as a relative distinguished name. With schema checking, the attributes must be in the schema with a string syntax matching the case sensitivity, and aliases are resolved if allowed.
	 * 
	 * @param dn
	 *            A Distinguished Name as a Name.
	 * @param buildRDN
	 *            True if the last component of the name should be replaced by its escaped canonical form.
	 * @param context
	 *            A continuation context for error reporting.
	 * @return The attributes of the relative distinguished name.
	 * 
	 * @exception InvalidNameException
	 *                If the DN cannot be successfully parsed.
	 */
	protected Attributes parseDistinguishedName(Name dn, boolean buildRDN, Continuation context) throws NamingException {
		Attributes attributes = internal_parseDistinguishedName(dn, buildRDN, context);
		if (!useSchemaChecking) {
			return attributes;
		}

		DirContext schema = getSchema("");
		attributes = SchemaBasedAttributes.newInstance(attributes, schema);
		// Take a simple copy to iterate over.
		for (NamingEnumeration al = ((Attributes) attributes.clone()).getAll(); al.hasMore();) {
			Attribute simpleAttr = (Attribute) al.next();

			// Look up the syntax of the attribute.
			Attributes ldapInformation = null;
			String syntax = null;
			try {
				DirContext attrDef = simpleAttr.getAttributeDefinition();
				ldapInformation = attrDef.getAttributes("");
				syntax = (String) ldapInformation.get("SYNTAX").get();
			} catch (OperationNotSupportedException error) {
				throw error;
			} catch (NamingException error) {
				// This exception is thrown when the attribute is not in the schema
				throw namingException(InvalidNameException.class, "Attribute not found in schema: " + simpleAttr, error, context);
			}
			// With schema checking, the syntax of an RDN attribute must match the case mode. It
			// must be case-insensitive string when names are case-insensitive, and case-sensitive
			// string otherwise.
			if (useCaseInsensitiveNames && !syntax.equals("1.3.6.1.4.1.1466.115.121.1.15")) {
				throw namingException(InvalidNameException.class, "Not a valid DN. The attribute syntax is not Case-insensitive-string: " + dn, context);
			}
			if (!useCaseInsensitiveNames && !syntax.equals("1.3.6.1.4.1.1466.115.121.1.26")) {
				throw namingException(InvalidNameException.class, "Not a valid DN. The attribute syntax is not Case-sensitive-string: " + dn, context);
			}
			// Aliased attribute names are only allowed if explicitly permitted.
			Attribute aliasAttr = ldapInformation.get("ALIAS");
			if (aliasAttr != null) {
				if (!allowAttributeAliases) {
					throw namingException(InvalidNameException.class, "Not a valid DN. Attribute aliases are not allowed: " + dn, context);
				}
				// Move the values to the attribute the alias names, merging them with any values already there.
				simpleAttr = attributes.remove(simpleAttr.getID());
				Attribute newSimpleAttr = attributes.get((String) aliasAttr.get());
				if (newSimpleAttr == null) {
					newSimpleAttr = new BasicAttribute((String) aliasAttr.get());
				} else {
					newSimpleAttr = (Attribute) newSimpleAttr.clone();
				}
				addValues(simpleAttr, newSimpleAttr);
				attributes.put(newSimpleAttr);
			}
		}
		return attributes;
	}

	/**
	 * This function parses the last component of a Name as a relative distinguished name of attr=value pairs separated by RDN_SEPERATOR.
	 * 
	 * @param dn
	 *            A Distinguished Name as a Name.
	 * @param buildRDN
	 *            True if the last component of the name should be replaced by its escaped canonical form.
	 * @param context
	 *            A continuation context for error reporting.
	 * @return The attributes of the relative distinguished name, in order of presentation.
	 * 
	 * @exception InvalidNameException
	 *                If the DN cannot be successfully parsed.
	 */
	private Attributes internal_parseDistinguishedName(Name dn, boolean buildRDN, Continuation context) throws NamingException {
		Attributes nameAttributes = new BasicAttributes(true);

		// Empty names are very easy to parse.
		if (dn.isEmpty()) {
			return nameAttributes;
		}

		// Get the RDN unit.
		int rdnIndex = dn.size() - 1;
		String rdnString = dn.get(rdnIndex);

		// String buffer for reconstruction.
		StringBuilder rdn = buildRDN ? new StringBuilder() : null;

		// Now we process the RDN units.
		char AVASep = AVA_SEPERATOR.charAt(0);
		// EscapedStringSplitter does not split at escaped "+" characters, so a value can contain a
		// literal plus sign.
		for (StringTokenizer tok = new EscapedStringSplitter(rdnString, RDN_SEPERATOR); tok.hasMoreTokens();) {
			String nameToken = tok.nextToken();
			// Only the first "=" splits the pair, so the value may itself contain "=". For
			// example, "cn=a=b" gives cn with the value "a=b".
			int index = nameToken.indexOf(AVASep);
			if (index < 0) {
				throw namingException(InvalidNameException.class, "Not a valid DN: " + dn, context);
			}
			String attr = nameToken.substring(0, index).trim();
			String attrValue = nameToken.substring(index + 1).trim();

			// Zero length attribute names and values are refused.
			if (attr.length() <= 0 || attrValue.length() <= 0) {
				throw namingException(InvalidNameException.class, "Not a valid DN: " + dn, context);
			}

			// Add the pair to the attributes..
			nameAttributes.put(attr, attrValue);

			// Build the canonical RDN if requested.
			if (buildRDN) {
				if (rdn.length() > 0) {
					rdn.append(RDN_SEPERATOR);
				}
				rdn.append(attr).append(AVASep);
				rdn.append(SlashCharacterEscaper.CHARACTER_ESCAPER.escape(attrValue, RDN_SPECIAL_CHARACTERS));
			}
		}

		// Replace the dn name if the canonical form is different to the passed form.
		if (buildRDN) {
			String revisedRDNString = rdn.toString();
			// The name is replaced in place only when the canonical form differs. Callers that
			// pass buildRDN=true must accept that their Name is mutated.
			if (!rdnString.equals(revisedRDNString)) {
				dn.remove(rdnIndex);
				dn.add(revisedRDNString);
			}
		}

		return nameAttributes;
	}

	/**
	 * Not supported.
	 */
	public String remoteTFNHost() throws NamingException {
		throw operationNotSupported("");
	}

	/**
	 * Not supported.
	 */
	public void ping() throws NamingException {
		throw operationNotSupported("");
	}

	/**
	 * Not supported.
	 */
	public boolean isPrivileged() throws NamingException {
		throw operationNotSupported("");
	}

	/**
	 * Gets the object directly located in the context object.
	 * 
	 * @return The returned object.
	 */
	public AsadObject getAsadObject() throws NamingException {
		return getAsadObject(new CompositeName());
	}

	/**
	 * Not supported.
	 * 
	 * @param o
	 *            The object to set.
	 */
	public AsadObject setAsadObject(AsadObject o) throws NamingException {
		throw operationNotSupported("");
	}

	/**
	 * Adds the asad prefix to a name, returning a composite name.
	 * 
	 * @param name
	 *            The name without the prefix.
	 */
	public CompositeName addPrefix(Name name) throws NamingException {
		return (CompositeName) ((CompositeName) asadprefix.clone()).addAll(name);
	}

	/**
	 * Gets the object located in the named object
	 * 
	 * @return The returned object.
	 */
	public AsadObject getAsadObject(Name name) throws NamingException {
		try {
			DiskDSCacheObject child = lookupBase(dir(name));
			if (child instanceof DiskAsadObject) {
				return ((DiskAsadObject) child).loadAsadObject();
			} else {
				throw operationNotSupported(name);
			}
		} catch (FileNotFoundException error) {
			throw namingException(NameNotFoundException.class, error, null);
		} catch (IOException error) {
			POLICY.ioError(error);
			throw namingException(CommunicationException.class, error, null);
		} catch (SecurityException error) {
			POLICY.securityError(error);
			throw namingException(NoPermissionException.class, error, null);
		}
	}

	/**
	 * Returns the cache object of this context.
	 * 
	 * @return The context object.
	 */
	public DiskDSCacheObject getObject() throws NamingException {
		try {
			return getCache().lookup(dir(null));
		} catch (FileNotFoundException error) {
			throw namingException(NameNotFoundException.class, error, null);
		} catch (IOException error) {
			throw namingException(CommunicationException.class, error, null);
		} catch (SecurityException error) {
			throw namingException(NoPermissionException.class, error, null);
		}
	}

	/**
	 * If the "derefAliases" property allows dereferencing of base lookups then we dereference any alias name. Otherwise we don't.
	 */
	protected DiskDSCacheObject lookupBase(File path) throws IOException, NamingException {
		if (derefBaseLookups) {
			return lookupDeref(path);
		} else {
			return lookupNoDeref(path);
		}
	}

	/**
	 * Will not dereference the terminal component. Its parents are dereferenced if this is allowed by the "derefAliases" property.
	 */
	protected DiskDSCacheObject lookupBaseNoDeref(File path) throws IOException, NamingException {
		try {
			return lookupNoDeref(path);
		} catch (FileNotFoundException error1) {
			if (!derefBaseLookups) {
				throw error1;
			}
			try {
				// Try to resolve the name by looking up aliases.
				return lookupFromDerefParent(path);
			} catch (FileNotFoundException ignore) {
				// It didn't seem to work. Throw the original exception.
				throw error1;
			}
		}
	}

	/**
	 * Will not dereference any alias
	 */
	protected DiskDSCacheObject lookupNoDeref(File path) throws IOException, NamingException {
		return getCache().lookup(path);
	}

	/**
	 * Will always dereference the terminal component
	 */
	protected DiskDSCacheObject lookupDeref(File path) throws IOException, NamingException {
		try {
			DiskDSCacheObject iobj = getCache().lookup(path);
			return dereferenceAlias(iobj);
		} catch (FileNotFoundException error1) {
			// We were not able to find it directly. If the path is below our directory, look it up below the dereferenced parent.
			if (path.getPath().length() > directory.getPath().length()) {
				try {
					return dereferenceAlias(lookupFromDerefParent(path));
				} catch (FileNotFoundException ignore) {
				}
			}
			throw error1;
		}
	}

	/**
	 * Looks up the terminal component of the path below its dereferenced parent.
	 */
	protected DiskDSCacheObject lookupFromDerefParent(File path) throws IOException, NamingException {
		DiskDSCacheObject parent = lookupDeref(new File(path.getParent()));
		File pathName = new File(parent.getDirectory(), path.getName());
		return getCache().lookup(pathName);
	}

	/**
	 * This function tries to dereference an alias name. If there is no 'aliasedObjectName' attribute then the original object is returned.
	 */
	@SuppressWarnings("unchecked")
	protected DiskDSCacheObject dereferenceAlias(DiskDSCacheObject obj) throws IOException, NamingException {
		Attributes attrs = loadAttributes(obj);
		Attribute attr = attrs.get("aliasedObjectName");
		if (attr == null) {
			return obj;
		}
		// An alias is resolved from the initial context. The target is resolved without
		// dereferencing its terminal component, so chained aliases are followed only through their
		// parents, never repeatedly at the end.
		return lookupBaseNoDeref(initial.dir(new CompositeName(attr.get().toString())));
	}

	/**
	 * This function returns true if this node is allowed to have children. An alias will not allow children.
	 */
	protected boolean allowChildren() throws IOException, NamingException {
		// An entry whose objectclass contains "alias" cannot have children. If the entry has no
		// objectclass attribute, get() returns null and this throws.
		return !loadAttributes(getObject()).get(AttributeNames.LCOBJECTCLASS).contains("alias");
	}

	/**
	 * Translates the passed name to its location in the filesystem. Empty components are skipped.
	 */
	@SuppressWarnings("unchecked")
	protected File dir(Name name) throws NamingException {
		commitEnvironmentChanges();
		// A null or empty name maps to this context's own directory.
		if (name == null || name.isEmpty()) {
			return directory;
		}

		// Build a File using all the name elements. Component file names are lower cased if case insensitive naming is used.
		File path = directory;
		for (Enumeration names = name.getAll(); names.hasMoreElements();) {
			String simple = (String) names.nextElement();
			// Components are trimmed only with distinguished names. Lowercasing comes before
			// encoding, so that case-insensitive names map to a single file name.
			if (useDistinguishedNames) {
				simple = simple.trim();
			}
			// Ignore zero length components.
			if (simple.length() == 0) {
				continue;
			}
			if (useCaseInsensitiveNames) {
				simple = simple.toLowerCase();
			}
			simple = FileNames.encodeSpecialChars(simple);
			path = new File(path, simple);
		}
		return path;
	}

	/**
	 * This function loads the attributes of a cache object, wrapping them in schema based attributes if schema checking is used.
	 * 
	 * @param object
	 *            The DiskDSCacheObject to load the attributes for.
	 */
	protected Attributes loadAttributes(DiskDSCacheObject object) throws IOException, NamingException {
		Attributes attr = object.loadAttributes();
		if (useSchemaChecking) {
			return SchemaBasedAttributes.newInstance(attr, getSchema(""));
		} else {
			return attr;
		}
	}

	/**
	 * Uses the schema based attribute type when schema checking is on.
	 */
	@Override
	protected int simpleAttributeType(Attribute classes, Attribute names, Attribute ignore) {
		if (!useSchemaChecking) {
			return super.simpleAttributeType(classes, names, ignore);
		}
		return super.schemaSimpleAttributeType(classes, names, ignore, operationalAttributes);
	}

	/**
	 * Validates that values in an Attributes can be written to this particular context. It also checks the attributes against the schema if schema checking is on.
	 * <p>
	 * If useDistinguishedNames is set, the attributes of the RDN are merged in and the dn attribute is rebuilt.
	 * </p>
	 * 
	 * @param name
	 *            The location to which the attributes will be written
	 * @param oldAttributes
	 *            The old Attributes. It is legal for this to be null.
	 * @param newAttributes
	 *            The complete new Attribute set for the location.
	 * @param context
	 *            The Continuation context.
	 */
	@SuppressWarnings("unchecked")
	protected void validateNewAttributes(Name name, Attributes oldAttributes, Attributes newAttributes, Continuation context) throws NamingException {

		// Get the link names cross referencing.
		loadLinkNames();

		// An objectclass is mandatory.
		if (newAttributes.get(AttributeNames.LCOBJECTCLASS) == null) {
			throw namingException(InvalidAttributesException.class, "Require at least an objectclass", context);
		}

		// Check for null values in the attribute change list. We don't allow nulls anywhere.
		for (NamingEnumeration all = newAttributes.getAll(); all.hasMore();) {
			Attribute attr = (Attribute) all.next();
			if (attr == null) {
				throw namingException(InvalidAttributesException.class, "Null attribute.", context);
			}
			for (NamingEnumeration values = attr.getAll(); values.hasMore();) {
				if (values.next() == null) {
					throw namingException(InvalidAttributeValueException.class, "Null value in attribute." + attr, context);
				}
			}
		}

		// Get the schema and the attribute definitions.
		DirContext schema = null;
		DirContext attributedefs = null;
		if (useSchemaChecking) {
			schema = getSchema("");
			attributedefs = (DirContext) schema.lookup("AttributeDefinition");
			if (allowAttributeAliases) {
				canonicaliseAttributes(newAttributes, attributedefs, context);
			}
		}

		// Back links cannot be written directly. They are stripped out here and the old values are kept.
		Attributes wbackattrs = new BasicAttributes(true);
		// Back links are owned by the links of other entries. Any value the caller supplied is
		// discarded and the stored values are carried over unchanged, so a write can never forge
		// or lose a back link.
		for (int idx = backLinkNames.size() - 1; idx >= 0; idx--) {
			String bal = backLinkNames.get(idx);
			Attribute battr = oldAttributes == null ? null : oldAttributes.get(bal);
			newAttributes.remove(bal);
			if (battr != null) {
				wbackattrs.put(battr);
			}
		}

		// The attributes of the RDN must be in the attributes.
		if (useDistinguishedNames) {
			Attributes DNAttributes = parseDistinguishedName(name, true, context);
			for (NamingEnumeration all = DNAttributes.getAll(); all.hasMore();) {
				Attribute attr = (Attribute) all.next();
				Attribute target_attr = newAttributes.get(attr.getID());
				if (target_attr == null) {
					target_attr = attr;
				} else {
					target_attr = addTrimmedNameValues(attr, (Attribute) target_attr.clone());
				}
				newAttributes.put(target_attr);
			}
			// The user may have set the dn attribute, too!
			newAttributes.remove("dn");
		}

		// Schema check, after the DN attributes have been added.
		if (useSchemaChecking) {
			// The schema is checked after the RDN values are merged in, so that required
			// attributes supplied only by the name count as present.
			schemaValidateAttributes(newAttributes, schema, null, attributedefs, context);
		}

		// Now create the distinguished name attribute.
		if (useDistinguishedNames) {
			newAttributes.put(DN_ID, getNewDistinguishedName((DiskDSCacheObject) null, name, context).toString());
		}

		// Add back the back links from the old attributes.
		for (NamingEnumeration all = wbackattrs.getAll(); all.hasMore();) {
			Attribute attr = (Attribute) all.next();
			newAttributes.put(attr);
		}
	}

	/**
	 * Validates a change to the directory information tree: the parent must be one of the container classes, and the child's classes must be allowed below it. This function is called by pc_createSubcontext and pc_rename.
	 */
	protected void validateDITChange(Attributes oldDirectoryAttributes, Attributes newDirectoryAttributes, Continuation context) throws IOException, NamingException {
		// This check is performed without holding the lock. Once containerClasses is set, DIT
		// checking stays on for this context, and for every context that shares the list through
		// inherit, even if "dit.enable" is later unset.
		if (containerClasses == null && !getPropertyBoolean("dit.enable", false)) {
			// DIT checking is not enabled.
			return;
		}

		// Get the list of Classes that can have children
		synchronized (this) {
			if (containerClasses == null) {
				String propStrings = getPropertyString("dit.containers");
				if (propStrings == null) {
					propStrings = "";
				}
				StringTokenizer st = new StringTokenizer(propStrings, ",; \t\n\r");
				containerClasses = new ArrayList<String>(st.countTokens() + 1);
				while (st.hasMoreTokens()) {
					containerClasses.add(st.nextToken());
				}
			}
		}
		// Both the parent and the child need an objectclass.
		Attribute parentClassAttr = oldDirectoryAttributes.get(AttributeNames.LCOBJECTCLASS);
		Attribute childClassAttr = newDirectoryAttributes.get(AttributeNames.LCOBJECTCLASS);
		if (parentClassAttr == null || childClassAttr == null) {
			throw namingException(SchemaViolationException.class, "no objectclass", context);
		}

		// Check the current class of the parent is in the list of allowed containers first.
		String foundClass = null;
		// The first configured container class that the parent carries decides which
		// "dit.disallow." and "dit.allow." properties apply. The order of the "dit.containers"
		// list therefore matters.
		for (int idx = 0; foundClass == null && idx < containerClasses.size(); idx++) {
			foundClass = containerClasses.get(idx);
			if (!parentClassAttr.contains(foundClass)) {
				foundClass = null;
			}
		}
		if (foundClass == null) {
			throw namingException(SchemaViolationException.class, "The parent entry is not a valid container", context);
		}

		// See if the classes of the child are disallowed
		String disallowedClasses = getPropertyString("dit.disallow." + foundClass);
		if (disallowedClasses != null) {
			// This string is a list of classes that is disallowed at this level
			StringTokenizer st = new StringTokenizer(disallowedClasses, ",; \t\n\r");
			while (st.hasMoreTokens()) {
				if (childClassAttr.contains(st.nextToken())) {
					throw namingException(SchemaViolationException.class, "The class is disallowed from being a subordinate of this container", context);
				}
			}
		}
		// See if only some classes are allowed
		String allowedClasses = getPropertyString("dit.allow." + foundClass);
		if (allowedClasses != null) {
			// This string is a list of classes that is allowed at this level
			StringTokenizer st = new StringTokenizer(allowedClasses, ",; \t\n\r");
			// If "dit.allow." is set, at least one of the child's classes must appear in it. An
			// empty value for that property rejects every child.
			while (true) {
				if (!st.hasMoreTokens()) {
					throw namingException(SchemaViolationException.class, "The class is not allowed to be a subordinate of this container", context);
				}
				if (childClassAttr.contains(st.nextToken())) {
					break;
				}
			}
		}
	}

	/**
	 * This function assembles a distinguished name from the dn attribute of an object and a relative name. If the object has no dn attribute the full name is used.
	 * 
	 * @param object
	 *            The object whose dn prefixes the name. Pass this as null to make this routine look it up: the context object for a single component name, otherwise the object named by all but the last component.
	 * @param name
	 *            Name of the current point.
	 * @param context
	 *            A continuation context for error reporting.
	 * 
	 */
	protected CompositeName getNewDistinguishedName(DiskDSCacheObject object, Name name, Continuation context) throws NamingException {
		// Taken as a read lock so that it nests under callers that hold either the read lock or
		// the write lock of this thread.
		ReentrantReadWriteLock.ReadLock readOnly = guard().readLock();
		readOnly.lock();
		try {
			// If the object is not passed then we get it from the name ourself.
			if (object == null) {
				int size = name.size();
				// For a single component name the context object itself is the parent, and the
				// name is used as the relative part. Otherwise the parent is looked up and only
				// the last component is kept.
				if (size < 2) {
					object = getObject();
				} else {
					object = lookupBase(dir(name.getPrefix(size - 1)));
					name = name.getSuffix(size - 1);
				}
			}

			// Canonicalise the relative name.
			if (!name.isEmpty()) {
				parseDistinguishedName(name, true, (Continuation) null);
			}
			// Now pick out the attribute from our level and return it.
			Attribute DNattr = loadAttributes(object).get(DN_ID);
			if (DNattr == null || DNattr.size() == 0) {
				return (CompositeName) getFullName(name);
			} else {
				// The parent dn plus the canonical RDN gives the result. For example, dn "o=a" and
				// name "cn=b" give "o=a/cn=b".
				return (CompositeName) (new CompositeName((String) DNattr.get())).addAll(name);
			}
		} catch (IOException error) {
			throw namingException(CommunicationException.class, error, context);
		} finally {
			readOnly.unlock();
		}
	}

	/**
	 * This function returns the stored distinguished name of an existing entry, or its full name if it has none.
	 * 
	 * @param name
	 *            Name of the current point.
	 * @param context
	 *            A continuation context for error reporting.
	 */
	protected CompositeName getOldDistinguishedName(Name name, Continuation context) throws NamingException {
		ReentrantReadWriteLock.ReadLock readOnly = guard().readLock();
		readOnly.lock();
		try {
			Attribute DNattr = loadAttributes(lookupBase(dir(name))).get(DN_ID);
			if (DNattr == null || DNattr.size() == 0) {
				return (CompositeName) getFullName(name);
			} else {
				return new CompositeName((String) DNattr.get());
			}
		} catch (FileNotFoundException error1) {
			throw namingException(NameNotFoundException.class, error1, context);
		} catch (IOException error2) {
			throw namingException(CommunicationException.class, error2, context);
		} finally {
			readOnly.unlock();
		}
	}

	/**
	 * This function replaces aliased attribute names by the names given in their ALIAS definition, merging the values.
	 */
	protected void canonicaliseAttributes(Attributes newAttributes, DirContext attributesDef, Continuation context) throws NamingException {
		// The loop iterates over a clone of the names because the attributes are changed while
		// aliases are moved.
		for (NamingEnumeration ne = ((Attributes) newAttributes.clone()).getIDs(); ne.hasMore();) {
			String newName = (String) ne.next();
			Attributes simpleAttributes = null;
			try {
				simpleAttributes = attributesDef.getAttributes(newName);
			} catch (NamingException error) {
				throw namingException(InvalidAttributesException.class, "Not found in schema: " + newName, error, context);
			}
			// The primary name is stored under "ALIAS". If there is one, we move the values over to that attribute.
			Attribute alias = simpleAttributes.get("ALIAS");
			if (alias == null) {
				continue;
			}
			Attribute aliasValues = newAttributes.remove(newName);
			Attribute newAliasValues = newAttributes.get((String) alias.get());
			if (newAliasValues == null) {
				newAliasValues = new BasicAttribute((String) alias.get());
			} else {
				newAliasValues = (Attribute) newAliasValues.clone();
			}
			addValues(aliasValues, newAliasValues);
			newAttributes.put(newAliasValues);
		}
	}

	/**
	 * This function replaces aliased attribute names in modifications by the names given in their ALIAS definition. Attributes not in the schema are left alone.
	 */
	@SuppressWarnings("unchecked")
	protected void canonicaliseAttributes(ModificationItem[] mods, DirContext attributesDef, Continuation context) throws NamingException {
		for (int idx = 0; idx < mods.length; idx++) {
			Attribute value = mods[idx].getAttribute();

			// The primary name is stored under "ALIAS". If there is one, we move the values over to that attribute.
			Attributes simpleAttributes = null;
			String attrName = value.getID();
			try {
				simpleAttributes = attributesDef.getAttributes(attrName);
			} catch (NamingException error) {
				// Modification attributes that are not in the schema are left unchanged rather
				// than rejected.
				continue;
			}
			Attribute alias = simpleAttributes.get("ALIAS");
			if (alias != null) {
				attrName = (String) alias.get();
				Attribute newAttribute = new BasicAttribute(attrName);
				addValues(value, newAttribute);
				mods[idx] = new ModificationItem(mods[idx].getModificationOp(), newAttribute);
			}
		}
	}

	/**
	 * This function removes the operational attributes.
	 * 
	 * @param attributes
	 *            The attributes to change
	 * @param notok
	 *            The attributes which will be left in.
	 * 
	 * @return true if one or more keys were removed from the attribute list.
	 */
	protected boolean stripOperationalAttributes(Attributes attributes, String[] notok) throws NamingException {
		boolean acted = false;
		loadLinkNames();
		stripattr_loop: for (int idx = operationalAttributes.size() - 1; idx >= 0; idx--) {
			String key = operationalAttributes.get(idx);
			// See if it is on the non-deletable list.
			if (notok != null) {
				for (int idxi = notok.length - 1; idxi >= 0; idxi--) {
					if (notok[idxi].equalsIgnoreCase(key)) {
						continue stripattr_loop;
					}
				}
			}
			// Actually do the remove.
			acted |= attributes.remove(key) != null;
		}
		return acted;
	}

	/**
	 * Loads the forward and back link names, if this has not been done yet.
	 */
	protected final void loadLinkNames() throws NamingException {
		// loadedLinkNames is a one-element array shared through inherit. Loading link names once
		// therefore marks them loaded for every context derived from the same initial context.
		if (loadedLinkNames[0]) {
			return;
		}
		loadLinkNamesActual();

		// Iterates the link name lists without acting on them.
		for (String attr : forwardLinkNames) {
		}
		for (String attr : backLinkNames) {
		}
	}

	/**
	 * Loads the forward and back link names, either from the reference definitions of the schema when the references property is "auto", or from the pairs forward/back in the references property.
	 */
	protected final void loadLinkNamesActual() throws NamingException {
		synchronized (loadedLinkNames) {
			// Another thread may have loaded them already.
			if (loadedLinkNames[0]) {
				return;
			}

			String LinkNames = getPropertyString("references");

			if ("auto".equalsIgnoreCase(LinkNames)) {
				// Get the forward and backward link names out of the reference definitions.

				// Get the schemaCache ID to use as the key to retrieve forwardLinkNames, backLinkNames and operationalAttributes from the cache.
				// This enables the same values to be used for multiple contexts which have identical schemas.
				DirContext schemaContext = getSchema("");
				Object schemaCacheId = null;
				if (schemaContext instanceof SchemaCache) {
					schemaCacheId = ((SchemaCache) schemaContext).getIdentifier();
				}

				if (schemaCacheId != null) {
					ArrayList forwardLinkNamesFromCache = forwardLinkNamesCache.get(schemaCacheId);
					ArrayList backLinkNamesFromCache = backLinkNamesCache.get(schemaCacheId);
					ArrayList operationalAttributesFromCache = operationalAttributesCache.get(schemaCacheId);

					// All three cached lists must be present for the cache to be used. The lists
					// are shared, so they must not be mutated here. Their values are copied into
					// the lists of this context, which its related contexts share.
					if ((forwardLinkNamesFromCache != null) && (backLinkNamesFromCache != null) && (operationalAttributesFromCache != null)) {
						// Set the forwardLinkNames, backLinkNames and operationalAttributes from the Cached values
						this.forwardLinkNames.addAll(forwardLinkNamesFromCache);
						this.backLinkNames.addAll(backLinkNamesFromCache);

						// The operational attributes retrieved from the cache may not have the 'dn' attribute depending on which context created the cache entry.
						// The 'dn' attribute is left as this context already set it.
						for (Object opAttr : operationalAttributesFromCache) {
							if (!DN_ID.equals(opAttr) && !operationalAttributes.contains(opAttr)) {
								operationalAttributes.add((String) opAttr);
							}
						}
						loadedLinkNames[0] = true;
						return;
					}
				}

				// The values are not available in the cache. Obtain them from the ReferenceDefinition
				SearchControls sc = new SearchControls();
				NamingEnumeration reftable = getSchema("").search("ReferenceDefinition", "(NUMERICOID=*)", sc);

				while (reftable.hasMore()) {
					SearchResult refdef = (SearchResult) (reftable.next());
					Attribute fnattr = refdef.getAttributes().get("NAME");
					Attribute bnattr = refdef.getAttributes().get("BACKLINK");

					if (fnattr == null || bnattr == null) {
						// Both attributes are needed for a link.
						continue;
					}
					// The names are kept in lower case.
					String forwardAttrName = fnattr.get().toString().toLowerCase();
					String backAttrName = bnattr.get().toString().toLowerCase();
					forwardLinkNames.add(forwardAttrName);
					backLinkNames.add(backAttrName);
					// In "auto" mode, back link attributes are also treated as operational, so
					// they are stripped from read results unless explicitly requested.
					operationalAttributes.add(backAttrName);
				}

				if (schemaCacheId != null) {
					// Cache the values for other contexts using the same schema.
					forwardLinkNamesCache.put(schemaCacheId, forwardLinkNames);
					backLinkNamesCache.put(schemaCacheId, backLinkNames);
					operationalAttributesCache.put(schemaCacheId, operationalAttributes);
				}

			} else if (LinkNames != null) {
				// Get the forward and backward link names out of the property
				StringTokenizer buns = new StringTokenizer(LinkNames, ",");
				while (buns.hasMoreTokens()) {
					String bun = buns.nextToken();
					int idx = bun.indexOf('/');
					int idx1 = bun.lastIndexOf('/');
					// Exactly one "/" is required per pair, for example "member/memberOf". Forms
					// like "a" or "a/b/c" are rejected.
					if (idx < 0 || idx1 != idx) {
						throw namingException(ConfigurationException.class, "Invalid reference pair: " + bun, null);
					}
					String forwardAttrName = bun.substring(0, idx).trim().toLowerCase();
					String backAttrName = bun.substring(idx + 1).trim().toLowerCase();

					// Disallow silly tokens.
					if ((forwardAttrName.length() == 0) || (backAttrName.length() == 0) || forwardAttrName.equals(backAttrName)) {
						throw namingException(ConfigurationException.class, "Invalid reference pair: " + bun, null);
					}

					// Duplicates are not allowed.
					if (forwardLinkNames.contains(forwardAttrName) || forwardLinkNames.contains(backAttrName) || backLinkNames.contains(forwardAttrName) || backLinkNames.contains(backAttrName)) {
						throw namingException(ConfigurationException.class, "Duplicate reference pair: " + bun, null);
					}

					forwardLinkNames.add(forwardAttrName);
					backLinkNames.add(backAttrName);
				}
			}
			loadedLinkNames[0] = true;
		}

		// Iterates the link name lists without acting on them.
		for (String attr : forwardLinkNames) {
		}
		for (String attr : backLinkNames) {
		}
	}

	/**
	 * This function patches a set of links in the named entries so that they point to a particular name. I/O and security errors are ignored.
	 * 
	 * @param name
	 *            The name the links point to.
	 * @param patchMode
	 *            The modification operation from javax.naming.directory.DirContext to be used for the patch.
	 * @param linkAttrs
	 *            The attributes to patch, each holding the names of the entries to patch.
	 * 
	 * @see javax.naming.directory.DirContext
	 */
	protected void patchLinks(Name name, int patchMode, Attributes linkAttrs) throws NamingException {
		if (linkAttrs == null) {
			return;
		}
		// The read hold count must be taken before getWriteLock releases the holds. The same count
		// is handed to freeWriteLock so that exactly that many read locks are restored.
		ReentrantReadWriteLock rwLock = guard();
		int readLockCount = rwLock.getReadHoldCount();
		ReentrantReadWriteLock.WriteLock writeLock = getWriteLock(rwLock, readLockCount);
		writeLock.lock();

		try {
			String sourceName = addPrefix(name).toString();
			for (NamingEnumeration outattrs = linkAttrs.getAll(); outattrs.hasMore();) {
				Attribute out = (Attribute) outattrs.next();
				ModificationItem[] changes = new ModificationItem[1];
				changes[0] = new ModificationItem(patchMode, new BasicAttribute(out.getID(), sourceName));
				for (NamingEnumeration innames = out.getAll(); innames.hasMore();) {
					Name targetName = (Name) innames.next();
					DiskDSCacheObject target = getCache().lookup(initial.dir(targetName));
					Attributes targetAttrs = (Attributes) (loadAttributes(target)).clone();
					if (simpleModifyAttributes(targetAttrs, changes)) {
						target.saveAttributes(addPrefix(targetName), targetAttrs);
					}
				}
			}
		} catch (IOException error) {
		} catch (SecurityException error) {
		} catch (RuntimeException error) {
			POLICY.runtimeError(error);
			throw error;
		} catch (NamingException error) {
			throw error;
		} finally {
			freeWriteLock(rwLock, readLockCount);
		}
	}

	/**
	 * This function patches the links of an entry and its subtree after a move, replacing the fromName base name with toName. Note that this function is recursive.
	 * 
	 * @param fromName
	 *            The name from the move/rename.
	 * @param toName
	 *            The name for the move/rename.
	 * @param relativeName
	 *            The position within the moved subtree.
	 */
	@SuppressWarnings("unchecked")
	private void recursivePatchLinks(Name fromName, Name toName, Name relativeName, Continuation context) throws NamingException, IOException {
		// This method recurses over the subtree and calls patchLinks while holding the write lock.
		// getWriteLock sees the thread already owns the write lock, so it skips the readOnly wait.
		// It also receives a read hold count of zero here, because reentrant write locking nests.
		ReentrantReadWriteLock rwLock = guard();
		int readLockCount = rwLock.getReadHoldCount();
		ReentrantReadWriteLock.WriteLock writeLock = getWriteLock(rwLock, readLockCount);
		writeLock.lock();

		try {
			// Add the relative name to both the from and the to name.
			Name fromAbsoluteName = ((Name) fromName.clone()).addAll(relativeName);
			Name toAbsoluteName = ((Name) toName.clone()).addAll(relativeName);

			// Match the from name in lower case if names are case insensitive.
			if (useCaseInsensitiveNames) {
				// The lowered fromName is built only after fromAbsoluteName was composed from the
				// original case. The stored path therefore keeps its case, while link matching in
				// recursivePatchLinksHelper compares lowered names.
				fromName = new CompositeName(fromName.toString().toLowerCase());
			}

			// Get the moved object at its new location.
			DiskDSCacheObject otarget = getCache().lookup(initial.dir(toAbsoluteName));
			Attributes targetAttrs = loadAttributes(otarget);
			Attributes newAttrs = (Attributes) targetAttrs.clone();
			boolean changed = false;

			BasicAttributes outlinks = new BasicAttributes(true);
			loadLinkNames();
			for (int idx = forwardLinkNames.size() - 1; idx >= 0; idx--) {
				String fwd = forwardLinkNames.get(idx);
				String bwd = backLinkNames.get(idx);
				Attribute outAttr = targetAttrs.get(fwd);
				if (outAttr != null) {
					changed |= recursivePatchLinksHelper(fromName, toName, bwd, outAttr, outlinks, newAttrs);
				}
				Attribute inAttr = targetAttrs.get(bwd);
				if (inAttr != null) {
					changed |= recursivePatchLinksHelper(fromName, toName, fwd, inAttr, outlinks, newAttrs);
				}
			}

			// Save the renamed links.
			if (changed) {
				otarget.saveAttributes(addPrefix((CompositeName) toAbsoluteName), newAttrs);
			}

			// Remove the links to the old name from the linked entries.
			patchLinks(fromAbsoluteName, DirContext.REMOVE_ATTRIBUTE, outlinks);

			// Add the links to the new name.
			patchLinks(toAbsoluteName, DirContext.ADD_ATTRIBUTE, outlinks);

			// Now do the actual tree recursion over the children.
			for (Map.Entry entry : (Set<Map.Entry>) otarget.loadChildren().entrySet()) {
				String fileName = (String) entry.getKey();
				Name dnname = null;
				if (useDistinguishedNames) {
					// Take the relative name from the dn of the child if there is one.
					Attribute DNattr = loadAttributes((DiskDSCacheObject) entry.getValue()).get(DN_ID);
					if (DNattr != null && DNattr.size() > 0) {
						// The child's dn minus the fromName components gives its position relative
						// to the moved root. For example, with dn "o=a/ou=b/cn=c" and a fromName
						// of size 1, the relative name is "ou=b/cn=c".
						dnname = (new CompositeName((String) DNattr.get())).getSuffix(fromName.size());
					}
				}
				if (dnname == null) {
					fileName = FileNames.decodeSpecialChars(fileName);
					dnname = ((Name) relativeName.clone()).add(fileName);
				}
				recursivePatchLinks(fromName, toName, dnname, context);
			}
		} finally {
			freeWriteLock(rwLock, readLockCount);
		}
	}

	/**
	 * This function renames the links of a single attribute for recursivePatchLinks().
	 * 
	 * @return true if any link was renamed.
	 */
	@SuppressWarnings("unchecked")
	private boolean recursivePatchLinksHelper(Name fromAbsoluteName, Name toAbsoluteName, String backAttrID, Attribute out, Attributes outlinks, Attributes newAttrs) throws NamingException {
		boolean changed = false;

		// newOut gets the revised links; changeOut the links whose entries need patching.
		Attribute newOut = new BasicAttribute(out.getID());
		Attribute changeOut = new BasicAttribute(backAttrID);
		for (NamingEnumeration inames = out.getAll(); inames.hasMore();) {
			String linkName = inames.next().toString();
			Name name = new CompositeName(linkName);

			// Compare in lower case if names are case insensitive.
			Name matchName;
			if (useCaseInsensitiveNames) {
				matchName = new CompositeName(linkName.toLowerCase());
			} else {
				matchName = name;
			}

			// Skip links without the prefix.
			if (!matchName.startsWith(asadprefix)) {
				continue;
			}

			// A link points into the moved subtree when its name, after the prefix, starts with
			// fromAbsoluteName. For example, with prefix size 1 and fromAbsoluteName "o=a/ou=b",
			// the link "P/o=a/ou=b/cn=c" becomes toAbsoluteName plus "cn=c".
			if (matchName.getSuffix(asadprefix.size()).startsWith(fromAbsoluteName)) {
				// The link points into the moved subtree: rename it.
				name = ((Name) toAbsoluteName.clone()).addAll(name.getSuffix(asadprefix.size() + fromAbsoluteName.size()));
				changed = true;
			} else {
				// Only links that point outside the moved subtree are collected for patching.
				// Links inside the subtree are fixed when the recursion reaches their own entries.
				changeOut.add(name);
				name = name.getSuffix(asadprefix.size());
			}

			// Add the transformed names onto the mapped bunch.
			if (asadprefix.size() > 0) {
				name = ((Name) asadprefix.clone()).addAll(name);
			}
			newOut.add(name.toString());
		}

		if (changeOut.size() > 0) {
			outlinks.put(changeOut);
		}

		newAttrs.put(newOut);
		return changed;
	}

	/**
	 * This function removes the values common to both attribute sets from each of them. Attributes left without values are removed.
	 */
	protected void removeCommonValues(Attributes callee, Attributes caller) throws NamingException {
		if (callee == null || caller == null) {
			return;
		}

		// The loop iterates over a clone of callee and works on clones of each attribute, because
		// both sets are changed in place.
		for (NamingEnumeration approximated = ((Attributes) callee.clone()).getAll(); approximated.hasMore();) {
			Attribute toBeChanged = (Attribute) approximated.next();
			Attribute simple = caller.get(toBeChanged.getID());
			if (simple == null) {
				continue;
			}

			// Work on copies of both attributes.
			simple = (Attribute) simple.clone();
			toBeChanged = (Attribute) toBeChanged.clone();

			// Iterate over a copy so we can change the attribute.
			NamingEnumeration attrlist = ((Attribute) toBeChanged.clone()).getAll();
			while (attrlist.hasMore()) {
				Object value = attrlist.next();
				if (simple.contains(value)) {
					simple.remove(value);
					toBeChanged.remove(value);
				}
			}

			if (toBeChanged.size() == 0) {
				callee.remove(toBeChanged.getID());
			} else {
				callee.put(toBeChanged);
			}

			if (simple.size() == 0) {
				caller.remove(simple.getID());
			} else {
				caller.put(simple);
			}
		}
	}

	/**
	 * This function verifies the link attributes and collects the links to patch into the linked entries.
	 * 
	 * @param name
	 *            The name of the entry.
	 * @param newAttributes
	 *            The attributes of the entry.
	 * @param forwardOnly
	 *            If true only the forward links are verified, otherwise the back links too.
	 * @param dereference
	 *            Whether the linked entries of forward links must exist.
	 * @param canonicalise
	 *            Whether the link values are replaced by their verified names.
	 * @return The attributes, named after the inverse link, listing the linked entries; or null if there are no links.
	 */
	protected Attributes verifyLinkSet(Name name, Attributes newAttributes, boolean forwardOnly, boolean dereference, boolean canonicalise) throws NamingException {
		loadLinkNames();
		Attributes badlinks = null;
		Attribute attr;

		for (int idx = forwardLinkNames.size() - 1; idx >= 0; idx--) {
			String fwd = forwardLinkNames.get(idx);
			String bwd = backLinkNames.get(idx);

			// The dn attribute is not handled as a link.
			if (useDistinguishedNames && fwd.equalsIgnoreCase(DN_ID)) {
				continue;
			}

			if (null != (attr = newAttributes.get(fwd))) {
				if (badlinks == null) {
					badlinks = new BasicAttributes(true);
				}
				badlinks.put(verifyLinks(name, attr, bwd, dereference, canonicalise));
			}

			// Back links are never required to point to existing entries; dereference is always
			// false for them.
			if (!forwardOnly && (null != (attr = newAttributes.get(bwd)))) {
				if (badlinks == null) {
					badlinks = new BasicAttributes(true);
				}
				badlinks.put(verifyLinks(name, attr, fwd, false, canonicalise));
			}
		}

		return badlinks;
	}

	/**
	 * This function verifies the names in a link attribute. If we are passed a null Attribute then we return an empty Attribute.
	 * 
	 * @param outName
	 *            The name of this node.
	 * @param unknownName
	 *            The link attribute.
	 * @param inedge
	 *            The name of the inverse link attribute.
	 * @param dereference
	 *            Whether the linked entries must exist.
	 * @param canonicalise
	 *            Whether the link values are replaced by their verified names.
	 * @return An attribute named inedge holding the linked names other than this node.
	 */
	protected Attribute verifyLinks(Name outName, Attribute unknownName, String inedge, boolean dereference, boolean canonicalise) throws NamingException {
		Attribute badlinks = new BasicAttribute(inedge);

		if (unknownName == null) {
			return badlinks;
		}

		String outedge = null;
		if (useCaseInsensitiveNames && (unknownName.size() > 0)) {
			outedge = outName.toString();
		}

		// Check every link in the names set.
		Attribute okattr = canonicalise ? new BasicAttribute(unknownName.getID()) : null;
		for (NamingEnumeration names = unknownName.getAll(); names.hasMore();) {
			String linkedName = names.next().toString();
			CompositeName otherName = new CompositeName(linkedName);

			// A link to this node itself is kept as this node's name.
			if (useCaseInsensitiveNames) {
				// A self-link is matched against this node's name, case-insensitively when names
				// are case-insensitive. It is kept as this node's own name, and no back link is
				// produced for it.
				if (otherName.toString().equalsIgnoreCase(outedge)) {
					if (canonicalise) {
						okattr.add(outedge);
					}
					continue;
				}
			} else {
				if (otherName.equals(outName)) {
					if (canonicalise) {
						okattr.add(outName);
					}
					continue;
				}
			}
			// Check that the name has the right prefix on it, and that it exists if asked.
			String okName = verifyLink(otherName, dereference, true);
			if (canonicalise) {
				okattr.add(okName);
			}
			badlinks.add(otherName);
		}

		// Now swap the collected names in.
		if (canonicalise) {
			unknownName.clear();
			for (NamingEnumeration okenum = okattr.getAll(); okenum.hasMore();) {
				unknownName.add(okenum.next());
			}
		}

		return badlinks;
	}

	/**
	 * Verifies the prefix of a linked name and optionally looks it up.
	 * 
	 * @param linkedName
	 *            The name that we're linking to, with the prefix.
	 * @param dereference
	 *            If set, the entry must exist, and its dn is returned if distinguished names are used.
	 * @param toThrow
	 *            If set, this function throws an invalid attribute exception if the name is wrong, otherwise it returns null.
	 * 
	 * @return The verified name without the prefix, or the dn of the entry.
	 */
	protected String verifyLink(Name linkedName, boolean dereference, boolean toThrow) throws NamingException
	{
		if (!linkedName.startsWith(asadprefix)) {
			if (!toThrow) {
				return null;
			}
			throw namingException(InvalidAttributeValueException.class, "Illegal name: " + linkedName, null);
		}
		linkedName = linkedName.getSuffix(asadprefix.size());

		if (!dereference) {
			return linkedName.toString();
		}

		try {
			DiskDSCacheObject linkObj = lookupBase(initial.dir(linkedName));
			if (!useDistinguishedNames) {
				return linkedName.toString();
			}
			Attribute DNattr = loadAttributes(linkObj).get(DN_ID);
			if (DNattr == null) {
				return linkedName.toString();
			} else {
				return DNattr.get().toString();
			}
		} catch (Exception ne) {
			// Any lookup failure counts as a bad reference. With toThrow false the result is null,
			// which removeBadAndBackLinks treats as a link to drop.
			if (!toThrow) {
				return null;
			}
			throw namingException(InvalidAttributeValueException.class, "Bad name reference: " + linkedName, null);
		}
	}

	/**
	 * This function works out the links removed and added by a change of attributes. The added links are verified and canonicalised in the new attributes.
	 * 
	 * @param name
	 *            The name of the entry.
	 * @param oldattrs
	 *            The attributes before the change.
	 * @param newattrs
	 *            The attributes after the change.
	 * @return The removed links and the added links.
	 */
	protected Attributes[] verifyModifiedLinkSet(CompositeName name, Attributes oldattrs, Attributes newattrs) throws NamingException {
		Attributes addedCopy = (Attributes) newattrs.clone();
		Attributes removedCopy = (Attributes) oldattrs.clone();
		removeCommonValues(removedCopy, addedCopy);
		// Each attribute is cloned individually because verifyLinks clears and refills the
		// attribute in place when canonicalising. Without these clones, that would alter
		// addedCopy, which the loop below compares against.
		Attributes canonCopy = (Attributes) addedCopy.clone();
		for (NamingEnumeration asall = canonCopy.getAll(); asall.hasMore();) {
			canonCopy.put((Attribute) ((Attribute) asall.next()).clone());
		}

		Attributes unaliased = verifyLinkSet(name, removedCopy, true, false, false);
		Attributes aliased = verifyLinkSet(name, canonCopy, true, true, true);

		// Replace the added values in the new attributes by their canonicalised forms.
		for (NamingEnumeration canonattrs = canonCopy.getAll(); canonattrs.hasMore();) {
			Attribute canonattr = (Attribute) canonattrs.next();
			Attribute addedattr = addedCopy.get(canonattr.getID());
			Attribute simpleattr = newattrs.get(canonattr.getID());
			NamingEnumeration newenum = canonattr.getAll();
			NamingEnumeration oldenum = addedattr.getAll();
			// canonCopy and addedCopy are walked in step and assumed to hold the same number of
			// values in the same order. verifyLinks rebuilds okattr in the original order, which
			// keeps this pairing valid.
			while (newenum.hasMore() && oldenum.hasMore()) {
				Object newvalue = newenum.next();
				Object oldvalue = oldenum.next();
				if (newvalue.equals(oldvalue)) {
					continue;
				}
				// The identity comparison (==) finds the exact value object that was cloned into
				// addedCopy. The value is first set to "invalid" and then to the new value. This
				// presumably avoids a duplicate-value rejection from set() when newvalue equals
				// another existing value; if so, the attribute ends up with a duplicate.
				for (int i = 0; i < simpleattr.size(); i++) {
					if (simpleattr.get(i) == oldvalue) {
						simpleattr.set(i, "invalid");
						simpleattr.set(i, newvalue);
						break;
					}
				}
			}
		}
		return new Attributes[] { unaliased, aliased };
	}

	/**
	 * Removes back links and bad forward links from this entry and its subtree, fixes the dn attribute, and moves the entry if it is not stored where its name says.
	 * 
	 * @return true if the entry was moved.
	 */
	private boolean removeBadAndBackLinks() throws NamingException, IOException {
		loadLinkNames();

		DiskDSCacheObject obj = getCache().lookup(dir(null));
		Attributes attrs = loadAttributes(obj);
		Attributes modifiedAttributes = (Attributes) attrs.clone();
		boolean changed = false;

		Name relativeName = getLocalName();
		if (useDistinguishedNames && relativeName.isEmpty()) {
			// The root has no dn attribute.
			if (null != modifiedAttributes.remove(DN_ID)) {
				changed = true;
			}
		}
		if (useDistinguishedNames && !relativeName.isEmpty()) {
			// Merge in the attributes of the RDN.
			Attributes nAttributes = parseDistinguishedName(relativeName, true, null);
			for (NamingEnumeration all = nAttributes.getAll(); all.hasMore();) {
				Attribute attr = (Attribute) all.next();
				Attribute target_attr = modifiedAttributes.get(attr.getID());
				if (target_attr == null) {
					target_attr = attr;
				} else {
					target_attr = addTrimmedNameValues(attr, (Attribute) target_attr.clone());
				}
				modifiedAttributes.put(target_attr);
			}
			// Get what the DN *really* is.
			Attribute DNattr = modifiedAttributes.get(DN_ID);
			String rdn = initial.getNewDistinguishedName((DiskDSCacheObject) null, relativeName, null).toString();
			// If the dn value is missing or differs from the one rebuilt from the name, the dn is
			// rewritten. A missing dn attribute is added in the same way.
			if ((DNattr == null) || (DNattr.size() < 1) || !DNattr.get().equals(rdn)) {
				modifiedAttributes.remove(DN_ID);
				modifiedAttributes.put(DN_ID, rdn);
				changed = true;
			}
		}

		// Run through each attribute looking for back links and bad forward links.
		for (NamingEnumeration all = attrs.getAll(); all.hasMore();) {
			Attribute attr = (Attribute) all.next();
			String id = attr.getID().toLowerCase();

			// Back links are removed; they are added again later.
			if (backLinkNames.contains(id)) {
				modifiedAttributes.remove(id);
				changed = true;
				continue;
			}

			// Skip over non-forward or dn links.
			if (!forwardLinkNames.contains(id) || (useDistinguishedNames && id.equals(DN_ID))) {
				continue;
			}

			// Verify all the names and rebuild the attribute.
			boolean badLinks = false;
			for (NamingEnumeration vall = ((Attribute) attr.clone()).getAll(); vall.hasMore();) {
				String vname = (String) vall.next();
				String newValue = null;
				try {
					newValue = verifyLink(new CompositeName(vname), true, false);
				} catch (NamingException ignore) {
				}
				if (newValue == null) {
					// Remove the bad link.
					attr.remove(vname);
					badLinks = true;
					continue;
				}
				if (vname.equals(newValue)) {
					continue;
				}

				// Replace the old value by the verified name.
				int idx;
				for (idx = 0; idx < attr.size(); idx++) {
					if (vname.equals(attr.get(idx))) {
						attr.set(idx, "invalid");
						attr.set(idx, newValue);
						badLinks = true;
						break;
					}
				}
			}

			if (badLinks) {
				modifiedAttributes.put(attr);
				changed = true;
				if (attr.size() == 0) {
					modifiedAttributes.remove(attr.getID());
				}
			}
		}

		if (changed) {
			obj.saveAttributes(addPrefix(getLocalName()), modifiedAttributes);

		}
		File sourceFile = obj.getDirectory();
		File destinationFile = initial.dir(relativeName);

		// Move the object if it is not where its name says it should be.
		if (!sourceFile.equals(destinationFile)) {
			DiskDSCacheObject parentObj = lookupNoDeref(new File(destinationFile.getParent()));
			if (destinationFile.exists()) {
				// There was an object at the destination. Move it out of the way.
				long stamp = System.currentTimeMillis();
				File saveName = new File(destinationFile.getParent(), destinationFile.getName() + ".sav-" + stamp);
				POLICY.movingDuplicateObject(destinationFile, saveName);
				destinationFile.renameTo(saveName);
			}
			parentObj.renameToChild(obj, destinationFile.getName());
			lookupNoDeref(destinationFile);
			return true;
		}

		// Recurse into the children.
		for (NamingEnumeration benum = listBindings(""); benum.hasMore();) {
			Binding bobj = (Binding) benum.next();
			Object contextObject = bobj.getObject();
			if (contextObject instanceof DiskDSContext) {
				if (((DiskDSContext) contextObject).removeBadAndBackLinks()) {
					// A child was moved. Restart the enumeration.
					benum.close();
					benum = listBindings("");
				}
			}
		}

		return false;
	}

	/**
	 * This function recursively adds the back links for the forward links. It also adds a missing dn attribute.
	 */
	@SuppressWarnings("unchecked")
	private void addBackLinks() throws NamingException, IOException {
		Attributes attrs = loadAttributes(getObject());

		// If there is no dn but there should be then we build one from the parent's DN.
		if (useDistinguishedNames && (null == attrs.get(DN_ID))) {
			if (!getLocalName().isEmpty()) {
				File parentName = new File(dir(null).getParent());
				CompositeName mydn = getNewDistinguishedName(getCache().lookup(parentName), reconstructRDN(), null);
				attrs.put(DN_ID, mydn.toString());
				getObject().saveAttributes(addPrefix(mydn), attrs);
			}
		}

		// Add the back links to the entries the forward links point to.
		Attributes newLinks = verifyLinkSet(getLocalName(), attrs, true, false, false);
		patchLinks(getLocalName(), DirContext.ADD_ATTRIBUTE, newLinks);

		// Recurse into the children.
		for (NamingEnumeration benum = listBindings(""); benum.hasMore();) {
			Binding bobj = (Binding) benum.next();
			Object contextObject = bobj.getObject();
			if (contextObject instanceof DiskDSContext) {
				((DiskDSContext) contextObject).addBackLinks();
			}
		}
	}

	/**
	 * This function rebuilds the RDN of the local name from its parsed attributes.
	 */
	private Name reconstructRDN() throws IOException, NamingException {
		Attributes attrs = parseDistinguishedName(getLocalName());
		StringBuilder name = new StringBuilder();
		for (NamingEnumeration nenum = attrs.getAll(); nenum.hasMore();) {
			Attribute attr = (Attribute) nenum.next();
			for (NamingEnumeration valEnum = attr.getAll(); valEnum.hasMore();) {
				String value = (String) valEnum.next();

				// A name element is just attr=value.
				value = SlashCharacterEscaper.CHARACTER_ESCAPER.escape(value, RDN_SEPERATOR);
				if (name.length() > 0) {
					name.append(RDN_SEPERATOR);
				}
				name.append(attr.getID()).append(AVA_SEPERATOR).append(value);
			}
		}
		return new CompositeName(name.toString());
	}

	/**
	 * This function scavenges the database below this context for lost references, if referential integrity is maintained. It cleans the disk cache, removes back links and bad links, and adds the back links again.
	 */
	protected void scavenge() throws NamingException {
		if (!maintainReferentialIntegrity()) {
			return;
		}

		// Logged scavenge/referential integrity event
		LogEvent evt = POLICY.startedScavengeEvent();
		// The scavenge runs under the write lock. It removes all back links before adding them
		// again, so readers never see a half-rebuilt link set.
		if (evt.test()) {
			evt.log(POLICY.startedScavengeMessage(dir(null)));
		}

		ReentrantReadWriteLock rwLock = guard();
		int readLockCount = rwLock.getReadHoldCount();
		ReentrantReadWriteLock.WriteLock writeLock = getWriteLock(rwLock, readLockCount);
		writeLock.lock();

		try {
			loadLinkNames();

			// Clean the disk.
			evt = POLICY.startedDiskCleanEvent();
			if (evt.test()) {
				evt.log(POLICY.startedDiskCleanMessage(dir(null)));
			}
			getCache().delete(dir(null), true, true, true);

			// Remove back links and bad links.
			evt = POLICY.startedLinkRemovalEvent();
			if (evt.test()) {
				evt.log(POLICY.startedLinkRemovalMessage(dir(null)));
			}
			removeBadAndBackLinks();

			// Add back references.
			evt = POLICY.startedLinkAdditionEvent();
			if (evt.test()) {
				evt.log(POLICY.startedLinkAdditionMessage(dir(null)));
			}
			addBackLinks();

			// Increment the serial number.
			initial.incrementSerial(-1);
		} catch (NamingException error) {
			// Failures during a scavenge are wrapped as ServiceUnavailableException, with the
			// original error kept as the root cause.
			NamingException error2 = new ServiceUnavailableException("Naming exception whilst scavenging database");
			error2.setRootCause(error);
			throw error2;
		} catch (IOException error) {
			NamingException error2 = new ServiceUnavailableException("IO exception whilst scavenging database");
			error2.setRootCause(error);
			throw error2;
		} catch (RuntimeException error) {
			POLICY.runtimeError(error);
			throw error;
		} finally {
			freeWriteLock(rwLock, readLockCount);

			// Logged scavenge/referential integrity event
			evt = POLICY.finishedScavengeEvent();
			if (evt.test()) {
				evt.log(POLICY.finishedScavengeMessage(dir(null)));
			}
		}
	}

	/**
	 * Adds a naming listener, under the read lock.
	 */
	public void addNamingListener(Name name, String filter, Object filterArgs[], SearchControls control, NamingListener listener) throws NamingException {
		ReentrantReadWriteLock.ReadLock readLock = guard().readLock();
		readLock.lock();
		try {
			super.addListener(name, filter, filterArgs, control, listener, null);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Stop getting events.
	 */
	public void removeNamingListener(NamingListener event) throws NamingException {
		ReentrantReadWriteLock.ReadLock readLock = guard().readLock();
		readLock.lock();
		try {
			super.removeNamingListener(event);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Inherit from the docs.
	 */
	public String getNameSpaceID() throws NamingException {
		return super.getNameSpaceID();
	}

	/**
	 * Does nothing.
	 */
	public void verifyProperties() throws NamingException {
	}

	/**
	 * The protocol name used in the property names.
	 */
	@Override
	protected String getPropertyProtocolName() {
		return "diskds";
	}

	/**
	 * This function looks up the context corresponding to a name. An empty name returns a copy of this context.
	 * 
	 * @param name
	 *            From Context.lookup().
	 * @exception NamingException
	 *                So documented in Context.lookup().
	 */
	protected DiskDSContext internal_lookup(CompositeName name, Continuation context) throws NamingException {
		if (isEmpty(name)) {
			return (DiskDSContext) copy();
		}

		checkPermission(1, name, null, null, null, null, null, context);

		ReentrantReadWriteLock.ReadLock readLock = guard().readLock();
		readLock.lock();

		try {
			DiskDSCacheObject lastObject = lookupBase(dir(name));
			CompositeName resolution = composeCompositeName(name);
			InternalRef ra = new InternalRef(lastObject);
			return (DiskDSContext) getProviderObjectInstance(ra, resolution);
		} catch (NamingException error) {
			throw error;
		} catch (FileNotFoundException error1) {
			throw namingException(NameNotFoundException.class, error1, context);
		} catch (IOException error2) {
			throw namingException(CommunicationException.class, error2, context);
		} catch (SecurityException error3) {
			throw namingException(NoPermissionException.class, error3, context);
		} catch (RuntimeException error4) {
			throw error4;
		} catch (Exception error5) {
			throw namingException(NamingException.class, error5, context);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * The exception that hands the rest of a name, from its first "_" component on (see spliceName), from the entry
	 * before it on to the next naming system; null when the whole name is this store's.
	 */
	private CannotProceedException pastEntry(CompositeName name) throws NamingException {
		int index = spliceName(name);
		if (index > 0 && index < name.size() && useCaseInsensitiveNames) {
			// The entry is handed on under its stored name, whatever the case it was given in.
			name = (CompositeName) storedName((CompositeName) name.getPrefix(index)).addAll(name.getSuffix(index));
		}
		return index < name.size() ? cannotProceed(name, null, index) : null;
	}

	/**
	 * The name of an existing entry in its own case: the last components of its dn, as many as the name has.
	 */
	private CompositeName storedName(CompositeName name) throws NamingException {
		CompositeName dn = getOldDistinguishedName(name, null);
		return (CompositeName) dn.getSuffix(dn.size() - name.size());
	}

	/**
	 * Looks up the object bound to a name. An empty name returns a copy of this context.
	 */
	protected Object pc_lookupLink(CompositeName name, Continuation context) throws NamingException {
		if (isEmpty(name)) {
			return copy();
		}
		CannotProceedException next = pastEntry(name);
		if (next != null) {
			return nns_lookupLink(next);
		}

		checkPermission(1, name, null, null, null, null, null, context);

		ReentrantReadWriteLock.ReadLock readLock = guard().readLock();
		readLock.lock();
		try {
			return getObjectInstance(lookupBase(dir(name)), name);
		} catch (NamingException error) {
			throw error;
		} catch (FileNotFoundException error1) {
			throw namingException(NameNotFoundException.class, error1, context);
		} catch (IOException error2) {
			throw namingException(CommunicationException.class, error2, context);
		} catch (SecurityException error3) {
			throw namingException(NoPermissionException.class, error3, context);
		} catch (RuntimeException error4) {
			POLICY.runtimeError(error4);
			throw error4;
		} catch (Exception error5) {
			throw namingException(NamingException.class, error5, context);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Lists the bindings below a name, by a search unless the toolkit search is used.
	 */
	@SuppressWarnings("unchecked")
	protected NamingEnumeration pc_listBindings(CompositeName name, Continuation context) throws NamingException {
		checkPermission(4, name, null, null, null, null, null, context);

		ReentrantReadWriteLock.ReadLock readLock = guard().readLock();
		readLock.lock();
		try {
			boolean useMethod = getPropertyBoolean("useToolkitSearch", false);
			if (!useMethod) {
				SearchControls scs = new SearchControls();
				scs.setReturningObjFlag(true);
				scs.setReturningAttributes(new String[] {});
				return unifiedSearch(name, new EvalFilter("(objectclass=*)"), scs);
			} else {
				DiskDSCacheObject lastObject = lookupBase(dir(name));
				Hashtable objInfoList = lastObject.loadChildren();
				Hashtable ret = new Hashtable(objInfoList.size() + 1);
				for (Enumeration enum1 = objInfoList.keys(); enum1.hasMoreElements();) {
					String alias = (String) enum1.nextElement();
					alias = FileNames.decodeSpecialChars(alias);
					CompositeName foolyname = (CompositeName) new CompositeName().add(alias);
					ret.put(alias, pc_lookupLink(foolyname, context));
				}
				return new SimpleListEnumerator(ret);
			}
		} catch (NamingException error) {
			throw error;
		} catch (FileNotFoundException error1) {
			throw namingException(NameNotFoundException.class, error1, context);
		} catch (IOException error2) {
			throw namingException(CommunicationException.class, error2, context);
		} catch (SecurityException error3) {
			throw namingException(NoPermissionException.class, error3, context);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Lists the names below a name, by a search unless the toolkit search is used.
	 */
	@SuppressWarnings("unchecked")
	protected NamingEnumeration pc_list(CompositeName name, Continuation context) throws NamingException {
		checkPermission(2, name, null, null, null, null, null, context);

		ReentrantReadWriteLock.ReadLock readLock = guard().readLock();
		readLock.lock();
		try {
			boolean useMethod = getPropertyBoolean("useToolkitSearch", false);
			if (!useMethod) {
				SearchControls scs = new SearchControls();
				scs.setReturningObjFlag(false);
				scs.setReturningAttributes(new String[] {});
				return unifiedSearch(name, new EvalFilter("(objectclass=*)"), scs);
			} else {
				DiskDSCacheObject lastObject = lookupBase(dir(name));
				Hashtable objInfoList = lastObject.loadChildren();
				Hashtable ret = new Hashtable(objInfoList.size() + 1);
				for (Enumeration enum1 = objInfoList.keys(); enum1.hasMoreElements();) {
					String alias = (String) enum1.nextElement();
					alias = FileNames.decodeSpecialChars(alias);
					ret.put(alias, getClass());
				}
				return new SimpleListEnumerator(ret);
			}
		} catch (NamingException error) {
			throw error;
		} catch (FileNotFoundException error1) {
			throw namingException(NameNotFoundException.class, error1, context);
		} catch (IOException error2) {
			throw namingException(CommunicationException.class, error2, context);
		} catch (SecurityException error3) {
			throw namingException(NoPermissionException.class, error3, context);
		} catch (RuntimeException error4) {
			POLICY.runtimeError(error4);
			throw error4;
		} catch (Exception error5) {
			throw namingException(NamingException.class, error5, context);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Returns the Attributes of the named entry, without the operational attributes unless they are requested.
	 * 
	 * @param name
	 *            The name of the entry.
	 * @param attrIDs
	 *            From DirContext.getAttributes.
	 * @param context
	 *            A continuation context for error reporting.
	 * 
	 * @return The requested attributes.
	 */
	protected Attributes pc_getAttributes(CompositeName name, String[] attrIDs, Continuation context) throws NamingException {
		CannotProceedException next = pastEntry(name);
		if (next != null) {
			return nns_getAttributes(next, attrIDs);
		}
		checkPermission(1, name, null, null, null, null, null, context);

		ReentrantReadWriteLock.ReadLock readLock = guard().readLock();
		readLock.lock();
		try {
			Attributes attribs = (Attributes) loadAttributes(lookupBase(dir(name))).clone();

			stripOperationalAttributes(attribs, attrIDs);
			return stripAttributes(attribs, attrIDs);
		} catch (FileNotFoundException error1) {
			throw namingException(NameNotFoundException.class, error1, context);
		} catch (IOException error2) {
			throw namingException(CommunicationException.class, error2, context);
		} catch (SecurityException error3) {
			throw namingException(NoPermissionException.class, error3, context);
		} catch (RuntimeException error4) {
			POLICY.runtimeError(error4);
			throw error4;
		} catch (Exception error5) {
			throw namingException(NamingException.class, error5, context);
		} finally {
			readLock.unlock();
		}
	}

	// Loads the resource bundle for the first language of the environment, or the default locale.
	ResourceBundle getBundle() throws NamingException {
		String bundleName = "com.jalnotor.tta.common.jndi.provider.diskds.DiskDSResourceBundle";
		Locale locale = Locale.getDefault();
		String languages = (String) getEnvironment().get(Context.LANGUAGE);
		if (languages != null) {
			StringTokenizer toks = new StringTokenizer(languages, ":");
			if (toks.hasMoreTokens()) {
				// Only the first language in the colon-separated Context.LANGUAGE list is used.
				locale = LocaleHelper.parseRFC1766(toks.nextToken());
			}
		}
		return ResourceBundle.getBundle(bundleName, locale);
	}

	protected String[] getPrincipalName() throws NamingException {
		IAuthAgent agent = getAuthAgent();
		String users[] = agent == null ? null : agent.getNames(getEnvironment());
		// An empty or missing principal list is replaced by one localized placeholder, so users[0]
		// is always present for logging.
		if (users == null || users.length == 0) {
			ResourceBundle bundle = getBundle();
			if (agent == null) {
				users = new String[] { MessageFormat.format(bundle.getString("unknown"), "") };
			} else {
				users = new String[] { MessageFormat.format(bundle.getString("authuser"), agent.toString()) };
			}
		}
		return users;
	}

	/**
	 * Creates a subcontext with the given attributes.
	 */
	protected DirContext pc_createSubcontext(final CompositeName name, Attributes attributes, Continuation context) throws NamingException {
		CannotProceedException next = pastEntry(name);
		if (next != null) {
			return nns_createSubcontext(next, attributes);
		}
		String[] users = getPrincipalName();
		final boolean silentOp = silentOperation();
		boolean doEvt = !silentOp && users != null && users.length > 0;
		LogEvent createEvt = POLICY.createSuccessEvent();
		LogMessage createMsg = null;

		ReentrantReadWriteLock rwLock = guard();
		int readLockCount = rwLock.getReadHoldCount();
		ReentrantReadWriteLock.WriteLock writeLock = getWriteLock(rwLock, readLockCount);
		writeLock.lock();

		try {
			try {
				if (isEmpty(name)) {
					throw namingException(NameAlreadyBoundException.class, context);
				}

				// A compound name is created in the context named by its prefix.
				if (name.size() > 1) {
					CompositeName parent = (CompositeName) name.getPrefix(name.size() - 1);
					CompositeName entityname = (CompositeName) name.getSuffix(name.size() - 1);
					return ((DirContext) internal_lookup(parent, context)).createSubcontext(entityname, attributes);
				}

				if (attributes == null) {
					throw namingException(InvalidAttributesException.class, "No attributes supplied", context);
				}

				// Aliases don't allow children.
				if (!allowChildren()) {
					throw namingException(NamingException.class, "Cannot create children below this node", context);
				}

				CompositeName asadname = composeCompositeName(name);

				// Clone the attributes since we'll be changing them.
				attributes = (Attributes) attributes.clone();

				if (useSchemaChecking) {
					attributes = SchemaBasedAttributes.newInstance(attributes, getSchema(""));
				}

				// Pull out the dataversion attribute, so we don't put it in the DB.
				final Attribute datafromptn = attributes.remove("dataversion");

				// Validate the attributes and get the links to patch.
				validateNewAttributes(name, null, attributes, context);
				validateDITChange(loadAttributes(getObject()), attributes, context);
				final Attributes linkattrs = verifyLinkSet(asadname, attributes, true, true, true);

				// A create permission check.
				checkPermission(64, null, null, null, name, null, attributes, context);

				(new ENSTreeContentValidator()).validateObjectClass(asadname, attributes);

				String lastname = name.get(0);
				if (useCaseInsensitiveNames) {
					lastname = lastname.toLowerCase();
				}
				lastname = FileNames.encodeSpecialChars(lastname);
				DiskDSCacheObject parentDir = getCache().lookup(dir(null));

				// Set the uid and gid to be used if they are given. Bad values are ignored.
				try {
					Hashtable privilegedEnv = getEnvironment();
					String uid_prop = (String) privilegedEnv.get(DISKDS_UID);
					String gid_prop = (String) privilegedEnv.get(DISKDS_GID);
					if (uid_prop != null) {
						parentDir.setUID(Integer.parseInt(uid_prop));
					}
					if (gid_prop != null) {
						parentDir.setGID(Integer.parseInt(gid_prop));
					}
				} catch (Exception e) {
				}
				long dataVersion = -1;

				if (datafromptn != null) {
					dataVersion = (Long) datafromptn.get();

					// Monitoring message
					POLICY.createEvt(getFullName(name), dataVersion);
				}

				// Create the child.
				DiskDSCacheObject child = parentDir.createChild(lastname, addPrefix(asadname), attributes, dataVersion);
				Object childContext = getObjectInstance(child, name);

				// Increment the serial number and remember the last scavenge.
				long serial = -1;
				if (!silentOp) {
					initial.incrementSerial(-1, false);
					serial = initial.lastScavenge();
				}

				// Patch in the back references.
				patchLinks(asadname, DirContext.ADD_ATTRIBUTE, linkattrs);

				doEvt = doEvt && createEvt.test();
				SearchControls scs = isEventRequired(null, name);
				if (scs != null) {
					Attributes trimmedAttrs = (Attributes) attributes.clone();
					stripOperationalAttributes(trimmedAttrs, scs.getReturningAttributes());
					fireObjectAddedEvent(name, childContext, trimmedAttrs, changeID());
					if (doEvt) {
						createMsg = POLICY.createSuccessMessage(getNameSpaceID(), users[0], getFullName(name), childContext, trimmedAttrs);
					}
				}

				// synchroniseLastScavenge receives the lastScavenge value read right after this
				// operation's serial increment, taken before the links were patched.
				if (!silentOp) {
					initial.synchroniseLastScavenge(serial);
				}

				return childContext instanceof DirContext ? (DirContext) childContext : (DiskDSContext) getProviderObjectInstance(new InternalRef(child), asadname);
			} finally {
				// Make sure we log the create event.
				if (createMsg != null) {
					createEvt.log(createMsg);
				}
			}
		} catch (NamingException error) {
			if (doEvt) {
				POLICY.createFailure(getNameSpaceID(), users[0], getFullName(name), null, attributes, error);
			}
			throw error;
		} catch (FileExistsException error1) {
			if (doEvt) {
				POLICY.createFailure(getNameSpaceID(), users[0], getFullName(name), null, attributes, error1);
			}
			throw namingException(NameAlreadyBoundException.class, error1, context);
		} catch (FileNotFoundException error2) {
			if (doEvt) {
				POLICY.createFailure(getNameSpaceID(), users[0], getFullName(name), null, attributes, error2);
			}
			throw namingException(NameNotFoundException.class, error2, context);
		} catch (IOException error3) {
			if (doEvt) {
				POLICY.createFailure(getNameSpaceID(), users[0], getFullName(name), null, attributes, error3);
			}
			throw namingException(CommunicationException.class, error3, context);
		} catch (SecurityException error4) {
			if (doEvt) {
				POLICY.createFailure(getNameSpaceID(), users[0], getFullName(name), null, attributes, error4);
			}
			throw namingException(NoPermissionException.class, error4, context);
		} finally {
			freeWriteLock(rwLock, readLockCount);
		}
	}

	/**
	 * Modifies the attributes of the named entry. The attributes of the DN may not be changed or removed; back links are silently ignored.
	 */
	protected void pc_modifyAttributes(CompositeName name, ModificationItem[] mods, Continuation context) throws NamingException {
		CannotProceedException next = pastEntry(name);
		if (next != null) {
			nns_modifyAttributes(next, mods);
			return;
		}
		String[] users = getPrincipalName();
		final boolean silentOp = silentOperation();
		boolean doEvt = !silentOp && users != null && users.length > 0;
		LogEvent modifyEvt = POLICY.modifySuccessEvent();
		LogMessage modifyMsg = null;

		ReentrantReadWriteLock rwLock = guard();
		int readLockCount = rwLock.getReadHoldCount();
		ReentrantReadWriteLock.WriteLock writeLock = getWriteLock(rwLock, readLockCount);
		writeLock.lock();

		try {
			try {
				DiskDSCacheObject modifiedObject = lookupNoDeref(dir(name));
				Attributes modifications = loadAttributes(modifiedObject);
				CompositeName asadname = composeCompositeName(name);
				// The RDN values are the stored ones, in their own case (the name may be given in another).
				Attributes DNAttrs = useDistinguishedNames ? parseDistinguishedName(useCaseInsensitiveNames ? storedName(name) : name, false, context) : null;

				// Replace aliased attribute names.
				if (useSchemaChecking && allowAttributeAliases) {
					canonicaliseAttributes(mods, (DirContext) getSchema("").lookup("AttributeDefinition"), context);
				}

				for (int i = 0; i < mods.length; i++) {
					Attribute value = mods[i].getAttribute();
					String key = value.getID().toLowerCase();
					int modtype = mods[i].getModificationOp();
					// Null values are not allowed in attributes.
					for (NamingEnumeration vall = value.getAll(); vall.hasMore();) {
						if (vall.next() == null) {
							throw namingException(AttributeModificationException.class, "Null value in " + value, context);
						}
					}

					// Check that no DN values are being changed or removed.
					if (DNAttrs != null) {
						Attribute dnAttr = DNAttrs.get(key);
						if (dnAttr != null) {
							if (modtype == DirContext.REPLACE_ATTRIBUTE) {
								// A replace is allowed if it keeps all the DN values.
								for (NamingEnumeration dnenum = dnAttr.getAll(); dnenum.hasMore();) {
									if (!value.contains(dnenum.next())) {
										throw namingException(AttributeModificationException.class, "Not permitted to change DN this way: use a rename operation instead.", context);
									}
								}
							}

							if (modtype == DirContext.REMOVE_ATTRIBUTE) {
								// Removal of any DN value is disallowed.
								for (NamingEnumeration istodie = value.getAll(); istodie.hasMore();) {
									if (dnAttr.contains(istodie.next())) {
										throw namingException(AttributeModificationException.class, "Not permitted to remove DN.", context);
									}
								}
							}
						}
					}

					// Back links cannot be changed this way; the modification is dropped.
					if (backLinkNames.contains(key)) {
						// The slot is set to null rather than removed. simpleModifyAttributes must
						// accept null entries in the array.
						mods[i] = null;
					}
				}

				(new ENSTreeContentValidator()).validateGroupType(asadname, modifications, mods);

				// Apply the modifications to a copy.
				Attributes befattr = modifications;
				modifications = (Attributes) modifications.clone();
				boolean modified = simpleModifyAttributes(modifications, mods);

				// The permission is checked whether or not anything changed.
				checkPermission(32, name, null, befattr, name, null, modifications, context);
				if (!modified) {
					return;
				}

				// Work out the removed and added links.
				Attributes[] extrakills = verifyModifiedLinkSet(asadname, befattr, modifications);

				modifiedObject.saveAttributes(addPrefix(name), modifications);

				long serial = -1;
				if (!silentOp) {
					initial.incrementSerial(-1, false);
					serial = initial.lastScavenge();
				}

				// Remove the old back references and add the new ones.
				patchLinks(asadname, DirContext.REMOVE_ATTRIBUTE, extrakills[0]);
				patchLinks(asadname, DirContext.ADD_ATTRIBUTE, extrakills[1]);

				doEvt = doEvt && modifyEvt.test();
				SearchControls scs = isEventRequired(name, name);
				if (scs != null) {
					befattr = (Attributes) befattr.clone();
					stripOperationalAttributes(befattr, scs.getReturningAttributes());
					modifications = (Attributes) modifications.clone();
					stripOperationalAttributes(modifications, scs.getReturningAttributes());
					fireObjectChangedEvent(name, null, befattr, null, modifications, changeID());
					if (doEvt) {
						Attributes[] stuff = diff(befattr, modifications);
						modifyMsg = POLICY.modifySuccessMessage(getNameSpaceID(), users[0], getFullName(name), null, null, befattr, modifications, stuff[0], stuff[1]);
					}
				}

				if (!silentOp) {
					initial.synchroniseLastScavenge(serial);
				}
			} finally {
				// Log in whatever situation.
				if (modifyMsg != null) {
					modifyEvt.log(modifyMsg);
				}
			}
		} catch (NamingException error) {
			if (doEvt) {
				POLICY.modifyFailure(getNameSpaceID(), users[0], getFullName(name), error);
			}
			throw error;
		} catch (FileNotFoundException error1) {
			if (doEvt) {
				POLICY.modifyFailure(getNameSpaceID(), users[0], getFullName(name), error1);
			}
			throw namingException(NameNotFoundException.class, error1, context);
		} catch (IOException error2) {
			if (doEvt) {
				POLICY.modifyFailure(getNameSpaceID(), users[0], getFullName(name), error2);
			}
			throw namingException(CommunicationException.class, error2, context);
		} catch (SecurityException error3) {
			if (doEvt) {
				POLICY.modifyFailure(getNameSpaceID(), users[0], getFullName(name), error3);
			}
			throw namingException(NoPermissionException.class, error3, context);
		} finally {
			freeWriteLock(rwLock, readLockCount);
		}
	}

	/**
	 * Destroys the named entry, which must have no children.
	 */
	protected void pc_destroySubcontext(CompositeName name, Continuation context) throws NamingException {
		String[] users = getPrincipalName();
		final boolean silentOp = silentOperation();
		boolean doEvt = !silentOp && users != null && users.length > 0;
		LogEvent deleteEvt = POLICY.deleteSuccessEvent();
		LogMessage deleteMsg = null;

		ReentrantReadWriteLock rwLock = guard();
		int readLockCount = rwLock.getReadHoldCount();
		ReentrantReadWriteLock.WriteLock writeLock = getWriteLock(rwLock, readLockCount);
		writeLock.lock();

		try {
			try {
				// Locate the target before changing anything.
				File target = dir(name);
				DiskDSCacheObject obj = lookupBaseNoDeref(target);
				Attributes attributes = loadAttributes(obj);

				checkPermission(128, name, null, attributes, null, null, null, context);

				// Collect the links to remove from the linked entries.
				CompositeName asadname = composeCompositeName(name);
				Attributes deleteattrs = verifyLinkSet(asadname, attributes, false, false, false);

				// Only leaves can be deleted.
				if (!getCache().delete(target, false, false, false)) {
					throw namingException(ContextNotEmptyException.class, context);
				}
				POLICY.deleteEvt(getFullName(name));

				long serial = -1;
				if (!silentOp) {
					initial.incrementSerial(-1, false);
					serial = initial.lastScavenge();
				}

				// Remove the links.
				patchLinks(asadname, DirContext.REMOVE_ATTRIBUTE, deleteattrs);

				doEvt = doEvt && deleteEvt.test();
				SearchControls scs = isEventRequired(name, null);
				if (scs != null) {
					attributes = (Attributes) attributes.clone();
					stripOperationalAttributes(attributes, scs.getReturningAttributes());
					fireObjectRemovedEvent(name, null, attributes, changeID());
					if (doEvt) {
						deleteMsg = POLICY.deleteSuccessMessage(getNameSpaceID(), users[0], getFullName(name), null, attributes);
					}
				}

				if (!silentOp) {
					initial.synchroniseLastScavenge(serial);
				}
			} finally {
				// Log in whatever situation.
				if (deleteMsg != null) {
					deleteEvt.log(deleteMsg);
				}
			}
		} catch (NamingException error) {
			if (doEvt) {
				POLICY.deleteFailure(getNameSpaceID(), users[0], getFullName(name), error);
			}
			throw error;
		} catch (FileNotFoundException error2) {
			if (doEvt) {
				POLICY.deleteFailure(getNameSpaceID(), users[0], getFullName(name), error2);
			}
			throw namingException(NameNotFoundException.class, error2, context);
		} catch (IOException error3) {
			if (doEvt) {
				POLICY.deleteFailure(getNameSpaceID(), users[0], getFullName(name), error3);
			}
			throw namingException(CommunicationException.class, error3, context);
		} catch (SecurityException error4) {
			if (doEvt) {
				POLICY.deleteFailure(getNameSpaceID(), users[0], getFullName(name), error4);
			}
			throw namingException(NoPermissionException.class, error4, context);
		} finally {
			freeWriteLock(rwLock, readLockCount);
		}
	}

	/**
	 * Replaces the attributes of the named entry. If the entry does not exist it is bound instead.
	 */
	protected void pc_rebind(CompositeName name, Object thisobj, Attributes attributes, Continuation context) throws NamingException {
		String[] users = getPrincipalName();
		final boolean silentOp = silentOperation();
		boolean doEvt = !silentOp && users != null && users.length > 0;
		LogEvent modifyEvt = POLICY.modifySuccessEvent();
		LogMessage modifyMsg = null;

		ReentrantReadWriteLock rwLock = guard();
		int readLockCount = rwLock.getReadHoldCount();
		ReentrantReadWriteLock.WriteLock writeLock = getWriteLock(rwLock, readLockCount);
		writeLock.lock();

		try {
			try {
				if (thisobj == null && attributes == null) {
					throw namingException(InvalidAttributesException.class, "No attributes or object supplied", context);
				}

				// Find the current bound object; it keeps its name in its own case.
				DiskDSCacheObject rebindobj = lookupNoDeref(dir(name));
				if (useCaseInsensitiveNames) {
					name = storedName(name);
				}

				// Merge the attributes of the object into the given attributes.
				if (thisobj instanceof AsadObject) {
					attributes = aggregate(attributes, new AsadAttributesWrapper((AsadObject) thisobj));
					thisobj = null;
				}
				else if (thisobj instanceof DirContext) {
					attributes = aggregate(attributes, ((DirContext) thisobj).getAttributes(""));
					thisobj = null;
				} else if (JavaAttributeConversion.representableJavaObject(thisobj)) {
					attributes = JavaAttributeConversion.convertFromJavaObject(thisobj, attributes, null);
					thisobj = null;
				} else if (thisobj != null) {
					throw namingException(OperationNotSupportedException.class, "Unsupported Java object class.", context);
				}

				if (attributes == null) {
					throw namingException(InvalidAttributesException.class, "No attributes supplied", context);
				}

				CompositeName asadname = composeCompositeName(name);
				Attributes oldattrs = loadAttributes(rebindobj);
				attributes = (Attributes) attributes.clone();
				if (useSchemaChecking) {
					attributes = SchemaBasedAttributes.newInstance(attributes, getSchema(""));
				}

				// Pull out the dataversion attribute, so we don't put it in the DB.
				final Attribute datafromptn = attributes.remove("dataversion");

				validateNewAttributes(name, oldattrs, attributes, context);

				// Check rebind permission.
				checkPermission(32, name, null, oldattrs, name, null, attributes, context);

				// The object class of a container with children may not change.
				if (containerClasses != null && !rebindobj.loadChildren().isEmpty()) {
					Attribute oldclass = oldattrs.get(AttributeNames.LCOBJECTCLASS);
					Attribute newclass = attributes.get(AttributeNames.LCOBJECTCLASS);
					if (oldclass == null || newclass == null || !oldclass.equals(newclass)) {
						throw namingException(SchemaViolationException.class, "not allowed to change the object class of a container", context);
					}
				}

				// Work out the removed and added links.
				Attributes[] extrakills = verifyModifiedLinkSet(asadname, oldattrs, attributes);

				long dataVersion = -1;
				if (datafromptn != null) {
					dataVersion = (Long) datafromptn.get();

					// Monitoring message
					POLICY.rebindEvt(getFullName(name), dataVersion);
				}

				rebindobj.saveAttributes(addPrefix(asadname), attributes, dataVersion);

				long serial = -1;
				if (!silentOp) {
					initial.incrementSerial(-1, false);
					serial = initial.lastScavenge();
				}

				// Remove the old back references and add the new ones.
				patchLinks(asadname, DirContext.REMOVE_ATTRIBUTE, extrakills[0]);
				patchLinks(asadname, DirContext.ADD_ATTRIBUTE, extrakills[1]);

				doEvt = doEvt && modifyEvt.test();
				SearchControls scs = isEventRequired(name, name);
				if (scs != null) {
					oldattrs = (Attributes) oldattrs.clone();
					stripOperationalAttributes(oldattrs, scs.getReturningAttributes());
					attributes = (Attributes) attributes.clone();
					stripOperationalAttributes(attributes, scs.getReturningAttributes());
					fireObjectChangedEvent(name, null, oldattrs, null, attributes, changeID());
					if (doEvt) {
						Attributes[] stuff = diff(oldattrs, attributes);
						modifyMsg = POLICY.modifySuccessMessage(getNameSpaceID(), users[0], getFullName(name), null, null, oldattrs, attributes, stuff[0], stuff[1]);
					}
				}

				if (!silentOp) {
					initial.synchroniseLastScavenge(serial);
				}
			} finally {
				if (modifyMsg != null) {
					modifyEvt.log(modifyMsg);
				}
			}
		} catch (FileNotFoundException error2) {
			// The entry does not exist: bind it.
			pc_bind(name, thisobj, attributes, context);
			return;
		} catch (NameNotFoundException error1) {
			// The entry does not exist: bind it.
			pc_bind(name, thisobj, attributes, context);
			return;
		} catch (NamingException error) {
			if (doEvt) {
				POLICY.modifyFailure(getNameSpaceID(), users[0], getFullName(name), error);
			}
			throw error;
		} catch (IOException error3) {
			if (doEvt) {
				POLICY.modifyFailure(getNameSpaceID(), users[0], getFullName(name), error3);
			}
			throw namingException(CommunicationException.class, error3, context);
		} catch (SecurityException error4) {
			if (doEvt) {
				POLICY.modifyFailure(getNameSpaceID(), users[0], getFullName(name), error4);
			}
			throw namingException(NoPermissionException.class, error4, context);
		} finally {
			freeWriteLock(rwLock, readLockCount);
		}
	}

	/**
	 * Binds an object by merging its attributes into the given attributes and creating a subcontext.
	 */
	protected void pc_bind(CompositeName name, Object thisobj, Attributes attributes, Continuation context) throws NamingException {
		String[] users = getPrincipalName();
		final boolean doEvt = !silentOperation() && users != null && users.length > 0;

		try {
			if (thisobj instanceof AsadObject) {
				attributes = aggregate(attributes, new AsadAttributesWrapper((AsadObject) thisobj));
			}
			else if (thisobj instanceof DirContext) {
				attributes = aggregate(attributes, ((DirContext) thisobj).getAttributes(""));
			} else if (JavaAttributeConversion.representableJavaObject(thisobj)) {
				attributes = JavaAttributeConversion.convertFromJavaObject(thisobj, attributes, null);
			} else if (thisobj != null) {
				throw namingException(OperationNotSupportedException.class, "Unsupported Java object class.", context);
			}
		} catch (NamingException error) {
			if (doEvt) {
				POLICY.createFailure(getNameSpaceID(), users[0], getFullName(name), thisobj, attributes, error);
			}
			throw error;
		}

		pc_createSubcontext(name, attributes, context);
	}

	/**
	 * Unbinding destroys the subcontext.
	 */
	protected void pc_unbind(CompositeName name, Continuation context) throws NamingException {
		pc_destroySubcontext(name, context);
	}

	/**
	 * This function renames an entry, moving its directory and patching the links to it and its subtree.
	 */
	protected void pc_rename(CompositeName oldcomposite, CompositeName newcomposite, Continuation context) throws NamingException {
		String[] users = getPrincipalName();
		final boolean silentOp = silentOperation();
		boolean doEvt = !silentOp && users != null && users.length > 0;
		LogEvent renameEvt = POLICY.renameSuccessEvent();
		LogMessage renameMsg = null;

		ReentrantReadWriteLock rwLock = guard();
		int readLockCount = rwLock.getReadHoldCount();
		ReentrantReadWriteLock.WriteLock writeLock = getWriteLock(rwLock, readLockCount);
		writeLock.lock();

		try {
			try {
				if (isEmpty(oldcomposite)) {
					throw namingException(OperationNotSupportedException.class, "Cannot rename this Context.", context);
				}
				// Moving an entry beneath itself would create a cycle in the tree.
				if (newcomposite.startsWith(oldcomposite)) {
					throw namingException(OperationNotSupportedException.class, "Target contains source in this Context.", context);
				}

				// Aliases rename in the canonical context.
				if (isAliasName()) {
					getCanonicalContext().pc_rename(oldcomposite, newcomposite, context);
					return;
				}

				// Logging state
				POLICY.renameEvt(getFullName(oldcomposite), getFullName(newcomposite));

				// Build up the file names.
				File oldName = dir(oldcomposite);
				File newName = dir(newcomposite);

				// The target may not be inside the source.
				if ((newName.toString() + "/").startsWith(oldName.toString() + "/") && newcomposite.size() != oldcomposite.size()) {
					throw namingException(NameAlreadyBoundException.class, "target directory contains source", context);
				}

				// The target must not exist, unless it is the source under a name in another case.
				if (newName.exists() && !newName.equals(oldName)) {
					throw namingException(NameAlreadyBoundException.class, "target directory already exists", context);
				}

				// The parent of the target must exist.
				DiskDSCacheObject parentobj = lookupNoDeref(new File(newName.getParent()));

				Attributes parentattrs = parentobj.loadAttributes();
				Attributes oldDNattrs = null;
				Attributes newDNattrs = null;
				CompositeName oldDN = null;
				CompositeName newDN = null;

				if (useDistinguishedNames) {
					// The old RDN values are the stored dn's, in their own case.
					oldDN = getOldDistinguishedName(oldcomposite, context);
					oldDNattrs = parseDistinguishedName(oldDN, false, context);
					newDNattrs = parseDistinguishedName(newcomposite, true, context);
					Name newcomposite_wab = newcomposite.getSuffix(newcomposite.size() - 1);
					newDN = getNewDistinguishedName(parentobj, newcomposite_wab, context);
				} else {
					// Make compatible names.
					oldDN = composeCompositeName(oldcomposite);
					newDN = composeCompositeName(newcomposite);
				}

				DiskDSCacheObject oldObj = lookupNoDeref(oldName);
				Attributes oldattrs = loadAttributes(oldObj);
				Attributes newattrs = (Attributes) oldattrs.clone();
				long serial = -1;

				validateDITChange(parentattrs, newattrs, context);
				(new ENSTreeContentValidator()).validateObjectMove(oldcomposite, newcomposite, oldattrs);

				// If we are not using DNs then we can simply move the object.
				if (!useDistinguishedNames) {
					checkPermission(256, oldcomposite, null, oldattrs, newcomposite, null, newattrs, context);

					if (!silentOp) {
						initial.incrementSerial(-1, false);
						serial = initial.lastScavenge();
					}

					if (!newName.equals(oldName)) {
						parentobj.renameToChild(lookupNoDeref(oldName), newName.getName());
					}
				} else {
					NamingEnumeration oldvalues = oldDNattrs.getAll();
					Attribute oc = newattrs.get(AttributeNames.LCOBJECTCLASS);

					// Remove the values of the old RDN.
					while (deleteRDN && oldvalues.hasMore()) {
						Attribute oldvalue = (Attribute) oldvalues.next();
						Attribute currentattr = newattrs.get(oldvalue.getID());
						if (currentattr == null) {
							continue;
						}
						Attribute simpleattr = removeValues(oldvalue, (Attribute) currentattr.clone());
						// Keep the attribute if values are left.
						if (simpleattr.size() != 0) {
							newattrs.put(simpleattr);
							continue;
						}

						// An attribute of type 0x10 which the new RDN does not supply is kept.
						if (0 != (simpleAttributeType(oc, simpleattr, currentattr) & 0x10) && null == newDNattrs.get(currentattr.getID())) {
							continue;
						}
						newattrs.remove(simpleattr.getID());
					}

					validateNewAttributes(newcomposite, oldattrs, newattrs, context);
					checkPermission(288, oldcomposite, null, oldattrs, newcomposite, null, newattrs, context);

					if (!silentOp) {
						initial.incrementSerial(-1, false);
						serial = initial.lastScavenge();
					}

					oldObj.saveAttributes(addPrefix(newDN), newattrs);

					if (!newName.equals(oldName)) {
						parentobj.renameToChild(lookupNoDeref(oldName), newName.getName());
					}
				}

				// Patch the links to the moved subtree.
				recursivePatchLinks(oldDN, newDN, new CompositeName(), context);

				Attributes trattrs = loadAttributes(lookupNoDeref(newName));
				doEvt = doEvt && renameEvt.test();
				SearchControls scs = isEventRequired(oldcomposite, newcomposite);
				if (scs != null && (!oldcomposite.equals(newcomposite))) {
					oldattrs = (Attributes) oldattrs.clone();
					stripOperationalAttributes(oldattrs, scs.getReturningAttributes());
					newattrs = (Attributes) trattrs.clone();
					stripOperationalAttributes(newattrs, scs.getReturningAttributes());
					fireObjectRenamedEvent(oldcomposite, null, oldattrs, newcomposite, null, newattrs, changeID());
					if (doEvt) {
						renameMsg = POLICY.renameSuccessMessage(getNameSpaceID(), users[0], getFullName(oldcomposite), getFullName(newcomposite), null, null, oldattrs, newattrs);
					}
				}

				if (!silentOp) {
					initial.synchroniseLastScavenge(serial);
				}
			} finally {
				if (renameMsg != null) {
					renameEvt.log(renameMsg);
				}
			}
		} catch (NamingException error) {
			if (doEvt) {
				POLICY.renameFailure(getNameSpaceID(), users[0], getFullName(oldcomposite), getFullName(newcomposite), error);
			}
			throw error;
		} catch (FileNotFoundException error1) {
			if (doEvt) {
				POLICY.renameFailure(getNameSpaceID(), users[0], getFullName(oldcomposite), getFullName(newcomposite), error1);
			}
			throw namingException(NameNotFoundException.class, error1, context);
		} catch (FileExistsException error5) {
			if (doEvt) {
				POLICY.renameFailure(getNameSpaceID(), users[0], getFullName(oldcomposite), getFullName(newcomposite), error5);
			}
			throw namingException(NameAlreadyBoundException.class, error5, context);
		} catch (IOException error2) {
			if (doEvt) {
				POLICY.renameFailure(getNameSpaceID(), users[0], getFullName(oldcomposite), getFullName(newcomposite), error2);
			}
			throw namingException(CommunicationException.class, error2, context);
		} catch (SecurityException error3) {
			if (doEvt) {
				POLICY.renameFailure(getNameSpaceID(), users[0], getFullName(oldcomposite), getFullName(newcomposite), error3);
			}
			throw namingException(NoPermissionException.class, error3, context);
		} catch (RuntimeException error4) {
			POLICY.runtimeError(error4);
			throw error4;
		} finally {
			freeWriteLock(rwLock, readLockCount);
		}
	}

	/**
	 * This function performs a search, using the toolkit search, the plain search or the indexed search.
	 * 
	 * @see javax.naming.directory.DirContext#search
	 */
	protected NamingEnumeration unifiedSearch(Name start_location, EvalFilter filter, SearchControls searchEffects) throws NamingException {
		checkPermission(8, start_location, null, null, null, null, null, null);

		ReentrantReadWriteLock.ReadLock readLock = guard().readLock();
		readLock.lock();

		try {
			filter.setStringApproximator(approximator);
			boolean useToolkitSearch = getPropertyBoolean("useToolkitSearch", false);
			if (useToolkitSearch) {
				return toolkitSearch(start_location, filter, searchEffects, !useCaseInsensitiveNames, useDistinguishedNames);
			} else {
				// Search from the start location.
				DiskDSContext ctx = isEmpty(start_location) ? this : internal_lookup(CompositeNameParser.compositeName(start_location), getContinuation());
				DirContext schema = useSchemaChecking ? getSchema("") : null;
				// The indexed enumeration is used only when the cache has at least one index. Only
				// that enumeration takes maxAliasNames.
				if (getCache().getIndexCount() == 0) {
					return new DiskDSSearchEnumeration(ctx, filter, searchEffects, !useCaseInsensitiveNames, useDistinguishedNames, derefSubordinateLookups, schema);
				} else {
					return new DiskDSIndexedSearchEnumeration(ctx, filter, searchEffects, !useCaseInsensitiveNames, useDistinguishedNames, derefSubordinateLookups, schema, maxAliasNames);
				}
			}
		} finally {
			readLock.unlock();
		}
	}

	@Override
	protected EvalFilter newEvalFilter(Attributes middleAttrs) throws NamingException {
		return new DiskDSFilter(middleAttrs);
	}

	@Override
	protected EvalFilter newEvalFilter(String filter, Object[] filterArgs) throws NamingException {
		// A null filter becomes a filter built from null attributes.
		return filter == null ? newEvalFilter((Attributes) null) : new DiskDSFilter(filter, filterArgs);
	}

	public final ReentrantReadWriteLock guard() {
		return getCache().getReadWriteGuard();
	}

	/**
	 * This function waits while the directory is read only, unless the current thread already holds the write lock, and then releases the given number of read locks of the current thread. It returns the write lock, which the caller locks. You <b>MUST</B> free it using freeWriteLock().
	 * 
	 * @see #freeWriteLock
	 */
	protected final ReentrantReadWriteLock.WriteLock getWriteLock(ReentrantReadWriteLock readWriteLock, int readLocks) {
		// Get the write lock
		ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();

		// Wait while the directory is read only, unless we already hold the write lock.
		if (!readWriteLock.isWriteLockedByCurrentThread()) {
			// Writers wait here while readOnly is set. The wait is skipped when this thread
			// already holds the write lock, because a nested write call would otherwise block on
			// the flag while holding the lock. Interrupts are swallowed and the loop keeps
			// waiting.
			synchronized (readOnlyMonitor) {
				while (readOnly) {
					try {
						readOnlyMonitor.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// Free the read locks ; this is the only way to get a write lock.
		if (readLocks > 0) {
			ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();
			while (readLocks-- > 0) {
				readLock.unlock();
			}
		}
		return writeLock;
	}

	/**
	 * This function reacquires the read locks for the <B>current thread only</B>. The write lock is freed in the process.
	 * 
	 * @see #getWriteLock
	 */
	protected final void freeWriteLock(ReentrantReadWriteLock readWriteLock, int readLocks) {
		// The read holds are taken again before the write lock is released. A thread holding the
		// write lock may acquire read locks, so this downgrade cannot block. The thread is then
		// never left without the locks it had on entry. The finally block releases the write lock
		// even if relocking fails.
		try {
			// Reacquire the read locks.
			if (readLocks > 0) {
				ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();
				while (readLocks-- > 0) {
					readLock.lock();
				}
			}
		} finally {
			// Release the write lock.
			readWriteLock.writeLock().unlock();
		}
	}

	static class Approximator implements StringApproximator, Serializable {
		private static final long	serialVersionUID	= 249373690714282418L;
		boolean	onlyApproximateNamedAttributes;
		List		attributes;
		StringApproximator	defaultApproximator;

		public Approximator(StringApproximator approx) {
			this(null, approx);
		}

		public Approximator(List attrs, StringApproximator approx) {
			attributes = attrs;
			defaultApproximator = approx;
		}

		/*
		 * Tokenises only requested attribute values.
		 */
		public Object tokeniseString(String name, String value) {
			// onlyApproximateNamedAttributes is false by default, so filtering applies only once
			// it is set and an attribute list is given. Names are lowercased before lookup, so the
			// list must hold lowercase names.
			if (onlyApproximateNamedAttributes && attributes != null && !attributes.contains(name.toLowerCase())) {
				return value;
			}
			return defaultApproximator.tokeniseString(name, value);
		}

		/*
		 * Compares only requested attribute values approximately.
		 */
		public boolean compare(String name, Object storedVal, String queryVal) {
			if (onlyApproximateNamedAttributes && attributes != null && !attributes.contains(name.toLowerCase())) {
				// An attribute that is excluded from approximation falls back to a
				// case-insensitive exact match.
				return queryVal.equalsIgnoreCase((String) storedVal);
			}
			return defaultApproximator.compare(name, storedVal, queryVal);
		}
	}

	static public class InternalRef {
		DiskDSCacheObject obj;

		public InternalRef(DiskDSCacheObject obj) {
			this.obj = obj;
		}

		public DiskDSCacheObject getObj() {
			return obj;
		}
	}
}
