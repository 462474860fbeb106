/*
 * Reports an array size above the licensed size. Note that the constructor takes size first, then
 * licensed.
 */
package com.jalnotor.tta.server.replication;

import javax.naming.NamingException;

public class ArraySizeExceedsLicenseException extends NamingException {

	int licensed;

	int size;

	public ArraySizeExceedsLicenseException(int size, int licensed) {
		this.licensed = licensed;
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public int getLicensed() {
		return licensed;
	}
}
