package com.jalnotor.tta.client.so.lwplugin.common;

import java.awt.Image;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized strings for a dialog host, looked up in a list of resource bundles in order. The
 * language is a tag such as "fr" or "zh-CN"; null means the default locale.
 */
public class ResourceManager implements DialogHost {
    private final List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
    private final String applicationNameKey;
    private final Locale locale;

    public ResourceManager(String[] bundleNames, String applicationNameKey, String language) {
        this.applicationNameKey = applicationNameKey;
        this.locale = (language == null || language.length() == 0) ? Locale.getDefault()
                : Locale.forLanguageTag(language.replace('_', '-'));
        for (String name : bundleNames) {
            try {
                bundles.add(ResourceBundle.getBundle(name, locale));
            } catch (MissingResourceException e) {
                PluginLog.warn("Missing resource bundle " + name);
            }
        }
    }

    @Override
    public String getApplicationName() {
        return getString(applicationNameKey);
    }

    @Override
    public Image getIconImage() {
        return null;
    }

    /**
     * @return the string for the key from the first bundle that has it, else the key itself.
     */
    @Override
    public String getString(String itemName) {
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(itemName))
                return bundle.getString(itemName);
        }
        return itemName;
    }

    @Override
    public String formatString(String itemName, Object[] itemNames) {
        MessageFormat format = new MessageFormat(getString(itemName), locale);
        return format.format(itemNames == null ? new Object[0] : itemNames);
    }
}
