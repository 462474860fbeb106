/*
 * Event listener to which event adaptors can be attached, detached singly, or detached all
 * together.
 */
package com.jalnotor.cid.event;

import java.util.EventListener;

/**
 * <code>Adaptable</code> object
 *
 */
public interface Adaptable extends EventListener {

    public void attachAdaptor(EventAdaptor adaptor);

    public void detachAdaptor(EventAdaptor adaptor);

    public void detachAllAdaptors();
}
