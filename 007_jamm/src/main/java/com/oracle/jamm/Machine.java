package com.oracle.jamm;

/**
 * A machine instance such as a container or  virtual machine returned by machine services.
 * 
 * Properties may be machine service-specific and hence may need to be interpreted specific 
 * to the service in use.
 * 
 */
public interface Machine {
    
    /**
     * Machine status options.
     */
    public static enum Status {STOPPED, STARTING, READY, UNKNOWN };

    /**
     * Get the human-readable machine name if one is available.
     * 
     * @return name or null if not known
     */
    public String getName();

    /**
     * Get the unique and immutable machine ID.
     * 
     * This should be used for lookup of the machine from the service.
     * 
     * @return machine ID (should return a value)
     */
    public String getId();

    /**
     * Is the machine up and running?
     * 
     * @return true if up and running
     */
    public boolean isUp();

    /**
     * Get the value of the specified property.
     * 
     * @param name property name
     * @return property value or null if not known
     */
    public Object getProperty(String name);

    /**
     * Get machine status.
     * 
     * Always return a value; use Machine.Status.UNKNOWN if a status is unknown.
     * 
     * @return machine status
     */
    public Status getStatus();
    
}
