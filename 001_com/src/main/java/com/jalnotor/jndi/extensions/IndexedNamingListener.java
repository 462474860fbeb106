package com.jalnotor.jndi.extensions;

import javax.naming.event.NamingListener;

/**
 * A naming listener tied to one attribute name and value, so events can be matched on that pair.
 */
public interface IndexedNamingListener extends NamingListener {
	/*
	 * Returns the name of the indexed attribute.
	 */
	String getIndexedAttributeName();
	/*
	 * Returns the value of the indexed attribute.
	 */
	Object getIndexedAttributeValue();
}
