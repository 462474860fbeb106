/*
 * On nice shutdown, pushes pending state to disk. It flushes all log spools, closes every
 * archivable file log sink, then flushes each configured replica context in turn. Each replica
 * flush runs on its own BlockingThread, and the shutdown thread waits on a semaphore until that
 * flush ends before moving on. Failures while closing logs or looking up a replica are ignored.
 * Failing to get the initial context throws ServiceException.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.cid.common.Lockable;
import com.jalnotor.cid.log.LogEventManager;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.replication.ReplicaContext;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.log.ArchivableFileSink;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.Semaphore;

import javax.naming.Context;
import javax.naming.NamingException;

public class FlusherService extends BaseService
                            implements SwitchedComponent
{
    private static final long serialVersionUID = -5004663534173262044L;
    
    /**
     * Names of replica contexts, looked up relative to the initial TFN context; setReplicas
     * replaces the whole list.
     */
    String[] replicas= {
            ".../_ens",
            ".../_service/sco/tta/config",
            ".../_service/sco/tta/views"
    };

    /**
     * Milliseconds each flush thread waits after releasing the semaphore, since wait takes
     * milliseconds.
     */
    int blockingTimeout = 30000 ;
   
    public String[] getReplicas()
    {
        return replicas;
    }

    public void setReplicas(String[] replicas)
    {
        this.replicas = replicas;
    }
    
    public int getBlockingTimeout()
    {
        return blockingTimeout;
    }

    public void setBlockingTimeout(int blockingTimeout)
    {
        this.blockingTimeout = blockingTimeout;
    }

	public void shutdownNicely() throws ServiceException
	{   
	    // First flush all the log spools, to ensure that they are all 
	    // on disk.
	    LogEventManager.getEventManager().flushAllLogs();
	    
	    // Next close all the log files
	    try
        {
	        
	        // Sinks other than ArchivableFileSink stay open, and an IOException from one close is
	        // skipped so the rest still get closed.
	        Enumeration logListeners = 
	                ServerPolicy.getServerPolicy().getLogManager().
	                        getLogListeners();
	        while (logListeners.hasMoreElements())
	        {
	            Object next = logListeners.nextElement();
	            if (next instanceof ArchivableFileSink)
	            {
	                try
                    {
	                    ((ArchivableFileSink)next).close();
                    }
	                catch (IOException e){}
	            }
	        }
        }
	    
	    catch (NamingException e1) {}
	    catch (ConfigException e1) {}
	    catch (IOException e1) {}

	    
	    Context initialCtx;
	    try
        {
	        initialCtx = ServerPolicy.getServerPolicy().getInitialTFNContext();
        } 
	    catch (Exception e)
	    {
	        // Without this context no replica can be looked up, so shutdown fails here, after the
	        // logs are already closed.
	        throw new ServiceException(
	                "Couldn't get an initial TFN context");
        }
		
		for (int i = 0; i < replicas.length; i++)
		{
		    try
            {
		        final ReplicaContext replicaCtx =
		            (ReplicaContext)initialCtx.lookup(replicas[i]);
		        String nameSpaceID = replicaCtx.getNameSpaceID();
		        // A fair semaphore with no permits, so the acquire below blocks until the flush
		        // task releases and replicas flush one at a time.
		        final Semaphore sem = new Semaphore(0, true);
                Runnable flushTask = new Runnable()
                {
                    @Override
                    public synchronized void run()
	                {
                        try
	                    {
	                        replicaCtx.flush();
	                    }
	                    catch (NamingException e1)
	                    {
	                        e1.printStackTrace();
	                    }
                        finally {sem.release();}
                        // Run is synchronized, so waiting on the task's own monitor is legal;
                        // nothing in this class notifies it, so the thread lingers up to
                        // blockingTimeout ms after the flush.
                        try
                        {
                            wait(blockingTimeout);
                        }
                        catch (InterruptedException ie){}
	                }
	            };
	            // A null lockable makes the thread call the task directly.
	            new BlockingThread(
	                    "Block for " + nameSpaceID,
	                    null,
	                    flushTask).start();
	            try
	            {
	                // An interrupt here is swallowed and the loop moves on to the next replica
	                // without waiting for the flush.
	                sem.acquire();
	            }
	            catch (InterruptedException e){}
            }
		    catch (NamingException e2) {}
		}
	}

    public boolean isEnabled()
    {
        return true ;
    }


    /**
     * A thread that runs its task under the given lock, or directly if
     * there is no lock.
     */
    static class BlockingThread extends Thread
    {   
        Lockable lockable ;
        Runnable runnable ;

        public BlockingThread(String name, Lockable lockable, Runnable r)
        {
            super(name);
            this.lockable = lockable;
            runnable = r;
        }
        
        public void run()
        {
            if (lockable != null) lockable.runWithLock(runnable) ;
            else runnable.run();
        }
    }
}
