package com.jalnotor.tta.server.webtop.classic;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.login.IRoleAuthority;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.webtop.WebtopContainer;
import com.jalnotor.tta.server.webtop.WebtopContainerFactory;
import com.jalnotor.tta.server.webtop.WebtopManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
 * This factory returns containers for a directory.
 * The type of a container is chosen by the object classes of its entry.
 */
public class ClassicContainerFactory extends ServerBean implements WebtopContainerFactory, ClassicWebtopPolicy {
	private static final long serialVersionUID = -4560103518720772121L;
  String displayNameAttribute = "cn";
  String iconAttribute = "scottaicon";
  String webtopContentsAttribute = "scottawebtopcontents";
  String groupMemberAttribute = "member";
  String webtopInheritanceAttribute = "scottainheritwebtop";
  String[] inheritingContainerClasses = {
    "organization",
    "organizationalUnit",
    "domain",
    "container"
  };
  String[] noninheritingContainerClasses = {
    "group",
    "groupOfNames",
    "scottagroupofnames"
  };
  String[] allClasses = {
    "person",
    "organizationalunit",
    "organization",
    "scottaapplication",
    "groupOfNames",
    "scottagroupofnames"
  };
  NamedBean roleAuthority = new NamedBean(null, ".../_service/sco/tta/config/beans/roleauthority.properties");
  private String[] dnAttributeIDs = {"dn", "distinguishedName"};
  
/**
 * Get the name of the attribute containing webtop contents.
 * @return  the name
 */
 public String getWebtopContentsAttribute() {
  return webtopContentsAttribute;
 }

/**
 * Set the name of the attribute containing webtop contents.
 * @param  aValue  the name
 */
 public void setWebtopContentsAttribute(String aValue) {
  webtopContentsAttribute = aValue;
 }

/**
 * Get the name of the group membership attribute.
 * @return  the name
 */
 public String getGroupMemberAttribute() {
  return groupMemberAttribute;
 }

/**
 * Set the name of the group membership attribute.
 * @param  aValue  the name
 */
 public void setGroupMemberAttribute(String aValue) {
  groupMemberAttribute = aValue;
 }

/**
 * Return the name of an attribute that reflects the state of inheritance.
 * If inheritance is disabled then containers do not inherit from containers above.
 * @return  the name of the inheritance attribute
 */
 public String getWebtopInheritanceAttribute() {
  return webtopInheritanceAttribute;
 }
/**
 * Set the name of the attribute that enables inheritance.
 * @param  aValue  the attribute name
 */
 public void setWebtopInheritanceAttribute(String aValue) {
  webtopInheritanceAttribute = aValue;
 }
 
/**
 * Returns the name of the attribute used to display the container's name.
 * @return  the attribute name
 */
 public String getDisplayNameAttribute() {
  return displayNameAttribute;
 }

/**
 * Set the name of the attribute used to display the container's name.
 * @param  aValue  the attribute name
 */
 public void setDisplayNameAttribute(String aValue) {
  displayNameAttribute = aValue;
 }

  
/**
 * Returns the name of the attribute used to display the container's icon.
 * @return  the attribute name
 */
 public String getIconAttribute() {
  return iconAttribute;
 }

/**
 * Set method for 'iconAttribute'.
 * @param  aValue  the attribute name
 */
 public void setIconAttribute(String aValue) {
  iconAttribute = aValue;
 }

/**
 * Returns the object classes of containers that inherit from containers above.
 * @return  the object class names
 */
 public String[] getInheritingContainerClasses() {
  return inheritingContainerClasses;
 }

/**
 * Set the object classes of containers that inherit from containers above.
 * @param  aValues  the object class names
 */
 public void setInheritingContainerClasses(String[] aValues) {
  inheritingContainerClasses = aValues;
 }

/**
 * Returns the object classes of containers that do not inherit.
 * @return  the object class names
 */
 public String[] getNoninheritingContainerClasses() {
  return noninheritingContainerClasses;
 }

/**
 * Set the object classes of containers that do not inherit.
 * @param  aValues  the object class names
 */
 public void setNoninheritingContainerClasses(String[] aValues) {
  noninheritingContainerClasses = aValues;
 }

/**
 * Returns all object classes.
 * @return  the object class names
 */
 public String[] getAllClasses() {
  return allClasses;
 }

/**
 * Set all object classes.
 * @param  aValues  the object class names
 */
 public void setAllClasses(String[] aValues) {
  allClasses = aValues;
 }

/**
 * @return  interface to role authority
 * @throws  NamingException  if unable to get role authority bean
 */
 public IRoleAuthority getRoleAuthority () throws NamingException {
  return (IRoleAuthority)roleAuthority.getBean();
 }

/**
 * Gets role authority bean
 * @return  the role authority bean
 */
 public NamedBean getRoleAuthorityBean() throws NamingException {
  return roleAuthority;
 }
/**
 * Sets role authority bean
 * @param  aValue  role authority bean
 */
 public void setRoleAuthorityBean(NamedBean aValue)  throws NamingException {
  roleAuthority = aValue;
 }
/**
 * Returns the IDs of the attributes that may hold a distinguished name.
 * @return  the attribute IDs
 */
  public String[] getDNAttributeIDs() {
	  return dnAttributeIDs;
  }
  /**
   * Sets the IDs of the attributes that may hold a distinguished name.
   * @param  newDnAttributeIDs  the attribute IDs
   */
  public void setDNAttributeIDs(String[] newDnAttributeIDs) {
	  dnAttributeIDs = newDnAttributeIDs;
  }
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // The pool is transient, so it is not restored by default deserialization; without this line a
    // deserialized factory would have a null pool and getContainerByType would fail.
    pool = new Pool();
  }
  transient Pool pool = new Pool();
