/*
 * Provides the admin resource bundles and bean instances. The singleton's constructor calls init
 * with a file URL under the install directory's var/serverresources/adminconfig, which creates a
 * resource-bundle JNDI context once. The attribute, object and config bundles are each loaded
 * lazily with double-checked locking on sm_Monitor, and getBean instantiates beans by class name
 * and records them in a table keyed by class name.
 */
package com.jalnotor.tta.admin.common;

import com.jalnotor.tta.common.config.BootstrapValues;

import java.beans.Beans;
import java.io.File;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.spi.NamingManager;

public class CCResource {
	private static final String ADMIN_GEN_CONFIG = "objectmanager.AdminConfigStrings";
	private static final String ACTION_MAP_CONFIG = "ActionMapMappings";

	private static DirContext propertySP = null;
	private static Hashtable env = null;

	private static final String RESOURCE_CONTEXT 	= "com.jalnotor.jndi.provider.resourcebundle.ResourceBundleContextFactory";

	private static final String PROVIDER_URL = "java.naming.properties.provider.url";
	private static final String ADMINCONFIG_DIR_LOCATION = File.separator +
    "var" + File.separator + "serverresources" + File.separator + "adminconfig";
	private static CompositeName name = null;

	private static final Object	   sm_Monitor = new Object();

	private static final String CONFIG_BUNDLE_PATH = "configmgr.object.sco.tta.ConfigData";
	private static final String OBJECT_BUNDLE_PATH = "object.sco.tta.ObjectData";

	private static volatile ResourceBundle sm_Attributes;
	private static volatile ResourceBundle sm_Config;
	private static volatile ResourceBundle sm_Objects;
	/**
	 * URLs for which init succeeded in creating a context.
	 */
	private final static Vector URLs = new Vector();
	/**
	 * Bean instances keyed by class name, guarded by CACHED_BEAN_LOCK.
	 */
	private final static Hashtable cachedBeans = new Hashtable();
	private final static Object CACHED_BEAN_LOCK = new Object();
	private static CCResource instance = null;


	protected CCResource() {
		init("file://"+BootstrapValues.instance().getInstallDir()+ADMINCONFIG_DIR_LOCATION);
	}
	public synchronized static CCResource instance() {
		if (instance == null)
			instance = new CCResource();
		return instance;
	}
	/**
	 * Only the first call does any work, because name is set before url is checked; a later call
	 * with a different URL, or after a null URL or failed lookup, returns at once.
	 */
	protected synchronized static void init(String url) {
		if (name != null) {
		    return;
		}
		try {
			name = new CompositeName("");
		} catch (InvalidNameException in) {}

		if (url == null) {
			return;
		}
		if (!URLs.contains(url)) {
			String urlName = url;
			// Starts from a copy of the system properties, then sets the provider URL and factory
			// class; a NamingException or null context leaves the URL unrecorded.
			env = (Hashtable)System.getProperties().clone();
			env.put(PROVIDER_URL, urlName);
			env.put(Context.INITIAL_CONTEXT_FACTORY, RESOURCE_CONTEXT);
			try {
				propertySP = (DirContext)NamingManager.getInitialContext(env);
			} catch (NamingException nx) {
				return;
			}
			if (propertySP == null) {
				return;
			}
			URLs.addElement(urlName);
		}
	}
	/**
	 * Wraps the object bundle, which is null if it failed to load.
	 */
	public ObjectResourceBundle getTTAObjectBundle(String className) {
		return new ObjectResourceBundle(getObjectBundle(), className);
	}

	/**
	 * Builds exactly the same bundle as getTTAObjectBundle.
	 */
	public ObjectResourceBundle getMostDerivedTypeBundle(String className) {
		return new ObjectResourceBundle(getObjectBundle(), className);
	}
	/**
	 * A missing bundle is logged and null is returned rather than thrown.
	 */
	public static ResourceBundle getAdminGenConfigBundle()
		throws MissingResourceException {

		ResourceBundle bundle = null;

		try {
			bundle = ResourceBundle.getBundle(ADMIN_GEN_CONFIG);
		} 
		catch (MissingResourceException me) {
            AdminMiscLogPolicy.POLICY.failedToLoadObjectManagerConfigBundle(me); 
		}

	    return bundle;
	}

	public static ResourceBundle getActionMapConfigBundle()
	{
		// Unlike getAdminGenConfigBundle, a missing bundle throws MissingResourceException to the
		// caller.
		return ResourceBundle.getBundle(ACTION_MAP_CONFIG);
	}
	/**
	 * A missing bundle is not logged and leaves the field null, so every later call tries the load
	 * again.
	 */
	public ResourceBundle getAttributeBundle(){

		if (sm_Attributes != null) {
			return sm_Attributes;
		}

		synchronized(sm_Monitor) {
			if (sm_Attributes == null) {
				String attributePath = AdminConfig.getDefaultTTAAttributePath() + "." + "AttributeDefaults";
				try {
					sm_Attributes = ResourceBundle.getBundle(attributePath);
				}
				catch (MissingResourceException mre) {
				}
			}
		}

		return sm_Attributes;
	}
	public ResourceBundle getObjectBundle(){
		if (sm_Objects != null) {
			return sm_Objects;
		}
		synchronized(sm_Monitor) {
			if (sm_Objects == null) {
				try {
					sm_Objects = ResourceBundle.getBundle(OBJECT_BUNDLE_PATH);
				}
				catch (MissingResourceException mre) {
					// Failure is logged, the field stays null and the next call retries.
					AdminMiscLogPolicy.POLICY.loadClassFailed(OBJECT_BUNDLE_PATH, mre);
				}
			}
		}
		return sm_Objects;
	}

	/**
	 * Same lazy loading as the attribute bundle, also without logging a miss.
	 */
	public ResourceBundle getConfigBundle(){
		if (sm_Config != null) {
			return sm_Config;
		}
		synchronized(sm_Monitor) {
			if (sm_Config == null) {
				try {
					sm_Config = ResourceBundle.getBundle(CONFIG_BUNDLE_PATH);
				}
				catch (MissingResourceException mre) {
				}
			}
		}
		return sm_Config;
	}

	/**
	 * With update true the newest bean for a class replaces the stored one; with false the first
	 * stored bean is kept, so caching A then B of the same class without update leaves A.
	 */
	protected final static void cacheBean(Object bean, boolean update) {
		if (bean == null) {
			return;
		}
		String className = bean.getClass().getName();
		synchronized (CACHED_BEAN_LOCK) { 
			if (update == true) {
				cachedBeans.put(className, bean);
			} else {
				if (cachedBeans.get(className) == null) {
					cachedBeans.put(className, bean);
				}
			}
		}
	}
	
	public final synchronized static Object getBean(String beanClassName) {
		return getBean(beanClassName, true);
	}

	/**
	 * Beans.instantiate is called on every call, so each caller gets a fresh instance and the
	 * table does not serve lookups; an instantiation failure is logged and null returned.
	 */
	public final synchronized static Object getBean(String beanClassName, boolean update) {
		if (beanClassName == null) {
			return null;
		}

		Object bean = null;

		try {
			bean = Beans.instantiate(null, beanClassName);
			cacheBean(bean, update);
		}
		catch (Exception e) {
			AdminMiscLogPolicy.POLICY.loadClassFailed(beanClassName, e);
		}

		return bean;
	}

	
}
