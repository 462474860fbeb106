package com.jalnotor.tta.soap.services.proxy;

import java.io.IOException;
import java.util.Date;

/**
 * Monitor class to block sending thread until response message is received from TFN server.
 */
public class MessageMonitor {

	// Unique identifier. Increases for each monitor.
	private static int sm_Id = 0;
	/**
	 * Assigned under the class lock so that concurrent constructors never share an ID.
	 */
	private int m_Id;
	private static final int REPORT_DELAY = 5000;

	// Message object associated with this class. Used to check if a given response is cooresponding one.
	private SoapMessage message;
	// True, if response from TFN server was received
	private boolean m_ResponseReceived;
	// True, if something went wrong
	private boolean m_Errored;
	// Used to wait until message monitor is no longer in use
	private final Object m_InUseMon = new Object();
	// True, if message monitor is in use
	private boolean m_InUse;
	// Holds a time when message monitor was assigned wait for response
	private long m_StartToWait;

	public MessageMonitor() {
		synchronized (MessageMonitor.class) {
			m_Id = sm_Id++;
		}
		free();
	}

	public int getID() {
		return m_Id;
	}

	/**
	 * Associates a message with this monitor.
	 *
	 * @param message SOAP message associated with this object.
	 * @return This message monitor.
	 */
	public MessageMonitor use(SoapMessage message) {
		this.message = message;
		m_Errored = false;
		m_ResponseReceived = false;
		return this;
	}

	/**
	 * Marks message monitor as available.
	 */
	public final void free() {
		m_Errored = false;
		m_ResponseReceived = false;
		m_StartToWait = 0L;
		message = null;
	}

	/**
	 * Blocks calling thread until response message is received or interrupted.
	 *
	 * @throws IOException If there was some trouble during process.
	 */
	public synchronized void waitForResponse() throws IOException {
		waitForResponse(-1L);
	}

	/**
	 * Blocks calling thread until response message is received or interrupted.
	 * Throws IOException if timeout occur.
	 *
	 * @param waitMillis Total maximal time to wait for response; waits forever if not positive.
	 */
	public synchronized void waitForResponse(long waitMillis) throws IOException {
		m_StartToWait = System.currentTimeMillis();

		m_InUse = true;
		// A zero or negative limit waits without end, waking every REPORT_DELAY ms to log
		// progress.
		boolean wait4Ever = waitMillis <= 0;
		boolean wasWaitingInLoop = true;
		try {
			while (!m_ResponseReceived && !m_Errored) {
				if (!wait4Ever) {
					// A limited wait makes a single wait() call, so a spurious wakeup or unrelated
					// notify ends it early and counts as a timeout.
					wait(waitMillis);
				} else {
					wait(REPORT_DELAY);
				}

				if (m_Errored) {
					log(m_Id + ", errored ");
					break;
				}

				// For an endless wait, the first idle wakeup logs the full state and later ones
				// log only the elapsed time.
				if (!m_ResponseReceived && wait4Ever) {
					log(m_Id + ", no response received");
					if (wasWaitingInLoop) {
						log(this.toString());
						wasWaitingInLoop = false;
					} else {
						log(m_Id + ", waited "
								+ (System.currentTimeMillis() - m_StartToWait) + " ms");
					}
				} else if (!wasWaitingInLoop) {
					log(m_Id + ", received response");
					log(m_Id + ", waited "
							+ (System.currentTimeMillis() - m_StartToWait) + " ms in total");
					break;
				}

				// a limited wait is done only once
				if (!wait4Ever) {
					break;
				}
			}// while
		} catch (InterruptedException ex) {
			// Interruption ends the wait; without a response it throws below, and the interrupt
			// status is kept.
			log("Interrupted while waiting for " + (message != null ? message.getFullAction() : "undefined xml message"));
			Thread.currentThread().interrupt();
			if (!m_ResponseReceived) {
				m_Errored = true;
			}
		} finally {
			// True - if timeout happens
			boolean errored = m_Errored;
			if (!wait4Ever && !m_ResponseReceived) {
				log((message != null ? message.getFullAction() : "Undefined xml message") + " timed out after "
						+ (System.currentTimeMillis() - m_StartToWait) + "ms");
				// For example, waitMillis 3000 with no response throws after about 3000 ms.
				errored = true;
			}
			// Clearing m_InUse wakes a release() that is waiting for this wait to finish.
			synchronized (m_InUseMon) {
				m_InUse = false;
				m_InUseMon.notifyAll();
			}

			m_StartToWait = 0L;
			// Errors are cleared before throwing, so the monitor can be reused.
			m_Errored = false;

			if (errored) {
				throw new IOException("No response from SGD server");
			}
		}// try-catch-finally
	}// waitForResponse

	/**
	 * Responsible to notifying class of response
	 *
	 * @param id Identifier passed from TFN server.
	 * @param size Size of the response.
	 * @param xmlMessage Response message.
	 * @return True, if this response is addressed to concrete object.
	 */
	public synchronized boolean notifyOfResponse(int id, int size, String xmlMessage) {
		// Responses for other message IDs are ignored and false is returned, so the caller can try
		// the next monitor.
		if (message != null && id == message.getID()) {
			m_ResponseReceived = true;
			try {
				// A failure to store the response is reported to the waiter as an error.
				message.setResponse(xmlMessage, size);
			} catch (Exception e) {
				log(m_Id + ", failed to store response: " + e);
				m_ResponseReceived = false;
				m_Errored = true;
			}
			notifyAll();
			return true;
		}
		return false;
	}

	/**
	 * Checks if response was received correctly.
	 *
	 * @return True, if response from TFN server has been received.
	 */
	public synchronized boolean isResponseAvailable() {
		return m_ResponseReceived;
	}

	/**
	 * Relases message monitor from blocked state.
	 */
	public void release() {
		synchronized (this) {
			m_Errored = true;
			notifyAll();
		}
		synchronized (m_InUseMon) {
			boolean interrupted = false;
			while (m_InUse) {
				try {
					// Waits until the waiter has finished; an interrupt is kept and restored below.
					m_InUseMon.wait();
				} catch (InterruptedException ex) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
		message = null;
		m_ResponseReceived = false;
	}

	/**
	 * Returns details about this object characteristics.
	 *
	 * @return Details about class usings.
	 */
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		try {
			retVal.append("ID: ");
			retVal.append(m_Id);
			retVal.append("\n");
			retVal.append("Message context: ");
			retVal.append(message != null ? message.toString() : "<null>");
			retVal.append("\n");

			retVal.append("Started to wait: ");
			retVal.append(new Date(m_StartToWait).toString());
			retVal.append("\n");
			retVal.append("Current time: ");
			retVal.append(new Date().toString());
		} catch (Exception ex) {
			// silence.
		}
		return retVal.toString();
	}

	private void log(String text) {
		System.out.println(new Date().toString() + " AxisMessageMonitor");
		System.out.println(text);
	}
}
