/*
 * Collects status objects from a set of servers in parallel and returns a map from server name to
 * status. Servers that the replication manager reports as not responding are given a null entry at
 * once. Each other server gets its own thread that looks up its remote status object and records
 * the result. All entries go into one shared map guarded by m_ResultsMon. The caller waits on that
 * monitor until there is one entry per server or TIMEOUT has passed, and then returns a copy.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.IServerStatus;

import java.util.HashMap;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class LookupStatus {
    /**
     * Overall wait in milliseconds for all servers together, not per server: 20 seconds.
     */
    public static final int TIMEOUT = 20 * 1000;
    private final Object m_ResultsMon = new Object();

    public HashMap getServersStatus(IBasicServerPolicy pol, String[] servers, DirContext pubroot) {
        // The capacity keeps all entries under the default 0.75 load factor; for example, 6
        // servers give 9 slots, which hold 6.75 entries before a resize.
        final HashMap<String, IServerStatus> results = new HashMap<String, IServerStatus>((4 * servers.length / 3) + 1);
        IReplicationManager rm = ReplicationManager.getInstance();
        try {
            if (rm == null) {
                // A fallback instance is built from pubroot. If that also fails, rm stays null and
                // every server is queried by a thread.
                rm = ReplicationManager.getInstance(pubroot);
            }
        } catch (Exception e) {
        }

        for (int i = 0; i < servers.length; i++) {
            try {
                Name objns = pol.getTFNRemoteServiceRoot(servers[i], "status");
                if (rm != null && rm.peerNotResponding(servers[i])) {
                    // A null status marks a server that is not responding, and it still counts
                    // towards the number of entries awaited.
                    addStatusResult(results, servers[i], null);
                } else {
                    Status status = new Status(servers[i], objns, pubroot);
                    status.m_results = results;
                    new Thread(status).start();
                }
            } catch (NamingException e) {
            }
        }
        // Absolute deadline, so time spent in earlier waits is subtracted from later ones.
        long timeToWait = System.currentTimeMillis() + TIMEOUT;
        synchronized(m_ResultsMon) {
            // Entries are keyed by name, so a duplicated server name produces fewer entries than
            // servers.length and the loop also runs until the deadline.
            while (results.size() < servers.length) {
                try {
                    long remaining = timeToWait - System.currentTimeMillis();
                    if (remaining > 0) {
                        m_ResultsMon.wait(remaining);
                    } else {
                        break;
                    }
                } catch (InterruptedException ie) {
                    // Was Interrupted
                } catch (IllegalArgumentException iae) {
                    // wait throws for a negative timeout; the remaining time is checked before
                    // the call.
                    break;
                }
            }
        }

        synchronized(m_ResultsMon) {
            // The copy is made under the monitor, so threads that finish after the deadline do not
            // change the map the caller receives.
            return new HashMap<String, IServerStatus>(results);
        }
    }

    private void addStatusResult(HashMap<String, IServerStatus> results, String serverName, IServerStatus status) {
        synchronized(m_ResultsMon) {
            results.put(serverName, status);
            m_ResultsMon.notifyAll();
        }
    }

    class Status implements Runnable {
        private String m_server;
        private Name m_objectName;
        private DirContext m_lookupCtx;
        private HashMap<String, IServerStatus> m_results;

        Status(String server, Name objectName, DirContext lookupCtx) {
            m_server = server;
            m_objectName = objectName;
            m_lookupCtx = lookupCtx;
        }

        public void run() {
            IServerStatus lookupResults = null;
            try {
                // Name.add changes the stored name and returns it, so the lookup targets the
                // remote status root plus "server". Any failure is recorded as a null status.
                lookupResults = (IServerStatus) m_lookupCtx.lookup(m_objectName.add("server"));
            } catch (Exception e) {
                lookupResults = null;
            } finally {
                addStatusResult(m_results, m_server, lookupResults);
            }
        }
    }
}
