/*
 * Log policy for the device service category, exposed as one shared instance behind a private
 * constructor. It handles the error raised when searching for a user's sessions throws. The event
 * is fetched and tested, and the message, carrying the user name and exception as fields, is built
 * only after that.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

public class DeviceServiceLogPolicy  extends LogPolicy {

	public static final DeviceServiceLogPolicy POLICY = new DeviceServiceLogPolicy();
	
	public static final String CATEGORY = "server/deviceservice";
	
	
	private DeviceServiceLogPolicy() {
		super(CATEGORY);
	}

	public final LogEvent sessionSearchErrorEvent() {
		return getLogEvent("error");
	}

	public final LogMessage sessionSearchErrorMessage(final String tfn, final Throwable e) {
		return getErrorMessage()
		.setExplanation(
				getErrorExplanation(
						"While checking for sessions owned by user " + toString(tfn) +
						" the following \nexception was thrown:\n" + toString(e),
						"The user may not be able to use client device mapping.",
						"The user should logout and login again if they wish to use client device \n" +
						"mapping.")
				)
				.setField("event", "sessionSearchError")
				.setField("tfn-name", tfn)
				.setField("java-exception", e);
	}

	public final void sessionSearchError(final String tfn, final Throwable e) {
		LogEvent event = sessionSearchErrorEvent();
		// Testing first means the message and its exception text are built only when the event's
		// test passes.
		if (event.test()) event.log(sessionSearchErrorMessage(tfn, e));
	}
}
