package com.jalnotor.tta.server.replication;

import java.util.concurrent.Semaphore;

import javax.naming.NamingException;

/**
 * A <code>DeltaWriter</code> is a generic class reading
 * Delta changes from a queue and replicating them to one or
 * more replicas. To generate Delta changes is the responsibility
 * of the controller.
 */
public class DeltaWriter
    implements Runnable
{

    FlushableQueue queue;

    /**
     * Instansiates a Delta writer providing it with a Queue that can hold
     * delta changes.
     */
    public DeltaWriter(FlushableQueue q)
    {
        queue = q;
    }


    /**
     * Repeatedly flushes any epoch messages from the queue.
     */
    public void run()
    {
        // Use a fair semaphore.
        Semaphore sem = new Semaphore(1, true);

        queue.setSemaphore(sem);
        while (true)
        {

            // Wait for a delta to be signalled
            try
            {
                // On interrupt the thread goes on to flush without a permit; the interrupt status
                // is not restored.
                sem.acquire();
            }
            catch (InterruptedException e)
            {
                // This should never happen, but there is not very much
                // we can do about it anyway.
            }

            // We've been signalled - process as much as we can handle
            try
            {
                queue.flush();
            }
            catch (StoppedQueueException sqe) 
            {
              // The queue has been stopped, exit the writer thread
              return;
            }
            catch (NamingException e)
            {
                // Ignore the failure and wait for the next signal
            }

        }
    }
}
