package com.jalnotor.tta.common.config;

import com.jalnotor.tta.common.jndi.auth.PermissiveServerAuthAgent;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Internal class to provide a process-local authentication
 * agent for the JNDI config class.
 */
public final class PermissiveLocalServerAuthAgent extends PermissiveServerAuthAgent {
    /**
     * Creates a permissive authentication agent.
     *
     * @param parent        the parent context
     */
    PermissiveLocalServerAuthAgent(Context parent) throws NamingException {
        // The constructor is package-private, so only this package can create the agent, as the
        // config constructor does.
        super(parent);
    }
}
