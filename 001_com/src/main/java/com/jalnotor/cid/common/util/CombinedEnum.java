package com.jalnotor.cid.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Enumerates the keys of two tables, keys of the first table first,
 * without repeating keys present in both.
 */
public class CombinedEnum {

  public static Enumeration combineEnum( Hashtable h1, Hashtable h2 ) {
    List results = new ArrayList();
    for ( Enumeration e = h1.keys(); e.hasMoreElements(); ) {
      results.add( e.nextElement() );
    }
    for ( Enumeration e = h2.keys(); e.hasMoreElements(); ) {
      Object nextElement = e.nextElement();
      // Keys present in both tables appear once, in h1's position.
      if ( !h1.containsKey( nextElement )) {
        results.add( nextElement );
      }
    }
    // Snapshot list, so later changes to either table do not affect this enumeration.
    return Collections.enumeration( results );
  }
}
