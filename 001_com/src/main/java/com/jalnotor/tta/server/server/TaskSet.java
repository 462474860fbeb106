/*
 * Array-backed set of Task objects with typed access by position and by task id.
 */
package com.jalnotor.tta.server.server;

import com.jalnotor.cid.common.ArraySet;

public class TaskSet
extends ArraySet
implements ITaskSet
{
	public TaskSet(int maxSize)
	{
		// Uses the size as both the initial capacity and the growth increment.
		this(maxSize,maxSize);
	} // TaskSet()

	public TaskSet(int initialCapacity, int incrementCapacity)
	{
		super(initialCapacity,incrementCapacity);
	} // TaskSet()

	public Task getTaskById(int id)
	{
		// Linear scan of the used slots that returns the first match, or null when no task has
		// that id.
		for (int size = this.size(), i = 0; i < size; i++)
		{
			if (((Task)objectsSet[i]).getId() == id)
				return (Task)objectsSet[i];
		} // for

		return null;
	} // getTaskById()

	public Task getTaskAt(int i)
	{
		return (Task)super.getAt(i);
	} // getTaskAt()

	public Task removeTaskAt(int i)
	{
		return (Task)removeAt(i);
	} // removeTaskAt()
} // TaskSet
