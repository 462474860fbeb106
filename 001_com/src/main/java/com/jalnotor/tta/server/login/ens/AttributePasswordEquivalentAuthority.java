/*
 * Reads a configurable directory attribute, 'uid' by default, from a profile's attributes and
 * returns its first value as the principal name for a password-based authority.
 * getRequiredAttributes names that same attribute, so callers fetch it before calling
 * getPrincipal.
 */
package com.jalnotor.tta.server.login.ens;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.common.ServerBean;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Get the name of the Principal for password verification by examining the configured
 * attribute (by default 'uid') of the supplied Attributes parameter.
 */
public class AttributePasswordEquivalentAuthority extends ServerBean implements IPasswordEquivalentAuthority {
  private static final long serialVersionUID = -4358591369645974887L;
  
  /**
   * Name of the attribute read by getPrincipal. Changing it also changes what
   * getRequiredAttributes reports.
   */
  private String ATTRIB_AUTHENTICATE_AS_USER = "uid";

  public String getAttributeAuthenticateAsUser() {
    return ATTRIB_AUTHENTICATE_AS_USER;
  }

  public void setAttributeAuthenticateAsUser(String attribute_authenticate_as_user) {
    this.ATTRIB_AUTHENTICATE_AS_USER = attribute_authenticate_as_user;
  }

  public String[] getRequiredAttributes() {
    return new String[] {ATTRIB_AUTHENTICATE_AS_USER};
  }

  public String getPrincipal(DirContext userContext, String dn, String primaryKey, Attributes attribs,
      IConnectionInformation info) {
    Attribute attrib = attribs.get(ATTRIB_AUTHENTICATE_AS_USER);
    // A missing attribute, one with no values, or a NamingException while reading it all give
    // null. Callers treat null as "no password principal found".
    if ((null != attrib) && (attrib.size() >= 1)) {
      try {
        return String.valueOf(attrib.get());
      }
      catch (NamingException e) {
      }
    }
    return null;
  }
  
  public String toString() {
    return this.getClass().getName(); 
  }
}
