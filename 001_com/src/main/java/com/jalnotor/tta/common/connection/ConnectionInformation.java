package com.jalnotor.tta.common.connection;

/**
 * Describes a TTA connection.
 * Contains various properties of the connection, such as address/port information.
 *
 */
public abstract class ConnectionInformation
	implements IConnectionInformation
{

	// static definitions
	// ------------------
	private static long nextId = 0;
	
	/**
	 * Synchronized so that two instances created at once never get the same id. Ids start at 0.
	 */
	protected static final synchronized long getNextId()
	{
		long result = nextId;
		++nextId;
		return result;
	}	
	
	// instance members
	// ----------------
	// downgraded flag
	// ---------------
	protected boolean downgradedFlag;
	
	// connection Id
	// -------------
	protected long id;
		
	// constructors/initialisers
	// =========================
	/**
	 * Creates an instance of ConnectionInformation with the next unique id.
	 */
	protected ConnectionInformation()
	{
		// Each instance takes the next process-wide id, so ids are unique only within this JVM
		// run.
		id = getNextId();
	}
	
	// public methods
	// ==============
	/* (non-Javadoc)
	 * @see com.jalnotor.tta.common.connection.IConnectionInformation#getId()
	 */
	public final long getId()
	{
		return id;
	}
	
	/* (non-Javadoc)
	 * @see com.jalnotor.tta.common.connection.IConnectionInformation#setDowngraded(boolean)
	 */
	public void setDowngraded(boolean inDowngraded)
	{
		downgradedFlag = inDowngraded;
	}

	/* (non-Javadoc)
	 * @see com.jalnotor.tta.common.connection.IConnectionInformation#isDowngraded()
	 */
	public boolean isDowngraded()
	{
		return downgradedFlag;
	}

}
