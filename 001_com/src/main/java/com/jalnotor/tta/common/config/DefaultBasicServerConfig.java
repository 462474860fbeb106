/*
 * Keeps a process-wide table of default property values keyed as category.propertyName. The static
 * block fills it when the class loads, and getDefaultValue answers lookups by trying the most
 * specific key first. Before storing a string default, setDefault expands %%NAME%% placeholders
 * through a Substitutor read from the system properties, when one is present and agrees to expand.
 */
package com.jalnotor.tta.common.config;

import com.jalnotor.tta.common.jndi.provider.config.Substitutor;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;

/**
 * Class: DefaultBasicServerConfig
 */
public class DefaultBasicServerConfig extends BaseServerConfig implements IBasicConfigProperties {

	protected static final Hashtable sharedDefaults = new Hashtable();

	static {
		// These calls run at class load, so a substitutor must already be in the system properties
		// by then, or the install-directory placeholders are stored unexpanded.
		setDefault("tier2loadbalancing.daemon",
				"lorranix.config.server",
				"%%INSTALLDIR%%/bin/bin/ttaloadprobe");
		setDefault("tier2loadbalancing.logdir",
				"lorranix.config.server", "/tmp");
		setDefault("servicehelper", "lorranix.config.server",
				"%%INSTALLDIR%%/bin/bin/ttahelper");
		setDefault("safemodeloginauthority",
				"lorranix.config.components", "true");
		setDefault("licensingloginfilter",
				"lorranix.config.components", "true");

	}

	public static void setDefault(String _propertyName, String _category,
			Object _defaultValue) {
		Substitutor substitutor = (Substitutor) System.getProperties().get(
				"java.naming.config.substitutor");
		if (substitutor != null) {
			try {
				if (substitutor
						.shouldExpandPlaceholders(new BasicAttribute(_category
								+ "." + _propertyName, _defaultValue))) {
					if (_defaultValue instanceof String) {
						String sDefaultValue = (String) _defaultValue;
						int i = 0;
						// process sDefaultValue, replace known place-holders
						for (int p = i; p < sDefaultValue.length(); p = i) {
							// Example: for "%%INSTALLDIR%%/bin/bin/ttaloadprobe", h is 0 and the
							// closing %% is found at 12. e then becomes 14 and phname is
							// "%%INSTALLDIR%%". A found value replaces those 14 characters.
							int h = sDefaultValue.indexOf("%%", p);
							if (h < 0) {
								break;
							} else if (((h + 2) >= sDefaultValue.length())) {
								break;
							}
							h += 2;
							int e = sDefaultValue.indexOf("%%", h);
							if (e < 0) {
								break;
							}
							e += 2;
							String phname = sDefaultValue.substring(h - 2, e);
							String phvalue = substitutor.getPlaceHolder(phname);
							if (phvalue != null) {
								sDefaultValue = sDefaultValue.substring(0, h
										- 2)
										+ phvalue + sDefaultValue.substring(e);
								// Scanning resumes just past the inserted value, so a %% inside a
								// substituted value is never expanded. An unknown placeholder is
								// skipped whole.
								i = h - 2 + phvalue.length();
							} else {
								i = e;
							}
						}
						_defaultValue = sDefaultValue;
					}
				}
			} catch (NamingException e) {
			}
		}
		// If the substitutor throws a NamingException, the value is stored exactly as given.
		sharedDefaults.put(_category + "." + _propertyName, _defaultValue);
	}

	public DefaultBasicServerConfig() {
		super(System.getProperties());
	}

	public Object getDefaultValue(String propertyName, String category,
			String subCategory) {
		Object result = null;
		if (propertyName != null) {
			String[] defaultPropertyNames;
			if (subCategory == null) {
				defaultPropertyNames = new String[] { category + "."
						+ propertyName, propertyName };
			} else {
				defaultPropertyNames = new String[] {
						category + "." + subCategory + "." + propertyName,
						category + "." + propertyName, propertyName };
			}
			// The search stops at the first hit. For subCategory "s", the order is
			// category.s.name, then category.name, then name alone.
			for (int i = 0; result == null && i < defaultPropertyNames.length; i++) {
				result = sharedDefaults.get(defaultPropertyNames[i]);
			}
		}
		return result;
	}
}
