package com.jalnotor.jndi.provider.store.models;

import java.util.Hashtable;

/**
 * Makes the store behind a new store context, named by the environment's
 * java.naming.provider.factory.model.
 */
public interface ModelFactory {

    JndiStore getModel(Hashtable env) throws Exception;
}
