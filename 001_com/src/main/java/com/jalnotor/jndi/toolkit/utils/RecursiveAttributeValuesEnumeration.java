package com.jalnotor.jndi.toolkit.utils;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

/**
 * An Enumeration of Attribute values, extracted from an Enumeration
 * of DirContexts. Stepping recursively
 * if an attribute value points to a NamingContext. Duplicates are omitted
 */
public class RecursiveAttributeValuesEnumeration extends BaseListEnumerator {

  private DirContext initialContext;
  private String [] attributeIDs;
  private Enumeration initialNames;
  /**
   * One list is shared across all nested enumerations, so each name is expanded at most once in
   * the whole walk, which also stops cycles.
   */
  private Vector visited;
  private String nextValue;
  private NamingEnumeration subEnum;
  private boolean skipContainers = true;

  private static String[] makeStringArray(final String attributeID) {
    final String[] ids = new String[1];
    ids[0] = attributeID;
    return ids;
  }

  /**
   * Create the enumeration.
   * @param initialContext the initial context over which to operate.
   * @param attributeID the attribute ID of the wanted attribute value
   * containing IDs of new to be visited.
   * @param firstNames the Enumeration of bindings of initial context to
   * start with
   * @throws NamingException if error happens.
   */
  public RecursiveAttributeValuesEnumeration
  (final DirContext initialContext, final String attributeID,
   final Enumeration firstNames)
  throws NamingException {
    this(initialContext, makeStringArray(attributeID), firstNames, new Vector());
  }

  /**
   * Create the enumeration.
   * @param initialContext the initial context over which to operate.
   * @param attributeID the attribute ID of the wanted attribute value
   * containing IDs of new to be visited.
   * @param firstNames the Vector of binding names of initial context to start with.
   * @throws NamingException - if error happens.
   */
  public RecursiveAttributeValuesEnumeration
  (final DirContext initialContext, final String attributeID,
  final Vector firstNames)
  throws NamingException {
    this (initialContext, attributeID, firstNames.elements());
  }

  /**
   * Create the enumeration.
   * @param initialContext the initial context over which to operate.
   * @param attributeID the attribute ID of the wanted attribute value
   * containing IDs of new to be visited.
   * @param firstNames the attribute containing names of initial context to start with.
   * @throws NamingException if an error occurs.
   */
  public RecursiveAttributeValuesEnumeration
  (final DirContext initialContext, final String attributeID,
   final Attribute firstNames)
  throws NamingException {
    this (initialContext, attributeID, firstNames.getAll());
  }

  private RecursiveAttributeValuesEnumeration
  (final DirContext initialContext, final String [] ids,
   final Enumeration firstNames, final Vector visited)
  throws NamingException {
    this.initialContext = initialContext;
    this.attributeIDs = ids;
    this.initialNames = firstNames;
    this.visited = visited;
    // Loads the first value into nextValue so that hasMore works before next is ever called.
    internalNext(); // prime the pump
  }

  /**
   * Advances to the next value and returns the previously prepared one.
   * @return the value prepared before this call, or null if there was none.
   * @throws NamingException if an error occurs.
   */
  @SuppressWarnings("unchecked")
  private Object internalNext () throws NamingException {
    // Returns the value prepared by the previous call and loads the next one; nested enumerations
    // are drained before the next initial name is taken.
    final String retval = this.nextValue;
    if (subEnum != null && subEnum.hasMoreElements()) {
      if ((this.nextValue = (String)subEnum.next()) != null) {
        return retval;
      }
    }
    subEnum = null;
    while (this.initialNames.hasMoreElements()) {
      final String name = this.initialNames.nextElement().toString();
      // Set before the visited check, so when the remaining names are all visited the last one
      // seen is left as nextValue.
      this.nextValue = name;
      if (this.visited.contains(name)) {
        continue;
      }
      this.visited.addElement(name);
      final Attribute attr = this.initialContext.getAttributes(name, this.attributeIDs).get(this.attributeIDs[0]);
      if (attr != null) {
        this.subEnum = new RecursiveAttributeValuesEnumeration(this.initialContext,
            this.attributeIDs, attr.getAll(), this.visited);
        // With skipContainers, a name that holds the attribute is not yielded itself, only the
        // values it leads to.
        if (this.skipContainers) {
          this.nextValue = retval;
          return internalNext();
        }
      }
      return retval;
    }

    // A null nextValue marks the end for hasMore.
    this.nextValue = null;
    return retval;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object next() throws NamingException
  {
    final Object retval = internalNext ();
    if (retval == null) {
      // A null means the walk is exhausted.
      throw new IndexOutOfBoundsException ();
    }
    return retval;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasMore()
  throws NamingException {
    return this.nextValue != null;
  }
}
