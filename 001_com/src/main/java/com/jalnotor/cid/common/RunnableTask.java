package com.jalnotor.cid.common;

public abstract class RunnableTask implements ITask
{
	
	public RunnableTask()
	{
	}

	public void catchException(Throwable tax)
	{
		// Override to handle exceptions; by default they are ignored
	}

}
