/*
 * Checked exception carrying an optional message string to callers.
 */
package com.jalnotor.cid.genstruct;

public class AliasNotSetException extends Exception 
{

	public AliasNotSetException()
	{
		super();
	}
	
	public AliasNotSetException(String name)
	{
		super(name);		
	}
}
