package com.jalnotor.tta.admin.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Configuration options for the admin module.
 * These are properties from admingenConfig.properties. 
 * Names in the config bundle are generally considered API and should be
 * altered with extreme care.
 * All defaults should be indicated with reasonable values in the config.
 */
/*
 * .header2
 * These options apply to the admin tool and are specified in admingenConfig.properties.
 * With the exception of specific behaviour, all other config options should be
 * documented in this file with @.property
 * .header2
 */
public class AdminConfig{

  //BEGIN Property name string constants

  private static final String MISC_DEFAULT_TTA_ATTRIBUTE_PATH = "Misc.defaultTTAAttributePath";
  
  private static final String AUTHENTICATION_PROTOCOLS = 
    "Authentication.protocols";
  
  //END Property name string constants

  /**
   * The bundle which contains the configuation options.
   */
  private static volatile ResourceBundle config = null;

  /**
   * The content of the bundle, printable
   */
  private static String bundleContent = null;

  /**
   * Returns the config bundle from which all configuration data is retrieved.
   */
  protected static ResourceBundle bundle() {
    // Lazy, one-time load under the class lock; volatile lets the unsynchronized return see the
    // stored value.
    synchronized (AdminConfig.class) {
      if (config == null) {
        config = CCResource.getAdminGenConfigBundle();
      }//end if
    }//end synchronized
    return config;
  }//end bundle


  private static String bundleContent()
  {
    synchronized (AdminConfig.class)
      {
        if (bundleContent == null)
          {
            // Rendered only once, and only when a missing key is logged, so that lookups that
            // succeed pay nothing.
            bundleContent = CCToolkit.bundleToString(bundle());
          }
      }
    return bundleContent;
  }



  /**
   * Get the property value for the key defined in admingenConfig.properties
   * @param key key of the property you are looking to retrieve
   * @return property String
   */
  public static String get(String key){
    return get(key,true);
  }

  /**
   * Get the property value for the key defined in admingenConfig.properties
   * @param key key of the property you are looking to retrieve
   * @param logMissing if true, logs any missing resource bundle keys
   * @return property String
   */
  public static String get(String key, boolean logMissing){
    // Null means the key is missing, or the key itself was null.
    String value = null;
    try{
      value = bundle().getString(key);
    }
    catch (MissingResourceException e){
      // Checks whether the event is enabled before building the bundle dump that goes into the
      // log.
      if (logMissing && AdminMiscLogPolicy.POLICY.badBundleConfigEvent().test())
      {
        AdminMiscLogPolicy.POLICY.badBundleConfig(key, bundleContent());
      }
    } catch (NullPointerException npe){
      //null key
    }//end catch
    return value;
  }


  /**
   * Returns the default path for TTA attributes such as icons etc.
   */
  public static String getDefaultTTAAttributePath(){
    return get(MISC_DEFAULT_TTA_ATTRIBUTE_PATH);
  }

  /**
   * Returns the authentication protocols that may be used against LDAP.
   * @property Authentication.protocols
   */
  public static String authenticationProtocols(){
    return get(AUTHENTICATION_PROTOCOLS);
  }



}//end class AdminConfig
