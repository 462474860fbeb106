package com.jalnotor.tta.admin.common;

import com.jalnotor.tta.server.schema.AttributeNames;

/**
 * A class implementing AdminObject interface.
 * @see com.jalnotor.tta.admin.common.IAdminObject
 */
public class AdminObject
     implements IAdminObject, TTAObjectTypes, AttributeNames {

  /**
   * Fixed serial version so serialized forms stay compatible across builds; orb is transient and
   * will be null after deserialization until setConfigBundle is called again.
   */
  private static final long serialVersionUID = -1668550911239764534L;

  protected transient ObjectResourceBundle orb;

  protected String name;
  /**
   * Default type is overwritten by the constructor, even with null.
   */
  protected String ttaObjectType = "tta_unknowntype";

  public AdminObject(String name, String type) {
    this.ttaObjectType = type;
    this.name = name;
  }

  public void setConfigBundle(ObjectResourceBundle orb)
  {
    this.orb = orb;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return getName();
  }

  public String getTTAObjectType() {
    return ttaObjectType;
  }

  /**
   * AdminObjects are equivalent if they have the same name and
   * TTAObjectType.
   *
   * @param obj another IAdminObject
   */
  public boolean equals(Object obj) {
    // Name comparison ignores case but type comparison does not, so "Foo"/"user" equals
    // "FOO"/"user" but not "Foo"/"USER". Either name being null throws NullPointerException.
    boolean equals = false;
    if (obj instanceof IAdminObject) {
      IAdminObject aObj = (IAdminObject)obj;
      equals = (getName().equalsIgnoreCase(aObj.getName()) &&
                getTTAObjectType().equals(aObj.getTTAObjectType()));
    }
    return equals;
  }

  /**
   * Hashing is not supported for AdminObjects.
   */
  public int hashCode() {
    // Throwing here means AdminObjects cannot be used as keys in hash-based collections; any such
    // use fails at runtime.
    throw new UnsupportedOperationException();
  }
}
