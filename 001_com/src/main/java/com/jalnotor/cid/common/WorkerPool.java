/*
 * Keeps a stack of idle daemon worker threads and gives each incoming task to one of them. runTask
 * takes a worker from readyWorkers, names it and hands it the task. The worker runs the task, then
 * pushes itself back onto the stack, unless more than maxFreeWorkers are already idle; in that
 * case its thread ends. A separate PoolDaemon thread is woken by getWorker when the idle count
 * falls below minFreeWorkers, and it creates numWorkersToCreate workers at a time, up to
 * maxWorkers. numThreadsActive is guarded by the pool's own monitor, and the stack is guarded by
 * its own.
 */
package com.jalnotor.cid.common;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.GeneralLogPolicy;

import java.util.NoSuchElementException;

/**
* This class pools worker threads to which you can assign tasks.
*/

public class WorkerPool implements ITaskRunner  {



    //The minimum number of workers threads you should always have
    public static final int MIN_WORKER = 10;

    //The maximum number of worker threads you should ever have
    public static final int MAX_WORKER = 100;

    //The number of worker threads to create when we run out
    public static final int NUM_WORKER_TO_CREATE = 4;

    /**
     * Workers live in workerGroup, a child of poolGroup, while the daemon lives directly in
     * poolGroup.
     */
    private ThreadGroup poolGroup;
    private ThreadGroup workerGroup;
    /**
     * Counts live workers, both idle and busy. createWorker raises it and the end of each worker's
     * run lowers it, both under the pool's monitor.
     */
    private int numThreadsActive;
    /**
     * Highest busy count seen so far, recorded in getWorker and including the worker about to be
     * handed out.
     */
    private int peakThreadsActive;

    private final PoolDaemon poolDaemon;
    //stack of idle workers ready to take a task
    private final WorkerList readyWorkers;
    /**
     * Suffix for worker thread names; the post-increment makes the first worker "#0".
     */
    private int lastWorkerNumber;
    private String poolName;

    protected int maxWorkers;
    protected int minFreeWorkers;
    protected int maxFreeWorkers;
    protected int numWorkersToCreate;

    //instantiate a worker pool with a set of starting and max workers
    public WorkerPool(int initialWorkers, int maxWorkers,
                      String poolName) {
        // Uses initialWorkers as the idle minimum and maxWorkers as the idle maximum. For example,
        // (5, 20, "io") keeps at least 5 idle, retires a worker only when more than 20 are idle,
        // and grows by 4 at a time.
        this(initialWorkers, maxWorkers, initialWorkers, maxWorkers,
             NUM_WORKER_TO_CREATE, poolName);
    }

    //instantiate a worker pool specifying all the options
    public WorkerPool( int initialWorkers, int maxWorkers,
                                       int minFreeWorkers, int maxFreeWorkers, int numWorkersToCreate,  String poolName) {

                this.maxWorkers = maxWorkers;
                this.minFreeWorkers = minFreeWorkers;
                this.maxFreeWorkers = maxFreeWorkers;
                this.numWorkersToCreate = numWorkersToCreate;
                this.poolName = poolName;
                this.poolGroup = new ThreadGroup("poolGroup "+poolName);
                this.workerGroup = new ThreadGroup(this.poolGroup, "workerGroup "+poolName);
                // Thread.MAX_PRIORITY is 10, so no thread in the worker group can rise above
                // priority 7.
                this.workerGroup.setMaxPriority(Thread.MAX_PRIORITY -3);
                // The stack's array has maxWorkers slots.
                this.readyWorkers = new WorkerList(maxWorkers);
                // Each worker's thread starts inside its constructor and is counted in
                // numThreadsActive before it is pushed.
                for (int i = 0; i < initialWorkers; i++){
                    this.readyWorkers.add(createWorker());
                }
                // Created last, so its first check sees the initial workers already on the stack;
                // it starts at once.
                this.poolDaemon = new PoolDaemon(poolGroup, poolName);
    }

    // see note for ITaskRunner.runTask
    @Override
    public final void runTask(ITask task, String threadName,boolean waitIfBusy)
    {
        // Can block, or throw NoSuchElementException, before any task is assigned.
        Worker worker = getWorker(waitIfBusy);
        if (threadName != null) {
          // The thread is renamed "<original name>:<threadName>" and reset to the original name
          // after the task.
          worker.setName(threadName);
        }
        // Wakes the worker waiting inside its run loop.
        worker.setTask(task);
    }

    //returns the number of currently active workers
    public int numWorkersActive() {
        // Live workers minus idle ones; for example, 12 live with 9 idle gives 3 busy.
        return this.numThreadsActive - this.readyWorkers.size();
    }

    public final void stopAllThreads() {
        // Ends the daemon's refill loop.
        this.poolDaemon.stopThread();
        // The workers are found as the child groups of workerGroup; enumerate returns how many it
        // actually filled, which bounds the loop.
        ThreadGroup[] theWorkers = new ThreadGroup[this.workerGroup.activeGroupCount()];
        int numActualWorkers = this.workerGroup.enumerate(theWorkers);
        for (int i = 0; i < numActualWorkers; i++) {
            ((Worker) theWorkers[i]).stopThread();
        }
        // Empties the idle stack; each stopped thread lowers numThreadsActive as it leaves run.
        this.readyWorkers.clear();
    }

