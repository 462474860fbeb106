package com.jalnotor.tta.server.loadbalancing.service;

import com.jalnotor.tta.server.services.ServiceException;

/**
 * encapsulates the conditions under which the LBS should cease to operate
 */

public class LBSException extends ServiceException {
    /**
     * Thrown by LBS for missing binaries, listener registration and stop failures.
     */
    public LBSException(String msg) { super(msg); }
}
