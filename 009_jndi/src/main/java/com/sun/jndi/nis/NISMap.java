package com.sun.jndi.nis;

import com.sun.jndi.internal.onc.yp.domainname;
import com.sun.jndi.internal.onc.yp.keydat;
import com.sun.jndi.internal.onc.yp.mapname;
import com.sun.jndi.internal.onc.yp.service2;
import com.sun.jndi.internal.onc.yp.valdat;
import com.sun.jndi.internal.onc.yp.ypreq_key;
import com.sun.jndi.internal.onc.yp.ypreq_nokey;
import com.sun.jndi.internal.onc.yp.ypresp_all;
import com.sun.jndi.internal.onc.yp.ypresp_key_val;
import com.sun.jndi.internal.onc.yp.ypresp_val;
import com.sun.jndi.internal.onc.yp.ypstat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * A thin wrapper on top of an NIS map.
 * Handles locating the given map and providing access to that map
 */

class NISMap {

   String map;          // the map name
   String domain;       // NIS domain
   String host;         // host running ypserv
   /**
    * Created lazily by getEntry(byte[]) and dropped after an I/O error, so the next call opens a
    * fresh handle.
    */
   service2 udpHandle = null;    // used for single requests to host

   NISMap(String domain, String host, String map) {

        this.domain = domain;
        this.host = host;
        this.map = map;
    }

    /**
     * Checks if the map exists
     */
    static boolean checkMap(String domain, String host, String map)
        throws NamingException {

        // Each check opens and closes its own handle, so this static method shares no state with
        // any NISMap instance.
        service2 rpchandle = null;

        try {
            rpchandle = new service2(host, false);

            /* do a check to ensure that the ypserv is alive */
            rpchandle.YPPROC_NULL();

            ypreq_key req = new ypreq_key();
            req.domain = new domainname();
            req.map = new mapname();
            req.domain.data = domain;
            req.map.data = map;
            req.key = new keydat();
            // An empty key is sent only to satisfy the request format; the FIRST call is used to
            // learn whether the map exists.
            req.key.data = new byte[0];

            ypresp_key_val resp = rpchandle.YPPROC_FIRST(req);
            // 1: entry found, 2: map exists but is empty
            return resp.stat.value == ypstat.YP_TRUE ||
                  resp.stat.value == ypstat.YP_NOMORE;

        } catch (IOException e) {
            NamingException ne = new CommunicationException();
            ne.setRootCause(e);
            throw ne;
        } finally {
            if (rpchandle != null) {
                try {
                    rpchandle.close();
                } catch (IOException e) {}
            }
        }
    }

    boolean doesMapExist() throws NamingException {
        return checkMap(domain, host, map);
    }

    NamingEnumeration getAllEntries() throws NamingException {

        // The enumeration is created before the thread starts, so the caller holds the handle that
        // the thread feeds entries into.
        GetAllThread thread = new GetAllThread(this);
        NISMAP_ypresp_all enumHandle = thread.getEnumHandle();
        // A daemon thread does not keep the JVM alive if a caller abandons the enumeration before
        // it ends.
        thread.setDaemon(true);
        thread.start();
        return enumHandle;
    }

