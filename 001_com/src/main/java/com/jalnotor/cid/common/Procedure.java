/*
 * A no-argument task that returns an Object and may throw.
 */
package com.jalnotor.cid.common;

public interface Procedure
{
	public abstract Object execute() throws Exception;
}
