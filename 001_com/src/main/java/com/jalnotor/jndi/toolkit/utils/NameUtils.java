package com.jalnotor.jndi.toolkit.utils;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Provides methods for cleaning extra separators (/) from URLs - used to make
 * all URLs consistent throughout the toolkit
 * 
 */
public class NameUtils {
  /**
   * Removes all the empty components in the name.
   * If no components are removed the original name is returned.
   *
   * @param name name to remove components from
   * @return name with components removed
   * @throws NamingException if an error occurs.
   */
  public static final Name removeAllEmptyComponents (final Name name)
  throws NamingException {
    // Checks every component, including the last one.
    return stripName (name,name.size());
  }

  /**
   * Removes the empty components in the name excluding the last component.
   * The last component can be empty e.g. if the name ends with a forward slash.
   * If no components are removed the original name is returned.
   *
   * @param name name to remove components from
   * @return name with components removed
   * @throws NamingException if an error occurs.
   */
  public static final Name removeEmptyComponents (final Name name)
  throws NamingException {
    // The last component is left unchecked so that a trailing empty component survives; for an
    // empty name the limit is -1 and nothing is checked.
    return stripName (name,name.size() - 1);
  }

  /**
   * Strip the name of empty components limited to just the first n components
   *
   * @param name name to remove components from
   * @param lastToCheck number of components to check.
   * @return name with components removed
   * @throws NamingException if an error occurs.
   */
  private static final Name stripName (final Name name, final int lastToCheck)
  throws NamingException {
    // Stays null while no empty component has been found, so the original name is returned without
    // copying.
    Name stripped = null;
    for (int i=0; i < name.size (); i++) {
      if (i < lastToCheck && name.get (i).length() <= 0) {
        if (stripped == null) { // go cloning!
          stripped = (Name)name.clone();
          while (stripped.size () > 0) stripped.remove (0);
          // On the first empty component the name is cloned and emptied, then the scan restarts
          // from index 0 and copies the non-empty components, e.g. "a", "", "b" gives "a", "b".
          i = -1; // To restore i=0 at end of iteration
        }
      } else if (stripped != null)
        stripped.add (name.get(i));
    }
    return stripped == null ? name : stripped;
  }
}
