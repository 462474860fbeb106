/*
 * An unordered collection backed by a growable Object array. currentSize is the array length, and
 * numObjects counts the live entries packed at the front. add appends without checking for
 * duplicates and grows the array by sizeIncrease when it is full. contains matches with equals,
 * but remove matches by identity. Any removal, direct or through the iterator, fills the gap with
 * the last element.
 */
package com.jalnotor.cid.common;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class implements a simple array-based Set.
 * The following features have been implemented:
 * <ul>
 * <li> initial size
 * <li> growth increment
 * <li> iteration
 * <li> removal of an item while iterating
 * </ul>
 */
public class ArraySet implements Set
{
private static final int MIN_SIZE_INCREASE = 10;
private static final int MIN_SIZE = 3;
private static final int DEFAULT_SIZE_INCREASE = 20;
private static final int DEFAULT_SIZE = 10;

protected Object[] objectsSet;
protected int currentSize;
protected int numObjects;
protected int sizeIncrease;

public ArraySet()
  {
  this(DEFAULT_SIZE, DEFAULT_SIZE_INCREASE);
  }

public ArraySet(int initialSize)
  {
  // The increase becomes initialSize+1 and is then raised to at least MIN_SIZE_INCREASE; e.g.
  // initialSize 5 gives capacity 5 and an increase of 10.
  this(initialSize, initialSize+1);
  }

public ArraySet(int initialSize, int sizeIncrease)
  {
  super();
  if( initialSize < 0 )
    throw new IllegalArgumentException("ArraySet:size < 0");
  if( sizeIncrease <= 0 )
    throw new IllegalArgumentException("ArraySet:sizeIncrease <= 0");
  // Both values are clamped upward; e.g. ArraySet(0, 1) gets a 3-slot array and grows by 10 each
  // time.
  this.currentSize = Math.max(MIN_SIZE,initialSize);
  this.sizeIncrease = Math.max(MIN_SIZE_INCREASE, sizeIncrease);
  this.objectsSet = new Object[this.currentSize];
  }
  
public String toString()
  {
  StringBuilder sb = new StringBuilder(getClass().getName());
  
  if( numObjects == 0 )
    sb.append(" is empty.\n");
  else
    {
    sb.append(" contains ");
    sb.append(numObjects);
    sb.append(" items.\n");
    }
    
  return(sb.toString());
  }

public Object clone()
  {
  try
    {
    Object newSet = super.clone();
    ((ArraySet)newSet).objectsSet = new Object[currentSize];
    System.arraycopy(objectsSet, 0, ((ArraySet)newSet).objectsSet, 0, numObjects);
    return (newSet);
    }
  catch (CloneNotSupportedException e)
    {
    return (null);
    }
  }

public boolean contains(Object obj)
  {
  if (getIndex(obj) >= 0) return (true);
  return (false);
  }

public final int size()
  {
  return (numObjects);
  }

public final boolean isEmpty()
  {
  return (numObjects==0);
  }

public final Iterator iterator()
  {
  return(new MyIterator());
  }

public void add(Object obj)
  {
  // Duplicates are not rejected, so adding the same object twice stores it twice.
  if (numObjects == currentSize) resize();
  objectsSet[numObjects] = obj;
  ++numObjects;
  }

public boolean remove(Object obj)
  {
  for (int i=0, n=numObjects; i<n; ++i)
    {
    // This compares by identity, unlike contains, so an equal but distinct object is not removed.
    if (objectsSet[i] == obj)
      {
      removeAt(i);
      return(true);
      }
    }
  return(false);
  }

public void clear()
  {
  for (int i=0, n=numObjects; i<n; ++i)
    objectsSet[i]=null;
  numObjects=0;
  }

  
protected Object getAt(int pos)
  {
  return (objectsSet[pos]);
  }

// The last element is moved into the freed slot, so order is not kept.
protected Object removeAt(int pos)
  {
  Object obj = objectsSet[pos];
  --numObjects;
  // Example: with entries {a,b,c}, removeAt(0) moves c into slot 0, giving {c,b}.
  if (pos < numObjects) objectsSet[pos] = objectsSet[numObjects];
  objectsSet[numObjects] = null;
  return (obj);
  }

private class MyIterator implements Iterator
  {
  private int current = 0;
  /**
   * This starts true, so calling remove before the first next throws.
   */
  private boolean removed = true;
  
  public boolean hasNext()
    {
    return (current < numObjects);
    }
  
  public Object next()
    {
    if (current >= numObjects) throw new NoSuchElementException("no more items");
    removed = false;
    return(objectsSet[current++]);
    }
  
  public void remove()
    {
    if (removed) throw new NoSuchElementException("Item already removed or next hasn't been called");
    // Stepping current back makes the element just moved into this slot from the end come out of
    // the next call to next.
    ArraySet.this.removeAt(--current);
    removed = true;
    }
  }

// grows the array by sizeIncrease
protected final void resize()
  {
  int oldSize = currentSize;
  // Growth is linear; e.g. with the defaults the capacity goes 10, 30, 50.
  currentSize += sizeIncrease;
  Object[] newSet = new Object[currentSize];
  System.arraycopy(objectsSet, 0, newSet, 0, oldSize);
  objectsSet = newSet;
  }

protected int getIndex(Object obj)
  {
  for (int i=0, n=numObjects; i<n; ++i)
    {
    if (objectsSet[i].equals(obj))
      return(i);
    }
  return(-1);
  }
}
