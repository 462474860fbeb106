/*
 * Keeps added objects referenced from a daemon thread's runnable; the first add starts the thread,
 * and it is released when the list empties.
 */
package com.jalnotor.cid.common;

public class Persistence
{
	private static PersistentRunnable r = null;
	private static final String THREAD_NAME = "Persistence Thread";

	public static synchronized void add(Object o)
	{
		remove(o);

		if (r == null)  {
			r = new PersistentRunnable(new Persistence());

			Thread t = new Thread(r, THREAD_NAME);

			t.setDaemon(true);
			t.start();
		}

		r.objects.addElement(o);
	}

	public static synchronized boolean remove(Object o)
	{
		if (r == null || r.objects.isEmpty())
			return false;

		boolean removed = false;

		for (int i = r.objects.size() - 1 ; i >= 0 ; i--)  {
			if (r.objects.elementAt(i) == o)  {
				r.objects.removeElementAt(i);
				removed = true;
				break;
			}
		}

		if (r.objects.isEmpty())  {
			// Waking the waiting run lets that thread end; clearing r makes the next add start a
			// new one.
			synchronized(r)  {
				r.notify();
				r = null;
			}
		}

		return removed;
	}

	private Persistence() {}
}
