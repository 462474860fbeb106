package com.jalnotor.tta.server.array.failover;

import com.jalnotor.tta.common.asadutils.AttributedException;

import javax.naming.directory.Attributes;

/**
 * Exception thrown if the recovered primary cannot recover the array.
 */
public class PrimaryRecoveryDeniedException extends AttributedException
{

	/**
	 * Construct a <code>PrimaryRecoveryDeniedException</code> instance with a fixed
	 * detail message and an <code>Attributes</code> instance.
	 * @param attrs An <code>Attributes</code> instance.
	 */
	public PrimaryRecoveryDeniedException(Attributes attrs)
	{
		// The message is fixed; the cause detail is carried only by the attributes.
		super("Recovered primary cannot recover array.", attrs);
	}
	
	/**
	 * Method to return the <code>String</code> representation of this
	 * <code>Exception</code> instance also including the <code>toString</code>
	 * representation of <code>attributes</code>.
	 * @return <code>String</code> representation of the object.
	 */
	public String toString()
	{
		// The attributes are appended so the printed form shows the secondaries.
		return (super.toString() + ". Secondaries: " + attributes);
	}

}
