/*
 * A chained hash map from int keys to non-null Object values, where each bucket holds a linked
 * list of IntHashtableEntry. The key itself serves as the hash, and its bucket is (key &
 * MAX_VALUE) % capacity. When count reaches threshold = capacity*loadFactor, put grows the table
 * to capacity*2+1. Custom serialization writes the bucket count, the entry count and the key/value
 * pairs, and readObject rebuilds the table by putting each pair again.
 */
package com.jalnotor.cid.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;

public class IntHashtable implements Cloneable, Serializable
{

	private static final long serialVersionUID = -9168133235334153221L;

/**
 * This is transient because writeObject stores the entries itself.
 */
private transient IntHashtableEntry table[];

private transient int count;

/**
 * Once count reaches this value, the next new key triggers a rehash.
 */
private int threshold;

private float loadFactor;

public IntHashtable(int initialCapacity, float loadFactor)
  {
  super();
  if ( (initialCapacity <= 0) || (loadFactor <= 0.0) )
    throw new IllegalArgumentException();
  this.loadFactor = loadFactor;
  table = new IntHashtableEntry[initialCapacity];
  // e.g. with the defaults, 31 * 0.75 truncates to 23.
  threshold = (int)(initialCapacity * loadFactor);
  }

public IntHashtable(int initialCapacity)
  {
  this(initialCapacity, 0.75f);
  }
  
public IntHashtable()
  {
  this(31, 0.75f);
  }
  
public int size()
  {
  return(count);
  }
  
public boolean isEmpty()
  {
  return(count == 0);
  }
  
public synchronized Enumeration keys()
  {
  return(new IntHashtableEnumerator(table, true));
  }
  
public synchronized Enumeration elements()
  {
  return(new IntHashtableEnumerator(table, false));
  }
  
public synchronized boolean contains(Object value)
  {
  if (value == null)
    throw new NullPointerException();
  IntHashtableEntry tab[] = table;
  int i = tab.length;
  while (i-- > 0)
    {
    for (IntHashtableEntry e=tab[i]; e != null; e = e.next)
      {
      // This compares values with equals and scans every bucket.
      if (e.value.equals(value))
        return(true);
      }
    }
  return(false);
  }
  
public synchronized boolean containsKey(int key)
  {
  IntHashtableEntry tab[] = table;
  int hash = key;
  // Masking the sign bit keeps negative keys in range; e.g. key -1 becomes 0x7fffffff, which is 1
  // mod 31.
  int index = (hash & Integer.MAX_VALUE) % tab.length;
  for (IntHashtableEntry e=tab[index]; e!=null; e=e.next)
    {
    // Because hash equals key, both tests check the same int.
    if ( (e.hash == hash) && (e.key == key) )
      return(true);
    }
  return(false);
  }
  
public synchronized Object get(int key)
  {
  IntHashtableEntry tab[] = table;
  int hash = key;
  int index = (hash & Integer.MAX_VALUE) % tab.length;
  for (IntHashtableEntry e=tab[index]; e!=null; e=e.next)
    {
    if ( (e.hash == hash) && (e.key == key) )
      return(e.value);
    }
  return(null);
  }
  
protected void rehash()
  {
  int oldCapacity = table.length;
  IntHashtableEntry oldTable[] = table;

  // e.g. capacity 31 becomes 63, and the threshold becomes (int)(63*0.75) = 47.
  int newCapacity = oldCapacity * 2 + 1;
  
  IntHashtableEntry newTable[] = new IntHashtableEntry[newCapacity];
  
  threshold = (int)(newCapacity * loadFactor);
  table = newTable;

  for (int i = oldCapacity; i-- > 0; )
    {
    for (IntHashtableEntry old = oldTable[i]; old != null; )
      {
      IntHashtableEntry e = old;
      old = old.next;
      
      int index = (e.hash & Integer.MAX_VALUE) % newCapacity;
      // Each entry is pushed onto the head of its new bucket, so the order within a chain can
      // reverse.
      e.next = newTable[index];
      newTable[index] = e;
      }
    }
  }
  
public synchronized Object put(int key, Object value)
  {
  if (value == null) throw new NullPointerException();
  IntHashtableEntry tab[] = table;
  int hash = key;
  int index = (hash & Integer.MAX_VALUE) % tab.length;
  for (IntHashtableEntry e=tab[index]; e!=null; e=e.next)
    {
    if ( (e.hash == hash) && (e.key == key) )
      {
      Object old = e.value;
      e.value = value;
      return(old);
      }
    }

  // This check is reached only for a new key; replacing the value of an existing key never
  // rehashes.
  if( count >= threshold )
    {
    // Rehash the table if the number of elements reaches the threshold
    rehash();
    // The recursive call recomputes the index against the new array, because tab and index still
    // refer to the old one.
    return put(key, value);
    }

  IntHashtableEntry e = new IntHashtableEntry();
  e.hash = hash;
  e.key = key;
  e.value = value;
  // New entries are linked in at the head of the chain.
  e.next = tab[index];
  tab[index] = e;
  ++count;
  return(null);
  }
  
public synchronized Object remove(int key)
  {
  IntHashtableEntry tab[] = table;
  int hash = key;
  int index = (hash & Integer.MAX_VALUE) % tab.length;
  IntHashtableEntry e = tab[index];
  IntHashtableEntry prev = null;
  while (e != null)
    {
    if ( (e.hash == hash) && (e.key == key) )
      {
      // A null prev means the match is the bucket head, so the bucket slot itself is updated.
      if (prev != null)
        prev.next = e.next;
      else
        tab[index] = e.next;
      --count;
      return(e.value);
      }
    prev = e;
    e = e.next;
    }
  return(null);
  }
  
public synchronized void clear()
  {
  IntHashtableEntry tab[] = table;
  // Only the buckets are cleared; the capacity and threshold stay as they are.
  for (int i=tab.length; --i >= 0; ) tab[i] = null;
  count = 0;
  }
  
public synchronized Object clone()
  {
  try
    {
    IntHashtable t = (IntHashtable)super.clone();
    t.table = new IntHashtableEntry[table.length];
    for (int i=table.length; i-- > 0; )
      {
      // The copy gets its own bucket array, filled with a clone of each bucket's head entry.
      t.table[i] = (table[i] != null) ?
        (IntHashtableEntry)table[i].clone() : null;
      }
    return(t);
    }
  catch (CloneNotSupportedException e)
    {
    // Not expected to occur, because the class implements Cloneable.
    throw new InternalError();
    }
  }

public synchronized String toString()
  {
  // Relies on the two enumerators, built over the same table, giving keys and values in matching
  // order; an empty table gives max = -1 and the output "{}".
  int max = size() - 1;
  StringBuilder sb = new StringBuilder();
  Enumeration keys = keys();
  Enumeration elements = elements();
  sb.append("{");
  for (int i = 0; i <= max; ++i)
    {
    String s1 = keys.nextElement().toString();
    String s2 = elements.nextElement().toString();
    sb.append(s1+"="+s2);
    if (i < max)
      sb.append(", ");
    }
  sb.append("}");
  return (sb.toString());
  }

private synchronized void writeObject(ObjectOutputStream s) throws IOException
  {
  // Writes threshold and loadFactor, the only non-static fields that are not transient.
  s.defaultWriteObject();

  // Write out number of buckets
  s.writeInt(table.length);

  // Write out number of elements
  s.writeInt(count);

  // Write out keys and values (alternating)
  for (int index = table.length-1; index >= 0; index--)
    {
    IntHashtableEntry entry = table[index];

    while (entry != null)
      {
      s.writeInt(entry.key);
      s.writeObject(entry.value);
      entry = entry.next;
      }
    }
  }

private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
  {
  // Restores threshold and loadFactor first, which the put calls below depend on.
  s.defaultReadObject();

  // Read in number of buckets and allocate the bucket array;
  int numBuckets = s.readInt();

  // Read in size (number of Mappings)
  int size = s.readInt();

  // Allocate the buckets
  int d = (int)(size * loadFactor) + size/20 + 3;
  // The bucket count is sized from the entry count and then capped at the written bucket count;
  // e.g. size 100 with loadFactor 0.75 gives 75+5+3 = 83, and a written count of 63 caps it to 63.
  if( d > size && (d & 1) == 0 ) --d;
  if( numBuckets>0 && d>numBuckets ) d = numBuckets;
  table = new IntHashtableEntry[d];
  count = 0;

  // Read in the entries
  for (int i=size; i>0; i--)
    {
    int key = s.readInt();
    Object value = s.readObject();
    // Re-putting can trigger a rehash whenever count reaches the restored threshold.
    put(key, value);
    }
  }

}
