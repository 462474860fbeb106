package com.jalnotor.tta.admin.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the properties of one object type from a resource bundle. The type's prefix is added to
 * every key.
 */
public class ObjectResourceBundle {
    
    private static final String TTA_OBJECT_TYPE = "ttaobjecttype";
    private static final String NEW_OBJECT_DN = "newobjectname";        
    private static final String MOSTDERIVEDTYPE = "mostderivedtype";
    private static final String AUXCLASSES = "auxclasses";        

    private final ResourceBundle m_Bundle;
    private final String m_ObjectPrefix;
    
    public ObjectResourceBundle(ResourceBundle rb, String objectPrefix) {   
        // Keys are read as prefix + "." + key, so prefix "user" and key "auxclasses" read
        // "user.auxclasses". A null prefix gives the literal prefix "null.".
        m_ObjectPrefix = objectPrefix+".";
        m_Bundle = rb;
    }
    public String getTTAObjectType() {
        return getStringLazy(TTA_OBJECT_TYPE);
    }
    /** Gets the object DN */
    public String getNewObjectDN() {
        return getStringLazy(NEW_OBJECT_DN);
    }  
    /** Gets the most derived type */
    public String getMostDerivedType() {
        return getStringLazy(MOSTDERIVEDTYPE);
    }    
    /** Gets the auxclasses as an array */
    public String[] getAuxClassArray() {
        String str = getStringLazy(AUXCLASSES);
        // Returns null when the property is absent. Otherwise the value is split by
        // CCToolkit.tokenize.
        return str==null ? null: CCToolkit.tokenize(str);
    }
    /**
     * Gets the property value in the resource bundle or null
     * if no such property key exists
     * @param key the key
     * @return value if found or null if not found
     */
    public String getString(String key) {
        return getStringLazy(key);
    }    
  
    private String getStringLazy(String key) {
        String value = null;
        try {
            key = m_ObjectPrefix + key;
            // A missing key is turned into a null return value rather than a
            // MissingResourceException.
            value = m_Bundle.getString(key);
        } catch (MissingResourceException mre) {
            // don't do anything.
        }
        return value;
    }
    @Override
    public String toString() {
        return "ObjectResourceBundle.toString() NOT IMPLEMENTED";
    }    
}
