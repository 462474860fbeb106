package com.jalnotor.tta.common.jndi.provider.diskds.index;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Each key maps either to a single IndexedObject or, once two or more objects share a value, to a
 * Vector of them. Every reader must handle both shapes.
 */
public class SimpleAttributeIndex implements AttributeIndex, Serializable {

    private static final long serialVersionUID = -4696414474080723035L;

    Hashtable valuesToObjects = new Hashtable();

    protected int totalSize() {
        return size;
    }
    /**
     * Counts index entries, meaning distinct (value, object) pairs, not keys. It is kept by add()
     * and remove() and seeds the enumeration estimates.
     */
    int size;

    // Add

    public synchronized void add(Enumeration values, IndexedObject obj) {
        // In this index we do not distinguish between presence and
        // equality, so we just index both the same.

        size += add(valuesToObjects, values, obj);
    }

    protected int add(Dictionary set, Enumeration values, IndexedObject obj) {
	// We already have the lock, so we never have to acquire a different lock
	// and risk a possible deadlock.

	int size;
	// An empty enumeration adds nothing and returns 0.
	for (size=0; values.hasMoreElements(); ) {
	    size += addOne(set, values.nextElement(), obj);
	}

	return size;
    }

    protected int addOne(Dictionary set, Object value, IndexedObject obj) {
	// put() replaces the old entry at once. The branches below restore or merge it, so the
	// returned count only rises for a pair that was new.
	Object targ = set.put(value, obj);
	if (targ == null) {
	    return 1;
	} else if (targ == obj) {
	    return 0;
	} else if (targ instanceof Vector) {
	    // collision
	    Vector hits = (Vector)targ;
	    int size = 0;
	    // Adding the same object to a value twice does not bump size and does not duplicate it in
	    // the Vector.
	    if (!hits.contains(obj)) {
		hits.addElement(obj);
		size++;
	    }
	    // put this vector back in the hashtable, since put() above
	    // replaced it with obj
	    set.put(value, hits);
	    return size;
	} else {
	    // This is the second distinct object for a value, so it is promoted from a single entry to
	    // a Vector holding both.
	    Vector hits = new Vector();
	    hits.addElement(targ);
	    hits.addElement(obj);
	    set.put(value, hits); // replace previous entry in hash table
	    return 1;
	}
    }

    // Remove 

    public synchronized void remove(Enumeration values, IndexedObject obj) {
        // In this index we do not distinguish between presence and
        // equality, so we just remove both kinds of index entry

        size -= remove(valuesToObjects, values, obj);
    }

    protected int remove(Dictionary set, Enumeration values, IndexedObject obj) {
	// We already have the lock, so we never have to acquire a different lock
	// and risk a possible deadlock.

	int size = 0;
	while (values.hasMoreElements()) {
	    Object value = values.nextElement();
	    size+= removeOne(set, value, obj);
	}
	return size;
    }

    protected int removeOne(Dictionary set, Object value, IndexedObject obj) {
	// The entry is taken out first and put back below unless it becomes empty, so keys with no
	// objects never stay in the table.
	Object targ = set.remove(value);
	if (targ == null) {
	    return 0;
	} else if (targ == obj) {
	    return 1;
	} else if (targ instanceof Vector) {
	    Vector hits = (Vector) targ;
	    int size = 0;
	    if (hits.removeElement(obj)) {
		size++;
	    }
	    // A Vector left holding one element stays a Vector and is not collapsed back to a single
	    // entry. Readers must keep accepting a one-element Vector.
	    if (hits.size() > 0) {
		set.put(value, hits);
	    }
	    return size;
	} else {
	    // Found something but not the right thing.
	    set.put(value, targ);
	    return 0;
	}
    }

    // Search by presence

    public synchronized IndexEnumeration getPresenceIndex() {
	final Enumeration enm = valuesToObjects.elements();
	return new IndexEnumeration() {
		Enumeration sub		= null;
		// The estimate counts pairs, so a Vector key counts once per element. It is only accurate
		// if the index is not changed while the enumeration is in use.
		int	    remaining	= totalSize();

		public int estimatedNumberRemaining() { return remaining; }

		public boolean hasMoreElements() {
		    return enm.hasMoreElements() || (sub != null && sub.hasMoreElements());
		}

		public Object nextElement() {
		    if (sub != null && sub.hasMoreElements()) {
			remaining--;
			return sub.nextElement();
		    } else {
			Object val = enm.nextElement();
			if (val instanceof Vector) {
			    sub = ((Vector) val).elements();
			    // This recurses to take the first element of the new Vector. It relies on stored
			    // Vectors never being empty, which removeOne ensures.
			    return nextElement();
			} else {
			    sub = null;
			    remaining--;
			    return val;
			}
		    }
		}
	    };
    }

    // Search by equality

    public synchronized IndexEnumeration getEqualityIndex(Object value) {
	return getDirectIndex(valuesToObjects, value);
    }

    public boolean contains(Object value) {
	return valuesToObjects.containsKey(value);
    }

