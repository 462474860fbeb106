package com.jalnotor.tta.server.server;

/**
 * Auditing task are tasks that run an audit on the status of something, 
 * detect any inconsistency and auto-fix it if possible.
 */
public interface IAuditingTask {

    /**
     * Runs the audit.
     * @return true if some error were corrected
     */
    public boolean auditTask();
}
