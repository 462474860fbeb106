/*
 * Error handler for the command line that draws its messages from the cmdline.ErrorMessageStrings
 * bundle; constructing it can fail with MissingResourceException.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;

import java.util.MissingResourceException;

public class CmdLineErrorHandler extends AdminErrorHandler
{
	public static final String ERROR_MESSAGE_BUNDLE = "cmdline.ErrorMessageStrings";

	public CmdLineErrorHandler()
		throws MissingResourceException
	{
		super(ERROR_MESSAGE_BUNDLE);
	}
}
