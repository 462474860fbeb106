package com.sun.tta.confmgr.controller;

/** Implemented by classes that need to reset themselves on exit.
 */
public interface ResetOnExitListener {
 
    /**
     * Set all fields to their default value. 
     * This resets information from previous entry.
     */
    void resetOnExit();
    
}
