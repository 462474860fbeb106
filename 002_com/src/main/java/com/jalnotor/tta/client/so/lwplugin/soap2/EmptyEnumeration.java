/*
 * Supplies one shared Enumeration that has no elements, for callers that must return an
 * Enumeration but have nothing to list; it holds no state, so the single INSTANCE can be shared
 * freely.
 */
package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An always-empty enumeration with a single shared instance.
 */

public final class EmptyEnumeration implements Enumeration
{
  public static final EmptyEnumeration INSTANCE =
    new EmptyEnumeration ();


  public static EmptyEnumeration getInstance ()
  {
    return INSTANCE;
  } // getInstance


  private EmptyEnumeration ()
  {
  } // EmptyEnumeration


  @Override
  public boolean hasMoreElements ()
  {
    return false;
  } // hasMoreElements


  @Override
  public Object nextElement ()
  {
    throw new NoSuchElementException ("This enumeration is empty");
  } // nextElement
} // EmptyEnumeration
