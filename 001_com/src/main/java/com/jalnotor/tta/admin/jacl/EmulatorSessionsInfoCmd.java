/*
 * Implements the Tcl command that reports on emulator sessions. namingCmdProc runs the
 * EMULATORSESSIONINFO action on the default action map and passes the returned Vector to
 * displayOutput. Each element is either a SearchResult for a found session or the String name of a
 * session that does not exist. displayOutput counts the names and, unless the format is quiet,
 * writes every element as a session element in XML to standard output. The count becomes the
 * interpreter result.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.cid.xml.XMLPipeFactory;
import com.jalnotor.cid.xml.XMLPipeLine;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.admin.common.xml.AttributeStripperXMLTransformer;
import com.jalnotor.tta.common.jndi.xml.NamingXMLWriter;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class EmulatorSessionsInfoCmd extends BaseEmulatorSessionsCmd {

    private static final String FAILED = "emulatorsessioninfo";

    public EmulatorSessionsInfoCmd() {
        super(FAILED);
    }

    private int displayOutput(Vector results) throws Exception {
        int errorCount = 0;
        if ( getFormat().toLowerCase().equals("quiet") ) {
            // no output anything
            for ( Enumeration e = results.elements() ; e.hasMoreElements() ; ) {
                Object o = e.nextElement();
                if ( !( o instanceof SearchResult ) ) {
                    errorCount++;
                }
            }
        } else {
            XMLPipeLine pipeline = 
                new XMLPipeFactory().pipe(getFormat(), System.out);
                                         
            // Every attribute stripper in the pipeline gets the requested attribute list before
            // any entry is written through it.
            for ( Enumeration e = 
                pipeline.getMembers(AttributeStripperXMLTransformer.class) ; 
                e.hasMoreElements() ; ) {
                ((AttributeStripperXMLTransformer)e.nextElement()).
                    setAttributeList(getAttributes());
            }
            NamingXMLWriter xmlWriter =
                new NamingXMLWriter(pipeline.getXMLStreamWriter());

            xmlWriter.writeStartElement(FAILED);
            for ( Enumeration e = results.elements() ; e.hasMoreElements() ; ) {
                Object o = e.nextElement();
                xmlWriter.writeStartElement("session");

                // callback for output formatting
                if ( o instanceof SearchResult ) {
                    try {
                        // A NamingException here leaves the session element with whatever was
                        // already written and does not add to the error count.
                        xmlWriter.namingSearchResult((SearchResult)o);
                    } catch ( NamingException ne ) {
                        // ignored; nothing more is output for this session
                    }
                } else {
                    // name (session id) of the session not found.
                    xmlWriter.writeAttribute("name", (String)o);
                    xmlWriter.writeCData("doesnotexist");
                    // increment error count
                    errorCount++;
                }
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();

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
                (Vector)actionMap.doAction(BaseActionMap.EMULATORSESSIONINFO, params);
            // success
            int errorCount = displayOutput(results);
            // The count is set as an int, so zero means every requested session was found.
            interp.setResult(errorCount);
                    
        } catch (Exception e) {
            // Naming failures propagate to the caller; any other failure, such as a result that is
            // not a Vector, sets defaultFailureResult and raises a Tcl error.
            if ( e instanceof NamingException ) {
                throw (NamingException)e;
            } else {
                interp.setResult(defaultFailureResult);
                throw new TclException(TCL.ERROR);
            }
        }

    }
}
