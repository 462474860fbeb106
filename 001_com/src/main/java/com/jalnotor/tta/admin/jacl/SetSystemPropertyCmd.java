package com.jalnotor.tta.admin.jacl;

import java.util.Properties;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Tcl command that sets one JVM-wide system property, given a name and a value.
 */
public class SetSystemPropertyCmd extends BaseCmd
{
	/***************************************************************************************************************************
	 * Implementation of the set system property command. Called by the jacl command dispatcher.
	 */
	@Override
	public void cmdProc( final Interp interp, final TclObject[] argv ) throws TclException
	{
		if( argv.length != 3)
		{
			interp.setResult( "wrongnumberargserror");
			throw new TclException( TCL.ERROR );
		}
		
		// The whole property set is cloned and then replaced, so the change is seen by every
		// thread in the JVM.
		final Properties props = (Properties)System.getProperties().clone();//copy the current properties
		props.put( argv[1].toString(), argv[2].toString());//put the new property in the set
		System.setProperties(props);//update the system property list
	}
}
