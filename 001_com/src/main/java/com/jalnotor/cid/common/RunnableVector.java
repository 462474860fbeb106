/*
 * A Vector of Runnable or Procedure items that runs each in index order, through either run or
 * execute. Both loop over a clone, so items added or removed meanwhile only affect later passes.
 * An item that is neither type fails with ClassCastException.
 */
package com.jalnotor.cid.common;

import java.util.Vector;

public class RunnableVector extends Vector implements Runnable, Procedure
{
	public RunnableVector()
	{
		super();
	}
	public RunnableVector(int initialCapacity)
	{
		super(initialCapacity);
	}
	public RunnableVector(int initialCapacity, int capacityIncrement)
	{
		super(initialCapacity,capacityIncrement);
	}
	public void run()
	{
		Vector v = (Vector) clone();
		for (int i = 0 ; i < v.size() ; i++)
		{
			Object o = v.elementAt(i);
			if (o instanceof Runnable)
			{
				((Runnable) o).run();
			}
			else
			{
				try
				{
					((Procedure) o).execute();
				}
				catch (RuntimeException e)
				{
					// RuntimeException is rethrown here, since the next catch would otherwise
					// swallow it along with checked exceptions.
					throw (e);
				}
				catch (Exception e)
				{
					// Checked exceptions are ignored
				}
			}
		}
	}
	public Object execute() throws Exception
	{
		Vector v = (Vector) clone();
		for (int i = 0 ; i < v.size() ; i++)
		{
			Object o = v.elementAt(i);
			if (o instanceof Runnable)
			{
				((Runnable) o).run();
			}
			else
			{
				((Procedure) o).execute();
			}
		}
		return null;
	}
}