/**
 * Returns pool type
 * @return pool
 * @see com.jalnotor.tta.server.webtop.classic.Pool
 */
 public Pool getPool() {
  return pool;
 }

/**
 * Return the appropriate container type.
 * Caching is used in most cases.
 * Re-throws JNDI exceptions.
 * @param  parent  the parent container
 * @param  ctx  the context for the new container and all children
 * @param  name  the new container's name relative to dirCtx
 * @param  attrs  the new container's attributes
 * @param  source  the container's global name
 * @param  env  the context environment for the new container and all children
 * @param  isInheritanceOverriden  if <tt>true</tt>, then inheritance is not performed
 * @param  isAggregationOverriden  if <tt>true</tt>, then aggregation is not performed
 * @return  the container instance
 * @exception  NamingException  passed from the JNDI implementation
 */
  public ClassicContainer getContainerByType
  (ClassicContainer parent,
   DirContext ctx,
   Name name,
   Attributes attrs,
   Name source,
   Hashtable env,
   boolean isInheritanceOverriden,
   boolean isAggregationOverriden) throws Exception {
    //
    //  If caching not possible/not initalized then we can't access pool
    //
    ClassicContainer containerInstance = parent;
    // A null key means pooling is off for this call, so the pool is bypassed and the container is
    // built directly under the given parent.
    Object key = pool.getKey(ctx, name, env);
    if (key != null) {
      ClassicContainer cc = (ClassicContainer)pool.getObject(key,
        ClassicContainer.class, parent, attrs, env);
      //
      //  If we found a container in the pool just return it
      //
      if (cc != null) {
        // A pooled container is returned as is, even though it may have been built under a
        // different parent or source.
        return cc;
      }
      //
      //  The new container will not be a clone
      //  So we will need a new context, parent and source
      //
      ctx = pool.getContext(key,env);
      containerInstance = null;
      source = null;
    }
    ClassicContainer cc = newContainerByType
        (containerInstance, ctx, name, attrs, source, env,
        isInheritanceOverriden, isAggregationOverriden);
    // Only non-null results are pooled, so entries that are not containers are looked up again on
    // every call.
    if ((key != null) && cc != null) {
      // The key is always taken from the caller's ctx, but the pooled instance holds the pool's
      // context.
      pool.putObject(key, cc, parent, env);
    }
    return cc;
  }

