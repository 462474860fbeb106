package com.jalnotor.tta.server.server;

import com.jalnotor.cid.common.ApplicationError;

/**
 * This class represents a global error that required a system restart or a
 * system to stop or this server.
 */
public class JServerError extends ApplicationError {

	private static final long serialVersionUID = 5442091875329122173L;
	/**
	 * Defaults to stopping, although every constructor sets both flags explicitly.
	 */
	boolean stop = true;
	boolean restart;

	/**
	 * @param msg
	 */
	public JServerError(String msg, boolean pStop, boolean pRestart) {
		super(msg);
		stop = pStop;
		restart = pRestart;
	}

	/**
	 * @param e
	 */
	public JServerError(Exception e, boolean pStop, boolean pRestart) {
		super(e);
		stop = pStop;
		restart = pRestart;
	}

	/**
	 * @param msg
	 * @param e
	 */
	public JServerError(String msg, Exception e, boolean pStop, boolean pRestart) {
		super(msg, e);
		stop = pStop;
		restart = pRestart;
	}
	
	/**
	 * Tells the handler whether to restart after this error, independent of shouldExit().
	 */
	public boolean shouldRestart() {
		return restart;
	}
	
	public boolean shouldExit() {
		return stop;
	}
}
