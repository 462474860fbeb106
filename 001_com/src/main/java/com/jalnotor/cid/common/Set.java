/*
 * A minimal set contract; add returns nothing, while remove reports success.
 */
package com.jalnotor.cid.common;

import java.util.Iterator;

public interface Set extends Cloneable
{
	int size();
	boolean isEmpty();
	boolean contains(Object o);
	Object clone();

	Iterator iterator();

	void add(Object o);
	boolean remove(Object o);
	void clear();
}