/**
 * Create a new container whose type matches the entry's object class.
 * @param  parent  the parent container
 * @param  ctx  the context for the new container and all children
 * @param  name  the new container's name relative to ctx
 * @param  attrs  the new container's attributes
 * @param  source  the container's global name
 * @param  env  the context environment for the new container and all children
 * @param  isInheritanceOverriden  if <tt>true</tt>, then inheritance is not performed
 * @param  isAggregationOverriden  if <tt>true</tt>, then aggregation is not performed
 * @return  the container instance, or <tt>null</tt> if the entry is no container
 * @exception  NamingException  passed from the JNDI implementation
 * @see  com.jalnotor.tta.server.webtop.classic.ClassicContainer
 */
  ClassicContainer newContainerByType
  (ClassicContainer parent,
   DirContext ctx,
   Name name,
   Attributes attrs,
   Name source,
   Hashtable env,
   boolean isInheritanceOverriden,
   boolean isAggregationOverriden) throws Exception {
      //
      //  If necessary get the attributes from the context
      //
      CompositeName nm = CompositeNameParser.compositeName(name);
      // Attributes are read here only when the caller has none; the lookup uses the composite form
      // of the name.
      if (attrs == null) {
        attrs = ctx.getAttributes(nm);
      }
      Attribute objClass = attrs.get(AttributeNames.LCOBJECTCLASS);
      // An entry without an object class is never a container.
      if (objClass == null) {
        return null;
      }
      
      //
      //  Determine alternative Distinguished Name
      //  Attribute has to have exactly one value
      //

      Attribute dnAttr = null;

      // The first listed ID that holds exactly one value wins. An ID that has no value or several
      // values is skipped. Example: with {"dn", "distinguishedName"}, a two-valued "dn" falls
      // through to "distinguishedName".
      for (int i=0; dnAttr == null && i < dnAttributeIDs.length; i++)
      {
                dnAttr = attrs.get(dnAttributeIDs[i]);

                if (dnAttr != null )
                {
                    if (dnAttr.size() != 1)
                    {
                                dnAttr = null;
                    }
                }
      }

      // The DN attributes may be operational and missing from attrs, so they are requested
      // explicitly from the directory.
      if (dnAttr == null)
      {
                // An empty ID list skips the extra directory read.
                if (dnAttributeIDs.length > 0)
                {
                  Attributes found = ctx.getAttributes(nm, dnAttributeIDs);

                  for (int i=0; dnAttr == null && i < dnAttributeIDs.length; i++)
                  {
                    dnAttr = found.get(dnAttributeIDs[i]);

                    if (dnAttr != null )
                    {
                      if (dnAttr.size() != 1)
                      {
                        dnAttr = null;
                      }
                    }
                  }
                }
      }

      if (dnAttr != null)
      {
        // When a single DN value is found, it replaces the relative name and is parsed with the
        // context's own parser. The value is assumed to be a String.
        name = ctx.getNameParser("").parse((String)dnAttr.get());
      }

      //
      //  If we match an inheriting container by class return a new inheritingContainer instance
      //
      String[] inheritingContainerClasses = getInheritingContainerClasses();

      // Inheriting classes are checked first, so an entry that is both an organization and a group
      // becomes a plain ClassicContainer.
      for (int i = 0; i < inheritingContainerClasses.length; i++) {
        if (objClass.contains(inheritingContainerClasses[i])) {
          return new ClassicContainer
              (this, parent, ctx, name, source, attrs, env, null,
              isInheritanceOverriden, isAggregationOverriden);
        }
      }
      //
      //  If we match a noninheriting container by class return noninheritingContainer instance
      //
      String[] noninheritingContainerClasses = getNoninheritingContainerClasses();

      for (int i = 0; i < noninheritingContainerClasses.length; i++) {
        if (objClass.contains(noninheritingContainerClasses[i])) {
          return new ClassicGroupContainer
              (this, parent, ctx, name, source, attrs, env);
        }
      }
      //
      //  If we match a role class return roleContainer instance
      //
      if (objClass.contains(getRoleAuthority().getRoleClass())) {
        return new ClassicRoleContainer(this, parent, ctx, name, source, attrs, env);
      }
      //
      //  If none of these match then return null
      //
      return null;
  }

/**
 * Return the initial container for a directory.
 * A typed container is returned if the entry has one; otherwise a pooled
 * or new top container is returned, with its roles attached if inheritance is enabled.
 * @param  ctx  the context for the container and all children
 * @param  name  the container's name relative to ctx
 * @param  env  the context environment for the container and all children
 * @return  the container instance
 * @exception  NamingException  passed from the JNDI implementation
 * @see  com.jalnotor.tta.server.webtop.classic.ClassicWebtopPolicy
 * @see  com.jalnotor.tta.server.webtop.classic.ClassicContainer
 */