    public final int getMinFreeWorkers() {
        return this.minFreeWorkers;
    }
    public final void setMinFreeWorkers(int numFreeWorkers) {
        this.minFreeWorkers = numFreeWorkers;
    }

    public final int getMaxFreeWorkers() {
        return this.maxFreeWorkers;
    }
    public final void setMaxFreeWorkers(int maxFreeWorkers) {
        this.maxFreeWorkers = maxFreeWorkers;
    }

    /**
     * One less than maxWorkers.
     */
    public final int getMaxTasks() {
        return this.maxWorkers-1;
    }

    public final int getNumWorkersToCreate() {
        return this.numWorkersToCreate;
    }
    public final void setNumWorkersToCreate(int numWorkersToCreate) {
        this.numWorkersToCreate = numWorkersToCreate;
    }


    private Worker createWorker() {
        // The thread starts inside the Worker constructor and at first waits for a task.
        Worker temp = new Worker(this.workerGroup,this.poolName+" Worker#"+lastWorkerNumber++);
        // The daemon and the constructor create workers while finishing workers decrement the
        // count, so every change is made under the pool's monitor.
        synchronized (this){
            this.numThreadsActive++;
        }
        return temp;
  }

    //if busy, wait for a worker to become available if previously
    //there was no worker ready.
    //return a ready worker
    private Worker getWorker(boolean waitIfBusy) {


        /*The poolDaemon only needs to be woken when the number of ready
         *workers has dropped below minFreeWorkers; otherwise it has nothing to do.
         */
        synchronized (this.poolDaemon) {
          // The daemon waits on its own monitor, so notify must be called while holding it.
          if (this.readyWorkers.size() < this.minFreeWorkers) {
            this.poolDaemon.notify();
          }
        }
        synchronized( this.readyWorkers ) {
            // The busy count plus the worker about to be taken.
            int t = numWorkersActive()+1;
            if (t > this.peakThreadsActive) {
              this.peakThreadsActive = t;
            }
            if (this.readyWorkers.size() > 0) {
                return this.readyWorkers.remove();
            } else {
                // Runs while holding the readyWorkers lock. remove waits on that same monitor,
                // which releases it, so returnWorker and the daemon can still push workers.
                return waitForWorker(waitIfBusy);
            }
        }
    }

    /**
     * Called by a worker once its task is done, so that worker can be handed out again.
     */
    private void returnWorker(Worker worker) {
        synchronized( this.readyWorkers ) {
                this.readyWorkers.add(worker);
        }
    }
    //synchronized around readyWorkers
    private Worker waitForWorker(boolean waitIfBusy)
    {
         // With waitIfBusy set, this blocks until a worker is pushed. Otherwise it throws; by then
         // getWorker has already woken the daemon if idle workers were below the minimum.
         if (waitIfBusy) {
             return this.readyWorkers.remove();
         } else {
          throw new NoSuchElementException(
                 "The maximum number of workers has been reached.");
         }
    }
    //This class represents a thread in the pool.  Tasks are assigned to one of
    //these.
    private class Worker extends RunnableThreadGroup {
        private Thread workerThread;
        /**
         * Cleared by stopThread under this worker's monitor; the loop exits on its next check.
         */
        boolean shouldRun = true;
        /**
         * Set by setTask and cleared after each run, so a null value means idle.
         */
        ITask task;
        /**
         * Base name that setName builds on and setName(null) restores.
         */
        private final String origName;

       Worker(ThreadGroup parentTG, String name) {
            super(parentTG, name);

            this.workerThread = super.getInitialThread();
            this.workerThread.setPriority(Thread.NORM_PRIORITY);
            this.origName = name;
            // As a daemon thread it does not keep the JVM alive.
            this.setDaemon(true);
            super.start();
        }

