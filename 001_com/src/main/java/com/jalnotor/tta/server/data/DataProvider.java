package com.jalnotor.tta.server.data;

/**
 * General data provider for the server module. A data provider allows the read
 * and write of arbitrary data using a given key.
 * 
 * @param <K> the type for the key that identifies data.
 * @param <V> the type of data that is read or written.
 */
public interface DataProvider<K, V> {
    /**
     * Retrieve the value associated with the given key.
     * 
     * @param key The key to find data for.
     * @return The associated value for the key, or null if no data is
     * associated with the key.
     */
    V get(K key) throws DataAccessException;
    
    /**
     * Set the value associated with the given key. If no data currently
     * exists for the key, then the value is created.
     * 
     * @param key The key to associate with the data.
     * @param value The data to set.
     */
    void set(K key, V value) throws DataModificationException;
    
    /**
     * Append new data using the given key. If the key currently exists
     * then the behaviour of this method is undefined.
     * 
     * @param key The key to associate with the data.
     * @param value The data to set.
     */
    void put(K key, V value) throws DataModificationException;
    
    /**
     * Remove any data associated with the given key.
     * 
     * @param key The key to remove from the data set.
     */
    void remove(K key) throws DataModificationException;
    
    /**
     * Check if this provider allows data to be read.
     * 
     * @return True if data can be read, false otherwise.
     */
    boolean isReadable();
    
    /**
     * Check if this provider allows data to be set.
     * 
     * @return True if data can be set, false otherwise.
     */
    boolean isWritable();
}
