/*
 * Implements the Tcl command that ends emulator sessions. namingCmdProc gathers arguments through
 * the base class, runs the EMULATORSESSIONEND action on the default action map, and hands the
 * returned Vector to displayOutput. That Vector holds session names and statuses in alternating
 * order. displayOutput either only counts them in quiet format or writes them as XML to standard
 * output, and the count of failed or missing sessions becomes the interpreter result.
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
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class EmulatorSessionsEndCmd extends BaseEmulatorSessionsCmd {

    private static final String FAILED = "emulatorsessionend";

    public EmulatorSessionsEndCmd() {
        super(FAILED);
    }

    // results hold pairs of session name and status
    private int displayOutput(Vector results) throws Exception {
        int errorCount = 0;
        // The format comparison ignores case, so "QUIET" also suppresses output.
        if ( getFormat().toLowerCase().equals("quiet") ) {
            // no output anything
            for ( Enumeration e = results.elements() ; e.hasMoreElements() ; ) {
                // Skips the session name so the next call reads its status.
                e.nextElement();
                String result = (String)e.nextElement();
                if ( result.equals("failed") || 
                    result.equals("doesnotexist") ) {
                    errorCount++;
                }
            }
        } else {
            XMLPipeLine pipeline = 
                new XMLPipeFactory().pipe(getFormat(), System.out);
                                         
            NamingXMLWriter xmlWriter =
                new NamingXMLWriter(pipeline.getXMLStreamWriter());

            xmlWriter.writeStartElement(FAILED);
            for ( Enumeration e = results.elements() ; e.hasMoreElements() ; ) {
                String key = (String)e.nextElement();
                String result = (String)e.nextElement();
                xmlWriter.writeStartElement("session");
                xmlWriter.writeAttribute("name", key);
                xmlWriter.writeCData(result);
                xmlWriter.writeEndElement();
                if ( result.equals("failed") || 
                    result.equals("doesnotexist") ) {
                    errorCount++;
                }
            }
            xmlWriter.writeEndElement();

            // Waits for the pipeline to finish writing before the count is returned and set as the
            // result.
            pipeline.waitForCompletion();
        }
        return errorCount;
    }

    public void namingCmdProc( Interp interp, TclObject[] argv )
        throws TclException, NamingException {


        Object[] params = getArguments(interp, argv);

        ActionMap actionMap = 
            getActionCache().getMapForObjectType("");

        if ( actionMap == null ) {
            interp.setResult(FAILED);
            throw new TclException(TCL.ERROR);
        }

        try {
            Vector results = 
                (Vector)actionMap.doAction(BaseActionMap.EMULATORSESSIONEND, params);
            // success
            int errorCount = displayOutput(results);
            interp.setResult(String.valueOf(errorCount));
                    
        } catch (Exception e) {
            // Naming failures propagate to the caller of namingCmdProc; anything else, including a
            // result that is not a Vector, becomes defaultFailureResult with a Tcl error.
            if ( e instanceof NamingException ) {
                throw (NamingException)e;
            } else {
                interp.setResult(defaultFailureResult);
                throw new TclException(TCL.ERROR);
            }
        }
    }

}
