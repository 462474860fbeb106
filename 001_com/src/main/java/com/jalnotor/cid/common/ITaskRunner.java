package com.jalnotor.cid.common;

/**
 * This is the interface implemented by a virtual processor.  An application
 * provides a component that implements the ITaskRunner interface.
 */
public interface ITaskRunner
{

/**
 * These use java.lang.Thread's priority scale, where NORM_PRIORITY is also 5, and sit between its
 * MIN 1 and MAX 10.
 */
public static final int NORMAL_PRIORITY = 5;
public static final int LOW_PRIORITY = 3;
public static final int HIGH_PRIORITY = 7;

/**
 * Executes a task.
 * The runTask method executes each task.  Ordering, whether or not
 * some tasks (such as those called by the same thread) should be
 * executed atomically with respect to other tasks, is the responsibility of
 * the developer.
 * @param task the task
 * @param name A name associated with the task thread.
 * @param async If true, then the call to runTask should complete and not
 * attempt to wait for the task to complete.  If false, then the call to
 * runTask should wait for the completion of the task before returning control
 * to the calling thread.
 */

public void runTask(ITask task, String name, boolean async);

}
