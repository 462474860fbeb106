package com.jalnotor.tta.admin.shell;

/**
 * Runs a command file with the given arguments, so that different
 * scripting interfaces can be used.
 */
public
interface CommandContext
{

    public void runCmd( String cmdName, String[] cmdargs )
        throws Exception;

}
