package com.jalnotor.tta.server.server;

import com.jalnotor.cid.common.ITask;

/**
 * Represents a task that runs on the TTA Server.  Does not extend
 * WorkerRunnable to avoid enabling reuse of the run() method information.
 * This is because ITaskCreator objects care if a Task has actually ended 
 * and we wouldn't want Task threads to be potentially recycled under these 
 * circumstances.
 */

public abstract class Task
implements ITask
{
	protected static final int STOPTYPE_NICE = 0x0;
	protected static final int STOPTYPE_IMMEDIATE = 0x1;
	
	private static int nextId = 0;

	protected ITaskCreator taskCreator;
	protected int id;
	
	protected Task(ITaskCreator parent)
	{
		super();
		taskCreator = parent;
		
		// Ids come from one synchronized static counter, so they are unique within the JVM until
		// the int wraps around.
		id = getNextId();
	} // Task()

	/**
	 * Builds default string info from objects.
	 */
	public String toString()
	{
		StringBuilder sb=new StringBuilder(getClass().getName());
		sb.append(" | ");
		sb.append("id#");
		sb.append(id);
		return sb.toString();
	} // toString()

	public final void setTaskCreator(ITaskCreator creator)
	{
		taskCreator = creator;
	} // setTaskCreator()

	public final int getId()
	{
		return id;
	} // getId()

	public final int hashCode()
	{
		// Identity depends only on id. equals compares it with the other object's hashCode, which
		// for a Task is its id.
		return id;
	} // hashCode()

	public final boolean equals(Object o)
	{
		if (o instanceof Task)
			return id == o.hashCode();

		return false;
	} // equals()
	
	public abstract void stop(int type);
	
	/**
	 * Part of the ITask interface.
	 */
	public final ITaskCreator getTaskCreator()
	{
		return taskCreator;
	} // getTaskCreator()
	
	/**
	 * Part of the ITask interface.
	 */
	public void catchException(Throwable e)
	{
		// Recovery is left to the creator; ServerTask ignores the watcher and handles any other
		// task as ended.
		taskCreator.exceptionRecovery(this,e);
	} // catchException()
	
	/**
	 * Redirects the call to runTask() and emits calls to the ITaskCreator
	 * object that created this object when it learns the thread has completed
	 * the task.
	 */
	public void run()
	{
		// taskEnded is skipped if runTask throws; in that case recovery has to come through
		// catchException.
		runTask();
		
		// When we finish successfully, reduce the tasks running.
		// Again, this permits the "server" to decide that it's done with us.
		taskCreator.taskEnded(this);
	} // run()

	
	/**
	 * Where the actual task work happens.  Common error handling might also happen
	 * here.
	 */
	protected abstract void runTask();
	
	protected static final synchronized int getNextId()
	{
		return nextId++;
	} // getNextId()

} // Task
