/*
 * Runs the passcache list action through the action map for the empty object type and, unless the
 * format is "quiet", writes each returned search result as a passcacheentry element in an XML
 * pipeline to standard output. The Tcl result is "1" when the action returned no entries and "0"
 * otherwise. A NamingException from the action propagates unchanged; any other failure sets the
 * inherited default failure result and raises a Tcl error.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.cid.xml.XMLPipeFactory;
import com.jalnotor.cid.xml.XMLPipeLine;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.admin.common.xml.AttributeStripperXMLTransformer;
import com.jalnotor.tta.common.jndi.xml.NamingXMLWriter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class PasscacheListCmd extends BasePasscacheCmd
{
	private static final String FAILED = "passcachelist";
	
	public PasscacheListCmd()
	{
		super(FAILED);
	}
	
	/**
	 * Prints the result of a "passcache list" action to the outputstream. 
	 */
	protected void displayOutput(Vector lookupResults) throws Exception 
	{
		XMLPipeFactory factory = new XMLPipeFactory();
		XMLPipeLine pipe = factory.pipe(getFormat(),System.out);

    // Each AttributeStripperXMLTransformer stage of the pipe gets the attribute list from the
    // parsed arguments before any element is written, so it applies to every entry.
    Enumeration members = pipe.getMembers(AttributeStripperXMLTransformer.class);
	
			while(members.hasMoreElements())
			{
				AttributeStripperXMLTransformer transformer = (AttributeStripperXMLTransformer)members.nextElement();
				transformer.setAttributeList(getAttributes());
			}
			
		NamingXMLWriter w = new NamingXMLWriter(pipe.getXMLStreamWriter());

		w.writeStartElement("PasscacheListResults");
		// Each element must be a SearchResult; the cast is not checked before use.
		for(Enumeration e = lookupResults.elements() ; e.hasMoreElements() ; ) {
			SearchResult result = (SearchResult) e.nextElement();
			try {
					w.writeStartElement("passcacheentry");
					w.namingSearchResult(result);
					w.writeEndElement();
				} catch (IOException ioe) {}
		}
		w.writeEndElement();

		// Blocks until the pipeline has finished, so the output is complete before the Tcl result
		// is set.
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
			Vector lookupResults = 
				(Vector) actionMap.doAction(BaseActionMap.PASSCACHELIST,args);
			
			// The size is taken before any display, so "quiet" still yields the same result code.
			int result = lookupResults.size();
				
			if (getFormat().equals("quiet")) 
			{
			} 
			else 
			{ 
				displayOutput(lookupResults);
			}
				
			// For example, an empty result vector gives "1", and a vector of three search results
			// gives "0".
			interp.setResult(result == 0 ?  // If there was no result then return false
				"1" : "0");		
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
