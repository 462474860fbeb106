package com.jalnotor.tta.common.jndi.provider.customuser;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * <code>InitialCustomUserContext</code> - Custom User Directory
 */
public class InitialCustomUserContext extends SimplePartialCompositeContext
{
  /**
   * The pluggable module.
   */
  CustomUserModel model;

  /**
   * This hashtable contains the model objects,
   * keyed by the name they were looked up under.
   */
  static final Hashtable modelCache = new Hashtable(5);

  /**
   * Create a custom user directory context based on
   * the given environment.
   */
  protected InitialCustomUserContext(Hashtable env)
    throws NamingException
  {
    super(env, null, null);

    // Get the name of the model object
    String modelName = getPropertyString("provider.model");
    // Without the model name there is nothing to delegate lookups to, so construction fails with a
    // configuration error rather than later on first use.
    if (modelName == null)
      throw namingException(ConfigurationException.class,
                            "Missing property: " + 
                            getPropertyName("provider.model"),
                            null);

    // Lookup the model object
    synchronized (modelCache)
    {
      // The cache is static and keyed by model name, so every context naming the same model shares
      // one model object and the federated lookup runs only once per name. The lock makes
      // check-then-put atomic across threads.
      model = (CustomUserModel)modelCache.get(modelName);
      if (model == null)
      {
        model = (CustomUserModel)getFederatedContext().lookup(modelName);
        modelCache.put(modelName, model);
      }
    }
  }

  /**
   * Copy constructor
   */
  public InitialCustomUserContext(InitialCustomUserContext source)
    throws NamingException
  {
    super(source);
    // The copy shares the same model object rather than looking it up again.
    this.model = source.model;
  }

  /**
   * Lookup a custom user
   */
  protected Object f_lookupLink(FlatName name, Continuation cont)
    throws NamingException
  {
    // An empty name refers to this context itself, so a copy is returned instead of asking the
    // model.
    if (isEmpty(name))
      return copy();
    
    Attributes attrs = model.lookup(name.get(0));
    if (attrs == null)
      throw nameNotFound(name, cont);
    
    // Unless "customuser.noschema" is true, the model's attributes are wrapped with the schema
    // before being turned into an object by the factory.
    if (!getPropertyBoolean("customuser.noschema", false))
      attrs = SchemaBasedAttributes.newInstance(attrs, getSchema(""));
    return getProviderObjectInstance(attrs, name);
  }

  /**
   * Get the attributes of a custom user
   */
  protected Attributes f_getAttributes(FlatName name, String[] attrIds, Continuation cont)
    throws NamingException
  {
    Attributes attrs;
    // The empty name describes this context, which has only an objectclass of "top"; the model is
    // consulted only for non-empty names, using just the first component.
    if (isEmpty(name))
    {
      attrs = new BasicAttributes(AttributeNames.LCOBJECTCLASS, "top", true);
    }
    else
    {
      attrs = model.lookup(name.get(0));
    }

    if (attrs == null)
      throw nameNotFound(name, cont);

    // Attributes are reduced to the requested ids before any schema wrapping.
    attrs = stripAttributes(attrs, attrIds);
    if (getPropertyBoolean("customuser.noschema", false))
      return attrs;
    else
      return SchemaBasedAttributes.newInstance(attrs, getSchema(""));
  }
}
