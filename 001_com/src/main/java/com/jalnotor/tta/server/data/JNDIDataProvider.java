package com.jalnotor.tta.server.data;

import com.jalnotor.tta.common.config.BasicServerPolicy;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * A data provider which provides access to an underlying 
 * directory source.
 */
public class JNDIDataProvider implements DataProvider<String, Attributes> {
    /**
     * Flag to indicate whether this provider is read only or not.
     */
    private boolean readOnly = false;
    
    /**
     * The JNDI name that was used to access the particular provider.
     */
    private String providerName = null;
    
    /**
     * The object that allows access to the underlying provider.
     */
    private DirContext provider = null;
    
    /**
     * Create a data provider for the specified provider name.
     * 
     * @param providerName The JNDI provider name for the directory.
     * @throws DataAccessException if the provider cannot accessed.
     */
    public JNDIDataProvider(String providerName) throws DataAccessException {
        // Writable by default, so set, put and remove are allowed unless the two-argument form is
        // used.
        this(providerName, false);
    }
    
    /**
     * Create a data provider for the specified provider name.
     * 
     * @param providerName The JNDI provider name for the directory.
     * @param readOnly True if this provider should only allow read
     *          access to the directory.
     * @throws DataAccessException if the provider cannot accessed.
     */
    public JNDIDataProvider(String providerName, boolean readOnly) throws DataAccessException {
        // The flag and name are stored before the lookup so toString reports them even if the
        // caller logs a half-built object.
        this.readOnly = readOnly;
        this.providerName = providerName;
        
        try {
            com.jalnotor.tta.common.config.IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
            Context ctx = policy.getInitialTFNContext();
            // The cast throws ClassCastException, not a DataAccessException, if the name resolves
            // to something that is not a DirContext.
            provider = (DirContext) ctx.lookup(providerName);
        } catch (javax.naming.NamingException ne) {
            // Both naming and configuration failures surface to callers as the same
            // DataAccessException with the default message.
            throw accessException(ne);
        } catch (com.jalnotor.tta.common.config.ConfigException ce) {
            throw accessException(ce);
        }
    }
    
    /**
     * Find the attributes for the specified name.
     * 
     * @param key The name to get attributes for.
     * @return The attributes for the specified name.
     * @throws DataAccessException if the attributes could not be retrieved.
     */
    public Attributes get(String key) throws DataAccessException {
        try {
            // As the DataProvider contract requires, a missing name yields a null return.
            return provider.getAttributes(key);
        } catch (javax.naming.NameNotFoundException nnfe) {
            return null;
        } catch (javax.naming.NamingException ne) {
            // We failed to read from the provider
            throw accessException(ne);
        }
    }
    
    /**
     * Get the attributes for the specified name.
     * 
     * @param key The name to get attributes for.
     * @param ids The names to retrieve from the directory.
     * @return The attributes for the specified name.
     */
    public Attributes get(String key, String[] ids) throws DataAccessException {
        try {
            // Only the listed attribute ids are fetched; ids the entry lacks are simply absent
            // from the result.
            return provider.getAttributes(key, ids);
        } catch (javax.naming.NamingException ne) {
            // We failed to read from the provider
            throw accessException(ne);
        }
    }

    
    /**
     * Set the attributes for the specified name.
     * 
     * @param key The name to set attributes for.
     * @param value The new attributes for the object.
     * @throws ReadOnlyAccessException if the provider is marked as read only.
     * @throws DataModificationException if the attributes could not be set.
     * @see DataProvider#set(Object, Object)
     */
    public void set(String key, Attributes value) throws DataModificationException {
        // The read-only check runs before any directory call, so a read-only provider never
        // touches the directory on writes.
        if (!isWritable()) {
            // read-only
            throw new ReadOnlyAccessException();
        }
        
        // REPLACE_ATTRIBUTE swaps each supplied attribute wholesale; attributes not in value are
        // left as they are. A name not yet in the directory is created with put.
        try {
            // modify the attributes of the object
            provider.modifyAttributes(key, DirContext.REPLACE_ATTRIBUTE, value);
        } catch (javax.naming.NameNotFoundException nnfe) {
            put(key, value);
        } catch (javax.naming.NamingException ne) {
            // We failed to modify the provider
            throw modifyException(ne);
        }
    }
    
    /**
     * Add a new object to the directory.
     * 
     * @param key The name to bind the new attributes to.
     * @param value The new attributes for the object.
     * @throws ReadOnlyAccessException if the provider is marked as read only.
     * @throws DataModificationException if the attributes could not be set.
     * @see DataProvider#put(Object, Object)
     */
    public void put(String key, Attributes value) throws DataModificationException {
        if (!isWritable()) {
            // read-only
            throw new ReadOnlyAccessException();
        }
        
        // The object bound is null, so the new entry carries only the given attributes; binding an
        // existing name fails and is wrapped as a modification error.
        try {
            // put the object into the directory
            provider.bind(key, null, value);
        } catch (javax.naming.NamingException ne) {
            // We failed to modify the provider
            throw modifyException(ne);
        }
    }
    
    /**
     * Remove an object from the directory.
     * 
     * @param key The name to remove from the directory.
     * @throws ReadOnlyAccessException if the provider is marked as read only.
     * @throws DataModificationException if the attributes could not be updated.
     * @see DataProvider#remove(Object)
     */
    public void remove(String key) throws DataModificationException {
        if (!isWritable()) {
            // read-only
            throw new ReadOnlyAccessException();
        }
        
        // Failures from unbind are wrapped the same way as other write failures.
        try {
            // remove the object from the directory
            provider.unbind(key);
        } catch (javax.naming.NamingException ne) {
            // We failed to modify the provider
            throw modifyException(ne);
        }
    }
    
    /**
     * Check if the directory can be read from. This provider always
     * reports that it is readable.
     */
    public boolean isReadable() {
        return true;
    }
    
    /**
     * Check if we can make modifications to the directory.
     * 
     * @return True if we can make changes to the directory, false if we are
     *          restricted by the externally provided read only flag.
     */
    public boolean isWritable() {
        // Writability depends only on the constructor flag and never changes afterwards.
        return !readOnly;
    }
    
    /**
     * Helper function to create underlying exceptions in a consistent manner.
     * 
     * @param cause The original error that caused the access exception.
     * @return A new exception that can be thrown.
     */
    protected DataAccessException accessException(Exception cause) {
        // Subclasses can override these helpers to change how failures are wrapped for every
        // operation at once.
        return new DataAccessException(cause);
    }
    
    /**
     * Helper function to create underlying exceptions in a consistent manner.
     * 
     * @param cause The original error that caused the modification exception.
     * @return A new exception that can be thrown.
     */
    protected DataModificationException modifyException(Exception cause) {
        return new DataModificationException(cause);
    }
    
    /**
     * Get a string representation of this provider.
     * 
     * @return A string representation of this provider.
     */
    public String toString() {
        StringBuilder str = new StringBuilder("JNDIDataProvider[");
        str.append(providerName).append("/");
        // Example output: a writable provider named "x" prints "JNDIDataProvider[x/rw]".
        str.append(isWritable() ? "rw" : "ro").append("]");
        
        return str.toString();
    }
}
