package com.jalnotor.tta.admin.shell;

import com.jalnotor.tta.admin.common.AdminErrorHandler;

import java.util.MissingResourceException;

/** 
 * use this to read in the messages for the command line from
 * the command line message bundle.
 */
public class ShellErrorHandler extends AdminErrorHandler
{
    public static final String ERROR_MESSAGE_BUNDLE = "cmdline.ErrorMessageStrings";
    
    public ShellErrorHandler()
        throws MissingResourceException
    {

        super(ERROR_MESSAGE_BUNDLE);

    }

}
