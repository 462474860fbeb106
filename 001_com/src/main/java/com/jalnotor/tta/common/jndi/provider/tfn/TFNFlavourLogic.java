package com.jalnotor.tta.common.jndi.provider.tfn;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Class plugin for the automated federation of namespaces.
 */
public interface TFNFlavourLogic
{
    /**
     * @param ctx the seed context to use for creating
     * an InitialContext to use
     * @param props a Hashtable with new properties to use
     * in the environment of the new InitialContext
     * @return the flavour string appropriate for the context.
     * @exception NamingException if flavour could not be determined
     */
    public String getFlavour(DirContext ctx, Hashtable props) throws NamingException;
}
