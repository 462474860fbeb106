/*
 * Runs the emulator-session shadow action and reports its per-session outcomes to a Tcl script,
 * either as one integer code or as XML. namingCmdProc parses the arguments, finds the action map
 * for the empty object type, runs the action and hands the returned Vector to displayResults.
 * displayResults reads that Vector as alternating session-name and code strings and turns the
 * codes into the command result. It prints XML to standard output only when no session reported
 * success. When any session reports success, it returns just the integer.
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

public class EmulatorSessionsShadowCmd extends BaseEmulatorSessionsCmd{

  /**
   * Used both as the base-class constructor argument and as the Tcl result when no action map can
   * be found.
   */
  private static final String FAILED = "emulatorsessionshadow";
  private static final int RETCODE_DOESNOTEXIST = 1;
  private static final int RETCODE_NOTX = 2;
  private static final int RETCODE_SUSPENDED = 3;
  private static final int RETCODE_INCESTUOUS = 4;

  public EmulatorSessionsShadowCmd () {
    super(FAILED);
  }		

  //create the output for the results based on the format
  private int displayResults(Vector results) throws Exception {
    // Stays 0 unless some pair carries one of the four recognised failure codes.
    int returnCode = 0;
		
    // A "success" code from any pair calls setFormat("quiet"), which overrides the caller's
    // format. Because of that, the XML branch below only runs when no pair succeeded.
    Enumeration e = results.elements();
    while (e.hasMoreElements()) {
      e.nextElement(); //ignore the name
      String result = (String)e.nextElement();
			
      //a success anywhere switches the output to quiet
      if( result.equals("success")){
        setFormat("quiet");
      }
    }

    // Each recognised code overwrites returnCode, so the last one in Vector order wins. For
    // example, [a, doesnotexist, b, failed_emulatorsessionshadow_suspended] returns 3, not 1.
    // Unrecognised codes, "success" among them, leave the value unchanged.
    if(getFormat().toLowerCase().equals("quiet")){
      Enumeration en = results.elements();
      while (en.hasMoreElements()) {
        en.nextElement(); //ignore the name
        String retCode = (String)en.nextElement();
        
        if( retCode.equals("doesnotexist")){
          returnCode = RETCODE_DOESNOTEXIST;
        }
        else if(retCode.equals("failed_emulatorsessionshadow_notx")){
          returnCode = RETCODE_NOTX;
        }
        else if(retCode.equals("failed_emulatorsessionshadow_suspended")){
          returnCode = RETCODE_SUSPENDED;
        }
        else if(retCode.equals("failed_emulatorsessionshadow_incestuous")){
          returnCode = RETCODE_INCESTUOUS;
        }
      }
			
      return returnCode;
    }
    else{
      //create the XML pipeline		
      XMLPipeLine pipeLine = new XMLPipeFactory().pipe(getFormat(), System.out);
			
      //create the object that maintains the xml stream writing
      NamingXMLWriter writer = new NamingXMLWriter(pipeLine.getXMLStreamWriter());
			
      writer.writeStartElement("emulatorsessionshadow");

      Enumeration en = results.elements();
      while (en.hasMoreElements()) {
        String name = (String)en.nextElement();
        String retCode = (String)en.nextElement();
        String message = retCode;
				
        writer.writeStartElement("session");
        writer.writeAttribute("name", name);
        writer.writeCData(message);
        writer.writeEndElement();
        
        // This is the same last-match-wins mapping as the quiet branch, so both output modes
        // return the same integer for the same results.
        if( retCode.equals("doesnotexist")){
          returnCode = RETCODE_DOESNOTEXIST;
        }
        else if(retCode.equals("failed_emulatorsessionshadow_notx")){
          returnCode = RETCODE_NOTX;
        }
        else if(retCode.equals("failed_emulatorsessionshadow_suspended")){
          returnCode = RETCODE_SUSPENDED;
        }
        else if(retCode.equals("failed_emulatorsessionshadow_incestuous")){
          returnCode = RETCODE_INCESTUOUS;
        }

      }
			
      // Closes the root element. The pipeline is then awaited, so all XML is written before the
      // code is returned.
      writer.writeEndElement();
			
      //wait for it all to complete
      pipeLine.waitForCompletion();

      return returnCode;
    }
  }
	
  @Override
  public void namingCmdProc (Interp interp, TclObject[] argv) 
    throws TclException, NamingException {
		
    //setup the arguments
    Object[] args = getArguments(interp, argv);
		
    //get the action map
    ActionMap map = getActionCache().getMapForObjectType("");
		
    // A missing map fails the command with the fixed FAILED string rather than
    // defaultFailureResult.
    if (map == null) {
      interp.setResult(FAILED);
      throw new TclException(1);
    }
		
    try {	
      //do the action
      Vector results = (Vector)map.doAction(BaseActionMap.EMULATORSESSIONSHADOW, args);
			
      //output the stream
      interp.setResult(displayResults(results));
    }
    catch (Exception e) {		
      // NamingException goes back to the caller of namingCmdProc unchanged. Every other failure,
      // including errors while writing XML, becomes defaultFailureResult plus TclException code 1.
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
