package com.jalnotor.jndi.provider.store.models;

/**
 * A store refused an operation: the name was bound already, or was not bound.
 */
public class StoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public StoreException(String message) {
        super(message);
    }
}
