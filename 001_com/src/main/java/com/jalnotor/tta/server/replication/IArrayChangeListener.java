/*
 * Callback through which an EventListener is handed an ArrayChangeEvent each time arrayChanged is
 * invoked.
 */
package com.jalnotor.tta.server.replication;

import java.util.EventListener;

public interface IArrayChangeListener extends EventListener {

    void arrayChanged(ArrayChangeEvent event);
    
}