        @Override
        public void run() {
            try {
                // Fetched once per thread and reused for every failed task.
                LogEvent taskFailure = GeneralLogPolicy.POLICY.taskFailureEvent();
                while (this.shouldRun)
                {
                    // if we have a task to do,
                    if (this.task != null) {
                        try {
                            // Only Exception is caught here; any other Throwable leaves run
                            // through the finally block.
                            this.task.run();
                        } catch (Exception e) {
                            if ( taskFailure.test() ) {
                              taskFailure.log(GeneralLogPolicy.POLICY.
                                                    taskFailureMessage(e));
                            }
                        }
                        // Cleared before the worker is pushed back, so the next pass takes the
                        // waiting branch. If more than maxFreeWorkers are already idle, run then
                        // returns and the worker is never pushed back. For example, with a limit
                        // of 20 and 21 idle workers, this one ends.
                        this.task = null;

                        //AND if there are too many ready workers, die
                        if (readyWorkers.size() > maxFreeWorkers) {
                            //by returning from run(), we die
                            return;
                        }
                        //set the name for debugging
                        setName(null);
                        // Uses the same monitor as stopThread, so a worker stopped during its task
                        // is not pushed back onto a stack that stopAllThreads has cleared.
                        synchronized (this) {
                            if (!this.shouldRun) {
                                return;
                            }
                            returnWorker(this);
                        }
                    } else {
                        // setTask assigns the task and notifies under this monitor, so a task set
                        // before this check is seen and not missed. An interrupt just loops back
                        // to the checks.
                        synchronized (this) {
                            try {
                                if (this.task == null) {
                                    wait();
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            } finally {
                // Runs on every exit from run: retirement, stop, or an escaping throwable.
                synchronized (WorkerPool.this) {
                    WorkerPool.this.numThreadsActive--;
                }
            }
        }

        public void setName(String name) {
            if (name == null) {
                 this.workerThread.setName(this.origName);
            } else {
                 this.workerThread.setName(this.origName+":"+name);
            }
        }

        @Override
        public void uncaughtException(Thread thr, Throwable t) {

            // Acts only for this worker's own thread and not for ThreadDeath. It hands the failing
            // task to catchException, then always passes the failure to the superclass handler.
            if (thr == this.workerThread && !(t instanceof ThreadDeath)) {
                ITask savedTask = this.task;
                this.task = null;
                if (thr == this.workerThread) {
                    this.workerThread = null;
                }
                try {
                    if (savedTask != null) {
                        savedTask.catchException(t);
                    }
                } finally {
                    super.uncaughtException(thr, t);
                }
            } else {
                super.uncaughtException(thr, t);
            }
        }

        //set the task   - note synchronized so that will only be
        //one at a time
        synchronized void setTask(ITask task) {
            // Wakes the wait in run.
            this.task = task;
            notify();
        }

        synchronized void stopThread() {
            // An idle worker wakes and leaves its loop; a busy one leaves after its current task.
            this.shouldRun = false;
            notify();
        }
    }

    private class PoolDaemon extends Thread {
        private boolean shouldRun = true;

        PoolDaemon(ThreadGroup tg, String name) {
            super(tg, name+" poolDaemon");
            this.setDaemon(true);
            this.setPriority(Thread.NORM_PRIORITY);
            this.start();
        }

        @Override
        public void run() {

            while (this.shouldRun) {
                // size() is the idle count. For example, with 4 to create, a cap of 100 and 98
                // live workers, requestedWorkers is 2.
                if (size() < minFreeWorkers) {
                    int requestedWorkers = Math.min(numWorkersToCreate, maxWorkers-numThreadsActive);
                    for (int i = 0; i < requestedWorkers; i++) {
                        Worker worker = null;
                        boolean shouldCreate = false;
                        // Rechecks the cap under the pool's monitor before each creation, since
                        // workers may have been created or ended since the batch size was
                        // computed.
                        synchronized(WorkerPool.this){
                            if(numThreadsActive < maxWorkers){
                                shouldCreate = true;
                            }
                        }
                        if(shouldCreate){
                            worker = createWorker();
                        }
                        if(worker != null){
                            // add wakes any caller blocked in remove.
                            synchronized( readyWorkers ) {
                                readyWorkers.add(worker);
                            }
                        }
                    }
                }
                synchronized (this) {
                    // Sleeps only while still running and either enough workers are idle or the
                    // pool is at its cap; otherwise it loops and creates more. getWorker's notify
                    // wakes it.
                    if (this.shouldRun && (size() >= minFreeWorkers || numThreadsActive >= maxWorkers)) {
                        try {
                            wait();
                        } catch (InterruptedException e) {}
                    }
                }
            }
        }
        void stopThread() {
            // Followed by a notify, so a waiting daemon wakes and sees this at once.
            synchronized (this) {
                this.shouldRun = false;
                notify();
            }
        }
    }

    private static class WorkerList {
        /**
         * Used as a stack whose top is at index size-1.
         */
        private Worker[] list;
        private int size;
        /**
         * Threads blocked in remove; add notifies only when this is positive.
         */
        private int numThreadsWaiting;

        WorkerList(int max_size) {
            this.list = new Worker[max_size];
        }

        synchronized Worker remove() {
            // The loop rechecks after every wake-up or interrupt, so remove returns only with a
            // worker.
            while (this.size == 0) {
                this.numThreadsWaiting++;
                try {
                    wait();
                } catch (InterruptedException e) {
                }
                this.numThreadsWaiting--;
            }
            // Last in, first out: the most recently returned worker is reused first. The slot is
            // nulled to drop the reference.
            this.size--;
            Worker it = this.list[this.size];
            this.list[this.size] = null;

            return it;
        }

        synchronized void add(Worker worker) {
            // Each add frees one worker, so waking one waiter is enough.
            this.list[this.size++] = worker;
            if (this.numThreadsWaiting > 0) {
                notify();
            }
        }

        final synchronized void clear() {
            for (int i = 0; i < this.size; i++) {
                this.list[i] = null;
            }
            this.size = 0;
        }

        final int size() {
            return this.size;
        }
    }

    /**
     * Idle count read by the daemon.
     */
    private final int size() {
        return this.readyWorkers.size();
    }
}
