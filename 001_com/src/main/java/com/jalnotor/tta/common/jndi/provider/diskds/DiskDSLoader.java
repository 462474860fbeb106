/*
 * Loads a directory tree into a DiskDSCache using several threads. load starts one reader thread
 * that walks the tree and queues every directory. It then starts threadCount workers that take
 * directories from the shared queue and load each into the cache and its indices. A worker exits
 * once the queue is empty and the reader has finished, and load waits on loadMonitor until every
 * worker has counted itself out of runningThreads.
 */
package com.jalnotor.tta.common.jndi.provider.diskds;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DiskDSLoader implements Runnable
{
    /**
     * Milliseconds a worker sleeps when the queue is empty but the reader is still listing.
     */
    private static final int WAIT_TIME = 200;
    private static final int DEFAULT_THREADS = 24;
    private static final String THREAD_NUMBER_PROP = "diskds.threads";
    private static final String LOADER_THREAD = "ENS loader ";
    private DiskDSCache cache;
    /**
     * volatile because the reader thread clears it while the workers read it to decide whether an
     * empty queue means they are done.
     */
    private volatile boolean populatingQueue;
    private int threadCount;
    /**
     * Set by load before the workers start, and decremented under loadMonitor as each worker
     * exits.
     */
    private int runningThreads;
    /**
     * Incremented only by the reader thread, which logs it once listing ends.
     */
    private int totalToLoad;
    private ConcurrentLinkedQueue<File> toLoad = new ConcurrentLinkedQueue<File>();
    private final Object loadMonitor = new Object();

    public DiskDSLoader(DiskDSCache cache)
    {
        this.cache = cache;
        try
        {
            // A missing or non-integer diskds.threads property falls back to 24 workers. A value
            // of 0 or less starts no workers, so load returns without waiting for anything to
            // load.
            threadCount = Integer.parseInt(System.getProperty(THREAD_NUMBER_PROP));
        }
        catch (Exception e)
        {
            threadCount = DEFAULT_THREADS;
        }
        DiskDSLogPolicy.POLICY.loaderThreads(threadCount);
    }
    
    public void load(File topLevel)
    {
        populatingQueue = true;
        startDirectorySearch(topLevel);
        // Set before any worker starts, so the wait loop below counts every worker.
        runningThreads = threadCount;

        // Start loading objects from disk
        for (int i=0;i<threadCount;i++) {
            String threadName = LOADER_THREAD + Integer.toString(i);
            new Thread(this, threadName).start();
        }
        // wait runs in a loop because each worker's notify wakes this thread once per exit;
        // interruptions are ignored.
        synchronized(loadMonitor) {
            while (runningThreads>0) {
                try {
                    loadMonitor.wait();
                } catch (InterruptedException e) { }
            }
        }
        DiskDSLogPolicy.POLICY.loadingComplete(cache.getTable().size());
        return;
    }

    //======================================================================
    // Specific to these threads
    //======================================================================
    
    /**
     * runs a loader thread.  Exceptions are caught and logged
     * to ensure the threads exit gracefully.
     */
    public void run()
    {
        boolean keepLoading = true;
        File file = null;
        try
        {
            try
            {
                while (keepLoading)
                {
                    file = toLoad.poll();
                    if (file != null)
                    {
                        loadData(file);
                    }
                    else
                    {
                        // An empty queue while populatingQueue is true means the reader may still
                        // add directories, so the worker sleeps and then polls again.
                        if (populatingQueue)
                        {
                            try
                            {
                                Thread.sleep(WAIT_TIME);
                            }
                            catch (Exception sleep)
                            {
                                // fine.
                            }
                        }
                        else
                        {
                            keepLoading = false;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                DiskDSLogPolicy.POLICY.reportLoadError(e, file.getAbsolutePath());
                DiskDSLogPolicy.POLICY.loadError(e, file.getAbsolutePath());
            }
        } finally {
            // Notify any waiting thread
            synchronized(loadMonitor) {
                // Runs in finally, so every worker exit, whether normal or by exception, is
                // counted and wakes load.
                runningThreads--;
                loadMonitor.notify();
            }
        }
    }

    private void startDirectorySearch(final File topLevel)
    {
        new Thread("ENS reader")
        {
            public void run()
            {
                DiskDSLogPolicy.POLICY.listStarted();
                try
                {
                    loadDirectories(topLevel);
                }
                catch (Exception e)
                {
                    DiskDSLogPolicy.POLICY.listError(e);
                    DiskDSLogPolicy.POLICY.reportListError(e);
                }
                // Cleared even after a listing error, so the workers drain the queue and then
                // stop.
                populatingQueue = false;
                DiskDSLogPolicy.POLICY.listComplete(totalToLoad);
            }
        }.start();
    }

    
    private void loadDirectories(File dir)
    {
        // Each directory is queued before its children are listed, so parents are offered ahead of
        // their subdirectories. Plain files are not queued, and a null listFiles result ends that
        // branch.
        toLoad.offer(dir);
        totalToLoad++;
        File[] files = dir.listFiles();
        if (files == null) return;
        
        for (File file : files)
        {
            if (file.isDirectory())
                loadDirectories(file);
        }
    }
    
    /**
     * On failure, the error is logged, the file's entry is removed from the cache, and the worker
     * moves on to the next directory.
     */
    private void loadData(File file)
    {
        try
        {
            DiskDSCacheObject obj = cache.lookup(file);
            obj.addToIndices(obj.getName(), obj.loadAttributes());
            obj.loadChildren();
        }
        catch (Exception e)
        {
            DiskDSLogPolicy.POLICY.loadError(e, file.getAbsolutePath());
            DiskDSLogPolicy.POLICY.reportLoadError(e, file.getAbsolutePath());
            cache.remove(file);
        }                               
    }
}
