package com.jalnotor.tta.server.loadbalancing.tier3;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * Holds load balancing information for a specific host, together with
 * the session launches that have been handed out to it and are still
 * within their session lifetime.
 */
public class LaunchLoadData extends LoadData implements IConfigNames {

    private final OutstandingLaunches m_outstandingLaunches;

    /**
     * Constructs a new LaunchLoadData instance.
     * <p>
     * Use no-arg toString() method for logging possibly useful debugging info.
     *
     * @param name             host name
     * @param vecSpareCap      spare capacities
     * @param sessionCost      session cost
     * @param sessionLifetime  session lifetime
     * @param launchState      launcheable, soft max reached, hard max reached state
     * @param loadTimeout      timeout for this data
     * @param expiryTime       time at which this data should be considered invalid
     */
    public LaunchLoadData (String name,
                           Vector vecSpareCap,
                           int sessionCost,
                           int sessionLifetime,
                           int launchState,
                           long loadTimeout,
                           long expiryTime) {

        // A null normalised name makes LoadData derive it from the name.
        super (name,
               vecSpareCap,
               sessionCost,
               sessionLifetime,
               null,            // normalised Name - will be calculated inside parent constuctor
               launchState,
               loadTimeout,
               expiryTime);

        m_outstandingLaunches = new OutstandingLaunches(sessionLifetime);
    }

    /**
     * Removes the expired launches from the outstanding launches for this host.
     * @param now
     */
     public void removeExpiredLaunches(long now) {
         m_outstandingLaunches.removeExpiredLaunches(now);
     }


    /**
     * Notifies LaunchLoadData instance that a session has been launched on the
     * host that this load data represents.
     * <p>
     * The value of time indicates at what time the launch attempt occurred.
     *
     * @param time  time at which launch attempt occurred (in milliseconds since the epoch)
     */
    public void addLaunch(long time) {
        m_outstandingLaunches.addLaunch(time);
    }

    @Override
    public String toString() {
        return super.toString() + " sessions(" + m_outstandingLaunches.toString() + "))";
    }


    /**
     * Inner class to store outstanding launch details, keyed by launch time.
     */
    private static class OutstandingLaunches {

        private final long m_sessionLifetime;
        private final Hashtable <Long, OutstandingLaunch> m_contents;

        OutstandingLaunches(int sessionLifetime) {
            m_sessionLifetime = sessionLifetime;
            m_contents = new Hashtable <Long, OutstandingLaunch> ();
        }


        /**
         * Add the supplied time to the collection of outstanding launches, either
         * creating a new entry or increment the count for that time if already exists,
         *
         * @param time
         */
        public void addLaunch(long time) {
            Long key = time;
            OutstandingLaunch session = null;
            if (m_contents.containsKey(key) ) {
                // if time is used for a key, just increment the count
                session = m_contents.get(key);
                session.increment();
            }
            else {
                // if time isn't already in use as a key, then must create a new session
                session = new OutstandingLaunch(time);
                m_contents.put(key, session);
            }
        }

        /**
         * Return sum of all counters.
         * @return sum
         */
        public int outstandingSessionCount() {
            int total = 0;
            for ( Enumeration e = m_contents.elements() ; e.hasMoreElements() ;) {
                total += ((OutstandingLaunch) e.nextElement()).m_count;
            }
            return total;
        }

        /**
         * Expire and remove any launches that are older than the stored launch lifetime.
         */
        public void removeExpiredLaunches(long now) {
            Enumeration keyList = m_contents.keys() ;
            while ( keyList.hasMoreElements() ) {
                Long key = (Long) keyList.nextElement();
                // A launch counts until sessionLifetime has passed, using the same units as the
                // times. For example, with a lifetime of 60000 a launch at 1000 is removed once
                // now is above 61000.
                if ( now > key + m_sessionLifetime ) {
                    // Removing through a Hashtable key Enumeration during the loop does not throw,
                    // unlike removing during iteration over keySet.
                    m_contents.remove(key);
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if ( m_contents.size() > 0) {
                sb.append("Outstanding: ");
                for ( Enumeration e = m_contents.elements() ; e.hasMoreElements() ;) {
                    sb.append(((OutstandingLaunch) e.nextElement()).toString()).append(" ");
                }
            }
            else {
                sb.append("None outstanding");
            }
            return sb.toString();
        }

        /**
         * Number of launches made at a single point in time.
         */
        private static class OutstandingLaunch {

            private long m_time;
            private int m_count;

            public OutstandingLaunch(long time) {
                m_time = time;
                m_count = 1;
            }

            public void increment() {
                m_count++;
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append(m_count).append(" sessions at: ").append(m_time);
                return sb.toString();
            }
        }

    }
}
