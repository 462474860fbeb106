/*
 * English patterns for the same keys; arguments formatted with "number,00" are padded to two
 * digits, so 5 shows as 05.
 */
package com.jalnotor.cid.common.resources;

import java.util.ListResourceBundle;

/**
* English time format
*/

public class TimeFormat_en extends ListResourceBundle {
	static final Object[][]	contents = {
		{"short",	"{4} days, {3,number,00}:{2,number,00}"},
		{"medium",	"{4} days, {3,number,00}:{2,number,00}:{1,number,00}"},
		{"long",	"{4} days, {3} hours, {2,number,00}:{1,number,00}"},
		{"full",	"{4} days, {3} hours, {2} minutes, {1} seconds"}
	};

	public Object[][] getContents() {
		return contents;
	}
}
