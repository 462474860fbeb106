package com.jalnotor.jndi.provider.store.models;

import java.util.Hashtable;

/**
 * The default model factory: an in-memory HashModel. A TFN namespace (its environment names it in
 * java.naming.provider.namespaceid) keeps one store for all its contexts, so what one caller binds
 * (the server's status) another sees; any other store context root gets a new store.
 */
public class HashModelFactory implements ModelFactory {

    private final Hashtable<Object, JndiStore> namespaces = new Hashtable<>();

    public JndiStore getModel(Hashtable env) {
        Object id = env.get("java.naming.provider.namespaceid");
        return id == null ? new HashModel() : namespaces.computeIfAbsent(id, k -> new HashModel());
    }
}
