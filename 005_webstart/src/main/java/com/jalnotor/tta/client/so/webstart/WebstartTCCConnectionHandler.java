/*
 * Supplies the helper session with a connection handler that supports none of its event types.
 * Each callback logs its event label and ends the session. The session must be attached with
 * setPluginInstance after both objects exist; before that, an event only logs an error.
 */
package com.jalnotor.tta.client.so.webstart;

import com.jalnotor.tta.client.so.lwplugin.a.ITccConnectionHandler;
import com.jalnotor.tta.client.so.lwplugin.a.TccHelperSession;
import com.jalnotor.tta.client.so.lwplugin.c.IOutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.c.IRequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.c.IResponsePacket;
import com.jalnotor.tta.client.so.lwplugin.c.ISoapResponse;
import com.jalnotor.tta.client.so.lwplugin.common.Log;
import com.jalnotor.tta.client.so.lwplugin.common.PluginLog;

/**
 * None of these events are handled here; each is logged and then passed to plugin.disconnect().
 */
public class WebstartTCCConnectionHandler implements ITccConnectionHandler {
	private TccHelperSession plugin;

	public void setPluginInstance(TccHelperSession plugin) {
		this.plugin = plugin;
	}

	private void reportUnhandledEvent(String eventType) {
		Log.log(PluginLog.DEBUG_LEVEL,
				"Events of Type: \"{0}\" are not handled by Webstart", eventType);

		// Null until setPluginInstance runs, which WebstartClientStarter does right after
		// constructing the session.
		if (plugin != null) {
			plugin.disconnect();
		} else {
			Log.error("No pluginInstance associated wtih Webstart Connection Handler.");
		}
	}

	@Override
	public void handleWebserverRequest(IOutgoingPacket event, IRequestBuilder info) {
		reportUnhandledEvent("Webserver");

	}

	@Override
	public void handleLaunchRequest(IOutgoingPacket event, IRequestBuilder info) {
		reportUnhandledEvent("TCC Launch");
	}

	@Override
	public void handleSoapResponse(IResponsePacket event, ISoapResponse info) {
		// SOAP responses appear in the log under the label "Aged Password".
		reportUnhandledEvent("Aged Password");
	}

}
