package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;

/** 
 * An interface to be implemented by objects that can have attributes.
 */

public interface AttributeHolder
{
  /** 
   * Returns a list of the names of the attributes.
   * @return the attribute names.
   */
  
  Enumeration attributeNames();

  /**
   * Sets the specified attribute to the specified value.
   *
   * @param attributeName the name of the attribute.
   * @param attributeValue the desired value for the attribute.
   * @return the previous value of the attribute (null if there was none).
   */

  String setAttribute (String attributeName, String attributeValue)
    throws InvalidNameException, QuoteException;

  
  /** Returns the value of the specified attribute.
   *
   * @param name the name of the attribute.
   * @return the value of the attribute (null if there was none).
   */

  String getAttribute (String name);
} // AttributeHolder