    /**
     * Obtains the value corresponding to a particular key
     */
    String getEntry(String key) throws NamingException {

        try {
            // Keys go out as UTF-8 and values come back decoded as UTF-8, so non-ASCII keys match
            // only entries stored in UTF-8.
            return getEntry(key.getBytes("UTF8")); // should use PlatformEncoding?
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 is unsupported, which every Java platform must support.
        return null;
    }

    /**
     * Synchronized because the calls share udpHandle and it is reset on error.
     */
    synchronized String getEntry(byte[] key) throws NamingException {

        try {
            if (udpHandle == null) {
                udpHandle = new service2(host, false);
            }

            /* do a check to ensure that the ypserv is alive */
            udpHandle.YPPROC_NULL();

            ypreq_key req = new ypreq_key();
            req.domain = new domainname();
            req.map = new mapname();
            req.domain.data = domain;
            req.map.data = map;
            req.key = new keydat();
            req.key.data = key;

            ypresp_val resp = udpHandle.YPPROC_MATCH(req);

            if (resp.stat.value == ypstat.YP_TRUE) {
                // Status 1 means a value was found; every other status is mapped below.
                return new String(resp.val.data, "UTF8"); // should use PlatformEncoding?
            }
            NamingException e = mapStatusToException(resp.stat.value);
            if (e != null) {
                throw e;
            }
        } catch (IOException e) {
            // After an I/O failure the handle's state is unknown, so it is discarded and not
            // reused.
            udpHandle = null;           // can't reuse it again

            NamingException ne = new CommunicationException();
            ne.setRootCause(e);
            throw ne;
        }
        // Reached for statuses 0 and 2, which map to no exception; the caller gets null.
        return null;

    }

    /**
     * Returns null for statuses 1, 2 and 0, which are not errors; any code not listed becomes a
     * generic NamingException that carries the number.
     */
    static NamingException mapStatusToException(int status) {
        NamingException e;
        switch (status) {
        case ypstat.YP_TRUE:
        case ypstat.YP_NOMORE:
        case 0:
            return null;
        case -1:
            e = new NameNotFoundException("No such map");
            break;
        case -2:
            e = new ConfigurationException("No such domain");
            break;
        case -3:
            e = new NameNotFoundException("No such key");
            break;
        case -4:
            e = new OperationNotSupportedException();
            break;
        case -5:
            e = new ConfigurationException("Corrupted Database");
            break;
        case -8:
            e = new ConfigurationException("Unmatched Versions");
            break;
        case -7:
            e = new InvalidNameException();
            break;
        case -6:
            e = new NamingException("NIS error");
            break;
        default:
            e = new NamingException("Unknown NIS error code: " + status);
        }
        return e;
    }

    /**
     * This inner subclass implements NamingEnumeration by inheriting from
     * ypresp_all and implementing the appropriate methods.
     */
    class NISMAP_ypresp_all extends ypresp_all
        implements NamingEnumeration {

        /**
         * This field holds a single entry; process_entry waits while it is full and next() empties
         * it, so the producer can never run more than one entry ahead.
         */
        KeyValuePair keyvalue = null;
        boolean more = true;
        int mycount = 0;
        NamingException exception = null;

        public void close() {
            finalize();
        }

        protected synchronized void finalize() {
            try {
                super.finalize();
            } catch (Throwable t) {}
            // Once more is false, every waiting producer and consumer gives up at its next check;
            // the one waiting now is woken for it.
            more = false;
            notify();
        }

        public synchronized boolean handle_error(ypstat reason) {

            // A waiting consumer cannot run until this method returns, so it sees the exception
            // and more set to false together.
            notify();
            exception = mapStatusToException(reason.value);
            more = false;       // quit as soon as exception is set

            return more;
        }

        // Only returns false at end of enumeration.
        // If an exception had been encountered, it is thrown instead.
        public synchronized boolean hasMore() throws NamingException {

            // An exception recorded by the producer takes priority over any entry still buffered.
            if (exception != null) {
                throw (NamingException)exception.fillInStackTrace();
            }
            if (keyvalue != null) {
                return true;
            }

            // haven't reached the end and keyvalue == null
            if (!more) {
                 // There is no more
                 return false;
            }

            // Wait until we have received something
            while ((keyvalue == null) && more) {
                // Got nothing; wait
                try {
                    // Interrupts are ignored; the loop ends only when an entry arrives or the
                    // stream stops.
                    wait();
                } catch (InterruptedException ie) {}
            }

            // Wakes the producer, which may be waiting for the buffer to be consumed.
            notify();

            if (exception != null) {
                throw (NamingException) exception.fillInStackTrace();
            }

            if (keyvalue == null) {
                more = false;
                return false;
            }
            return true;
        }

        /**
         * A NamingException is hidden from Enumeration users, who see an early end instead.
         */
        public boolean hasMoreElements() {
            try {
                return hasMore();
            } catch (NamingException e) {
                return false;
            }
        }

        // Returns null if no more entries.
        public synchronized Object next() throws NamingException {
            while (keyvalue == null && more) {
                try {
                    wait(); // Wait for next response to be received.
                } catch (InterruptedException e) {
                }
            }
            notify();

            if (exception != null) {
                throw (NamingException) exception.fillInStackTrace();
            }

            if (keyvalue != null) {
                KeyValuePair answer = keyvalue;
                // Clearing the buffer here is what lets process_entry hand over the next entry.
                keyvalue = null;
                return answer;
            }
            // Null means the stream ended; callers that mix next() with hasMore() have to handle
            // it.
            return null;
        }

        public Object nextElement() {
            try {
                return next();
            } catch (NamingException e) {
                return null;
            }
        }

        // Hands one entry over to the consumer; returns false to stop
        // further processing.
        public synchronized boolean process_entry(ypresp_key_val kv) {

            // if got a bad entry or enumeration has been terminated
            if (kv == null || (more == false)) {
                /*
                 * a null/bad entry implies something is wrong, end
                 * enumeration and return false to stop further processing
                 */
                notify();
                // A null entry of a listing still open means its stream broke; the consumer is
                // told so instead of seeing an early end.
                if (kv == null && more) {
                    exception = new CommunicationException("NIS map transfer broken");
                }
                more = false;
                return false;
            }

            // Blocks the RPC thread until the consumer takes the buffered entry or the enumeration
            // is closed.
            while ((keyvalue != null) && more) {
                /*
                 * There is already an entry, so wait for client
                 * to process it before replacing it with a new one
                 */
                try {
                    wait();
                } catch (InterruptedException ie) {}
            }

            notify();

            // If we're told to quit, then discard this entry and return false
            if (more == false) {
                // Handles close() being called while the producer waited; the entry is dropped and
                // the transfer stops.
                return false;
            }

            // Now, it's safe to replace keyvalue with entry kv
            keyvalue = new KeyValuePair(valdat.ypdata2string(kv.real_key.data),
                             valdat.ypdata2string(kv.real_val.data));
            return true;
        }
    }

    static class GetAllThread extends Thread {

        final private NISMap owner;
        NISMAP_ypresp_all resp;
        NamingException savedException;
        service2 ypserv;

        /**
         * The ping in the constructor means an unreachable server fails in getAllEntries() itself,
         * not later in the background thread.
         */
        GetAllThread(NISMap owner) throws NamingException {

            this.owner = owner;
            savedException = null;
            try {
                // The second service2 argument is true here, unlike the single-request handles
                // elsewhere in the file.
                ypserv = new service2(owner.host, true);
                ypserv.YPPROC_NULL();
                resp = owner.new NISMAP_ypresp_all();

            } catch (IOException e) {
                NamingException en = new CommunicationException();
                en.setRootCause(e);
                throw en;
            }
        }

        NISMAP_ypresp_all getEnumHandle() throws NamingException {
            return resp;
        }

        public void run() {

            try {
                ypreq_nokey req = new ypreq_nokey();
                req.domain = new domainname();
                req.map = new mapname();
                req.domain.data = owner.domain;
                req.map.data = owner.map;

                // Blocks until the whole map has been streamed through resp's callbacks or the
                // callbacks return false.
                ypserv.YPPROC_ALL(req, resp);

            } catch (IOException e) {
                // YPPROC_ALL has already told resp (process_entry(null)), so a consumer waiting on
                // hasMore() or next() gets a CommunicationException; the error is only printed here.
                e.printStackTrace();
            } finally {
                if (ypserv != null) {
                    try {
                        ypserv.close();
                    } catch (IOException e) {}
                }
            }
        }
    };
}
