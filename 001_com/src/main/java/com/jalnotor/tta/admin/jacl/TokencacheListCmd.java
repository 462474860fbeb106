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
import javax.naming.directory.Attributes;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * This JACL command is concerned with listing token cache entries.
 */
public class TokencacheListCmd extends TokencacheBaseCmd {
    public TokencacheListCmd() {
        super("tokencachelist");
    }

    /**
     * Each element of results must be an Attributes, or the cast throws and the command fails.
     */
    protected void displayOutput( Vector results) throws Exception
    {
        XMLPipeLine pipe = new XMLPipeFactory().pipe( getFormat(), System.out);

        // pass the requested attribute list to each attribute stripper in the pipe
        for (Enumeration ce = pipe.getMembers( AttributeStripperXMLTransformer.class);
                    ce.hasMoreElements(); )
        {
            AttributeStripperXMLTransformer transformer =
                (AttributeStripperXMLTransformer) ce.nextElement();

            transformer.setAttributeList(getAttributes());
        }

        // format results
        NamingXMLWriter xmlWriter = new NamingXMLWriter( pipe.getXMLStreamWriter());

        // write out records from the query results

        xmlWriter.writeStartElement( "TokenCacheListResults");
        for( Enumeration e = results.elements(); e.hasMoreElements();)
        {
            try {
                // An IO error on one record is passed on to the caller, so the command
                // reports failure.
                xmlWriter.namingAttributes( (Attributes) e.nextElement());
             }catch( IOException e1) { throw e1; }
        }
        xmlWriter.writeEndElement();

        // close down and wait for all transforms to complete
        pipe.waitForCompletion();
    }

    public void namingCmdProc(Interp interp, TclObject argsv[])
            throws TclException, NamingException {

      Object[] attList = getArguments( interp, argsv);
      ActionMap realTokencacheList = getActionCache().getMapForObjectType( "" );

      if (realTokencacheList == null) {
          interp.setResult("1");
          throw new TclException(TCL.ERROR);
      }

      try {
          // A null result vector throws inside the try and is reported as the default failure.
          Vector vResult = (Vector) realTokencacheList.doAction( BaseActionMap.TOKENCACHELIST, attList);

          displayOutput( vResult);
          interp.setResult("0");
      }
      catch (Exception ex) {
          interp.setResult(defaultFailureResult);
          throw new TclException(TCL.ERROR);
      }
    }
}
