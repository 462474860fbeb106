/*
 * Declares one method, fromString, that takes a string.
 */
package com.jalnotor.cid.common;

public interface Stringable
{
	void fromString(String d);
}
