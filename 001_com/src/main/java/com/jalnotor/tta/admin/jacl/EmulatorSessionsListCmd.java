/*
 * Implements the Tcl command that lists emulator sessions. namingCmdProc stores the parsed
 * arguments in a field, runs the EMULATORSESSIONLIST action on the default action map, and takes a
 * NamingEnumeration from the first element of the returned Vector. displayOutput writes each
 * search result as a session element in XML to standard output. When nothing was written, it adds
 * a failed or notfound element naming the request type, which requestType derives from the stored
 * arguments. The interpreter result is "0" when any session was listed and "1" when none was.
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

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class EmulatorSessionsListCmd extends BaseEmulatorSessionsCmd {

    private static final String FAILED = "emulatorsessionlist";

    /**
     * Set by namingCmdProc and read by requestType during output, so it must be assigned before
     * displayOutput runs; each call overwrites it.
     */
    private Object[] arguments;

    public EmulatorSessionsListCmd() {
        super(FAILED);
    }

    /**
     * Lets subclasses pass their own value to the base constructor in place of FAILED.
     */
    protected EmulatorSessionsListCmd(String initialContext) {
        super(initialContext);
    }

    /**
     * Reads arguments[1] as a String array of types and ignores unknown strings. Exactly one known
     * type returns its name, no known type or null arguments returns "all", and two or more return
     * "multi". For example, {person, xyz} gives "person" and {person, server} gives "multi".
     */
    private String requestType() {
        // three request types, all, single, multiple
        boolean person = false;
        boolean server = false;
        boolean appserver = false;
        boolean application = false;
        if ( arguments != null ) {
            String[] types = (String[])arguments[1];
            for ( int i = 0 ; i < types.length ; i++ ) {
                if ( types[i].equals("person") ) {
                    person = true;
                } else if ( types[i].equals("server") ) {
                    server = true;
                } else if ( types[i].equals("appserver") ) {
                    appserver = true;
                } else if ( types[i].equals("application") ) {
                    application = true;
                }
            }
        }

        if ( person && !( server || appserver || application ) ) {
            return "person";
        } else if ( server && !( person || appserver || application ) ) {
            return "server";
        } else if ( appserver && !( person || server || application ) ) {
            return "appserver";
        } else if ( application && !( person || server || appserver ) ) {
            return "application";
        } else if ( !( person || server || application || appserver ) ) {
            return "all";
        } else {
            return "multi";
        }
    }

    private void outputNotFound(NamingXMLWriter xmlWriter) throws Exception {
        xmlWriter.writeStartElement("notfound");
        xmlWriter.writeCData(requestType());
        xmlWriter.writeEndElement();
    }

    private void outputFailed(NamingXMLWriter xmlWriter) throws Exception {
        xmlWriter.writeStartElement("failed");
        xmlWriter.writeCData(requestType());
        xmlWriter.writeEndElement();
    }

    /**
     * Returns the number of sessions written; a null enumeration, as after a caught naming
     * failure, writes none and falls through to the empty case.
     */
    protected int displayOutput(NamingEnumeration ne, String result) throws Exception {
        XMLPipeLine pipeline = 
            new XMLPipeFactory().pipe(getFormat(), System.out);

        // set the attribute stripper
        for ( Enumeration e = 
            pipeline.getMembers(AttributeStripperXMLTransformer.class) ; 
            e.hasMoreElements() ; ) {
            ((AttributeStripperXMLTransformer)e.nextElement()).
                setAttributeList(getAttributes());
        }
        NamingXMLWriter xmlWriter =
            new NamingXMLWriter(pipeline.getXMLStreamWriter());
                                         
        xmlWriter.writeStartElement("emulatorsessionlist");

        int entryCount = 0;
        if ( ne != null ) {
            try {
            while ( ne.hasMore() ) {
                SearchResult sr = (SearchResult)ne.next();

                xmlWriter.writeStartElement("session");

                xmlWriter.namingSearchResult(sr);

                xmlWriter.writeEndElement();

                entryCount++;
            }
            } finally {
                // Closes the enumeration even when writing an entry fails.
                ne.close();
            }
        }

        // Only "failed" gives a failed element; both "notfound" and an empty "success" give a
        // notfound element.
        if ( entryCount == 0 ) {
            if ( result.equals("failed") ) {
                outputFailed(xmlWriter);
            } else {
                outputNotFound(xmlWriter);
            }
        }

        xmlWriter.writeEndElement();
                
        pipeline.waitForCompletion();

        return entryCount;
    }

    public void namingCmdProc( Interp interp, TclObject[] argv )
        throws TclException, NamingException {

        arguments = getArguments(interp, argv);

        ActionMap actionMap = 
            getActionCache().getMapForObjectType("");
        
        if ( actionMap == null ) {
            interp.setResult(FAILED);
            throw new TclException(TCL.ERROR);
        }

        try {
            NamingEnumeration namingEnumeration = null;

            String result = "success";

            // NameNotFoundException is caught ahead of NamingException, its superclass, so
            // not-found is reported apart from other naming failures; in both cases output still
            // runs with a null enumeration.
            try {
                Vector results = 
                    (Vector)actionMap.doAction(BaseActionMap.EMULATORSESSIONLIST, arguments);

                // An empty Vector makes firstElement throw, which the outer catch turns into
                // defaultFailureResult.
                namingEnumeration = (NamingEnumeration)results.firstElement();
            } catch (NameNotFoundException nne) {
                // not found is reported in the output
                result = "notfound";
            } catch (NamingException ne) {
                result = "failed";
            }

            if ( displayOutput(namingEnumeration, result) != 0 ) {
                interp.setResult("0");
            } else {
                interp.setResult("1");
            }

        } catch (Exception e) {
            // Naming failures raised while writing output propagate to the caller; other failures
            // set defaultFailureResult and raise a Tcl error.
            if ( e instanceof NamingException ) {
                throw (NamingException)e;
            } else {
                interp.setResult(defaultFailureResult);
                throw new TclException(TCL.ERROR);
            }
        }
    }

}
