/*
 * Maps the region keys GB and Europe/London to the BST zone name, which in turn maps to a
 * POSIX-style rule string.
 */
package com.jalnotor.cid.common.resources;

import java.util.ListResourceBundle;

public class TimeZones extends ListResourceBundle {
  public static final String BRITISH_SUMMER_TIME = "GMT0BST";
  static final Object[][] contents = {
    { "GB",               BRITISH_SUMMER_TIME },
    { "Europe/London",    BRITISH_SUMMER_TIME },
    { BRITISH_SUMMER_TIME, "GMT0BST,M3.5.0,M10.5.0"},   // last Sunday in March to last Sunday in October
  };

  public Object[][] getContents() {
    return contents;
  }
}
