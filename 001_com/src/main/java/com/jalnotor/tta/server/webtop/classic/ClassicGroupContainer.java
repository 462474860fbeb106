package com.jalnotor.tta.server.webtop.classic;

import com.jalnotor.tta.server.webtop.WebtopManager;
import com.jalnotor.tta.server.webtop.WebtopObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * ClassicGroupContainer: object for a group container
 */
public class ClassicGroupContainer extends ClassicContainer {
  private volatile Vector memberNames;

/**
 * Create a group container.
 *
 * @param  policy  the policy to be followed
 * @param  parent  the parent container
 * @param  ctx  the context for the container and all children
 * @param  name  the container's name relative to dirCtx
 * @param  source  the container's global name
 * @param  attrs  the container's attributes
 * @param  env  the context environment for the container and all children
 */
public ClassicGroupContainer(
 ClassicWebtopPolicy policy,
 ClassicContainer parent,
 DirContext ctx,
 Name name,
 Name source,
 Attributes attrs,
 Hashtable env) {
  // Group containers always pass false for both overrides and carry no roles, whatever the
  // caller's settings.
  super(policy, parent, ctx, name, source, attrs, env, null, false, false);
}

/**
 * Group inherits from no one.
 * @return  null
 */
public String getWebtopInheritanceAttribute() {
  // A null attribute name makes getAttribute return null, so the group never inherits.
  return null;
}

/**
 * Group has no webtop contents attribute.
 * @return  null
 */
public String getWebtopContentsAttribute() {
  return null;
}

/**
 * List the members of the group.
 * Falls back to the container's list if the member attribute can't be read.
 * @return  the member objects
 */
public Enumeration list() {
  try {
    //
    //  Parse the member names once
    //
    if (memberNames == null) {
      synchronized (this) {
        if (memberNames == null) {
          Vector parsed = new Vector();
          String[] fromAttrs = getStringValues(getPolicy().getGroupMemberAttribute());

          for (int i = 0; (fromAttrs != null) && (i < fromAttrs.length); i++) {
            try {
              // A member value that cannot be parsed is skipped silently; one bad DN does not hide
              // the rest.
              Name nm = getJNDIContext().getNameParser("").parse(fromAttrs[i]);

              parsed.addElement(nm);
            } catch (Exception canIgnore) {}
          }
          memberNames = parsed;
        }
      }
    }
    //
    //  Resolve each member name to a webtop object
    //
    int size = memberNames.size();
    Vector members = new Vector(size);

    for (int i = 0; i < size; i++) {
      try {
        Name name = (Name)memberNames.elementAt(i);
        WebtopObject obj = WebtopManager.getWebtopObject(this, getJNDIContext(), name, null, getJNDIName(), getEnvironment());

        if (obj != null) {
          members.addElement(obj);
        }
      } catch (Exception canIgnore) {}
    }
    return members.elements();
  } catch (NamingException ignoreException) {
  }
  return super.list();
}
}
