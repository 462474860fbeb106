package com.jalnotor.tta.common.soap;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Singleton that caches one resource bundle per Locale, so each locale is loaded only once.
 */
public class ResourceManager {
    // The Resources fully qualified class name
    private static final String RESOURCES =
        "com.jalnotor.tta.common.soap.SOAPResources";

    private static ResourceManager globalResourceManager = null;

    // A map of bundles stored against Locale
    private HashMap<Locale, ResourceBundle> m_bundles;

    /**
     * Constructor is protected to ensure this class cannot
     * be instantiated because we only ever need one instance
     */
    protected ResourceManager() {
        m_bundles = new HashMap<Locale, ResourceBundle>();
    }

    /**
     * Return an instance of the Server Resource Manager
     * @return Global ResourceManager instance
     */
    public static ResourceManager getResourceManager() {
        // Locks the class so concurrent first calls create only one instance.
        synchronized (ResourceManager.class) {
            if (null == globalResourceManager) {
                globalResourceManager = new ResourceManager();
            }
        }

        return globalResourceManager;
    }

    /**
     * @param	key		the key to the required service string resource
     * @param	localeId	the full locale for example en_US
     * @return	the service string resource for the given key and locale
     */
    public String getResource(String key, String localeId) {
        try {
            Locale locale = formLocale(localeId);
            ResourceBundle bundle;

            synchronized (m_bundles) {
                bundle = m_bundles.get(locale);

                // On the first request for a locale, the bundle is loaded and then kept for later
                // calls.
                if (null == bundle) {
                    bundle = ResourceBundle.getBundle(RESOURCES, locale);

                    m_bundles.put(locale, bundle);
                }
            }

            // A missing key throws and is handled by the catch below, so this method never returns
            // null for a missing key.
            String res = bundle.getString(key);

            if (res != null) {
                return res;
            }
        } catch (Exception e) {

            // Failures come back as text in place of the resource, so callers cannot tell them
            // apart from a real message by type.
            return e.getMessage() +
                "\n.Check error code for genuine SOAP error";
        }

        // NOT reached
        return null;
    }

    /**
     * @param	key		the key to the required service string resource
     * @param	localeId	the full locale for example en_US
     * @return	the service string resource for the given key and locale
     */
    public String getResource(String key, String localeId, String[] args) {
        String s = getResource(key, localeId);
        // Fills {0}, {1} and so on from args; for example "Host {0}" with {"a"} gives "Host a".
        return java.text.MessageFormat.format(s, (Object[]) args);
    }

    public static Locale formLocale(String localeId) {
        try {
            // Dashes become underscores, so "en-GB" is read the same as "en_GB". A null id throws
            // here and falls back to the default locale.
            localeId = localeId.replace('-', '_');

            // "en_US" gives language "en" and country "US". A longer id with no separator, such as
            // "english", has no second token, so it throws and falls back to the default locale.
            if ((null != localeId) && (localeId.length() > 2)) {
                StringTokenizer stk = new StringTokenizer(localeId, "_");

                String language = stk.nextToken();
                String country = stk.nextToken();

                return new Locale(language, country);
            } else {
                // Ids of up to two characters, such as "en", are taken as a language only.
                return new Locale(localeId);
            }
        } catch (Exception exp) {
            // use default locale
            return Locale.getDefault();
        }
    }
}
