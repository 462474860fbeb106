package com.jalnotor.tta.server.server;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class TaskFactory
{
	private static final int DEFAULT_INITIAL_SIZE = 15;

	private static final String BAD_SIZE_EXCEPTION = "TaskFactory:numTasks <= 0";
	private static final String CLONE_FAIL_EXCEPTION = "getTask:Fail to clone the model";
	
	private TaskSet freeTasks;
	private TaskSet busyTasks;
	private CloneableTask model;
		
	/**
	 * Constructs a task factory with a reservoir of 15 initially allocated
	 * tasks.
	 * 
	 * @param task The task that defines what we're producing.
	 */
	public TaskFactory(CloneableTask task)
	{
		// Starts both sets with capacity 15, but creates no tasks up front; tasks are cloned only
		// as they are needed.
		this(task, DEFAULT_INITIAL_SIZE);
	} // TaskFactory()

	public TaskFactory(CloneableTask task, int initial)
	{
		// Exception conditions:
		// * Non-positive initial size or no model task.
		
		if (initial <= 0)
			throw new IllegalArgumentException(BAD_SIZE_EXCEPTION);
		if (task == null)
			throw new NullPointerException("model task is null");

		freeTasks = new TaskSet(initial);
		busyTasks = new TaskSet(initial);		
		model = task;
	} // TaskFactory()

	/**
	 * Gets a high-level summary of the number of free and busy items.  Calls
	 * toString(false), so the busy tasks are not listed.
	 */
	public String toString()
	{
		return toString(false);
	} // toString()
	
	/**
	 * Gets a list of the currently-set and active tasks
	 */
	public String toString(boolean traverse)
	{
		StringBuilder sb = new StringBuilder(" | ");

		sb.append("nonactive=");
		sb.append(freeTasks.size());	
		sb.append(" | active=");
		
		int size = busyTasks.size();
		sb.append(size);
		
		if (size > 0 && traverse)
		{
			sb.append(" ...lists=");
			
			Iterator i = busyTasks.iterator();
			while(i.hasNext())
			{
				sb.append('\n');
				sb.append( i.next().toString() );
			}
		} // if
		
		sb.append('\n');
		
		return sb.toString();
	} // toString()
	
	/**
	 * Gets a list of all of the items currently obtained from this factory.
	 */
	final public ITaskSet getActiveTasks() { return busyTasks; }

	/**
	 * Gets a list of all of the items not currently provided by this factory
	 * but available.
	 */
	final ITaskSet getNonActiveTasks() { return freeTasks; }

	/**
	 * Gets a Task, instantiating a new instance if needed.
	 */
	public Task getTask()
	{
		Task currentTask;
		
		if (freeTasks.isEmpty())
		{
			try
			{
				// A new clone of the model is made only when no returned task can be reused.
				currentTask = (Task)model.clone();
			}
			catch (CloneNotSupportedException e)
			{
				// very bad.  model is not cloneable!!
				throw new NoSuchElementException(CLONE_FAIL_EXCEPTION);
			}
		}
		else
		{
			// Reuses the oldest free task instead of cloning a new one.
			currentTask = freeTasks.removeTaskAt(0);
		} // if
			
		busyTasks.add(currentTask);
		
		return currentTask;
	} // getTask()
	
	public void returnTask(Task task)
	{
		// Tasks that this factory did not hand out, or already got back, are ignored, so a task is
		// never freed twice.
		if (busyTasks.remove(task)) freeTasks.add(task);
	} // returnTask()

	void clear()
	{
		freeTasks.clear();
		busyTasks.clear();
		
		//like kill the whole thing
		model = null;
	} // clear()

} // TaskFactory
