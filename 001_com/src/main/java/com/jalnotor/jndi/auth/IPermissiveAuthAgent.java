package com.jalnotor.jndi.auth;

/**
 * Simple API for IPermissiveAuthAgents
 * 
 */
public interface IPermissiveAuthAgent extends IAuthAgent {
}