public WebtopContainer getInitialContainer(DirContext ctx, Name name, Hashtable env) throws Exception {
  Vector roleContainer = null;
  //
  //  default is true
  //
  boolean aggregationOverriden = true;
  // Any value that starts with "f" or "F" turns the override off. Any other value, or no value,
  // leaves the override on.
  String aggregationOverride = (String)env.get(WEBTOP_AGGREGATION_OVERRIDE);
  if ((aggregationOverride != null) && aggregationOverride.toLowerCase().startsWith("f")) {
    aggregationOverriden = false;
  }
  //
  //  default is true
  //
  boolean inheritanceOverriden = true;
  String inheritanceOverride = (String)env.get(WEBTOP_INHERITANCE_OVERRIDE);
  if ((inheritanceOverride != null) && inheritanceOverride.toLowerCase().startsWith("f")) {
    inheritanceOverriden = false;
  }
  //
  //  Go ahead and try to make a base container
  //  will re-throw JNDI exception
  //
  ClassicContainer top = getContainerByType(
       null,
       ctx, name, null, name, env,
      inheritanceOverriden, aggregationOverriden);

  // A typed container for the entry is preferred over a generic top.
  if (top != null) {
    return top;
  }
  Object key = pool.getKey(ctx, name, env);
  Hashtable envArg = env;
  if (key != null) {
    //
    //  First look for a pooled top container
    //
    top = (ClassicContainer)pool.getObject(key, ClassicContainer.class, null, null, env);
    //
    //  If we have a pooled top, then just return it
    //
    if (top != null) {
      return top;
    }
    //
    //  Otherwise get context from pool and create a new top
    //  Remove Environment auth object
    //
    ctx = pool.getContext(key, env);
    // The cloned environment drops the auth agent before it goes to the new top container. The
    // pool still keys on and stores with the original env.
    envArg = (Hashtable)env.clone();
    envArg.remove("java.naming.auth.agent");
  }
  //
  //  Else create new top container
  //  Will re-throw JNDI exception
  //
  top = new ClassicContainer(this, null,
       ctx, name, name, null, envArg, roleContainer,
       inheritanceOverriden, aggregationOverriden);
  //
  //  Add new top to the pool
  //  Using 'env' rather than 'envArg'
  //
  if (key != null) {
    pool.putObject(key, top, null, env);
  }
  //
  //  Collect role containers only if inheritance is enabled
  //
  if (inheritanceOverriden && (getRoleAuthority() != null)) {
    try {
      NamingEnumeration roles = getRoleAuthority().findRoles(ctx, name.toString());
      //
      //  Role names are CompositeNames
      //  See if the context's parser splits on the separator
      //
      NameParser parser = ctx.getNameParser("");
      boolean irregularFormat = false;

      // The probe tells whether the context's parser treats "/" as a separator. Example: "a/b"
      // giving two atoms means the composite role name can be prefixed directly.
      try {
        //
        //  Does the separator give two atoms ?
        //
        if (parser.parse("a/b").size() == 2) {
          irregularFormat = true;
        }
      } catch (InvalidNameException oe) {}
      //
      //  If container contains roles then instantiate role container
      //
      if (roles.hasMore()) {
        roleContainer = new Vector();
      }
      Name parentName = new CompositeName(getRoleAuthority().getRoleContainer());

      while (roles.hasMore()) {
        SearchResult sr = (SearchResult)roles.next();
        Attributes attrs = sr.getAttributes();
        Name roleName = new CompositeName(sr.getName());
        //
        //  Note:
        //  The 'roleName' is relative to the role container
        //  So we prefix it with the role container's name
        //
        if (irregularFormat) {
          roleName.addAll(0, parentName);
        } else {
          // Otherwise only the first composite component is reparsed with the context parser, and
          // the parent's first component is prefixed to it.
          roleName = parser.parse(roleName.get(0));
          if (!parentName.isEmpty()) {
            roleName.addAll(0, parser.parse(parentName.get(0)));
          }
        }
        // Each role is resolved relative to the new top, with the top's name as the source.
        roleContainer.addElement(WebtopManager.getWebtopObject(top, ctx, roleName, attrs, name, env));
      }
    } catch (NamingException e) {
      //
      //  If no roles can be found then just return top
      //
    }
  }
  //
  //  Attach the role containers to the top container
  //
  top.setRoles(roleContainer);
  return top;
}
}
