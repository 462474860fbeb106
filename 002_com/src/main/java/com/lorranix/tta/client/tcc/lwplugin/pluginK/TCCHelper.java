/*
 * Runs a TccHelper core on a background thread and passes the applet itself twice to that core's
 * constructor. init starts the thread, and run builds the core under the applet's lock unless stop
 * has already run. In that case run marks itself skipped, so a later start launches it again. stop
 * and destroy both disconnect and clear the core, and webserver requests hand their url and frame
 * to it.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginK;

import com.jalnotor.tta.client.so.lwplugin.helper.TccHelper;
import com.jalnotor.tta.client.so.lwplugin.helper.TccSession;
import com.jalnotor.tta.client.so.lwplugin.soap2.MissingParameterException;
import com.jalnotor.tta.client.so.lwplugin.soap2.OutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.RequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.soap2.ResponsePacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapResponse;
import com.jalnotor.tta.client.so.lwplugin.common.Log;
import com.jalnotor.tta.client.so.lwplugin.common.PluginLog;

public class TCCHelper extends java.applet.Applet implements TccSession, Runnable {
	private static final long serialVersionUID = 2370492419447698086L;
	
	private transient volatile TccHelper core = null;

	private transient boolean stopped = false;

	/**
	 * Set when run returned before building a core, so the next start knows to launch a new
	 * thread.
	 */
	private transient boolean skipped = false;

	public void init() {
		// init returns at once and core is built on the new thread, so stop, toString and
		// handleWebserverRequest may run while core is still null.
		new Thread(this, this + " thread").start();
	}

	public synchronized void start() {
		stopped = false;
		if (skipped) {
			skipped = false;
			new Thread(this, this + " thread").start();
		}
	}

	public synchronized void stop() {
		Log.log(PluginLog.DEBUG_LEVEL, "Stopping " + this);
		stopped = true;
		
		if (core != null) {
			core.disconnect();
			core = null;	
		}
	}

	public synchronized void destroy() {
		Log.log(PluginLog.DEBUG_LEVEL, "Disposing of " + this);
		stopped = true;
		if (core != null) {
			core.disconnect();
			core = null;
		}
	}

	public String toString() {
		StringBuffer b = new StringBuffer("TCC Helper");
		if (core != null) {
			b.append(' ');
			b.append(core.getHelperId());
		}
		return b.toString();
	}

	public void run() {
		TccHelper helper;
		// Both stop and start take this same lock, so either stop sees the new core and
		// disconnects it, or run sees stopped first.
		synchronized (this) {
			if (stopped) {
				skipped = true;
				return;
			}
			helper = core = new TccHelper(this, this, false);
		}
		// Runs outside the lock on the local copy, because stop may clear core in the meantime.
		helper.run();
	}

	public void handleLaunchRequest(OutgoingPacket request, RequestBuilder builder) {}

	public void handleWebserverRequest(OutgoingPacket request, RequestBuilder builder) {
		// If the "url" or "frame" field is missing, getStringParameter throws and the request is dropped
		// with no reply.
		try {
			String sURL = builder.getStringParameter("url");
			String sFrame = builder.getStringParameter("frame");
			if(core != null) {
				core.loadUrl(this, sURL, sFrame);
			}
		} catch (MissingParameterException ex) {}
	}

	public void handleSoapResponse(ResponsePacket response, SoapResponse context) {}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields come back as defaults, so there is no core, and stopped and skipped are
		// false.
		core = null;
	}
}
