package com.jalnotor.tta.common.jndi.provider.diskds.index;

import java.util.Enumeration;

/**
 * An enumeration over matched index entries which, optionally, gives an 
 * estimate of the number of entries yet to enumerate.
 *
 */
public interface IndexEnumeration extends Enumeration
{
  /**
   * Callers such as AndIndexEnumeration and OrIndexEnumeration treat any negative value as
   * unbounded.
   */
  int estimatedNumberRemaining(); // a negative value means `unbounded'
}
