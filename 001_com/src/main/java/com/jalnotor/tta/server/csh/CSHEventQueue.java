package com.jalnotor.tta.server.csh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

/**
 * This is a thread that processes the event queue for Comet responses. The naming listeners will add
 * responses to the queue that need to get sent over Comet. This queue buckets responses with
 * the same component (e.g. printer), and will send back a single response.
 *
 */
public class CSHEventQueue implements Runnable {

    // max number of events in the queue before we send back something other than a raw event.
    // If it is exceeded, don't send back all the events. Instead, send back a
    // refresh event (forcing the client to do a new getAttributes).
    protected static final int MAX_QUEUE_LENGTH = 4;

    // with each key, there is an associated Array List of queued entries.
    // Each entry holds the data (the raw attribute modified array) and the naming listener.
    private final HashMap<String, ArrayList<QueueData>> m_queues = new HashMap<String, ArrayList<QueueData>>();

    // this ArrayList holds the keys of the Array Lists in m_queues, in the order they were added.
    // It is used when iterating over the m_queues. Access this first to find out
    // the key of the queue wanted, then access m_queues directly.
    protected ArrayList<String> m_keys = new ArrayList<String>();
    /**
     * Fair semaphore counting wake-ups: addEvent releases one permit per event, so the worker may
     * wake again for events it already sent in one batch.
     */
    protected Semaphore m_semQ = new Semaphore(1, true);
    protected volatile boolean m_continue = true;


    /**
     * stopService
     *
     *
     */
    public void stopService() {
        // The flag is volatile and a permit is released, so a waiting worker wakes and exits.
        m_continue = false;
        m_semQ.release();
    }

    /**
     * addEvent - add this event to the queue.
     *
     * @param listener    - the listener for this event
     * @param data    - data to add to our queue for this event - only the attributes modified array
     *
     *
     */
    public void addEvent(CSHEventListener listener, String data) {
        // get the queue key from the listener, so we can find it.
        String key = getKey(listener);
        // Key lookup, append and key registration happen under one lock so the worker never
        // removes a key whose list is still being filled.
        synchronized(m_queues) {
            ArrayList<QueueData> queue = m_queues.get(key);
            if (queue == null)
                queue = new ArrayList<QueueData>();
            queue.add(new QueueData(listener, data));
            // Re-putting an existing list is harmless; it keeps a newly created list reachable by
            // key.
            m_queues.put(key, queue);
            // A key appears at most once in m_keys, so each bucket is sent as one combined
            // response.
            if (!m_keys.contains(key)) {
                m_keys.add(key);
            }
            // Released inside the lock, after the entry is fully recorded, so the woken worker
            // finds it.
            m_semQ.release();
        }
    }

    /**
     * run - thread function.
     *
     * Waits until we have an array list on the queue. When something is
     *       added, the sleep will pick up
     *
     *
     */
    public void run() {
        while(m_continue) {
            try {
                // An interrupt stops the worker, keeping the thread's interrupt status set.
                m_semQ.acquire();
            } catch(InterruptedException me) {
                Thread.currentThread().interrupt();
                return;
            }
            // a 1/2 second sleep to allow other queue entries to be built up.
            try {
                // The delay lets several events for the same key collect into one bucket before it
                // is drained.
                Thread.sleep(500);
            } catch(Exception e) { Thread.currentThread().interrupt(); }

            // wrap entire loop in while, so that if more keys added, we don't exit loop,
            // and never pick up the key added
            while (!m_keys.isEmpty()) {
                Object old = null;
                ArrayList<QueueData> queue;
                synchronized(m_queues) {
                    // The key and its list are removed together, so events added afterwards start
                    // a fresh bucket under the same key.
                    String key = m_keys.remove(0);
                    queue = m_queues.remove(key);
                    if (queue == null)
                        continue;
                }
                // Sent outside the lock so slow delivery does not block addEvent callers.
                sendEvents(queue);
            }
        }
    }
    
    /**
     * sendEvents
     *
     * @param queue - this is an array list of all the raw attrsModed data to send
     */
    protected void sendEvents(ArrayList<QueueData> queue) {
        // the call to sendEvent takes a listener. We use the first one on the queue
        CSHEventListener listener = null;
        // Entries are joined with "&", so three events give "a&b&c".
        StringBuilder data = new StringBuilder();
        // loop thru the queue, building up the data to send in the event.
        for (Iterator<QueueData> i = queue.iterator(); i.hasNext();) {
            QueueData qData = i.next();
            if (listener == null) {
                listener = qData.getListener();
            }
            data.append(qData.getData()); // it already contains the stuff we want to send.
            if (i.hasNext())
                data.append("&");
        }
        StringBuilder newData = null;
        CSHEvent event;
        // With MAX_QUEUE_LENGTH of 4, five or more events become one "data=refresh" message
        // instead of the joined data.
        if (queue.size() > MAX_QUEUE_LENGTH) {
            newData = new StringBuilder("data=");
            newData.append("refresh");
            event = new CSHEvent (listener.getSessionId(), "", newData.toString());
        } else {
           event = new CSHEvent (listener.getSessionId(), "", data.toString());
        }
        // Delivery uses the first entry's listener; all entries share its key, so the session id
        // is the same.
        listener.messageSent(event); // send the event to the client
    }


    /**
     * getKey - get key to match up queue entry with correct name.
     *
     * @param listener
     *
     * Build up the key from listener values (handler, target, connection id and session id).
     */
    protected String getKey(CSHEventListener listener) {
        String destination = listener.getHandler();
        String name = listener.getTarget();
        String connectionId = listener.getConnId();
        String sessionId = listener.getSessionId();
        // Each field is prefixed with its length, so different handler/target splits give
        // distinct keys.
        StringBuilder key = new StringBuilder();
        appendField(key, destination);
        appendField(key, name);
        appendField(key, connectionId);
        appendField(key, sessionId);
        return (key.toString());
    }

    private static void appendField(StringBuilder key, String field) {
        String value = String.valueOf(field);
        key.append(value.length()).append(':').append(value);
    }


    // inner class that stores the listener + the data associated with that listener
    // a list of these is then associated with each key
    static class QueueData {
        String data;
        CSHEventListener listener;
        QueueData (CSHEventListener listener, String data) {
            this.listener = listener;
            this.data = data;
        }
        String getData() { return data; }
        CSHEventListener getListener() { return listener; }

    }
}
