package com.jalnotor.tta.server.webtop.classic;

import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.webtop.WebtopContainer;
import com.jalnotor.tta.server.webtop.WebtopObject;
import com.jalnotor.tta.server.webtop.WebtopObjectFactory;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * This factory returns objects for a directory.
 * Entries whose object class makes them containers are returned as containers.
 */
public class ClassicObjectFactory extends ServerBean implements WebtopObjectFactory {
	private static final long serialVersionUID = 2635679893704245180L;

	/**
 * Returns instance for an object.
 * @param  parent  the parent containing object  
 * @param  ctx  the context for the new object
 * @param  name  the new object's name relative to ctx
 * @param  attrs  the new object's attributes (<tt>null</tt> if not available)
 * @param  source  object's global name
 * @param  env  the context environment for object
 * @exception  NamingException  passed from the JNDI implementation
 * @see  com.jalnotor.tta.server.webtop.classic.ClassicObject
 */
public WebtopObject getWebtopObject(WebtopContainer parent, DirContext ctx, Name name, Attributes attrs, Name source, Hashtable env) throws Exception {
  //
  //  If necessary get the attributes from the context
  //
  CompositeName nm = CompositeNameParser.compositeName(name);
  //
  if (attrs == null) {
    attrs = ctx.getAttributes(nm);
  }
  // The parent must be a ClassicContainer; a null parent fails when the policy is read from it.
  ClassicContainer parentContainer = (ClassicContainer)parent;
  ClassicContainer passToConstructor = parentContainer;
  ClassicWebtopPolicy policy = parentContainer.getPolicy();
  Attribute objClass = attrs.get(AttributeNames.LCOBJECTCLASS);

  if (objClass != null) {
    // Container types are tried first; only entries that no container class matches become plain
    // objects.
    ClassicContainer childContainer = policy.getContainerByType
        (parentContainer, ctx, name, attrs, source, env,
        parentContainer.isInheritanceOverriden(), parentContainer.isAggregationOverriden());
    //
    //  If a child (including group) is a container return it
    //
    if (childContainer != null) {
      return childContainer;
    }
    //
    //  Is the object already cached ?
    //
    Pool pool = policy.getPool();
    Object key = pool.getKey(ctx, name, env);

    if (key != null) {
      ClassicObject obj =
          pool.getObject(key, ClassicObject.class, parentContainer, attrs, env);
      //
      //  Return as object if found in Pool
      //
      if (obj != null) {
        return obj;
      }
      //
      //  Get the context from the pool
      //  we will create new object in any case
      //
      ctx = pool.getContext(key, env);
      //
      //  The new object will not be a clone
      //  So we will need a new context, parent and source
      //
      passToConstructor = null;
      source = null;
    }
    //
    //  Return simple object
    //
    ClassicObject obj = new ClassicObject(policy, passToConstructor, ctx, name, source, attrs, env);
    //
    //  Add object if necessary and possible
    //
    if ((key != null) && obj != null) {
      pool.putObject(key, obj, parentContainer, env);
    }
    return obj;
  }
  //
  //  No object class: not a webtop object
  //
  return null;
}
}
