package com.jalnotor.tta.server.replication;

import java.util.concurrent.Semaphore;

import javax.naming.NamingException;

/**
* Interface to a queue whose contents are to be propagated
* using a Synchroniser object.
*/
public interface FlushableQueue {

    /**
     * Pushes the queued contents on; a naming failure during propagation reaches the caller.
     */
    public void flush() throws NamingException;

    public void cancel();

    public int size();

    public void setSemaphore(Semaphore semaphore);

    public void stopQueue();

}
