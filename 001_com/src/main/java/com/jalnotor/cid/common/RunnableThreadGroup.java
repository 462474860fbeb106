/*
 * A thread group that builds its own first thread inside itself, named after the group. start
 * launches that thread, whose run calls whatever Runnable is set at that moment, so setRunnable
 * before start changes what runs. A null Runnable makes the thread end at once.
 */
package com.jalnotor.cid.common;

public class RunnableThreadGroup extends ThreadGroup implements Runnable
{

	Thread initialThread;
	Runnable runnable;
	
	public RunnableThreadGroup (String threadGroupName)
	{
		this(threadGroupName, (Runnable)null);
	}
	 
	public RunnableThreadGroup (String threadGroupName, Runnable runnable)
	{
		super(threadGroupName);
		init(runnable);
	}

	public RunnableThreadGroup (ThreadGroup parentThreadGroup, String threadGroupName)
	{
		this(parentThreadGroup, threadGroupName, (Runnable)null);
	}
	 
	public RunnableThreadGroup (ThreadGroup parentThreadGroup, String threadGroupName, Runnable runnable)
	{
		super(parentThreadGroup, threadGroupName);
		init(runnable);
	}

	void init(Runnable runnable)
	{
		this.runnable = runnable;
		// The group is both the new thread's group and its target, so run below executes in a
		// thread belonging to this group.
		this.initialThread = new Thread(this, this, this.getName());
	}

	public final void start()
	{
		this.getInitialThread().start();
	}
	
	public final Thread getInitialThread()
	{
		return (this.initialThread);
	}

	public Runnable getRunnable()
	{
		return (this.runnable);
	}

	public void setRunnable(Runnable runnable)
	{
		this.runnable = runnable;
	}
	
	@Override
	public void run()
	{
		if (this.runnable != null) this.runnable.run();
	}

}
