/*
 * Holds the provider's data: a map from names to bindings plus a serial number. Every read and
 * write goes through one fair read-write lock. bind rejects names already present, while unbind
 * and lookup reject missing ones, all with StoreException. copy lets a replica adopt another
 * model's serial and map, and toString prints the serial and each name's attributes.
 */
package com.jalnotor.tta.common.jndi.provider.tier3loadbalancing;

import com.jalnotor.jndi.provider.store.models.JndiStore;
import com.jalnotor.jndi.provider.store.models.StoreException;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.tta.common.connection.josi.JosiObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Tier3LoadBalancingModel implements JosiObject,JndiStore {

    private static final long serialVersionUID = 6908654633679739444L;

    /**
     * Values are AttributeBinding objects, which toString relies on.
     */
    protected Hashtable data = new Hashtable();

    /**
     * Static, so every model instance shares this one fair lock, and a writer on any model blocks
     * all others. The context borrows it through getReadWriteGuard for its own multi-step updates.
     */
    private static final ReentrantReadWriteLock guard = new ReentrantReadWriteLock(true);
    /**
     * Starts at the construction time in milliseconds.
     */
    private long serial = System.currentTimeMillis();

    public Tier3LoadBalancingModel() {
    }

    /**
     * The check and the insert run under one write lock, so two binds of the same name cannot both
     * succeed.
     */
    public void bind(Object inputName, Object inputValue) throws StoreException {

        ReentrantReadWriteLock.WriteLock writeLock = guard.writeLock();
        writeLock.lock();

        try {
            if (data.containsKey(inputName)) {
                throw new StoreException("Store exception: " + inputName.toString() + " already in namespace.");
            }

            else {
                data.put(inputName, inputValue);
            }

        }

        finally {
            writeLock.unlock();
        }

    }

    /**
     * Returns the binding that was removed.
     */
    public Object unbind(Object inputValue) throws StoreException {

        ReentrantReadWriteLock.WriteLock writeLock = guard.writeLock();
        writeLock.lock();
        Object obj;

        try {

            if (!data.containsKey(inputValue)) {
                throw new StoreException("Store exception: " + inputValue.toString() + " not in namespace.");
            }

            obj = data.get(inputValue);
            data.remove(inputValue);
        }

        finally {
            writeLock.unlock();
        }

        return obj;
    }

    public Object lookup(Object inputValue) throws StoreException {

        ReentrantReadWriteLock.ReadLock readLock = guard.readLock();
        readLock.lock();

        try {

            if (!data.containsKey(inputValue)) {
                throw new StoreException("Store exception: " + inputValue.toString() + " not in namespace.");
            }

            else {
                return data.get(inputValue);
            }

        }

        finally {
            readLock.unlock();
        }

    }

    /**
     * The enumeration is returned after the lock is released, so it is read outside the lock.
     */
    public Enumeration getKeys() {

        ReentrantReadWriteLock.ReadLock readLock = guard.readLock();
        readLock.lock();

        try {
            return data.keys();
        }

        finally {
            readLock.unlock();
        }

    }

    public ReentrantReadWriteLock getReadWriteGuard() {
        return guard;
    }

    public long getSerial() {

        ReentrantReadWriteLock.ReadLock readLock = guard.readLock();
        readLock.lock();

        try {
            return serial;
        }

        finally {
            readLock.unlock();
        }

    }

    /**
     * Returns the value that was stored.
     */
    public long setSerial(long inputSerial) {

        ReentrantReadWriteLock.WriteLock writeLock = guard.writeLock();
        writeLock.lock();

        try {
            serial = inputSerial;
        }

        finally {
            writeLock.unlock();
        }

        return inputSerial;
    }

    /**
     * The map is shared with inputObject, not copied, so later changes through either model show
     * in both. Calling setSerial and getSerial while holding the write lock works because the
     * guard is reentrant and allows a writer to take the read lock.
     */
    public void copy(Tier3LoadBalancingModel inputObject) {

        ReentrantReadWriteLock.WriteLock writeLock = guard.writeLock();
        writeLock.lock();

        try {
            setSerial(inputObject.getSerial());
            data = inputObject.data;
        }

        finally {
            writeLock.unlock();
        }

    }

    @Override
    public String toString() {

        StringWriter toWrite = new StringWriter();
        PrintWriter writer = new PrintWriter(toWrite, false);

        writer.println("Tier3LoadBalancing");
        writer.println("------------------");
        writer.println();
        writer.println("Serial = " + getSerial());
        writer.println();

        writer.println("Hosts");
        writer.println("-----");
        writer.println();

        // The dump reads the map under the read lock and expects every value to be an
        // AttributeBinding.
        ReentrantReadWriteLock.ReadLock readLock = guard.readLock();
        readLock.lock();

        try {
            Enumeration options = data.keys();

            while (options.hasMoreElements()) {

                Object key = options.nextElement();
                AttributeBinding Binding = (AttributeBinding) data.get(key);
                writer.print(key.toString() + " = ");
                writer.println(Binding.getAttributes().toString());

            }
        }

        finally {
            readLock.unlock();
        }

        writer.println();
        writer.flush();
        return toWrite.toString();

    }

}
