package com.jalnotor.cid.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A pool of shared instances.  Objects are looked up with hashCode and
 * equals; the instance first put into the pool is the one handed out.
 */

public class ObjectPool implements Serializable
{
    private static final long serialVersionUID = 8873093509912948736L;

    /**
     * These fields are not serialized directly; readObject rebuilds the table from the pooled
     * values.
     */
    private transient ObjectPoolEntry table[];
    private transient int count;
    private int threshold;
    private float loadFactor;

    public ObjectPool(int initialCapacity, float loadFactor)
    {
        // loadFactor must be positive. The threshold is truncated, e.g. 101 * 0.75 gives 75.
        if (initialCapacity <= 0 || loadFactor <= 0.0)
            throw new IllegalArgumentException();

        this.loadFactor = loadFactor;
        table = new ObjectPoolEntry[initialCapacity];
        threshold = (int)(initialCapacity * loadFactor);
    }

    public ObjectPool(int initialCapacity)
    {
        this(initialCapacity, 0.75f);
    }

    public ObjectPool()
    {
        this(101, 0.75f);   // default
    }

    public int size()
    {
        return count;
    }

    public boolean isEmpty()
    {
        return count == 0;
    }

    /*
     * returns the internal object in the pool that matches the equals
     * implementation, or null if there is none.
     */

    public synchronized Object contains(Object value)
    {
        // null is never pooled and is returned as is.
        if (value == null)
            return value;

        ObjectPoolEntry tab[] = table;
        int hash = value.hashCode();
        // Clearing the sign bit keeps the index non-negative: hash -7 gives 0x7FFFFFF9 % length.
        int index = (hash & 0x7FFFFFFF) % tab.length;
        ObjectPoolEntry e = tab[index];

        while (e != null)  {
            if ((e.hash == hash) && e.value.equals(value))
                return e.value;

            e = e.next;
        }

        return null;
    }

    /**
     * This is a convenience for checking whether an instance is truly
     * internal to the pool or not.  The equals contract might have different
     * objects returning true, and this will actually check the underlying
     * objects to see if it truly is what is in the pool.
     * <p>
     * @param o The object to check for
     * @return true if o is exactly the same instance as one that is currently
     * in the pool.
     */
    public final boolean containsInstance(Object o)
    {
        // contains finds a match by equals; this then checks identity.
        Object tester = contains(o);

        if (tester != null)
            return tester == o;

        return false;
    }

    /**
     * returns the internal instance for which equals returns true.  If
     * there is none, the value is added to the pool and returned.
     */

    public synchronized Object get(Object value)
    {
        if (value == null)
            return value;

        ObjectPoolEntry tab[] = table;
        int hash = value.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        ObjectPoolEntry e = tab[index];

        while (e != null)  {
            if ((e.hash == hash) && e.value.equals(value))
                return e.value;

            e = e.next;
        }

        // A loop is needed because one rehash may not lift a small threshold. Capacity 1 at 0.75
        // gives threshold 0, and growing to 3 gives 2. The index must be recomputed for each new
        // table.
        while (count >= threshold)  {
            rehash();
            tab = table;
            index = (hash & 0x7FFFFFFF) % tab.length;
        }

        e = new ObjectPoolEntry();
        e.hash = hash;
        e.value = value;

        e.next = tab[index];
        tab[index] = e;
        ++count;

        return e.value;
    }

    protected void rehash()
    {
        int oldCapacity = table.length;
        ObjectPoolEntry oldMap[] = table;
        // 2n + 1 keeps the capacity odd, e.g. 101 grows to 203 with threshold 152.
        int newCapacity = oldCapacity * 2 + 1;
        ObjectPoolEntry newMap[] = new ObjectPoolEntry[newCapacity];

        threshold = (int)(newCapacity * loadFactor);
        table = newMap;

        // Existing entry objects are relinked, not copied, and their order within a bucket may
        // change.
        for (int i = oldCapacity ; i-- > 0 ; )  {
            ObjectPoolEntry old = oldMap[i];

            while (old != null)  {
                ObjectPoolEntry e = old;
                old = old.next;

                int index = (e.hash & 0x7FFFFFFF) % newCapacity;

                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    /**
     * Unlike get and contains, a null value throws NullPointerException here. The table never
     * shrinks.
     */
    public synchronized Object remove(Object value)
    {
        ObjectPoolEntry tab[] = table;
        int hash = value.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        ObjectPoolEntry e = tab[index];
        ObjectPoolEntry prev = null;

        while (e != null)  {
            if ((e.hash == hash) && e.value.equals(value))  {
                if (prev != null)
                    prev.next = e.next;
                else
                    tab[index] = e.next;

                --count;

                return e.value;
            }

            prev = e;
            e = e.next;
        }

        return null;
    }

    /**
     * Capacity and threshold are kept.
     */
    public synchronized void clear()
    {
        ObjectPoolEntry tab[] = table;
        int index = tab.length;

        while (--index >= 0)
            tab[index] = null;

        count = 0;
    }

    /**
     * Stream layout is the default fields (threshold, loadFactor), the table length, count, then
     * count values.
     */
    private synchronized void writeObject(ObjectOutputStream s) throws IOException
    {
        s.defaultWriteObject();
        s.writeInt(table.length);
        s.writeInt(count);

        for (int index = table.length - 1 ; index >= 0 ; index--)  {
            ObjectPoolEntry entry = table[index];
            while (entry != null)  {
                s.writeObject(entry.value);
                entry = entry.next;
            }
        }
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();

        int origlength = s.readInt();
        int elements = s.readInt();

        // Table length is sized for the stored count, e.g. 100 elements at 0.75 gives 75 + 5 + 3 =
        // 83, capped at the original length. threshold comes from the stream and is not recomputed
        // here.
        int length = (int)(elements * loadFactor) + (elements / 20) + 3;

        if (length > elements && (length & 1) == 0)
            length--;

        if (origlength > 0 && length > origlength)
            length = origlength;

        table = new ObjectPoolEntry[length];

        count = 0;

        // Read all the pooled objects back into the table
        while (elements > 0)
        {
            // Values are re-added through get, which rebuilds count and grows the table as needed.
            elements--;
            Object o = s.readObject();
            get(o);
        }
    }
}
