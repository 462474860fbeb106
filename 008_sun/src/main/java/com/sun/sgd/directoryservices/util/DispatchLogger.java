/*
 * Moves the writing of log records off the calling thread: publish only enqueues a record, and one
 * daemon thread takes records from the queue and logs them again through a java.util.logging
 * Logger named after this handler's class. The dispatcher is static, so every DispatchLogger
 * instance feeds one queue and one thread. The first constructor creates it, and close tears it
 * down, after which publish drops records until another instance is built.
 */
package com.sun.sgd.directoryservices.util;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/** DispatchLogger
 * A customized logging handler that dispatches log records to the
 * original receiving logger
 */
public class DispatchLogger extends Handler {

    /**
     * Volatile so that a dispatcher set or cleared on one thread is seen by the others. Readers
     * copy it to a local before the null check, so a concurrent close cannot clear it between
     * check and use.
     */
    private static volatile LogDispatcher dispatcher = null;

    public DispatchLogger() {
        if (dispatcher == null) {
            dispatcher = new LogDispatcher(this);
        }
    }

    @Override
    public void publish(LogRecord record) {
        LogDispatcher d = dispatcher;
        if (d != null) {
            d.push(record);
        }
    }

    @Override
    public void flush() {
        dispatcher.flush();
    }

    @Override
    public void close() throws SecurityException {
        LogDispatcher d = dispatcher;
        if (d == null) {
            return;
        }
        d.keepLogging = false;
        // The thread is interrupted so that its blocking take, made while holding the lock, ends;
        // this stops the loop so it can see keepLogging is false.
        if (d.dispatcherThread.isAlive()) {
            d.dispatcherThread.interrupt();
        }
        // Records still queued when the loop is told to stop are written here, on the closing
        // thread, rather than lost.
        d.flush();
        dispatcher = null;
    }

    public java.util.logging.Logger getLogger() {
        return dispatcher.receiver;
    }

    /** The real log dispatcher used by the DispatchLogger
     */
    private static class LogDispatcher implements Runnable {

        private LinkedBlockingQueue<LogRecord> queue = new LinkedBlockingQueue<LogRecord>();
        final java.util.logging.Logger receiver;
        final DispatchLogger handler;
        boolean keepLogging = true;
        final Thread dispatcherThread = new Thread(this, "LogDispatcher");
        final ReentrantLock waitLock = new ReentrantLock();

        LogDispatcher(DispatchLogger logger) {
            this.handler = logger;
            this.receiver = java.util.logging.Logger.getLogger(handler.getClass().getName());

            dispatcherThread.setDaemon(true);
            dispatcherThread.start();
        }

        @Override
        public void run() {

            // remove all dispatch loggers from the receiver
            for (Handler h : this.receiver.getHandlers()) {
                // The receiver must not hold a DispatchLogger, or each re-logged record would be
                // queued again and circulate forever.
                if (h instanceof DispatchLogger) {
                    receiver.removeHandler(h);
                }
            }
            this.receiver.fine("LogDispatcher thread started");

            while (keepLogging) {
                try {
                    LogRecord record = null;

                    waitLock.lock();
                    try {
                        record = queue.take();
                    } finally {
                        waitLock.unlock();
                    }

                    this.receiver.log(record);

                } catch (InterruptedException ie) {
                    // After an interrupt the loop condition is checked again. If close cleared
                    // keepLogging the thread exits; otherwise it waits for the next record.
                    this.receiver.fine("LogDispatcher thread interruped");
                } catch (Exception e) {
                    this.receiver.warning("Failed read on log message queue : " + e.toString());
                }
            }

            this.receiver.fine("LogDispatcher thread stopped");
        }

        public void flush() {
            this.receiver.fine("Flushing log message queue");

            ArrayList<LogRecord> remaining = new ArrayList<LogRecord>();
            int drained = queue.drainTo(remaining);

            if (drained > 0) {
                for (LogRecord record : remaining) {
                    receiver.log(record);
                }
            }
        }

        public void push(LogRecord record) {

            // The queue is created without a bound, so offer fails only once Integer.MAX_VALUE
            // records are waiting; the record is then dropped with a warning.
            if (!queue.offer(record))
                this.receiver.warning("Failed to queue log record : " + record.getMessage());
        }
    }
}
