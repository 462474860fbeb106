package com.sun.sgd.directoryservices.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * A utility class to load and provide access to text and other resources.
 * This class provides methods for converting resources found in a predefined
 * ResourceBundle to Strings, arrays of Strings, or DirectoryControls.<br>
 * <p>
 * A ResourceManager reads resources from a ResourceBundle based on the required
 * baseName.moduleName following the standard {@link ResourceBundle} search
 * resolution.<br>
 * <p>
 * The ResourceManager is based on java.util.ResourceBundle and
 * is subject to its restrictions and limitations. In particular, access to
 * property/resource values are cached based on their effective {@link Locale}
 * and property values can not be modified or dynamically generated.
 *
 */
public class ResourceManager {
	/** the base name for the resource bundle */
	protected String baseName = "com.sun.directoryservices";

	/** a bundle for a single base */
	private ResourceBundle bundle = null;

	/** The default naming syntax for the system */
	private static volatile Properties defaultNamingSyntax = null;

	/** The index of the base name of a resource */
	public static final int BASE_MODULE_NAME = 0;

	/** The index of the resource name of a resource */
	public static final int BASE_RESOURCE_NAME = 1;

	/** delimiter for multi-valued resources */
	public static final String MV_DELIM = " , ";

	/** delimiter for array of multi-valued resources */
	public static final String MV_ARRAY_DELIM = " | ";

	/**
	 * Construct a ResourceManager with a default base name
	 */
	public ResourceManager() {
	}

	/**
	 * Construct a ResourceManager with the provided base name
	 */
	public ResourceManager(String baseName) {
		this.baseName = baseName;
	}

	/**
	 * Construct a ResourceManager with the provided baseName using the provided
	 * bundle as the resource for that base name.
	 */
	public ResourceManager(String baseName, ResourceBundle bundle) {
		this.baseName = baseName;
		this.bundle = bundle;
	}

	/**
	 * Get a resource from a resource bundle
	 *
	 * @param resourceName the name of the resource
	 * @return the text associated with the resource name
	 */
	public String getString(String moduleName, String resourceName) {
		return getString(moduleName, resourceName, new Object[0]);
	}

	/**
	 * Get a resource from a resource bundle with optional text substitution
	 *
	 * @param resourceName the name of the resource
	 * @param args the arguments used to substitute into the resource text
	 * @return the text associated with the resource name
	 */
	public String getString(String moduleName, String resourceName,
			Object[] args) {
		ResourceBundle resBundle = getBundle(moduleName);

		try {
			String resource = resBundle.getString(resourceName);
			return doTextSubs(resource, args);
		} catch (MissingResourceException mre) {
			Logger.FINEST.log(this, "Missing resource for : {0}", resourceName);
		}

		// fall back to keys that are patterns matching the resource name
		Enumeration<String> keys = resBundle.getKeys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			try {
				if (!resourceName.matches(key)) {
					continue;
				}

				String resource = resBundle.getString(key);
				return doTextSubs(resource, args);
			} catch (PatternSyntaxException pse) {
				Logger.FINEST.log(this, "Invalid pattern syntax \"{0}\" : {1}",
					new Object[]{key, pse.toString()});
			}
		}

