package com.jalnotor.tta.common.jndi.provider.customuser;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * This is the interface provided by the pluggable
 * module used by the CustomUser directory context.
 *
 * The pluggable model object must implement this interface,
 * and be added to the provider's federated space. The
 * full name of this object is given by the property
 * <code>&quot;provider.model&quot;</code>
 */
public interface CustomUserModel
{
  /**
   * Given a leaf component of a compound name,
   * lookup the attributes using that name.
   *
   * During the execution of this method, it may
   * call one or more methods needed to lookup
   * data necessary to return the requested
   * entity.
   *
   * @param leafName The name of the desired entity
   *
   * @return The entity's attributes
   *
   * @throws NamingException If an error is
   *         encountered while attempting
   *         to lookup the entity.
   */
  Attributes lookup(String leafName) throws NamingException;
}
