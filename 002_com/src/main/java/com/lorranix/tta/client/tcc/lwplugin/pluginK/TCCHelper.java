package com.lorranix.tta.client.tcc.lwplugin.pluginK;

import com.jalnotor.tta.client.so.lwplugin.helper.TccHelper;
import com.jalnotor.tta.client.so.lwplugin.helper.TccSession;
import com.jalnotor.tta.client.so.lwplugin.protocol.OutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.protocol.RequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.protocol.RequestException;
import com.jalnotor.tta.client.so.lwplugin.protocol.ResponseContext;
import com.jalnotor.tta.client.so.lwplugin.protocol.ResponsePacket;
import com.jalnotor.tta.client.so.lwplugin.common.Log;

public class TCCHelper extends java.applet.Applet implements TccSession, Runnable {
	private static final long serialVersionUID = 2370492419447698086L;
	
	private transient TccHelper core = null;

	public void init() {
		// init returns at once and core is built on the new thread, so stop, toString and
		// handleRequest may run while core is still null.
		new Thread(this, this + " thread").start();
	}

	public void stop() {
		Log.log(2, "Stopping " + this);
		
		// stop and destroy both disconnect; clearing core makes a second call do nothing.
		if (core != null) {
			core.disconnect();
			core = null;	
		}
	}

	public void destroy() {
		Log.log(2, "Disposing of " + this);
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
		core = new TccHelper(this, this, false);
		core.run();
	}

	public void handleAck(OutgoingPacket request, RequestBuilder builder) {}

	public void handleRequest(OutgoingPacket request, RequestBuilder builder) {
		// If the "url" or "frame" field is missing, getString throws and the request is dropped
		// with no reply.
		try {
			String sURL = builder.getString("url");
			String sFrame = builder.getString("frame");
			if(core != null) {
				core.loadUrl(this, sURL, sFrame);
			}
		} catch (RequestException ex) {}
	}

	public void handleResponse(ResponsePacket response, ResponseContext context) {}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		// core is transient, so a deserialized applet has no session until run is called again.
		core = null;
	}
}
