/*
 * Holds a login credential as two JNDI attribute sets: user attributes (name, password, user, an
 * optional domain, DN and new password) and a separate system set that can be replaced wholesale.
 * The constructors chain so that the four-argument Attributes form does all the parsing, splitting
 * the name at '@' into user and domain. Getters read through getAttributeValue or direct lookups
 * and wrap naming failures via DirectoryServiceUtils. getDomain and getDistinguishedName consult
 * system entries, and promoteNewPassword moves the new password into the password slot while
 * keeping the previous one as the old password.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class Credential
    implements Serializable {
// ---------------------------- Static Initializers ----------------------------------------

  private static final long serialVersionUID = 2955545259956927170L;
  public static final String DN              = "dn";
  public static final String NAME            = "name";
  public static final String PASSWORD        = "password";
  public static final String NEW_PASSWORD    = "newPassword";
  public static final String OLD_PASSWORD    = "oldPassword";
  public static final String DOMAIN          = "domain";
  public static final String USER            = "user";
  /**
   * At least two characters must precede '@': "alice@corp" gives user "alice" and domain "corp",
   * while "a@b" does not match, so the user stays "a@b".
   */
  private static final Pattern NAME_WITH_DOMAIN = Pattern.compile("^(.[^@]+)@(\\p{ASCII}+)$");

// -------------------------------- Attributes ---------------------------------------------

  private final Attributes attributes;
  /**
   * Not final because flushSystemAttributes swaps in a new set instead of clearing this one.
   */
  private Attributes systemAttributes;
  /**
   * Fixed at construction; when true the name is also stored as the dn attribute and is used by
   * getDistinguishedName and hasDN.
   */
  private final boolean isNameDN;

// ---------------------------- Constructors -----------------------------------------------
  public Credential(String name, char[] password, boolean isNameDN) {
    // BasicAttributes() compares attribute IDs case-sensitively, so lookups must use the exact
    // constant spelling.
    this(name, password, new BasicAttributes(), isNameDN);
  } // credential(String, char[], boolean)

  /**
   * Constructor
   *
   * @param name username/DN
   * @param password password
   * @param newPassword New Password
   * @param isNameDN false if name is username, true if it is DN
   */
  public Credential(String name, char[] password, char[] newPassword, boolean isNameDN) {
    this(name, password, newPassword, new BasicAttributes(), isNameDN);
  } // credential(String, char[], char[], boolean)

  /**
   * The given Attributes instance is kept and written into, not copied, so any name, password, dn,
   * user or domain entries it already holds are replaced.
   */
  public Credential(String name, char[] password, Attributes attributes, boolean isNameDN) {
    this.isNameDN = isNameDN;
    systemAttributes = new BasicAttributes();
    this.attributes = attributes;
    this.attributes.put(new BasicAttribute(Credential.NAME, name));
    this.attributes.put(new BasicAttribute(Credential.PASSWORD, password));
    if (isNameDN) {
      this.attributes.put(new BasicAttribute(Credential.DN, name));
    }
    

    // Attempt to pull domain from the username, if exists
    if (name != null) {
      Matcher domainMatcher = Credential.NAME_WITH_DOMAIN.matcher(name);
      if (domainMatcher.matches()) {
        this.attributes.put(new BasicAttribute(Credential.USER, domainMatcher.group(1)));
        this.attributes.put(new BasicAttribute(Credential.DOMAIN, domainMatcher.group(2)));
      } else {
        // Without a domain part, the whole name becomes the user and no domain entry is added.
        this.attributes.put(new BasicAttribute(Credential.USER, name));
      }
    }
  } // credential(String, char[], attributes, boolean)

  public Credential(String user, char[] password, char[] newPassword, Attributes attributes,
      boolean isNameDN) {
    // Chaining first lets the shared constructor do the parsing; a null new password is still
    // stored, but as a null value, so getNewPassword returns null.
    this(user, password, attributes, isNameDN);

    // Optional new password specified
    this.attributes.put(new BasicAttribute(Credential.NEW_PASSWORD, newPassword));
  } // credential(String, char[], char[], attributes, boolean)

