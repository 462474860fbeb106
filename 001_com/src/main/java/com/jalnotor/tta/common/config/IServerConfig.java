package com.jalnotor.tta.common.config;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * This interface is a property store keyed by suffix and node name. When a value is missing for a
 * node, the lookup falls back to the configuration given to setDefaultConfig.
 */
public interface IServerConfig {

   /**
    * This sets the configuration consulted for values that this configuration does not hold.
    */
   public void setDefaultConfig(IServerConfig defaultConfig);

   /**
    * This returns every property. getTFNProperties returns only those in the TFN namespace.
    */
   public Hashtable getAllProperties() throws ConfigException;

   // provide a way to get just TFN properties.
   public Hashtable getTFNProperties() throws ConfigException;

   /**
    * Adds a TFN configuration property.
    * @param key The configuration key (e.g. "lorranix.config.server.master").
    * @param value The configuration key's value (e.g., "foo").
    */
   public Object addTFNProperty(String key, Object value);

   /**
    * Registers a listener for config change events.
    *
    * @param listener
    */
   public void addConfigChangeListener(ConfigChangeListener listener)
      throws ConfigException;

   /**
    * Pass the same listener instance that was registered, so that it can be matched for removal.
    */
   public void removeConfigChangeListener(ConfigChangeListener listener)
      throws ConfigException;

   /**
    * getValue is intended to be a get method that takes the suffix of a config
    * value.
    *
    * @param key
    */
   public Object getValue(String key);

   /**
    * getValue is intended to be a get method that takes the suffix of a config
    * value. It also requires the user to specify "secondary" config information
    * and a type.
    *
    * @param key
    * @param secondaryKey
    * @param type
    */
   public Object getValue(String key, String secondaryKey, String type);

   /**
    * getDefaultValue returns the default value based on the name and type of
    * the specified field.
    *
    * @param key
    * @param nodeName
    * @param type
    */
   public Object getDefaultValue(String key, String nodeName, String type);

   /**
    * getIntValue is intended to be a get method that takes the suffix of a
    * config value and returns a Integer object.
    *
    * @param key
    * @param nodeName
    */
   public Integer getIntValue(String key, String nodeName);

   /**
    * getIntValue is intended to be a get method that takes a key and
    * returns the matching integer value.
    *
    * @param key
    * @param nodeName
    * @param type
    */
   public Integer getIntValue(String key, String nodeName, String type);

   /**
    * getStringValue is intended to be a get method that takes the suffix of a
    * config value and returns a String.
    *
    * @param key
    * @param nodeName
    */
   public String getStringValue(String key, String nodeName);

   /**
    * getStringValue is intended to be a get method that takes the suffix of a
    * config value and returns a String.
    *
    * @param key
    * @param nodeName
    * @param type
    */
   public String getStringValue(String key, String nodeName, String type);

   /**
    * getArrayValue is intended to be a get method that takes the suffix of a
    * config value and returns an array of values.
    *
    * @param key
    * @param nodeName
    * @param type
    */
   public Object[] getArrayValue(String key, String nodeName, String type);

   /**
    * getStringArrayValue is intended to be a get method that takes the suffix
    * of a config value and returns an array of Strings.
    *
    * @param key
    * @param nodeName
    */
   public String[] getStringArrayValue(String key, String nodeName);

   /**
    * getStringArrayValue is intended to be a get method that takes the suffix
    * of a config value and returns an array of Strings.
    *
    * @param key
    * @param nodeName
    * @param type
    */
   public String[] getStringArrayValue(String key, String nodeName, String type);

   /**
    * getBooleanValue is intended to be a get method that takes the suffix of a
    * config value.
    *
    * @param key
    * @param nodeName
    */
   public Boolean getBooleanValue(String key, String nodeName);

   /**
    * getBooleanValue is intended to be a get method that takes the suffix of a
    * config value.
    *
    * @param key
    * @param nodeName
    * @param type
    */
   public Boolean getBooleanValue(String key, String nodeName, String type);

   /**
    * getBooleanValueIfValid is intended to be a get method that returns the
    * value for key if the key is valid for the node of the specified type.
    *
    * @param key
    * @param nodeName
    * @param type
    */
   public Boolean getBooleanValueIfValid(String key, String nodeName, String type);

   /**
    * setValues is intended to be a set method that takes the suffix of a config
    * value.
    *
    * @param keys
    * @param values
    * @param nodeName
    * @param type
    */
   public void setValues(String[] keys, String[] values, String nodeName,
                         String type);

   /**
    * setValue is intended to be a set method for a config value.
    *
    * @param key
    * @param value
    * @param nodeName
    * @param type
    */
   public String setValue(String key, String value, String nodeName,
                          String type);

   /**
    * setStringValue is intended to be a set method that takes the suffix of a
    * config value and sets it to a String.
    *
    * @param key
    * @param value
    * @param nodeName
    */
   public String setStringValue(String key, String value, String nodeName);

   /**
    * setStringValue is intended to be a set method that takes the suffix of a
    * config value and sets it to a String.
    *
    * @param key
    * @param value
    * @param nodeName
    * @param type
    */
   public String setStringValue(String key, String value, String nodeName,
                                String type);

   /**
    * setIntValue is intended to be a set method that takes the suffix of a
    * config value and sets it to an Integer.
    *
    * @param value
    * @param key
    * @param nodeName
    */
   public String setIntValue(Integer value, String key, String nodeName);

   /**
    * setIntValue is intended to be a set method that takes the suffix of a
    * config value and sets it to an Integer.
    *
    * @param value
    * @param key
    * @param nodeName
    * @param type
    */
   public String setIntValue(Integer value, String key, String nodeName,
                             String type);

   /**
    * Searches the config with the given filter.
    *
    * @param query
    * @throws NamingException general failure return from JNDI
    */
   public NamingEnumeration search(String query)
                                    throws NamingException;

   /**
    * Searches the config with the given filter and filter arguments.
    *
    * @param query
    * @param filterString
    * @throws NamingException general failure return from JNDI
    */
   public NamingEnumeration search(String query, Object[] filterString)
                                    throws NamingException;
}
