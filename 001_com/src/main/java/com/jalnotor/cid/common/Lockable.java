package com.jalnotor.cid.common;

/**
 * This interface specifies the interface implemented by classes
 * that support locking for synchronization.
 */
public interface Lockable
{
/**
 * This method allows an object that controls locking to check if the thread
 * already holds the appropriate locks.  If not, it can obtain the locks
 * and then runs the given Runnable.
 * <p>
 * Holding multiple locks by nesting calls to runWithLock may cause
 * deadlock, depending on the underlying lock implementations.
 */
void runWithLock(java.lang.Runnable threadRun);
}
