package com.jalnotor.tta.common.jndi.provider.webtop;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.server.webtop.WebtopContainer;
import com.jalnotor.tta.server.webtop.WebtopManager;
import com.jalnotor.tta.server.webtop.WebtopObject;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NoInitialContextException;
import javax.naming.directory.DirContext;

/**
 * ContextFactory for Webtop objects.
 * Given a Webtop object, a Webtop context is returned which acts as a 
 * gateway to the objects sub-tree.
 * 
 * Several properties can be used to set option flags.
 * Override the classic properties: 
 * java.naming.webtop.inherit
 * java.naming.webtop.aggregate
 * 
 * More proprietary extensions:
 * java.naming.webtop.admintool
 */
public class WebtopContextFactory extends BaseContextFactory {

  public static final String INHERITANCE_PROP = "java.naming.webtop.inherit";
  public static final String AGGREGATION_PROP = "java.naming.webtop.aggregate";
  public static final String ADMINTOOL_PROP = "java.naming.webtop.admintool";

  /**
   * WebtopObject -> WebtopContext
   */
  @Override
  public Object getObjectInstance(Object objref, Name name, Context nameCtx, Hashtable environment) throws Exception {

    // With only an environment given, the initial webtop context is built
    // from the user name and user context set in the environment.
    if ( (objref == null) && (name == null) && (nameCtx == null) && (environment != null) ) {
      // Both the user name and the user context must be present in the environment; otherwise no
      // initial context can be built.
      Name username = (Name)environment.get("java.naming.user.name");
      DirContext userctx = (DirContext)environment.get("java.naming.user.context");

      if(username == null) {
        throw new NoInitialContextException("No username set in environment.");
      }
      if(userctx == null) {
        throw new NoInitialContextException("No userctx set in environment.");
      }

      // The environment is cloned so that the changes below never reach the caller's table.
      Hashtable env = (Hashtable) environment.clone();
      String federation = (String)env.get("java.naming.federation.factory.initial");

      // Override factory to federation factory if required
      if (federation != null && !federation.equals(env.get(Context.INITIAL_CONTEXT_FACTORY))) {
        env.put (Context.INITIAL_CONTEXT_FACTORY, federation);
      }
      // Copy the webtop specific properties and if required some compat stuff.
      Hashtable wtenv = new Hashtable(7);
      for(Enumeration iter = env.keys(); iter.hasMoreElements(); ) {
        String key = (String)iter.nextElement();

        // Only keys with the lorranix.webtop. prefix are copied into the webtop environment,
        // together with the few explicit properties below.
        if ( key.startsWith("lorranix.webtop.") ) {
          wtenv.put(key, env.get(key));
        }  
      }
      // If prop is set specifically, pass it to the properties
      Object inheritProp = env.get(INHERITANCE_PROP);
      if (inheritProp != null) {
        // The inherit and aggregate properties are mapped to the classic override keys, and they
        // replace any value of those keys copied above.
        wtenv.put("lorranix.webtop.classic.override.inheritance", inheritProp);
      }
      Object aggregateProp = env.get(AGGREGATION_PROP);
      if (aggregateProp != null) {
        wtenv.put("lorranix.webtop.classic.override.aggregation", aggregateProp);
      }
      Object adminProp = env.get(ADMINTOOL_PROP);
      if (adminProp != null) {
        wtenv.put(ADMINTOOL_PROP, adminProp);
      }
      // Now go ahead and get Authentication User Agent
      Object agentProp = env.get("java.naming.auth.agent");
      if (agentProp != null) {
        wtenv.put("java.naming.auth.agent", agentProp);
      }

      WebtopContainer container = WebtopManager.getInitialContainer(userctx, username, wtenv);
      if(container == null) {
        throw new NoInitialContextException("Webtop container for "+username+" is null");
      }

      return new WebtopContext(env, null, null, container);
    }
    // WebtopObject -> WebtopContext
    else if ( (objref != null) && (objref instanceof WebtopObject) 
        && (nameCtx != null) && (nameCtx instanceof WebtopContext)
        && (name != null) && (name instanceof FlatName) ) {
      WebtopContext parent = (WebtopContext)nameCtx;
      Context webtopctx;

      // An empty name yields a context built from the parent alone; otherwise the first name
      // component becomes the child's name.
      if(name.isEmpty()) {
        webtopctx = new WebtopContext(parent);
      } else {
        webtopctx = new WebtopContext(environment, parent, name.get(0), (WebtopObject)objref);
      }
      return webtopctx;
    } else {
      // Returning null for any other combination of arguments lets other factories try the
      // reference.
      return null;
    }
  }

}
