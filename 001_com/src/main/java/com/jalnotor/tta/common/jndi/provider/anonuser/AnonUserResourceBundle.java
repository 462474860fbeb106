/*
 * Base-locale pattern for the anonymous user's cn attribute; {0} receives the user name.
 */
package com.jalnotor.tta.common.jndi.provider.anonuser;

import java.util.ListResourceBundle;

public class 
AnonUserResourceBundle
    extends
        ListResourceBundle
{
	static final Object[][] contents = {{"cn", "Guest user {0}"}};

	@Override
	public Object[][] getContents()
	{
		return contents;
	}
}
