package com.jalnotor.tta.soap.services.proxy.axis;

import java.io.IOException;
import java.util.Date;

/** This class is responsible for monitoring when a cross-thread function supplied message has received a
 * matching response. 
 */
public class AxisMessageMonitor {

	/** Interval at which to report how long we've been waiting */
	private static final int REPORT_DELAY = 5000; // in milliseconds
	
	/** Used to generate a new, static related id */
	private static int sm_Id = 0;
	
	private int m_Id;
	
	/** The message being monitored at present */
	private AxisMessageContext m_Message;
	
	/** Errored */
	private boolean m_Errored;

	/** True if the response has been received */
	private boolean m_ResponseReceived;
	
	/** Used to verify whether in use, and to await the object to be released, match against m_InUse */
	private final Object m_InUseMon = new Object();
	
	/** Used in conjunction with InUseMon to check whether an instance can be re-used, match against InUseMon */
	private boolean m_InUse;
	
	private long m_StartToWait;
	
	/** Construct a new messageMonitor, generating an ID */
	public AxisMessageMonitor() {
		// Locking on the class gives each monitor a distinct ID across threads.
		synchronized(AxisMessageMonitor.class) {
			m_Id = sm_Id++;
		}
		
		free();
	}
	
	/** Return the id of the message value */
	public int getID() {
		return m_Id;
	}
	
	/** Configure the instance to use it again */
	public AxisMessageMonitor use(AxisMessageContext ctx) {
		m_Message = ctx;
		
		m_Errored = false;
		m_ResponseReceived = false;
		
		return this;
	
	}
	
	/** Free the instance up again so a thread can continue */
	public final void free() {
		m_Message = null;
		m_Errored = false;
		m_ResponseReceived = false;
		m_StartToWait = 0;
	}
	
	
	/** Main function to wait for a response from the connector server */
	public synchronized void waitForResponse() throws IOException {
		waitForResponse(-1);
	}
	
	/** Main function to wait for a response from the connector server */
	public synchronized void waitForResponse(long delay) throws IOException {
		boolean timedout = false;
		boolean waitedLong = true;
		
		m_StartToWait = System.currentTimeMillis();
		m_InUse = true;
		
		// A delay of zero or less waits indefinitely, waking every REPORT_DELAY ms to log. A
		// positive delay waits once.
		if (delay <= 0) {
			timedout = true;
		}
				
		try {
			do {
				if (m_ResponseReceived || m_Errored) {
					break;
				}
				
				if (timedout) {
					wait(REPORT_DELAY);
				} else {
					wait(delay);
				}
				
				if (m_Errored) {
					log(m_Id + ", errored ");
					break;
				}
				
				if (m_ResponseReceived || !timedout) {
					if (!waitedLong) {
						log(m_Id + ", received response");
						log(m_Id + ", waited " + (System.currentTimeMillis() - m_StartToWait) + " ms in total" );
						break;
					}
				} else {
					log(m_Id + ", no response received");
					if (waitedLong) {
						log(toString());
						waitedLong = false;
					} else
						log(m_Id + ", waited " + (System.currentTimeMillis() - m_StartToWait) + " ms");
				}
				
			} while (!m_ResponseReceived && !m_Errored && timedout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// The error flag is captured before the reset, so the IOException is thrown only after
			// in-use waiters are woken. A positive delay that expires with no response returns
			// normally; callers check isResponseAvailable.
			boolean bError = m_Errored;
			synchronized (m_InUseMon) {
				m_InUse = false;
				
				m_InUseMon.notifyAll();
			}
			
			m_StartToWait = 0;

			m_Errored = false;
			if (bError) {
				throw new IOException("No response from SGD server");
			}
		}
	}
	
	
	/** Notify of a possible response to the request */
	public synchronized boolean notifyOfResponse(int id, int len, String msg) {
		if (m_Message == null) {
			return false;
		}
		
		// A response is accepted only when its id equals the monitored context's message ID.
		if (id != m_Message.getID()) {	 
			return false;
		}
		
		m_ResponseReceived = true;
		
		try {
			m_Message.setResponse(msg, len);
		} catch (Exception e) {
			log(m_Id + ", response could not be read: " + e);
			m_ResponseReceived = false;
			m_Errored = true;
		}
		
		notifyAll();
		
		return true;
	}
	
	/** Return true if the response is available */
	public synchronized boolean isResponseAvailable() {
		return m_ResponseReceived;
	}
	
	/** Release the instance ready to be re-used */
	public void release() {
		synchronized(this) {
			// Setting m_Errored wakes any waiter, which then throws IOException. This thread then
			// blocks until that waiter clears m_InUse.
			m_Errored = true;
			this.notifyAll();
		}

		synchronized (m_InUseMon) {
			try {
				if (m_InUse) {
					/** Await for the other side of the connection to notify the InUse flag */
					m_InUseMon.wait();
				}
			} catch (InterruptedException e) {
			}
		} 	
		
		synchronized (this) {
			m_Message = null;
			m_ResponseReceived = false;
		}
	}
	
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		try {
			sb.append("ID: ");
			sb.append(m_Id);
			
			sb.append("\nMessage context: ");
			sb.append(m_Message != null ? m_Message.toString(): "<null>");
			
			sb.append("\nStarted to wait: ");
			sb.append(new Date(m_StartToWait).toString());
			
			sb.append("\nCurrent time: ");
			sb.append(new Date().toString());
		} catch (Exception e) {
		}
		
		return sb.toString();
	}
	
	/**
	 * Writes two lines to standard output: a timestamp with the class name, then the message.
	 */
	private void log(String msg) {
		System.out.println(new Date().toString() + " AxisMessageMonitor");
		System.out.println(msg);
	}
}
