/*
 * An Index that is updated from an object's name string instead of from value enumerations.
 */
package com.jalnotor.tta.common.jndi.provider.diskds.index;

public interface NameIndex extends Index 
{
  public void add (String name, IndexedObject object);
  public void remove (String name, IndexedObject object);
}
