package com.jalnotor.tta.server.webtop.classic;

import com.jalnotor.tta.server.login.IRoleAuthority;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Policy for creating classic webtop objects and containers.
 */
public interface ClassicWebtopPolicy {
  /**
   * Environment keys for these overrides. Only a value starting with "f" turns an override off; a
   * missing key leaves it on.
   */
  public final static String WEBTOP_INHERITANCE_OVERRIDE = "lorranix.webtop.classic.override.inheritance";
  public final static String WEBTOP_AGGREGATION_OVERRIDE = "lorranix.webtop.classic.override.aggregation";

/**
 * Returns the policy to be followed: attribute name of container and corresponding value to determine current webtop tree.
 * @return  the name
 */
 public String getWebtopContentsAttribute();
/**
 * Returns the policy to be followed: attribute name of member contained by a group and corresponding value to determine group.
 * @return  the name
 */
 public String getGroupMemberAttribute();

 /**
 * Returns the policy to be followed: attribute name for container inheritance (enabled by container).
 * If inheritance is disabled then containers do not inherit from containers above.
 * @return  the name of the inheritance attribute
 */
 public String getWebtopInheritanceAttribute();
 
/**
 * Returns the policy to be followed: attribute name for displaying full name of container.
 * @return  the name of the display name attribute
 */
 public String getDisplayNameAttribute();
/**
 * Returns the policy to be followed: attribute name for displaying icon corresponding to container.
 * @return  the name of the icon attribute
 */
 public String getIconAttribute();
/**
 * Return classes that allow inheritance from a higher level.
 * @return  classes that allow inheritance from a higher level
 */
 public String[] getInheritingContainerClasses();
/**
 * Return classes that does not allow inheritance from a higher level.
 * @return classes that does not allow inheritance from a higher level
 */
 public String[] getNoninheritingContainerClasses();
/**
 * Return all classes available.
 * @return  allclasses
 */
 public String[] getAllClasses();
/**
 * Return an interface describing the role authority used in role containers.
 * @return  interface to role authority
 * @exception  NamingException  if unable to get role authority bean
 * @see  com.jalnotor.tta.server.webtop.classic.ClassicRoleContainer
 */
 public IRoleAuthority getRoleAuthority () throws NamingException;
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
  public ClassicContainer getContainerByType(
      ClassicContainer parent,
      DirContext ctx,
      Name name,
      Attributes attrs,
      Name source,
      Hashtable env,
      boolean isInheritanceOverriden,
      boolean isAggregationOverriden) throws Exception;

/**
 * Returns pool type
 * @return pool
 * @see com.jalnotor.tta.server.webtop.classic.Pool
 */
 public Pool getPool();
  
}
