package com.jalnotor.cid.common;

import java.util.Vector;

/* Runnable for the Persistence thread.
 *
 *  Holds the objects registered with Persistence and waits until
 *  Persistence notifies it once no objects remain.
 */

class PersistentRunnable implements Runnable
{
	Vector objects = new Vector();

	PersistentRunnable(Persistence p) {}

    /**
     * Holds its monitor only while waiting, and returns, ending the thread, on notify or
     * interrupt.
     */
    public synchronized void run()
	{
		try  {
			wait();
		}

		catch (InterruptedException e) {}
	}
}
