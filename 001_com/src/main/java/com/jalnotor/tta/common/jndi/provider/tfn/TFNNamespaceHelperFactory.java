package com.jalnotor.tta.common.jndi.provider.tfn;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * The interface definition for factories that adjust the environments
 * a TFN namespace applies before creating a context.
 */
public interface TFNNamespaceHelperFactory {

    /**
     * Given an overriding environment, return an environment that
     * has the correct properties in overriding the items in the parameter
     * 
     * @param env The original overriding environment
     * 
     * @return the new overriding environment which should be used
     */
    public Hashtable getOverridingEnvironment(Hashtable env)
            throws NamingException;

    /**
     * Given an overridden environment, return an environment that
     * has the correct properties in overriding the items in the parameter
     * 
     * @param env The original overridden environment
     * 
     * @return the new overridden environment which should be used
     */
    public Hashtable getOverriddenEnvironment(Hashtable env)
            throws NamingException;
}
