package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.AnonlookupFailedException;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Tcl command that calls a named service method on a server and returns the string produced by the
 * action.
 */
public class ServiceCmd extends BaseCmd {
	/***************************************************************************************************************************
	 * Required class constants
	 */
	public static final String INITIAL_CONTEXT = "";
	public static final String SEARCH_FAILED = "searchfailederror";


	/***************************************************************************************************************************
	 * Implementation of the service command. Called by the jacl command dispatcher.
	 */
	@Override
	public void cmdProc( final Interp interp, final TclObject[] argv ) throws TclException {
		// argv holds the command, server, service and method, plus the trailing options argument
		// handed to setupArgs, so at least five elements are needed.
		if( argv.length < 5) {
			interp.setResult( "wrongnumberargserror");
			throw new TclException(TCL.ERROR);
		}

		super.setupArgs(interp, argv[argv.length -1]);

		// Get the action map for the base object in the DI. See below.
		final ActionMap actionMap = super.getActionCache().getMapForObjectType( getObjectType(  ) );
		if( actionMap == null ) {
			interp.setResult( "configproblem" );
			throw new TclException( TCL.ERROR );
		}

		// Unlike the other commands, no context pair is added here. The args hold only the server,
		// service and method key/value pairs.
		Object[] args = new Object[6];
		args[0] = "server";	args[1] = argv[1].toString();
		args[2] = "com.jalnotor.tta.admin.SERVICE";	args[3] = argv[2].toString();
		args[4] = "com.jalnotor.tta.admin.METHOD";		args[5] = argv[3].toString();
		
		/*
		 * All DI interaction occurs through the 'doAction()' method. All this command extension does is 
		 * figure out what 'action' to perform and set up the properties/args for that action.
		 */
		try {
			final String data = (String) actionMap.doAction( BaseActionMap.SERVICE, args );
			// The doAction result is cast to String, so any other result type ends in the generic
			// failure path.
			interp.setResult( data );
		} catch( final NameNotFoundException nnfe ) {
			interp.setResult( "namenotfounderror" );
			throw new TclException( TCL.ERROR );
		} catch( final ServiceUnavailableException sue ) {
			interp.setResult( "serviceunavailable" );
			throw new TclException( TCL.ERROR );
		} catch( final NoInitialContextException nice ) {
			interp.setResult( "noinitialcontext" );
			throw new TclException( TCL.ERROR );
		} catch( final CommunicationException ce ) {
			interp.setResult( "commproblem" );
			throw new TclException( TCL.ERROR );
		} catch( final ConfigurationException ce ) {
			interp.setResult( "configproblem" );
			throw new TclException( TCL.ERROR );
		} catch( final AnonlookupFailedException alfe ) {
			// This case sets a result without raising, so the Tcl caller sees a normal return.
			interp.setResult( "anonusererror" );
		} catch( final Exception e ) {
			interp.setResult( ServiceCmd.SEARCH_FAILED );
			throw new TclException( TCL.ERROR );
		}
	}


	/***************************************************************************************************************************
	 * Object type whose action map is used; empty selects the default map.
	 */
	protected String getObjectType() {
		return "";
	}
}
