/*
 * Extends Index with adding or removing one object under every value of an enumeration.
 */
package com.jalnotor.tta.common.jndi.provider.diskds.index;

import java.util.Enumeration;

public interface AttributeIndex extends Index
{
  void add (Enumeration values, IndexedObject object);
  
  void remove (Enumeration values, IndexedObject object);
}
