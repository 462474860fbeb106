package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' Holder: an out parameter filled by the call it is passed to.
 */
public class Holder<T> {

    public T value;

    public Holder() {
    }
}
