/*
 * Runs the passcache modify action for the empty object type and turns each kind of failure into
 * its own Tcl result string. Before the action runs, the default failure result is set from
 * NEW_FLAG to "passcachenewfailed" or "passcacheeditfailed". A NamingException not matched by an
 * earlier branch propagates as it is; every other caught exception sets a result and raises a Tcl
 * error.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.admin.common.actions.LdapAmbiguousResourceException;
import com.jalnotor.tta.admin.common.actions.LdapURLNotSetException;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.InvalidAttributeValueException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class PasscacheModifyCmd extends BasePasscacheCmd
{
	private static final String FAILED = "passcache";
	private static final String NEW = "newfailed";
	private static final String EDIT = "editfailed";
	
	private String PASSWORDEXISTSERROR = "passwordexistserror";
	private String DNSNAMENOTFOUND = "dnsnamenotfound";
	private static final String NOLDAPURL = "noldapurl";
	private static final String INVALIDSERVICE = "invalidservice";
	private static final String TYPE_ERROR = "type";	
	private static final String INVALIDTYPE = "invalidtype";
	private static final String AMBIGUOUSLDAP = "ambiguousldap";
	private static final String NOTSERIALIZABLE = "notserializable";
	
	public PasscacheModifyCmd()
	{
		super(FAILED);
	}

	public void namingCmdProc(Interp interp, TclObject[] argv) throws TclException, NamingException 
	{
		// Extract passcache elements and connection
		Object[] args = getArguments(interp,argv);

		// NEW_FLAG is inherited; it picks the suffix, so the failure string reads "passcache"
		// followed by "newfailed" or "editfailed".
		if(NEW_FLAG) {
			defaultFailureResult = FAILED + NEW;
		} else {
			defaultFailureResult = FAILED + EDIT;
		}

		ActionMap actionMap = getActionCache().getMapForObjectType("");

		// Check to make sure the actionMap was not null
		if(actionMap == null) 
		{
			// A missing action map reports plain "passcache", not the new or edit variant.
			interp.setResult(FAILED);
			throw new TclException(TCL.ERROR);
		}
		
		try 
		{
			actionMap.doAction(BaseActionMap.PASSCACHEMODIFY,args);
			interp.setResult("0");		
		}
		catch(Exception e) 
		{
			// Map the exception to an error result, most specific cases first
			
			if(e instanceof NameAlreadyBoundException) 
			{
				interp.setResult(PASSWORDEXISTSERROR);
			} 
			else if(e instanceof NameNotFoundException) 
			{
				interp.setResult(DNSNAMENOTFOUND);
			} 
			else if(e instanceof InvalidAttributeValueException) 
			{
				// Only a message equal to "type" gives invalidtype; any other message gives
				// invalidservice.
				if(e.getMessage().equals(TYPE_ERROR))
					interp.setResult(INVALIDTYPE);
				else 
					interp.setResult(INVALIDSERVICE);
					 
			}
			else if(e instanceof LdapURLNotSetException) 
			{
				interp.setResult(NOLDAPURL);
			} 
			else if(e instanceof LdapAmbiguousResourceException) 
			{
				interp.setResult(AMBIGUOUSLDAP);
			} 
			else if(e instanceof ServiceUnavailableException) 
			{
			  // ServiceUnavailableException is reported as notserializable.
			  interp.setResult(NOTSERIALIZABLE);
			}
			else if(e instanceof NamingException)
			{
			 // Must stay after the specific NamingException subclasses above, or they would be
			 // rethrown instead of mapped.
			 throw (NamingException)e;
			}
			else if(e instanceof ArrayIndexOutOfBoundsException)
			{
				// An array index error from the action is also reported as invalidtype.
				interp.setResult(INVALIDTYPE);		
			}
			else
			{
				interp.setResult(defaultFailureResult);
			}
			// Reached by every branch except the rethrown NamingException.
			throw new TclException(TCL.ERROR);
		}
	}
}
