package com.jalnotor.tta.server.webtop.classic;

import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.tta.server.webtop.WebtopContainer;
import com.jalnotor.tta.server.webtop.WebtopObject;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * ClassicObject: the base class for a container or object.
 */
public class ClassicObject implements WebtopObject {
  protected ClassicContainer parent;
  protected Hashtable environment;
  protected ClassicWebtopPolicy policy;
  protected Attributes attributes;
  protected Name name;
  protected Name source;
  protected DirContext ctx;
/**
 * Construct an object
 * @param  policy the policy to be followed
 * @param  parent the parent container
 * @param  ctx  the context for the object and all children
 * @param  name  the object's name relative to ctx
 * @param  source  the object's global name
 * @param  attrs  the object's attributes
 * @param  env  the context environment for the object and all children
 */
public ClassicObject(
 ClassicWebtopPolicy policy,
 ClassicContainer parent,
 DirContext ctx,
 Name name,
 Name source,
 Attributes attrs,
 Hashtable env) {
  // The attributes may be null; they are then fetched lazily on first use.
  this.policy = policy;
  this.parent = parent;
  this.ctx = ctx;
  this.name = name;
  this.source = source;
  this.attributes = attrs;
  this.environment = env;
}

/**
 * Get the webtop policy
 * @return  the policy
 */
protected ClassicWebtopPolicy getPolicy() {
  return policy;
}

/**
 * Stringify the name.
 *
 * @return  the string form of its name
 */
public String toString() {
  return name.toString();
}

/**
 * Objects are equal if their names are equal.
 *
 * @return  <tt>true</tt> (<tt>false</tt>) if the objects (not) equal
 */
public boolean equals(Object obj) {
  // Equality uses the JNDI name only, so objects of different subclasses with the same name are
  // equal. This matters for pool and collection lookups.
  return obj instanceof ClassicObject &&
   getJNDIName().equals(((ClassicObject)obj).getJNDIName());
}

/**
 * Hash the name.
 *
 * @return  the hash
 */
public int hashCode() {
  return getJNDIName().hashCode();
}

/**
 * Get the container's parent.
 * @return  the parent container
 */
public WebtopContainer getParent() {
  return parent;
}

/**
 * Get the name of the object.
 * @return  the name
 */
public Name getJNDIName() {
  return name;
}

/**
 * Get the context of the object.
 * @return  the JNDIDirContext
 */
public DirContext getJNDIContext() {
  return ctx;
}

/**
 * Get the name of this object.
 * This is the lowercase string form of the JNDI name.
 * @return  the name
 */
 public String getName() {
  // Lower-casing makes the name insensitive to case, unlike equals and hashCode.
  return name.toString().toLowerCase();
 }
/**
 * Get the context environment for the object.
 * @return  the environment
 */
public Hashtable getEnvironment() {
  return environment;
}

/**
 * Return the value of the display name attribute,
 * or the name if there is none.
 * @return  the display name
 */
public String displayName() {
  try {
    // A null or empty attribute falls back to the name, and so does a read failure.
    String displayName = getStringValue(getPolicy().getDisplayNameAttribute());

    return (displayName == null) ? name.toString() : displayName;
  } catch (NamingException ignoreException) {
  }
  return name.toString();
}
/**
 * Returns the source as an array with one member. If it is null, returns an empty String array.
 * @return  an array of sources
 */
public String[] getSources() {
  return (source == null) ? new String[0] : new String[] {source.toString()};
}
/**
 * Get the attributes of the instance.
 * @return  the attributes
 * @exception  NamingException  passed from the JNDI implementation
 */
public Attributes getJNDIAttributes() throws NamingException {
  return getAttributes();
}
/**
 * Drop the cached attributes so they are fetched again on next use
 */
public void refresh() throws NamingException {
  // Clearing the cached attributes makes the next getAttributes read from the directory again.
  attributes = null;
}

/**
 * Get the attributes of the instance.
 * @return  the attributes
 * @exception  NamingException  passed from the JNDI implementation
 */
protected Attributes getAttributes() throws NamingException {
  if (attributes == null) {
    //
    //  Fetch and cache the attributes, looking up by composite name
    //
    attributes = getJNDIContext().getAttributes(CompositeNameParser.compositeName(getJNDIName()));
  }
  return attributes;
}

/**
 * Get a single attribute.
 * @param  name  the attribute name
 * @return  the attribute
 * @exception  NamingException  passed from the JNDI implementation
 * @see  #getAttributes
 */
protected Attribute getAttribute(String name) throws NamingException {
  // A null attribute name yields null without touching the directory. Policies use this to switch
  // a feature off.
  return (name == null) ? null : getAttributes().get(name);
}

/**
 * Get a single string value.
 * @param  name  the attribute name
 * @return  the string value
 * @exception  NamingException  passed from the JNDI implementation
 * @see  #getAttribute
 */
 protected String getStringValue(String name) throws NamingException {
  Attribute attr = getAttribute(name);

  return (attr == null || attr.size() == 0) ? null : attr.get().toString();
 }

/**
 * Get multiple string values.
 * @param  name  the attribute name
 * @return  the string values
 * @exception  NamingException  passed from the JNDI implementation
 * @see  #getAttribute
 */
protected String[] getStringValues(String name) throws NamingException {
  Attribute attr = getAttribute(name);

  if (attr == null || attr.size() == 0) {
    return null;
  } else {
    String[] attrValues = new String[attr.size()];
    int j = 0;
    NamingEnumeration items = attr.getAll();

    while (items.hasMore()) {
      // The array is sized from attr.size(), so the enumeration must return exactly that many
      // values.
      attrValues[j++] = items.next().toString();
    }
    return attrValues;
  }
}
}
