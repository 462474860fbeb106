package com.jalnotor.tta.server.webtop.classic;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * ClassicRoleContainer: object for a role container
 */
public class ClassicRoleContainer extends ClassicContainer {
/**
 * Construct a role container.
 * @param  policy  the policy to be followed
 * @param  parent  the parent container
 * @param  ctx  the context for the container and all children
 * @param  name  the container's name relative to dirCtx
 * @param  source  the container's global name
 * @param  attrs  the container's attributes
 * @param  env  the context environment for the container and all children
 */
public ClassicRoleContainer(
  ClassicWebtopPolicy policy,
  ClassicContainer parent,
  DirContext ctx,
  Name name,
  Name source,
  Attributes attrs,
  Hashtable env) {
  // Role containers, like groups, never use the inheritance or aggregation overrides and carry no
  // roles.
  super(policy, parent, ctx, name, source, attrs, env, null, false, false);
}
/**
 * Role Container inherits from nothing.
 * Similar to a group.
 * @return  null
 */
public String getWebtopInheritanceAttribute() {
  return null;
}
}
