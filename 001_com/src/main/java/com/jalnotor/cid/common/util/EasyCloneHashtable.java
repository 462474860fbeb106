package com.jalnotor.cid.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * This <code>EasyCloneHashtable</code> class differs from
 * the <code>java.util.Hashtable</code> class.  In essence
 * the map.unmodifiableMap() will produce something that does
 * not change, however if something is added or removed to the
 * Hashtable itself, those changes are not reflected in the
 * <code>unmodifiableMap()</code>.  Additionally, a clone of
 * the <code>Hashtable</code> produces a totally separate copy
 * that must be iterated.  This <code>EasyCloneHashtable
 * </code> class uses a smarter copy on write method which
 * provides for a base hashtable and multiple clones that
 * reflect the instance of where the clone was created.
 *
 */
public class EasyCloneHashtable extends Hashtable
    implements Cloneable, Serializable {

    /**
     * Fixed stream identifier for the serialized form; changing it makes previously written
     * instances unreadable.
     */
    private static final long serialVersionUID = 8586322315587317397L;
    
    /**
     * The hash table data.
     */
    private transient ECHashtableEntry table[];

    /**
     * The total number of entries in the hash table.
     */
    protected transient int count;

    /**
     * The table is rehashed when its size exceeds this threshold.  (The
     * value of this field is (int)(capacity * loadFactor).)
     */
    protected int threshold;

    /**
     * The load factor for the hashtable.
     */
    protected float loadFactor;
    
    /**
     * A Flag indicating if the table should be cloned
     * when it is modified.  (The first and lazy access keeps
     * the total system resources available as on a large
     * hash table instance these entries can consume a lot
     * of memory.)
     */
    protected transient boolean needClone;
    
    /**
     * Constructs a new <code>EasyCloneHashtable</code> with the specified
     * <code>initialCapacity</code> and <code>loadFactor</code>.
     *
     * @param  initialCapacity  the initial capacity of the hash table
     * @param  loadFactor       the load factor of the hash table
     */
    public EasyCloneHashtable(int initialCapacity, float loadFactor) {
    	
        // The inherited storage is given a minimal capacity and never used; every operation works
        // on this class's own table, count and threshold.
        super(1);
        
        // A zero capacity would make every index computation divide by zero, so it is rejected
        // here.
        if (initialCapacity <=0 || loadFactor<=0){
        	throw new IllegalArgumentException();
        }
        
        this.loadFactor = loadFactor;
        
        table = new ECHashtableEntry[initialCapacity];
        
        // With the default 1.0 load factor and capacity 101, the first rehash happens when the
        // 102nd key is added.
        threshold = (int) (initialCapacity * loadFactor);
    }

    /**
     * Constructs a new <code>EasyCloneHashtable</code> with the specified
     * <code>initialCapacity</code> and 1.0 <code>loadFactor</code>.
     *
     * @param  initialCapacity  the initial capacity of the hash table
     */
    public EasyCloneHashtable( int initialCapacity ){
        this( initialCapacity, 1.0f );
    }
    
    /**
     * Constructs a new <code>EasyCloneHashtable</code> with
     * a 1.0 <code>loadFactor</code> and the initalCapacity
     * <code>(default=101)</code>.
     */
    public EasyCloneHashtable(){
    	this( 101, 1.0f );
    }
    
    /**
     * Constructs a new <code>EasyCloneHashtable</code> with
     * a 1.0 <code>loadFactor</code> and the initalCapacity
     * <code>initialCapacity</code>.
     * <p>
     * Note that the provided table is NOT the clone itself
     * so if other operations occur to either hashtable it may
     * not result in the same table structure or table entry
     * ordering.
     * <p>
     * @param table Hashtable to be used as the basis for the
     * resultant <code>EasyCloneHashtable</code>.
     */
    public EasyCloneHashtable( Hashtable table ){
    	
        // Sized at twice the source size, with a floor of 20, so copying rarely triggers a rehash;
        // 30 entries give capacity 60.
        this( table.size() < 10 ? 20 : table.size() * 2 );
        
        for( Enumeration e = table.keys(); e.hasMoreElements(); ){
        	
        	Object key = e.nextElement();
        	
        	// Entries are added directly rather than through put, so no copy-on-write check or
        	// duplicate-key lookup runs while building.
        	add( key, table.get( key ) );
        }
    }
    
    /**
     * EasyCloneHashtable converter/accessor method.
     * 
     * @param table A hashtable (could be a HashTable to instanciate an EasyCloneHashtable or EasyCloneHashtable to clone)
     * @return An EasyCloneHashtable
     */
    public static EasyCloneHashtable getECHT( Hashtable table ){
    	
    	// An existing instance is returned as is, not copied, so changes made through the result
    	// are visible to the caller's table.
    	if( table instanceof EasyCloneHashtable ){
    		
    		return (EasyCloneHashtable)table;
    		
    	} else { // assume it's a Hashtable
    		
    		return new EasyCloneHashtable( table );	
    	}
    }
    
    /**
     * EasyCloneHashtable converter/accessor method.
     * <p>
     * Should be used instead of <code>getECHT( Hashtable ).clone()</code>
     * <p>
     * @param table A hashtable (could be a HashTable to instanciate an EasyCloneHashtable or EasyCloneHashtable to clone)
     * @return An EasyCloneHashtable
     */
    public static EasyCloneHashtable getECHTclone( Hashtable table ){
    	
    	if( table instanceof EasyCloneHashtable ){
    		
    		// Cloning shares the bucket array lazily, so this is cheap even for a large table.
    		return (EasyCloneHashtable)((EasyCloneHashtable)table).clone();
    		
    	} else { // assume it's a Hashtable
    		
    		return new EasyCloneHashtable( table );	
    	}
    }

    /**
     * Returns the number of keys in this hashtable.
     *
     * @return  the number of keys in this hashtable.
     */
    public int size(){
        // Answers from this class's own count, not from the unused inherited storage.
        return count;
    }
    
    /**
     * Tests if this hashtable maps no keys to values.
     *
     * @return  <code>true</code> if this hashtable has no entries;
     *          <code>false</code> otherwise.
     */
    public boolean isEmpty(){
        return (count == 0);
    }


    /**
     *
     * ALL UNSUPPORTED OPERATIONS: 
     *
     * "Collection view" methods are to be implemented...
     *
     */
    public boolean containsValue(Object value)
    {
    	throw new UnsupportedOperationException("ECHT.containsValue");
    }
	
	// The following two methods are called by the equals()
	// method so even though they are not supported the
	// following code will produce flawed results:
	//
	//	 if ( ECHT.equals( HT ) ){}
	//
	// while this code is functional
	//
	//	 if ( ECHT.get( "Bob" ).equals( HT.get( "Bob" )) ){}
	//
	public Set entrySet()
    {
    	// Inherited equals and hashCode rely on these views, so comparing an instance with another
    	// map throws instead of comparing contents.
    	throw new UnsupportedOperationException("ECHT.entrySet");
    }
	
    public Set keySet()
    {
    	throw new UnsupportedOperationException("ECHT.keySet");
    }
    
    
    /**
     * Not supported.
     * 
     * @param map	a map
     */
    public void putAll( Map map )
	{
      	throw new UnsupportedOperationException("ECHT.putAll");
	}

    public Collection values()
	{
    	throw new UnsupportedOperationException("ECHT.values");
    }
	/**
	 *
     * END UNSUPPORTED OPERATIONS: 
	 *
	 */

	
    /**
     * Returns an enumeration of the keys in this hashtable.
     *
     * @return  an enumeration of the keys in this hashtable.
     * @see     Enumeration
     * @see     #elements()
     * @see     #keySet()
     * @see     Map
     */
	public synchronized Enumeration keys()
	{
	    // Enumerates over the bucket array current at call time; a later copy-on-write replaces
	    // the array rather than changing it.
	    return new HashtableEnumerator(table, true);
	}

    /**
     * Returns an enumeration of the values in this hashtable.
     * Use the Enumeration methods on the returned object to fetch the elements
     * sequentially.
     *
     * @return  an enumeration of the values in this hashtable.
     * @see     java.util.Enumeration
     * @see     #keys()
     * @see     #values()
     * @see     Map
     */
	public synchronized Enumeration elements()
	{
	    return new HashtableEnumerator(table, false);
	}

    /**
     * Tests if some key maps into the specified value in this hashtable.
     * This operation is more expensive than the <code>containsKey</code>
     * method.<p>
     *
     * Note that this method is identical in functionality to containsValue,
     * (which is part of the Map interface in the collections framework).
     *
     * @param      value   a value to search for.
     * @return     <code>true</code> if and only if some key maps to the
     *             <code>value</code> argument in this hashtable as
     *             determined by the <tt>equals</tt> method;
     *             <code>false</code> otherwise.
     * @exception  NullPointerException  if the value is <code>null</code>.
     * @see        #containsKey(Object)
     * @see        #containsValue(Object)
     * @see        Map
     */
	public synchronized boolean contains(Object value)
	{
	    if (value == null) {
	        throw new NullPointerException();
	    }

	    ECHashtableEntry[] tab = table;

	    // Scans every bucket, so the cost grows with capacity as well as with the number of
	    // entries.
	    for (int i = tab.length ; i-- > 0 ;) {
	        for (ECHashtableEntry e = tab[i] ; e != null ; e = e.next) {
	            if (e.value.equals(value)) {
	                return true;
	            }
	        }
	    }
	    return false;
	}

    /**
     * Tests if the specified object is a key in this hashtable.
     *
     * @param   key   possible key
     * @return  <code>true</code> if the specified object is a key in this
     *          hashtable; <code>false</code> otherwise.
     * @see     #contains(Object)
     */
	public synchronized boolean containsKey(Object key) {
	
	    ECHashtableEntry[] tab = table;
	    int hash = key.hashCode();
	    // Clearing the sign bit keeps the index non-negative for negative hash codes; a null key
	    // throws NullPointerException.
	    int index = (hash & 0x7FFFFFFF) % tab.length;
	    
	    for (ECHashtableEntry e = tab[index] ; e != null ; e = e.next) {
	        if ((e.hash == hash) && e.key.equals(key)) {
	            return true;
	        }
	    }
	    return false;
	}

    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     *
     * @param   key   a key in the hashtable.
     * @return  the value to which the key is mapped in this hashtable;
     *          <code>null</code> if the key is not mapped to any value in
     *          this hashtable.
     * @see     #put(Object, Object)
     */
	public synchronized Object get(Object key)
	{
	    int hash = key.hashCode();
	    int index = (hash & 0x7FFFFFFF) % table.length;

	    ECHashtableEntry e;
		
	    for (e = table[index] ; e != null ; e = e.next) {
	        if ((e.hash == hash) && e.key.equals(key)) {
	            return e.value;
	        }
	    }
	    return null;
	}

    /**
     * Increases the capacity of and internally reorganizes this
     * hashtable, in order to accommodate and access its entries more
     * efficiently.  This method is called automatically when the
     * number of keys in the hashtable exceeds this hashtable's capacity
     * and load factor.
     */
	protected void rehash()
	{
	    // The array is copied first so that clones still holding the old array keep seeing the
	    // same buckets.
	    if( needClone ){cloneTable();}
		
	    int oldCapacity = table.length;
	    ECHashtableEntry[] oldMap = table;

	    // Doubling plus one keeps the capacity odd, so 101 grows to 203.
	    int newCapacity = (oldCapacity * 2) + 1;
	    ECHashtableEntry[] newMap = new ECHashtableEntry[newCapacity];

	    threshold = (int)(newCapacity * loadFactor);
		
	    table = newMap;
	    
	    // Entries are cloned so that chains still shared with
	    // other clones are left untouched.
	    for( int i = oldCapacity ; i-- > 0 ; ){
	
	        for( ECHashtableEntry old = oldMap[ i ] ; old != null ; ){
	        	
	        	// Each entry is copied before relinking because the old entries may still be
	        	// linked into chains that a clone shares.
	        	ECHashtableEntry e = (ECHashtableEntry)old.clone();
	            old = old.next;
	            
	            int index = (e.hash & 0x7FFFFFFF) % newCapacity;
	            e.next = newMap[index];
	            newMap[index] = e;
	        }
	    }
	}
    
    /**
     * Trys to compact or more slim-down the table by removing null entries.
     */
    public synchronized void compact(){
    	
        if( needClone ){cloneTable();}
    	
        int oldCapacity = table.length;
        ECHashtableEntry[] oldMap = table;

        // Targets about 1.5 times the entry count, rounded up to odd; 10 entries give 16, then 17.
        int compactCap = ((3 * count) / 2) + 1;
        int newCapacity = (compactCap % 2) == 0 ? compactCap + 1 : compactCap;

        // Only shrinks when the new size is under three quarters of the current one, so small
        // gains do not cause a rebuild.
        if( ( 4 * newCapacity) < (3 * oldCapacity) ){

            table = new ECHashtableEntry[newCapacity];
            threshold = (int)(newCapacity * loadFactor);
    
            if( count == 0 ){return;}

            // the entries are counted again as they are re-added
            count = 0;
    
            for( int i = oldCapacity ; i-- > 0; ){
    
                for( ECHashtableEntry old = oldMap[ i ] ; old != null ; ){
                	
                	// Copies are relinked so the chains in the old array, possibly shared with
                	// clones, stay intact.
                	ECHashtableEntry e = (ECHashtableEntry)old.clone();
                    old = old.next;
    
                    int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                    add( e, index);
                }
            }
     
        }
    }
	
    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable. The key cannot be
     * <code>null</code>. <p>
     *
     * The value can be retrieved by calling the <code>get</code> method
     * with a key that is equal to the original key.
     *
     * @param      key     the hashtable key.
     * @param      value   the value.
     * @return     the previous value of the specified key in this hashtable,
     *             or <code>null</code> if it did not have one.
     * @exception  NullPointerException  if the key or value is
     *               <code>null</code>.
     * @see     Object#equals(Object)
     * @see     #get(Object)
     */
    public synchronized Object put(Object key, Object value)
    {
        Object old = null;
	
        if (value == null) {
            throw new NullPointerException();
        }

        // Copying before the remove and add means both work on this instance's private array.
        if( needClone ){cloneTable();}

        // A put of an existing key removes the old entry, then adds the new one at the head of its
        // bucket.
        if( containsKey( key ) ){
        	old = get( key );
        	remove( key );
        }
        
        add( key, value );
        
        return old;
    }
    
    protected Object add( Object key, Object value )
    {
    	int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % table.length;
        
        // At the threshold the table grows, then put starts over so the index is computed against
        // the new capacity.
        if( count >= threshold ){
        	
            // Rehash the table if the threshold is exceeded
            rehash();
            return put(key, value);
        }
        
        // Creates the new entry.
        ECHashtableEntry e = new ECHashtableEntry();
        e.hash = hash;
        e.key = key;
        e.value = value;
        
        return add( e, index );
    }
    
    /**
     * The entry is pushed onto the front of the bucket and counted; this is also how compact
     * refills its table.
     */
    private Object add( ECHashtableEntry e, int index )
    {	
        e.next = table[ index ];
        table[index] = e;
        count++;
            
        return null;
    }

    /**
     * Removes the key (and its corresponding value) from this
     * hashtable. This method does nothing if the key is not in the hashtable.
     *
     * @param   key   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this hashtable,
     *          or <code>null</code> if the key did not have a mapping.
     */
    public synchronized Object remove(Object key)
    {
        if( needClone ){cloneTable();}
    	
        ECHashtableEntry[] tab = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        
        // Holds the entries ahead of the match so they can be copied. A bucket never holds more
        // than count entries, so the size is enough.
        ECHashtableEntry[] q = new ECHashtableEntry[ count ];

        int i = 0;
        for( ECHashtableEntry e = tab[ index ];
             e != null; i++ , e = e.next){
        	
        	q[ i ] = e;
            
            if ((e.hash == hash) && e.key.equals(key)) {
            	
            	// Entries before the match are copied and relinked instead of being unlinked in
            	// place, because the original chain may be shared with a clone.
            	for( int j = 0; j < i; j++ ){
            		
            		q[ j ] = (ECHashtableEntry)q[ j ].clone();
            		
            		if( j == 0 ){
            			tab[index] = q[ j ];
            		} else {
            			q[ (j-1) ].next = q[ j ];
            		}
            	}
            	
            	// The entry after the match is linked behind the last copy, or becomes the bucket
            	// head if the match was first. That tail stays shared.
            	if (i == 0) {
            		tab[index] = e.next;
            	} else {
            		q[ (i-1) ].next = e.next;
            	}
            	count--;
            	return e.value;
            }
        }
        return null;
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public synchronized void clear(){

        // Without the copy, nulling the buckets would also empty every clone sharing the array.
        if( needClone ){cloneTable();}
    	
        ECHashtableEntry tab[] = table;
        for (int index = tab.length; --index >= 0;) {
            tab[index] = null;
        }

        count = 0;
    }
    
    /**
     * Creates a shallow copy of this hashtable. All the structure of the
     * hashtable itself is copied, but the keys and values are not cloned.
     *
     * NOTE: The clone is not a separate cloned copy of the internal
     * 		 ECHashtableEntries but a pointer to the base map which
     *       is cloned when the base or any clone is modified.
     *       <p>
     *       Since clones are lazy, at this time you have a clone
     *       that uses less memory than a normal hashtable clone
     *       and does not take effect until either is changed.
     *
     * @return  a clone of the hashtable.
     */
    public synchronized Object clone(){

	EasyCloneHashtable ech = null;
	// The inherited clone copies the fields, including count, threshold and loadFactor.
	ech = (EasyCloneHashtable)super.clone();// be lazy...

	// When this is non-empty, both tables point to the same bucket array and both are marked to
	// copy it before their next change.
	if( table.length > 0 ){
		
		ech.table = this.table;// don't copy the map 
        ech.needClone = true;  // make them flag to clone
        this.needClone = true; //
	
	} else {// reproduce the empty table (should never be zero)
		
		ech.table = new ECHashtableEntry[ table.length ];
	
		for( int i = table.length; i-- > 0 ; ){
		
			ech.table[ i ] = this.table[ i ];
		}
	}
	
	return ech;
    }

	/**
	 * Copies only the bucket array, one bucket head at a time; the entry chains stay shared until
	 * a remove or rehash copies the entries it touches.
	 */
	void cloneTable()
	{
		ECHashtableEntry[] t  = new ECHashtableEntry[ table.length ];

		for( int i = table.length; i-- > 0; ){
			
			t[ i ] = this.table[ i ];
		}
		table = t;
		needClone = false;
	}
	
    /**
     * Returns a rather long string representation of this hashtable.
     *
     * Override - the default implementation leaves out some key info.
     *            The key may or may not be the type object.
     */
    public synchronized String toString() 
    {
        // Key and value enumerations run in the same bucket order, so the i-th key pairs with the
        // i-th value.
        int max = size() - 1;
        StringBuilder sb = new StringBuilder();
        Enumeration k = keys();
        Enumeration e = elements();
        
        sb.append("{");

        for (int i = 0; i <= max; i++) {
        	
        	String s1 = k.nextElement().toString();
        	String s2 = e.nextElement().toString();
        	sb.append( s1+"="+s2 );
        	if (i < max)
        		sb.append(", ");
        }
        sb.append("}");
        return sb.toString();
    }
    
    //----------------------------------------------------------------------------
    // Use these methods to help provide for serialization across versions.
    
    /**
     * Save the state of the <code>EasyCloneHashtable</code> to a stream (i.e., serialize it).
     *
     * @serialData The <i>capacity</i> of the
     * 		   ECHashtable (the length of the
     * 		   bucket array) is emitted (int), followed by the
     * 		   <i>size</i> of the ECHashtable (the number of
     * 		   key-value mappings), followed by the key (Object)
     * 		   and value (Object) for each key-value mapping
     * 		   represented by the ECHashtable
     *
     */
    private synchronized void writeObject(java.io.ObjectOutputStream s)
	throws IOException
    {
	// Write out the threshold and loadfactor
	s.defaultWriteObject();

	// Write out length, count of elements and then the keys and vals
	s.writeInt(table.length);
	// The count written must equal the number of key and value pairs below, because readObject
	// reads exactly that many.
	s.writeInt(count);
	for (int index = table.length-1; index >= 0; index--) {
	    ECHashtableEntry entry = table[index];
	    
	    while (entry != null) {
		s.writeObject(entry.key);
		s.writeObject(entry.value);
		entry = entry.next;
	    }
	}
    }

    private void readObject(java.io.ObjectInputStream s)
	throws IOException, ClassNotFoundException
    {
	// Read in the threshold and loadfactor
	s.defaultReadObject();

	// Read the original length of the array and number of elements
	int origlength = s.readInt();
	// The count read here sets how many key and value pairs follow in the stream.
	int elements = s.readInt();

	// Compute new size with a bit of room 5% to grow but
	// no larger than the original size.  Make the length
	// odd if it's large enough, this helps distribute the entries.
	// Guard against the length ending up zero, that's not valid.
	int length = (int)(elements * loadFactor) + (elements / 20) + 3;
	// For 100 entries at load factor 1.0 the length is 100+5+3=108, made odd as 107, then capped
	// at the original capacity.
	if (length > elements && (length & 1) == 0)
	    length--;
	if (origlength > 0 && length > origlength)
	    length = origlength;
	    
	// Always at least 3 buckets, so later index math cannot divide by zero.
	table = new ECHashtableEntry[length];
	count = 0;

	// Read the number of elements and then all the key/value objects
	for (; elements > 0; elements--) {
	    Object key = s.readObject();
	    Object value = s.readObject();
	    // synch could be eliminated for performance
	    put(key, value);
	}
    }

}	// EasyCloneHashtable class
