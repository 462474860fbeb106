/*
 * Registers the status and quietstatus Tcl commands when an interpreter loads this extension.
 */
package com.jalnotor.tta.admin.jacl;

import tcl.lang.Extension;
import tcl.lang.Interp;

public class StatusActionExtension extends Extension
{
	/***************************************************************************************************************************
	 * Registers all status action commands
	 */
	@Override
	public void init( final Interp interp )
	{
		// Each call to init binds the name to a new command instance.
		interp.createCommand( "status", new StatusCmd() );
		interp.createCommand( "quietstatus", new QuietStatusCmd() );
	}
}
