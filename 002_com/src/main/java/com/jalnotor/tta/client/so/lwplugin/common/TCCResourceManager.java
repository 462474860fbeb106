package com.jalnotor.tta.client.so.lwplugin.common;

/**
 * Resource manager of a client component: its own bundle first, then the strings common to all
 * components (TCCCommonResourceBundle: dialog titles and button labels).
 */
public class TCCResourceManager extends ResourceManager {
    public TCCResourceManager(String bundleName, String applicationNameKey, String language) {
        super(new String[] { bundleName, TCCCommonResourceBundle.class.getName() }, applicationNameKey, language);
    }
}
