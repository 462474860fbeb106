package com.sun.jndi.internal.onc.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A thread which reads in an independent thread (TCP or UDP).
 */
class ReadThread extends Thread {
    // maximum datagram size (data and addresses)
    private final static int INBUFSZ = 9000;

    /**
     * When true, every step of the reader and consumer handshake is printed to System.err.
     */
    protected static boolean trace = false;

    // state shared with owner
    private Object waiting;

    // fields shared with peer
    private byte[] inbuffer;
    private InputStream istream;    // TCP
    private byte[] inbuf;           // TCP, UDP

    // state accessed under this thread's own lock
    private boolean hangup = false;

    // read error of the producer, rethrown to the consumer
    private IOException read_exception = null;

    // fields shared between consumer and producer threads
    private Object read_lock = new Object();
    private boolean producer_waiting = false;
    private boolean consumer_waiting = false;
    private boolean ended = false;

    // UDP-specific information
    private DatagramSocket iso;         // UDP
    private DatagramPacket iso_pkt;     // UDP
    private InetAddress last_address;   // UDP (source of last packet)
    private int last_port;              // UDP

    /**
     * Constructs a <tt>ReadThread</tt> for TCP.
     */
    ReadThread(Object waiting, InputStream istream) {
        // As a daemon thread, a reader blocked in read or wait does not keep the JVM alive.
        super("xdr_dg.ReadThread");
        setDaemon(true);
        this.waiting = waiting;
        inbuffer = null;
        this.istream = istream; // TCP
        // A TCP read returns at most INBUFSZ (9000) bytes at a time, so a longer reply arrives
        // over several calls.
        inbuf = new byte[INBUFSZ];
    }

    /**
     * Constructs a <tt>ReadThread</tt> for UDP.
     */
    ReadThread(Object waiting, DatagramSocket iso) {
        super("xdr_dg.ReadThread");
        setDaemon(true);
        this.waiting = waiting;
        inbuffer = null;
        this.iso = iso;  // UDP
        inbuf = new byte[INBUFSZ];
        // The packet wraps inbuf itself, so receive writes straight into inbuf; a datagram longer
        // than INBUFSZ is truncated to 9000 bytes.
        iso_pkt = new DatagramPacket(inbuf, inbuf.length); // UDP
    }

    /**
     * Marks the connection to the peer as disconnected.  The read thread
     * will close its end of the channel the next time through its loop.
     */
    public synchronized void closeit() {
        if (trace) {
            System.err.println(getClass().getName() + ".closeit: call");
        }

        hangup = true;

        // wake up the producer thread
        synchronized (read_lock) {
            if (producer_waiting) {
                if (trace) {
                    System.err.println(getClass().getName() +
                        ".close: notify producer");
                }
                // This wakes a producer parked for lack of a consumer, so it reaches the hangup
                // check without waiting for the next get_or_wait call.
                read_lock.notify();
            }
        }
    }

    /**
     * Closes the socket/stream belonging to the producer thread.
     */
    protected synchronized void do_hangup() {
        if (trace) {
            System.err.println(getClass().getName() +
                ".do_hangup: closing fd");
        }

        try {
            // A null iso marks a TCP reader, because only the UDP constructor sets it. Closing
            // clears the handle.
            if (iso == null) {
                // TCP
                istream.close();
                istream = null;
            } else {
                // UDP
                iso.close();
                iso = null;
            }
        } catch (IOException e) {
            /* ignore error on close */
        }

        // wake up the consumer thread
        synchronized (read_lock) {
            ended = true;
            // Without this notify, a waiting consumer would sit out its full timeout after the
            // channel is gone.
            if (consumer_waiting) {
                if (trace) System.err.println("NOTIFY consumer (from do_hangup)");
                read_lock.notify();
            }
        }
    }

    public byte[] get_or_wait(long timeout) throws IOException {
        return get_or_wait_pkt(timeout).data;
    }

    /**
     * Asks the producer for one read, then waits up to timeout milliseconds (0 waits without
     * limit). The returned packet's data is null if nothing was handed over in time.
     */
    public dgpkt get_or_wait_pkt(long timeout) throws IOException {
        // wake up the producer thread and wait for it to get data
        synchronized (read_lock) {
            if (producer_waiting) {
                if (trace) {
                    System.err.println("NOTIFY reader (producer) by consumer");
                }
                // The producer only reads while a consumer asks for data, so each call must wake
                // it first.
                read_lock.notify();
            }

            // This is set before the wait so the producer, once woken, sees a consumer and does
            // not park again.
            consumer_waiting = true;

            try {
                if (trace) {
                    System.err.println("WAIT on read_lock (producer) by consumer -- wait for data");
                }
                if (!ended) {
                    read_lock.wait(timeout); // millis; 0=forever
                }
            } catch (InterruptedException e) {
                if (trace) {
                    System.err.println("WAIT interrupted (consumer)");
                }
                Thread.currentThread().interrupt();
            }

            if (trace) {
                System.err.println("WAIT complete (consumer)");
            }

            consumer_waiting = false;
        }

        // pass on a read error of the producer
        if (read_exception != null) {
            // read_exception is never cleared, so once set, this and every later call throw the
            // same exception.
            throw read_exception;
        }

        // acquire lock; take the data (null on timeout)
        synchronized (this) {
            dgpkt pkt = new dgpkt();
            pkt.data = inbuffer;
            pkt.src_ip = last_address;
            // The source fields are copied even when data is null, so on a timeout they hold the
            // source of an earlier packet.
            pkt.src_port = last_port;

            // This clears the slot so the same buffer is never returned twice. The next call gets
            // null unless the producer posts new data.
            inbuffer = null;

            return pkt;
        }
    }

