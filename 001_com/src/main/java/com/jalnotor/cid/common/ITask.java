package com.jalnotor.cid.common;

/**
 * This is the interface used to define a task that is executed by a
 * virtual processor.
 */
public interface ITask extends java.lang.Runnable
{

/**
 * if an unchecked exception is thrown while the task runs, then
 * catchException is called. If there are issues you want to catch,
 * then this is the place to do it.
 */
public void catchException(Throwable t);

}
