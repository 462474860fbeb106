/*
 * Keeps one ActionMap per object type, built on first request from a class name in the action map
 * config bundle and then reused.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.admin.common.CCResource;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.TTAObjectTypes;

import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ActionMapCache implements TTAObjectTypes
{
  Hashtable mapCache = new Hashtable();
  ResourceBundle bundle;  
  
  /**
   * Declared volatile because instance() uses double-checked locking: the first check skips the
   * lock once the instance exists.
   */
  static volatile ActionMapCache instance = null;

  protected ActionMapCache()
  {
    mapCache = new Hashtable();
  }

   /**
    * Method returns an instance of ActionMapCache as singleton
    * @return the shared ActionMapCache
    */
   public static ActionMapCache instance()
   {
     if (instance == null) 
     {
        synchronized (ActionMapCache.class)
        {
          if (instance == null)
          {
             instance = new ActionMapCache();
          }
        }
     }
     return instance;
   }

   /**
    * Loads the config bundle on its first call and reuses it afterwards.
    */
   ResourceBundle bundle()
   {
     if ( bundle == null )
       bundle = CCResource.getActionMapConfigBundle();
     return bundle;
   }
  
  public synchronized ActionMap getMapForObjectType( String objectType )
  {
    ActionMap map = null;
    String className = null;

    // A null or empty type is looked up under the key "tta_unknowntype", so it gets the same map
    // as that key.
    if ( objectType == null || objectType.equals("") )
      objectType = "tta_unknowntype";
 
    map = (ActionMap)mapCache.get( objectType );
    
    if ( map != null ) return map;
      
    try
    {
      // ResourceBundle.getString throws MissingResourceException for a key that is not in the
      // bundle, which sends control to the second catch below.
      className = bundle().getString( objectType );
      if ( className != null )
      {
        map = (ActionMap)CCResource.getBean( className );
      
        // A null bean is not cached, so a later call for the same type repeats the bundle lookup.
        if ( map != null )
          mapCache.put(objectType, map );
      }    
    }
    catch ( ClassCastException ccEx )
    {
      // A configured bean that is not an ActionMap is a config error too; logged the same way.
      AdminMiscLogPolicy pol = AdminMiscLogPolicy.POLICY;
      if ( pol.badBundleConfigEvent().test() )
        pol.badBundleConfig( objectType, CCToolkit.bundleToString( bundle() ) );
    }
    catch ( MissingResourceException mrEx )
    {
      AdminMiscLogPolicy pol = AdminMiscLogPolicy.POLICY;
      if ( pol.badBundleConfigEvent().test() )
        pol.badBundleConfig( objectType, CCToolkit.bundleToString( bundle() ) );
    }
    
    // Returns null when the key is missing, when the bean is not an ActionMap, or when getBean
    // returns null.
    return map;
  }
}
