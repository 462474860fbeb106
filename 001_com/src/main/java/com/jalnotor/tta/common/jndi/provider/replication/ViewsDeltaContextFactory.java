/*
 * Creates a ViewsDeltaContext when called with only an environment, and returns null for any other
 * input so other JNDI factories can handle it.
 */
package com.jalnotor.tta.common.jndi.provider.replication;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class ViewsDeltaContextFactory extends BaseContextFactory {
    public ViewsDeltaContextFactory() {
    }

    public Object getObjectInstance(Object obj, 
    								Name name, 
    								Context nameCtx, 
    								Hashtable environment) 
    			throws Exception {

    	if (obj == null && name == null &&
    			nameCtx == null	&& environment != null) {
    		return new ViewsDeltaContext(environment);
    	}    	
    	
    	return null;
    }
}