		// Reached when neither an exact key nor a pattern key matches; callers must handle null.
		return null;
	}

	protected static String doTextSubs(String resource, Object[] args) {
		// With no arguments the text is returned untouched, so quotes and braces keep their
		// literal form. Once arguments are given, MessageFormat treats single quotes as escapes
		// and "{n}" as placeholders.
		if (args == null || args.length == 0) {
			return resource;
		}
		return MessageFormat.format(resource, args);

	}

	/**
	 * Get an array of resources from a resource bundle. This allows resourse
	 * text to define multiple associated values within the same moduleName.
	 * The text is split based on the defined value delimiter " , ".
	 *
	 * @param resourceName the name of the resource
	 * @return the values associated with the resource name
	 */
	public String[] getStringArray(String moduleName, String resourceName) {
		String asString = getString(moduleName, resourceName);
		if (asString == null) {
			return null;
		}
		// Text without the delimiter becomes a one-element array, so a plain comma inside a value
		// never splits it.
		if (!asString.contains(ResourceManager.MV_DELIM)) {
			return new String[]{asString};
		}

		// The delimiter has no regex metacharacters, so it splits on the literal " , ". Trailing
		// empty pieces are dropped by String.split.
		return asString.split(ResourceManager.MV_DELIM);
	}

	/**
	 * Get an array of resources from a resource bundle. Each value of a
	 * multi-valued resource (separated by " , ") defines a sub-array whose
	 * values are separated by " | ". e.g.
	 *
	 *  someSection.resource=val1[1] | val1[2] , val2[1] | val2[2]
	 *
	 *  can be accessed as :
	 *
	 *  ResourceManager rm = new ResourceManager();
	 *  String [][] vals = rm.getArrayOfStringArrays("someSection", "resource");
	 *
	 * @param resourceName the name of the resource
	 * @return the values associated with the resource name
	 */
	public String[][] getArrayOfStringArrays(String moduleName,
			String resourceName) {
		String[] arrays = getStringArray(moduleName, resourceName);
		if (arrays == null) {
			return null;
		}
		String[][] result = new String[arrays.length][];

		String[] arrayVals = null;
		for (int i = 0; i < arrays.length; i++) {
			// Quoting is required because "|" is regex alternation; unquoted, the delimiter would
			// match a lone space. For "a | b , c | d" the result is {{"a","b"},{"c","d"}}.
			arrayVals = arrays[i].split(Pattern.quote(ResourceManager.MV_ARRAY_DELIM));
			result[i] = arrayVals;
		}

		return result;
	}

	/**
	 * Load a Number from a moduleName string.
	 *
	 * @param resourceName the name of the resource
	 * @throws NumberFormatException if the type is not a number or supported
	 */
	public Number getNumber(String resourceName) {
		bundleBase(resourceName);

		// The bundle is resolved as baseName + "." + resourceName, and the same resourceName is
		// then the key inside it. A missing bundle or key raises MissingResourceException.
		Object value = getBundle(resourceName).getObject(resourceName);
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof String) {
			// String values are always parsed as Double, so "5" yields 5.0, and text that is not
			// numeric throws NumberFormatException.
			return Double.valueOf((String) value);
		}

		throw new NumberFormatException(resourceName);
	}

	/**
	 * Create the baseName.detail string used to lookup resources in
	 * the ResourceBundle
	 *
	 * @param details a string describing the details
	 * @return baseName + "." + details || baseName if details is empty
	 */
	protected String bundleBase(String details) {
		if (details == null || details.length() == 0) {
			return baseName;
		}

		return baseName + "." + details;
	}

	/**
	 * Get a target ResourceBundle based on a module name.
	 */
	protected ResourceBundle getBundle(String name) {
		// The bundle given to the constructor is used only when the name equals baseName, ignoring
		// case. Any other name loads baseName + "." + name through the normal ResourceBundle
		// search.
		if (name.equalsIgnoreCase(this.baseName) && this.bundle != null) {
			return this.bundle;
		}

		// For example, baseName "com.sun.directoryservices" and name "jndi" load
		// "com.sun.directoryservices.jndi".
		return ResourceBundle.getBundle(bundleBase(name));
	}

	/**
	 * Load all locale resources into DirectoryControls
	 */
	public DirectoryControls loadAll(String moduleName) {
		Logger.FINEST.log(this, "Loading resources for {0}#{1}", new Object[]{
			baseName, moduleName});

		DirectoryControls controls = new DirectoryControls();

		ResourceBundle bundle = getBundle(moduleName);
		Enumeration<String> keys = bundle.getKeys();

		String key;
		Object obj;
		String id;
		while(keys.hasMoreElements()) {
			key = keys.nextElement();
			obj = bundle.getObject(key);

			// Ids are qualified by module, so key "url" in module "jndi" becomes "jndi.url". An
			// empty or null module leaves the key bare.
			id = (moduleName == null) || (moduleName.length() == 0)
				? key
				: moduleName + "." + key;

			// Non-string values and strings without " , " are added as single controls. Only
			// delimited strings become one multi-valued attribute with a value per piece.
			if (!(obj instanceof String) ||
				(!((String)obj).contains(MV_DELIM)))
			{
				controls.add(id, bundle.getObject(key));
				continue;
			}

			Attribute mv_control = new BasicAttribute(id);
			for(String value : ((String)obj).split(MV_DELIM)) {
				mv_control.add(value);
			}

			controls.add(mv_control);
		}

		return controls;
	}

	/**
	 * Used by initialization code to load the default naming syntax for the
	 * system from the "jndi" resources. The result is cached.
	 */
	public static Properties loadDefaultNamingSyntax()
			throws DirectoryServiceException {
		// This check is not synchronized, so several threads may build the table at once. Each
		// builds an equal table, and the volatile field publishes a fully filled Properties, so
		// any result returned is complete.
		if (defaultNamingSyntax == null) {
			// Resources come from the package of DirectoryService plus ".jndi".
			ResourceManager rm = getManager(DirectoryService.class);
			DirectoryControls syntaxControls = rm.loadAll("jndi");

			Properties namingSyntax = new Properties();

			NamingEnumeration<String> keys = syntaxControls.getAll().getIDs();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				// Only the first value of each control is kept; later values of a multi-valued
				// entry are ignored here.
				namingSyntax.put(key, syntaxControls.getStringValue(key, 0));
			}

			defaultNamingSyntax = namingSyntax;
		}

		return defaultNamingSyntax;
	}

	/**
	 * Get a locale-appropriate admin message for an error code.
	 *
	 * @param code the error code
	 * @param locale the locale
	 * @return the admin message
	 */
	public static String getLocalAdminMessage(int code, Locale locale) {
		return getLocalAdminMessage(code, locale, new Object[0]);
	}

	/**
	 * Get a locale-appropriate admin message for an error code based on 
	 * substitution text
	 *
	 * @param code the error code
	 * @param locale the locale
	 * @param args the arguments used to substitute into the resource text
	 * @return the admin message
	 */
	public static String getLocalAdminMessage(int code, Locale locale,
			Object[] args) {
		try {
			String msgBundleName =
				"com.sun.directoryservices.service.admin_messages";
			ResourceBundle msgBundle;
			// A null locale uses the default locale of the JVM.
			if (locale == null) {
				msgBundle = ResourceBundle.getBundle(msgBundleName);
			} else {
				msgBundle = ResourceBundle.getBundle(msgBundleName, locale);
			}

			String resource = msgBundle.getString(Integer.toString(code));
			return doTextSubs(resource, args);
		} catch (Exception e) {
			Logger.FINE.log(ResourceManager.class,
				"No message with code({0}) for locale {1} : {2}",
				new Object[]{code, locale, e.toString()});
			return getGenericError(code);
		}
	}

	/**
	 * Get a locale-appropriate user message for an error code.
	 *
	 * @param code the error code
	 * @param locale the locale
	 * @return the user message
	 */
	public static String getLocalUserMessage(int code, Locale locale) {
		return getLocalUserMessage(code, locale, new Object[0]);
	}

	/**
	 * Get a locale-appropriate user message for an error code based on
	 * substitution text
	 *
	 * @param code the error code
	 * @param locale the locale
	 * @param args the arguments used to substitute into the resource text
	 * @return the user message
	 */
	public static String getLocalUserMessage(int code, Locale locale,
			Object[] args) {

		try {
			String msgBundleName = "com.sun.directoryservices.service.enduser_messages";

			ResourceBundle msgBundle;
			if (locale == null) {
				msgBundle = ResourceBundle.getBundle(msgBundleName);
			} else {
				msgBundle = ResourceBundle.getBundle(msgBundleName, locale);
			}

			try {
				String resource = msgBundle.getString(Integer.toString(code));
				return doTextSubs(resource, args);
			} catch (MissingResourceException mre) {
				// try the generic message 
				int genericCode = (code > 100)
					? code - code % 100
					: 1;

				String resource = msgBundle.getString(
					Integer.toString(genericCode));

				return doTextSubs(resource, args);
			}
		} catch (Exception e) {
			Logger.FINE.log(ResourceManager.class,
				"No message with code({0}) for locale {1} : {2}",
				new Object[]{code, locale, e.toString()});
			return getGenericError(code);
		}
	}

	/**
	 * Get a generic error message based on the error code
	 */
	public static String getGenericError(int code) {
		// Not localized; used as the last resort so a message is always returned.
		return "Directory Services: error_" + code;
	}

	/** Simple utility for rapid creation of resource managers */
	public static ResourceManager getManager(Object instance) {
		final String pkgName = instance.getClass().getPackage().getName();
		return new ResourceManager(pkgName);
	}

	/** Simple utility for rapid creation of resource managers */
	public static ResourceManager getManager(Class type) {
		final String pkgName = type.getPackage().getName();
		return new ResourceManager(pkgName);
	}

	/** Simple utility for rapid creation of resource managers */
	public static ResourceManager getManager(Object instance, String resourceId) {
		final String pkgName = instance.getClass().getPackage().getName();

		if ((resourceId == null) || (resourceId.length() == 0)) {
			return new ResourceManager(pkgName);
		}

		// A resource id extends the package name, so package "a.b" with id "ui" gives base name
		// "a.b.ui". A null or empty id uses the package alone.
		return new ResourceManager(pkgName + "." + resourceId);
	}

	/** Simple utility for rapid creation of resource managers */
	public static ResourceManager getManager(Class type, String resourceId) {
		final String pkgName = type.getPackage().getName();

		if ((resourceId == null) || (resourceId.length() == 0)) {
			return new ResourceManager(pkgName);
		}

		return new ResourceManager(pkgName + "." + resourceId);
	}

}
