/*
 * Lets one thread wait for the reply to an AxisMessageContext while another thread delivers it.
 * use binds a message and clears the flags; notifyOfResponse accepts only a reply whose ID
 * matches, stores it and wakes waiters; release wakes waiters with an error. waitForResponse
 * blocks until a reply, an error, or a time-out, and without a time-out it waits in slices of
 * REPORT_DELAY, logging progress. Monitors are numbered from a class-wide counter taken under the
 * class lock.
 */
package com.jalnotor.tta.soap.services.proxy.axis;

import java.io.IOException;
import java.util.Date;

public class AxisMessageMonitor {
    // interval between progress reports while waiting without a time-out
    private static final int REPORT_DELAY = 5000;
    
    private static int sm_Id = 0;
    private int m_Id;
    private AxisMessageContext m_Message;
    private boolean m_Errored, m_ResponseReceived;
    private long m_StartToWait;

    public AxisMessageMonitor() {
        synchronized (AxisMessageMonitor.class) {
            m_Id = sm_Id++;
        }
        free();
    }

    public int getID() {
        return m_Id;
    }

    public AxisMessageMonitor use(AxisMessageContext msg) {
        m_Message = msg;
        m_Errored = false;
        m_ResponseReceived = false;
        return this;
    }

    public void free() {
        m_Message = null;
        m_Errored = false;
        m_ResponseReceived = false;
        m_StartToWait = 0;
    }

    public synchronized void waitForResponse() throws IOException {
        waitForResponse(-1);
    }

    /**
     * A timeOut of zero or less waits until a reply or error; a positive value waits once, so it
     * can return after timeOut ms with no reply and no exception. Afterwards an IOException is
     * thrown if errored, and m_Errored is cleared so the next wait starts clean.
     * m_ResponseReceived is left set for isResponseAvailable.
     */
    public synchronized void waitForResponse(long timeOut) throws IOException {
        m_StartToWait = System.currentTimeMillis();
        boolean infiniteWaiting = timeOut <= 0;
        boolean firstWaitReported = true;
        try {
            do {
                // Checking the flags first means a reply already delivered before this call causes
                // no wait at all.
                if (!m_ResponseReceived && !m_Errored) {
                    if (!infiniteWaiting) {
                        wait(timeOut);
                    }
                    else {
                        wait(REPORT_DELAY);
                    }

                    if (m_Errored) {
                        log(m_Id + ", errored ");
                    }
                    else if (!m_ResponseReceived && infiniteWaiting) {
                        log(m_Id + ", no response received");
                        // The first empty slice logs the full state; later slices log the elapsed
                        // time, for example about 15000 ms after the third slice.
                        if (firstWaitReported) {
                            log(toString());
                            firstWaitReported = false;
                        }
                        else {
                            log(m_Id
                                    + ", waited "
                                    + (System.currentTimeMillis() - m_StartToWait)
                                    + " ms");
                        }
                    }
                    else {
                        // Completion is logged only if at least one "no response" report was made.
                        if (!firstWaitReported) {
                            log(m_Id + ", received response");
                            log(m_Id
                                    + ", waited "
                                    + (System.currentTimeMillis() - m_StartToWait)
                                    + " ms in total");
                        }
                    }
                }
            } while (!m_ResponseReceived && !m_Errored && (infiniteWaiting));
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to the error check instead of
            // throwing.
            Thread.currentThread().interrupt();
        }
        try {
            if (m_Errored) {
                throw new IOException("No response from SGD server");
            }
        }
        finally {
            m_StartToWait = 0;
            m_Errored = false;
        }
    }

    /**
     * Returns false, ignoring the reply, when no message is bound or the ID differs. If parsing
     * fails, the monitor is marked errored so the waiter throws IOException; it still returns true
     * because the ID matched.
     */
    public synchronized boolean notifyOfResponse(int messageId, int contentLength, String res) {
        if ((m_Message == null) || (messageId != m_Message.getID()))
            return false;
        m_ResponseReceived = true;
        try {
            m_Message.setResponse(res, contentLength);
        }
        catch (Exception e) {
            log(m_Id + ", response could not be read: " + e);
            m_ResponseReceived = false;
            m_Errored = true;
        }
        notifyAll();
        return true;
    }

    public synchronized boolean isResponseAvailable() {
        return m_ResponseReceived;
    }

    /**
     * Clears the binding, then marks it errored so any waiting thread wakes and throws
     * IOException.
     */
    public synchronized void release() {
        free();
        m_Errored = true;
        notifyAll();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("ID: ");
            sb.append(m_Id);
            sb.append("\nMessage context: ");
            sb.append(m_Message != null ? m_Message.toString() : "<null>");
            sb.append("\nStarted to wait: ");
            sb.append(new Date(m_StartToWait).toString());
            sb.append("\nCurrent time: ");
            sb.append(new Date().toString());
        }
        catch (Exception e) {
        }
        return sb.toString();
    }

    private void log(String msg) {
        // Each entry is two lines: a timestamp with the class name, then the message.
        System.out.println(new Date().toString() + " AxisMessageMonitor");
        System.out.println(msg);
    }
}
