/*
 * Runs the emulator-session suspend action and reports the per-session outcomes as an integer, and
 * optionally as XML on standard output. namingCmdProc gets arguments and the action map, runs the
 * action and passes the returned Vector of alternating name and code strings to displayResults.
 * Unlike the shadow command, the format set by the arguments alone decides whether XML is written.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.cid.xml.XMLPipeFactory;
import com.jalnotor.cid.xml.XMLPipeLine;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.jndi.xml.NamingXMLWriter;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class EmulatorSessionsSuspendCmd extends BaseEmulatorSessionsCmd{

  /**
   * Passed to the base constructor and set as the result when no action map exists.
   */
  private static final String FAILED = "emulatorsessionend";
 

  public EmulatorSessionsSuspendCmd () {
    super(FAILED);
  }		


  //create the output for the results based on the format
  private int displayResults(Vector results) throws Exception {
    // Only whether each counter is above zero affects the result, so the actual counts are never
    // reported.
    int doesNotExist = 0;
    int suspended = 0;

    // In quiet mode nothing is printed and only the counters are filled. Codes other than
    // "doesnotexist" and "suspended" are ignored.
    if(getFormat().toLowerCase().equals("quiet")){
      Enumeration en = results.elements();
      while (en.hasMoreElements()) {
        en.nextElement(); //ignore the name
        String retCode = (String)en.nextElement();
        
        if( retCode.equals("doesnotexist")){
          doesNotExist++;
        }
        else if(retCode.equals("suspended")){
          suspended++;
        }
      }
			
      // The two conditions are combined as bit flags from 0 to 3. For example, one "doesnotexist"
      // and two "suspended" pairs give 1 + 2 = 3, and a Vector with neither gives 0.
      int returnCode = (( (doesNotExist > 0) ? 1 : 0) +
                        ( (suspended >0) ? 2 : 0));
      return returnCode;
    }
    else{
      //create the XML pipeline		
      XMLPipeLine pipeLine = new XMLPipeFactory().pipe(getFormat(), System.out);
			
      //create the object that maintains the xml stream writing
      NamingXMLWriter writer = new NamingXMLWriter(pipeLine.getXMLStreamWriter());
			
      // Each pair is written as a session element with the name attribute and the raw code as
      // CDATA. The same counters are kept, so the integer matches quiet mode.
      writer.writeStartElement("emulatorsessionsuspend");

      Enumeration en = results.elements();
      while (en.hasMoreElements()) {
        String name = (String)en.nextElement();
        String retCode = (String)en.nextElement();
        String message = retCode;
				
        writer.writeStartElement("session");
        writer.writeAttribute("name", name);
        writer.writeCData(message);
        writer.writeEndElement();

        if( retCode.equals("doesnotexist")){
          doesNotExist++;
        }
        else if(retCode.equals("suspended")){
          suspended++;
        }
      }
			
      writer.writeEndElement();
			
      //wait for it all to complete
      pipeLine.waitForCompletion();

      int returnCode = (( (doesNotExist > 0) ? 1 : 0) +
                        ( (suspended >0) ? 2 : 0));
      return returnCode;
    }
  }
	
  @Override
  public void namingCmdProc (Interp interp, TclObject [] argv) 
    throws TclException, NamingException {
		
    //setup the arguments
    Object [] args = getArguments(interp, argv);
		
    //get the action map
    ActionMap map = getActionCache().getMapForObjectType("");
		
    // The command fails with code 1 when the map is missing.
    if (map == null) {
      interp.setResult(FAILED);
      throw new TclException(1);
    }
		
    try {	
      //do the action
      Vector results = (Vector)map.doAction(BaseActionMap.EMULATORSESSIONSUSPEND, args);
			
      //output the stream
      interp.setResult(displayResults(results));
    }
    catch (Exception e) {		
      // NamingException propagates unchanged. Any other exception sets the inherited
      // defaultFailureResult and raises TclException code 1.
      if(e instanceof NamingException){
        throw (NamingException)e;
      }
      else{
        interp.setResult(defaultFailureResult);
        throw new TclException(1);
      }			
    }
  }
}