    //
    // Producer Thread
    //
    public void run() {
        int n;

        if (trace) {
            System.err.println(getClass().getName() + ".run: call");
        }

        while (true) {
            boolean interrupted = false;
            synchronized (read_lock) {
                // if a consumer is not waiting, then wait
                if (!consumer_waiting) {
                    producer_waiting = true;

                    try {
                        if (trace) {
                            System.err.println("WAIT on read_lock (producer) -- no consumer");
                        }
                        read_lock.wait();
                    } catch (InterruptedException e) {
                        // we were interrupted; terminate
                        producer_waiting = false;
                        interrupted = true;
                    }

                    producer_waiting = false;
                }
            } // notifies and notifyAll don't guarantee that the consumer will get the lock next
              // nor is the consumer actually waiting in any sense

            if (interrupted) {
                // Interruption ends the thread and closes the channel, just as a hangup
                // does.
                do_hangup();
                break;
            }

            // acquire lock; check for pending hangup
            synchronized (this) {
                // This check runs before the blocking read, so a closeit that arrived while parked
                // takes effect without another read.
                if (hangup) {
                    do_hangup();
                    break;
                }
            }

            try {
                // The read runs outside both locks, so closeit and get_or_wait_pkt are not held up
                // by a blocked read.
                if (iso == null) {
                    // TCP
                    n = istream.read(inbuf);
                } else {
                    // UDP
                    iso_pkt.setLength(inbuf.length);
                    iso.receive(iso_pkt);
                    n = iso_pkt.getLength();
                }
            } catch (IOException e) {
                if (trace) {
                    System.err.println(getClass().getName() + ".run: read error");
                    e.printStackTrace();
                }

                // acquire lock; record the error and hang up
                synchronized (this) {
                    read_exception = e;
                    n = 0;
                    do_hangup();
                    break;
                }
            }

            if (trace) {
                System.err.println(getClass().getName() + ".run: read " + n +
                    " bytes");
            }

            // acquire lock; check for pending hangup
            synchronized (this) {
                // A hangup requested during the read wins; the bytes just read are dropped.
                if (hangup) {
                    do_hangup();
                    break;
                }
            }

            // Only a TCP stream returns -1, at end of stream.
            if (n < 0) {
                // EOF occured
                if (trace) {
                    System.err.println(getClass().getName() + ".run: read EOF");
                }

                do_hangup();

                break;
            }

            // A zero-length UDP datagram also ends the reader here.
            if (n == 0) {
                // nothing read; hang up
                if (trace) {
                    System.err.println(getClass().getName() +
                        ".run: read 0 bytes");
                }

                do_hangup();
                break;
            }

            // read some data; wrap it in a properly-sized array
            byte[] copy = new byte[n];
            // Copying lets inbuf be reused by the next read without overwriting the data already
            // handed over. For example, 120 bytes read into the 9000-byte buffer give a 120-byte
            // array.
            System.arraycopy(inbuf, 0, copy, 0, copy.length);

            if (trace) {
                System.err.print(getClass().getName() + ".run: ");
                System.err.println(copy.length + " data bytes:");

                for (int i = 0; i < n; i++) {
                    // Masking maps a signed byte to 0..255; byte -3 prints as 253.
                    int val = (inbuf[i] & 0xff); // no sign extension

                    System.err.print(val + " ");
                }

                System.err.println();
            }

            // Only one buffer is pending at a time. If the consumer has not taken the previous
            // one, it is replaced and lost.
            synchronized (this) {
                // hand the data over to the consumer
                inbuffer = copy;  // wrapped data buffer

                // TCP has no per-packet source, so the address is null and the port 0.
                if (iso == null) {
                    // TCP
                    last_address = null;
                    last_port = 0;
                } else {
                    // UDP
                    last_address = iso_pkt.getAddress();
                    last_port = iso_pkt.getPort();
                }
            }

            // wake up the consumer thread
            synchronized (read_lock) {
                if (trace) System.err.println("NOTIFY read_lock (consumer) by producer -- data read");

                // If the consumer has already timed out, nobody is woken; the data stays in
                // inbuffer for the next get_or_wait call.
                read_lock.notify();
            }
        }
    }
}
