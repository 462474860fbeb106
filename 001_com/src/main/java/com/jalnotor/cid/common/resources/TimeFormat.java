/*
 * Default time patterns for four lengths, filled from message arguments {1} to {4}; the short
 * pattern leaves out {1}.
 */
package com.jalnotor.cid.common.resources;

import java.util.ListResourceBundle;

/**
* default time format
*/

public class TimeFormat extends ListResourceBundle {
	static final Object[][]	contents = {
		{"short",	"{4}:{3}:{2}"},
		{"medium",	"{4}:{3}:{2}:{1}"},	// day:hour:minute:second
		{"long",	"{4}:{3}:{2}:{1}"},	// day:hour:minute:second
		{"full",	"{4}:{3}:{2}:{1}"}	// day:hour:minute:second
	};

	public Object[][] getContents() {
		return contents;
	}
}
