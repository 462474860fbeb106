package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.ActionMap;

import java.util.Enumeration;
import java.util.Vector;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Base for the gateway commands; usage is: cmd <name list> <args>.
 */
abstract public class GatewayBaseCmd extends BaseCmd {
	
	public GatewayBaseCmd() {
		super();
	}
	
	/**
	 * cmdProc()
	 *
	 * Implemented by each gateway command to run its own action
	 * through gatewayCmdProc.
	 *
	 * @param interp the current interpreter
	 * @param argv the argument list
	 */
	@Override
	abstract public void cmdProc (Interp interp, TclObject[] argv) 
	throws TclException;
	
	/**
	 * gatewayCmdProc()
	 *
	 * Checks the arguments, runs the given action with the names in
	 * argv[1] and sets the result to the returned list.
	 *
	 * @param method the action to run
	 * @param interp the current interpreter
	 * @param argv the argument list
	 */
	public void gatewayCmdProc (String method, Interp interp,
	TclObject[] argv) throws TclException {
		
		if (argv.length != 3) {
			interp.setResult ("wrongnumberargserror");
			throw new TclException(1);
		}
		
		// Setup args come from argv[2] here, not argv[1] as in the other commands.
		setupArgs(interp, argv[2]);
		
		//get the length
		int length = TclList.getLength (interp, argv[1]);
		
		// Each element of the Tcl list in argv[1] becomes one string argument, so an empty list
		// sends an empty array to the action.
		Object[] args = new Object[length];
		
		//copy the arguments
		for(int i = 0; i < length; i++)
			args[i] = TclList.index(interp, argv[1], i).toString();

	    ActionMap map = getActionCache().
	                getMapForObjectType("");
	    
	    if (map == null) {
	      // This puts the literal word "FAILED" in the result, not a constant.
	      interp.setResult("FAILED");
	      throw new TclException(1);     
	    }
	    try {
	      // Every element of the returned Vector must be a String; anything else causes a cast
	      // failure that turns into FAILED.
	      Vector vect = (Vector)map.doAction(method, args);
	      TclObject res = TclList.newInstance ();
	      Enumeration en = vect.elements();
	      while (en.hasMoreElements()) {
	        TclList.append (interp, res,
	                TclString.newInstance ((String) en.nextElement()));
	      }
	      interp.setResult (res);
	    }
	    catch (Exception e) {
	    	interp.setResult("FAILED");
	      	throw new TclException(1);
	    }
    }
}
