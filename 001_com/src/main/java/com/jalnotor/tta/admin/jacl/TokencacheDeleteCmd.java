/*
 * Implements a Tcl command that deletes token cache entries. Arguments are parsed by the shared
 * base, and the delete action runs through the action map for the empty object type. Its result
 * vector either carries the deleted user names, which are written to standard output as XML in the
 * requested format, or carries a "failure" marker plus a message that becomes the Tcl result.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.cid.xml.XMLPipeFactory;
import com.jalnotor.cid.xml.XMLPipeLine;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * This JACL command is concerned with deleting token cache entries.
 */
public class TokencacheDeleteCmd extends TokencacheBaseCmd
{
    public TokencacheDeleteCmd()
    {
        super("tokencachedelete");
    }

    protected void displayOutput(Vector results) throws Exception
    {
        // An empty result prints nothing at all, not even the enclosing element.
        if( results.size() == 0)
        {
          return;
        }
        XMLPipeLine pipe = new XMLPipeFactory().pipe( getFormat(), System.out);
        XMLStreamWriterWriter xmlStreamWriter = pipe.getXMLStreamWriter();
        xmlStreamWriter.writeStartElement( "TokenCacheDeleteResults");
        for( Enumeration e = results.elements(); e.hasMoreElements();)
        {
          xmlStreamWriter.writeStartElement( "username");
          xmlStreamWriter.writeCData( e.nextElement().toString());
          xmlStreamWriter.writeEndElement();
        }
        xmlStreamWriter.writeEndElement();
        // Waits for the pipe to complete before returning, so the output is finished before the
        // command sets its result.
        pipe.waitForCompletion();
    }

    public void namingCmdProc(Interp interp, TclObject argsv[])
    throws TclException, NamingException {

      Object[] attList = getArguments( interp, argsv);
      ActionMap realTokencacheDelete = getActionCache().getMapForObjectType( "" );

      if (realTokencacheDelete == null) {
          interp.setResult("1");
          throw new TclException(TCL.ERROR);
      }

      try
      {
          Vector vResult = (Vector) realTokencacheDelete.doAction( BaseActionMap.TOKENCACHEDELETE, attList);
          if(!vResult.contains( "failure"))
              {
              // If the operation was successful, we still have TCL stuff to do
                  displayOutput( vResult);
                  interp.setResult("0");
              }
              else
              {
                  // Only the first "failure" entry is removed, and the next element becomes the
                  // result; if nothing remains, firstElement throws and the catch below reports
                  // the default failure with a Tcl error.
                  vResult.remove( "failure");
                  interp.setResult( vResult.firstElement().toString());
              }

      }
      catch (Exception ex)
      {
          interp.setResult(defaultFailureResult);
          throw new TclException(TCL.ERROR);
      }
    }
}
