package com.jalnotor.tta.admin.jacl;

import com.jalnotor.cid.xml.XMLPipeFactory;
import com.jalnotor.cid.xml.XMLPipeLine;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Vector;

import javax.naming.NamingException;
import javax.xml.stream.XMLStreamWriter;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Tcl command that runs the passcache delete action and, unless told not to, prints the deleted
 * entries as XML.
 */
public class PasscacheDeleteCmd extends BasePasscacheCmd
{
	private static final String FAILED = "passcachedelete";

	public PasscacheDeleteCmd()
	{
		super(FAILED);
	}
	
	/**
	 * Prints the result of a "passcache delete" action to the outputstream. 
	 */
	protected void displayOutput(Vector deleteResults) throws Exception
	{
		// Write out the deletes
		XMLPipeFactory factory = new XMLPipeFactory();
		XMLPipeLine pipe = factory.pipe(getFormat(),System.out);
		XMLStreamWriter out = pipe.getXMLStreamWriter();
		out.writeStartElement("PasscacheDeleteResults");
		out.writeStartElement("passwords");
		out.writeAttribute("name",(String) deleteResults.firstElement());
		// Element 0 of the result is the list name; the rest are name/value pairs, so the loop
		// also advances i inside the body. An odd-sized pair tail makes elementAt(i) fail on the
		// last value.
		for(int i = 1 ; i < deleteResults.size() ; i++ )
		{
			out.writeStartElement("password");
			out.writeAttribute("name",(String)deleteResults.elementAt(i++));
			out.writeCData((String)deleteResults.elementAt(i));
			out.writeEndElement();
		}
		out.writeEndElement();
		out.writeEndElement();
		// Waits for the pipe to finish so all output is written before the command returns.
		pipe.waitForCompletion();
	}
	
	public void namingCmdProc(Interp interp, TclObject[] argv) throws TclException, NamingException 
	{
		// Extract passcache elements and connection
		Object[] args = getArguments(interp,argv);
		ActionMap actionMap = getActionCache().getMapForObjectType("");
		
		// Check to make sure the actionMap was not null
		if(actionMap == null) 
		{
			interp.setResult(FAILED);
			throw new TclException(TCL.ERROR);
		}
		
		try 
		{
			Vector deleteResults = 
				(Vector) actionMap.doAction(BaseActionMap.PASSCACHEDELETE,args);
			
			// Skip the output when the result asks for none
			String prntval = (String) deleteResults.firstElement();
			// The first element doubles as the list name for output and as the print switch.
			if(!prntval.equals("dontprint"))
			{
				displayOutput(deleteResults);		
			}
			// "0" is the Tcl result for success.
			interp.setResult("0");	
		}
		catch(Exception e) 
		{
			// We need to check if its a naming exception 
			if(e instanceof NamingException)
			{
				throw (NamingException)e;
			} 
			else
			{
				interp.setResult(defaultFailureResult);
				throw new TclException(TCL.ERROR);
			}
		}
	}
}
