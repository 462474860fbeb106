package com.jalnotor.tta.server.replication;

import javax.naming.Name;
import javax.naming.directory.Attributes;

/**
 * Interface to storing messages to be replicated to a remote system or process.
 */
public interface DeltaQueue extends FlushableQueue
{

    /**
     * Return object used for synchronising operations on the queue.
     * @return Object used for thread synchronized operations on the queue.
     */
    Object lock();


    /**
     * Push updates into the queue
     * @param name Key for the remote resource
     * @param attrs Attributes of the remoted object
     */
    void push(Name name, Object obj, Attributes attrs, long serial);


    /**
     * Returns the peer's DNS pathname
     * @return Peer DNS pathname
     */
    String getPeerDNS();


    /**
     * Returns the peer's ID, if running in peered mode.
     * @return Peer ID
     */
    String getNamespaceID();


    /**
     * Return current data version for to the last replicated object. This is
     * updated during flush() of the Delta queue.
     * @return Object data version.
     */
    long getExpectedSerial(String t);


    /**
     * Set expected old serial used for next Delta replication messages.
     * @param toSerial expected oldserial.
     */
    void setExpectedSerial(String t, long toSerial);
}