    /**
     * This is not synchronized itself. getEqualityIndex holds the lock only while the enumerator
     * is built, not while it is iterated.
     */
    protected IndexEnumeration getDirectIndex(Dictionary set, Object value) {
	final Object val = set.get(value);
	if (val == null) {
	    // Empty
	    return 
		new IndexEnumeration() {
		    public int estimatedNumberRemaining() { return 0; }
		    public boolean hasMoreElements() { return false; }
		    public Object nextElement() { throw new NoSuchElementException(); }
		};
	} else if (val instanceof Vector) {
	    // Multiple elements
	    return 
		new IndexEnumeration() {
		    Enumeration enm	= ((Vector) val).elements();
		    // The count is taken when the enumeration is created. Later changes to the Vector are
		    // not reflected in it.
		    int		remaining = ((Vector) val).size();
		    public int estimatedNumberRemaining() { return remaining; }
		    public boolean hasMoreElements() { return enm.hasMoreElements(); }
		    public Object nextElement() {
			remaining--;
			return enm.nextElement();
		    }
		};
	} else {
	    // Single element
	    return 
		new IndexEnumeration() {
		    int remaining = 1;
		    public int estimatedNumberRemaining() { return remaining; }
		    public boolean hasMoreElements() { return (remaining > 0); }
		    public Object nextElement() {
			if (remaining > 0) {
			    remaining--;
			    return val;
			} else {
			    throw new NoSuchElementException();
			}
		    }
		};
	}
    }

    // Search by approximation

    public IndexEnumeration getApproximateIndex(Object value) {
	// we don't do anything fancy here
	return getPresenceIndex();
    }

    // Search by substring

    public synchronized IndexEnumeration getSubstringIndex (
		final String target, 
		final int kind) {

	// Keys are cast to String below, so substring search requires every indexed value to be a
	// String. Any other key type throws ClassCastException.
	Enumeration masterEnum = valuesToObjects.keys();
	String first = null;
	// kind: 0 = initial, 1 = any, -1 = final
	final boolean initialBehavior = (kind == 0);
	final boolean anyBehavior	= (kind == 1);
	final boolean finalBehavior	= (kind == -1);

	// Iterate through master index until an entry matches or we run out.
	// This is really brute force and slow!
	int i = totalSize();
	while (masterEnum.hasMoreElements()) {
	    String cand = (String)masterEnum.nextElement();
	    if (		(initialBehavior && cand.startsWith(target)) 
			    ||	(anyBehavior && cand.indexOf(target) >= 0)
			    ||	(finalBehavior && cand.endsWith(target)) ) {
		first = cand;
		break;
	    } else {
		// Skipped entries no longer count towards the estimate
		Object directObject = valuesToObjects.get(cand);
		if (directObject instanceof Vector) {
		    i -= ((Vector) directObject).size();
		} else {
		    i--;
		}
	    }
	}
	final String startKey	= first;
	final Enumeration enm	= masterEnum;
	// The enumerator continues the same key enumeration after the first match, so keys already
	// scanned are never revisited.
	final int initialEstimate = i;

	return 
	    new IndexEnumeration() {
		String		nextKey		= startKey;
		Enumeration	sub		= null;
		int		remaining	= initialEstimate;
		// Skipped keys and delivered objects both decrement the estimate, so it may go negative.
		// It is clamped to 0 here.
		public int	estimatedNumberRemaining() { return remaining < 0 ? 0 : remaining; }

		public boolean hasMoreElements() {
		    // A pending nextKey means a match has already been found and not yet consumed. This
		    // makes repeated calls idempotent.
		    if (nextKey != null || (sub != null && sub.hasMoreElements())) {
			return true;
		    } else {
			while (enm.hasMoreElements()) {
			    nextKey = (String) enm.nextElement();
			    if (		(initialBehavior && nextKey.startsWith(target))
					    ||	(anyBehavior && nextKey.indexOf(target) >= 0)
					    ||	(finalBehavior && nextKey.endsWith(target)) ) {
				return true;
			    }
			    Object directObject = valuesToObjects.get(nextKey);
			    if (directObject instanceof Vector) {
				remaining -= ((Vector) directObject).size();
			    } else {
				remaining--;
			    }
			}
			// if we fall out of the loop we are done.
			nextKey = null;
			return false;
		    }
		}

		public Object nextElement() {
		    if (sub != null && sub.hasMoreElements()) {
			remaining--;
			return sub.nextElement();
		    } else if (hasMoreElements()) {
			// hasMoreElements() has left the next matching key
			// in nextKey.

			// Fetch object for this key
			Object val = valuesToObjects.get(nextKey);
			// Clearing nextKey makes the next hasMoreElements() call scan forward again.
			nextKey = null; // so hasMoreElements will do its tricks
			sub=null; // just in case
			// The key was matched earlier but removed since, for example by remove() between
			// calls. Skipping it avoids returning null.
			if (val == null) {
			    // Probably something has been removed. Skip it.
			    return nextElement();
			} else if (val instanceof Vector) {
			    sub = ((Vector) val).elements();
			    return nextElement();
			} else {
			    remaining--;
			    return val;
			}
		    } else {
			// Should not be allowed
			remaining = 0;
			throw new NoSuchElementException();
		    }
		}
	    };
    }

    public synchronized String toString() {
	StringBuilder buf = new StringBuilder();
	Enumeration en = sortedKeys(valuesToObjects);
	while (en.hasMoreElements()) {
	    Object key = en.nextElement();
	    buf.append(key).append(":");
	    Object val = valuesToObjects.get(key);
	    if (val instanceof Vector) {
		Vector v = (Vector) val;
		for (int i = 0; i < v.size(); i++) {
		    IndexedObject ob = ((IndexedObject) v.elementAt(i));
		    buf.append(" ").append(ob.getName());
		}
	    } else {
		// Any value that is not a Vector is assumed to be an IndexedObject.
		IndexedObject ob = ((IndexedObject) val);
		buf.append(" ").append(ob.getName());
	    }
	    buf.append("\n");
	}
	return buf.toString();
    }
	    
    /**
     * This returns keys in Hashtable order, which is unsorted. Subclasses can override it to give
     * toString a stable order.
     */
    protected Enumeration sortedKeys(Hashtable h) {
	return h.keys();
    }
}
