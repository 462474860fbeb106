/*
 * Defines the three states a server can be in, each printing as a fixed lower-case label through
 * toString.
 */
package com.sun.sgd.directoryservices.core.service;

public enum ServerState {

    AVAILABLE("available"), UNAVAILABLE("unavailable"), UNCONTACTABLE("uncontactable");

    private String toString;

    ServerState(String toString) {
        this.toString = toString;
    }

    @Override
    public String toString() {
        return toString;
    }


}
