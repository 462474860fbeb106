/*
 * Enumerates server names, all slaves first and then all masters, treating a null array as empty;
 * nextElement throws NoSuchElementException once both are exhausted.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class ServerEnum implements Enumeration  {
	String []slaves;
	String []masters;
	/**
	 * The indexes start at zero and only move forward, so an instance can be walked once.
	 */
	int slaveIndex;
	int masterIndex;
	
    ServerEnum ( String []slaves, String []masters) {
		this.slaves=(slaves==null ? new String[0] : slaves);
		this.masters=(masters==null ? new String[0] : masters);
    }
    

	public boolean hasMoreElements() {
		return (slaveIndex<slaves.length || masterIndex<masters.length);
	}

	public Object nextElement() {
		if (slaveIndex<slaves.length)
			return slaves[slaveIndex++];
		if (masterIndex<masters.length)
			return masters[masterIndex++];
		
		throw new NoSuchElementException();
	}


}
