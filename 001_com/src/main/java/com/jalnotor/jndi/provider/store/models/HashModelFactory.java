package com.jalnotor.jndi.provider.store.models;

import java.util.Hashtable;

/**
 * The default model factory: every store context root gets a new in-memory HashModel.
 */
public class HashModelFactory implements ModelFactory {

    public JndiStore getModel(Hashtable env) {
        return new HashModel();
    }
}