// ---------------------------------- Public Methods ---------------------------------------------

  /**
   * Retrieve the user Identifier (name), with domain removed (if applicable)
   *
   * @throws DirectoryServiceException
   */
  public String getUser()
      throws DirectoryServiceException {
    return (String)getAttributeValue(USER);
  } // getUser()

  /**
   * Retrieve the full user Identifier (name), which may include domain
   *
   * @throws DirectoryServiceException
   */
  public String getName()
      throws DirectoryServiceException {
    return (String)getAttributeValue(NAME);
  } // getName()

  /**
   * A domain in the system set wins over one parsed from the name; null when neither is present.
   */
  public String getDomain()
      throws DirectoryServiceException {
    if (containsSystemAttribute(DOMAIN)) {
      return (String)getSystemAttributeValue(DOMAIN);
    } else if (containsAttribute(DOMAIN)) {
      return (String)getAttributeValue(DOMAIN);
    } else {
      return null;
    }
  }
  
  /**
   * When the name is not a DN, only a DN placed in the system set is returned, otherwise null.
   */
  public String getDistinguishedName()
      throws DirectoryServiceException {
    if (isNameDN) {
      return (String)getAttributeValue(DN);
    } else {
      // check secondary attributes
      if (containsSystemAttribute(DN)) {
        return (String) getSystemAttributeValue(DN);
      } else {
        return null;
      }
    }
  }

  public char[] getPassword()
      throws DirectoryServiceException {
    // Catching every Exception also wraps a ClassCastException, which occurs if the password was
    // replaced through addAttribute with a non-char[] value.
    try {
      Attribute pwdAttr = attributes.get(Credential.PASSWORD);
      if (pwdAttr == null) {
        return null;
      }

      return (char[])pwdAttr.get();
    } catch (Exception e) {
      throw DirectoryServiceUtils.getAPIException(e);
    }

  } // getpassword()

  public char[] getNewPassword()
      throws DirectoryServiceException {
    try {
      Attribute pwdAttr = attributes.get(Credential.NEW_PASSWORD);
      if (pwdAttr == null) {
        return null;
      }

      return (char[])pwdAttr.get();
    } catch (Exception e) {
      throw DirectoryServiceUtils.getAPIException(e);
    }

  } // getnewpassword()

  public void setNewPassword(char[] newPassword) {
    attributes.put(new BasicAttribute(Credential.NEW_PASSWORD, newPassword));
  } // setnewpassword(char[])

  public char[] getOldPassword()
      throws DirectoryServiceException {
    try {
      Attribute pwdAttr = attributes.get(Credential.OLD_PASSWORD);
      if (pwdAttr == null) {
        return null;
      }

      return (char[])pwdAttr.get();
    } catch (Exception e) {
      throw DirectoryServiceUtils.getAPIException(e);
    }

  } // getoldpassword()

  /**
   * Enumerates only the user attributes; the system set is not included.
   */
  public NamingEnumeration<? extends Attribute> getAttributes() {
    return attributes.getAll();
  } // getattributes()

  /**
   * Returns null both for an absent ID and for an attribute with no values, and only the first
   * value otherwise.
   */
  public Object getAttributeValue(String attrId)
      throws DirectoryServiceException {
    Object val = null;

    try {
      Attribute attribute = attributes.get(attrId);
      if ((attribute == null) || (attribute.size() == 0)) {
        return null;
      }

      val = attribute.get();
    } catch (NamingException dse) {
      throw DirectoryServiceUtils.getAPIException(dse);
    }

    return val;
  } // getattributevalue(string)

  /**
   * Returns the stored Attribute itself, so changes to it alter this credential.
   */
  public Attribute getAttribute(String attrId) {
    return attributes.get(attrId);
  } // getattribute(string)

  public void addAttribute(Attribute attribute) {
    attributes.put(attribute);
  } // addattribute(attribute)

  /**
   * Replaces any existing attribute with the same ID.
   */
  public void addAttribute(String attrId, Object value) {
    attributes.put(new BasicAttribute(attrId, value));
  } // addattribute(string, object)

  public void addSystemAttribute(Attribute attribute) {
    systemAttributes.put(attribute);
  } // addsystemattribute(attribute)

  public Attribute getSystemAttribute(String attrId) {
    return systemAttributes.get(attrId);
  } // getsystemattribute(string)

  /**
   * Callers must check containsSystemAttribute first, as getDomain and getDistinguishedName do,
   * because for an absent ID the lookup yields null before get() is called.
   */
  public Object getSystemAttributeValue(String attrId)
      throws DirectoryServiceException {
    Object val = null;
    try {
      val = systemAttributes.get(attrId).get();
    } catch (NamingException ne) {
      throw DirectoryServiceUtils.getAPIException(ne);
    }

    return val;
  } // getsystemattributevalue(string)

  public boolean containsSystemAttribute(String attrId) {
    if (systemAttributes.get(attrId) != null) {
      return true;
    } else {
      return false;
    }
  }

  public Attribute removeSystemAttribute(String attrId) {
    return systemAttributes.remove(attrId);
  } // removesystemattribute(string)

  public boolean containsAttribute(String attrId) {
    return (attributes.get(attrId) != null);
  } // containsattribute(string)

  /**
   * Create or overwrite the password attribute with the value of the
   * new password attribute if set
   *
   * @throws DirectoryServiceException
   */
  public void promoteNewPassword()
      throws DirectoryServiceException {
    // The current password must be read before it is overwritten so it can be kept as the old
    // password.
    char[] currPwd = getPassword();
    char[] newPwd = getNewPassword();

    // The new password entry is left in place; calling again with password "old" and new "new"
    // first gives password "new" and old "old", then a second call sets old to "new" as well.
    if (newPwd != null) {
      attributes.put(Credential.PASSWORD, newPwd);
      attributes.put(Credential.OLD_PASSWORD, currPwd);
    }
  } // promotenewpassword()

  public boolean hasDN() {
    // The literal "dn" matches the DN constant, so a system DN counts even when the name is not a
    // DN.
    return isNameDN || containsSystemAttribute("dn");
  }

  /**
   * Destroy any DirectoryAttached System Attributes
   */
  public void flushSystemAttributes() {
    systemAttributes = new BasicAttributes();
  } // flushsystemattributes()

  // --------------------------- Standard Object Methods ---------------------------------------
  @Override
  public String toString() {
    // Gives "name(DN:dn)" when a DN is known, else just the name; a lookup failure is swallowed
    // and falls back to Object's default text.
    try {
      if (hasDN())
        return getName() + "(DN:" + getDistinguishedName() + ")";
      else
        return getName();
    } catch (DirectoryServiceException e) {
    }

    return super.toString();
  }
}
