package com.jalnotor.tta.admin.common;

import javax.naming.NamingException;

/**
 * <p><code>PersistentData</code> provides an interface for persistent data.
 */

public interface PersistentData {
    
    /** Retrieves the data */
    public Object getPersistentData();
    
    /** Sets the data */
    public void setPersistentData(Object data) throws NamingException;
}
