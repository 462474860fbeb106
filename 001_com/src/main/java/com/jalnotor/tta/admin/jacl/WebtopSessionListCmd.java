/*
 * Implements a Tcl command that splits an option list into an output format, an attribute filter
 * and plain arguments, runs the session-list action from the action map, and writes the outcome as
 * XML to standard output. In each call getArguments must run before displayOutput, because it
 * resets and then sets the format and attributes fields that displayOutput and namingCmdProc read.
 * The Tcl result is a success flag, or a count when the format is quiet.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.cid.xml.XMLPipeFactory;
import com.jalnotor.cid.xml.XMLPipeLine;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;
import com.jalnotor.tta.admin.common.WebtopSessionLogPolicy;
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
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * Tcl command that lists sessions through the action map and prints them as XML in the chosen
 * format. Its "format" and "attributes" fields are reset to their defaults on each call.
 */
public class WebtopSessionListCmd extends BaseNamingCmd
{
  private static final String FAILED = "webtopsessionlistfailed";
  /**
   * Handed to XMLPipeFactory.pipe; compared case-insensitively with "quiet", which suppresses all
   * output.
   */
  private String format = "Tree | SimpleText";
  private String attributes = "";

  public WebtopSessionListCmd()
  {
    super(FAILED);
  }

  protected Object[] getArguments(Interp
                                  interp,
                                  TclObject[] argv)
  throws TclException
  {
    // argv[1] is the option list and argv[2] goes to setupArgs; any other count is rejected before
    // the fields are reset.
    if (argv.length != 3) {
      interp.setResult("wrongnumberargserror");
      throw new TclException(TCL.ERROR);
    }

    format = "Tree | SimpleText";
    attributes = "";

    setupArgs(interp, argv[2]);

    // Slot 0 always holds "*configlist" and slot 1 the leftover list entries; this is the array
    // that doAction receives.
    Object[] toRet = new Object[2];
    toRet[0] = "*configlist";

    int listLength = TclList.getLength(interp, argv[1]);
    Vector args = new Vector();
    // Example: the list {format quiet alice attributes cn} sets format to "quiet" and attributes
    // to "cn", and leaves ["alice"] as the only argument.
    for (int i=0; i< listLength; i++) {
      String listEntry = TclList.index(interp, argv[1], i).toString();
      if (listEntry.equals("format")) {
        // "format" and "attributes" each use up the next list entry as their value. If either word
        // is last in the list, an argument error is raised.
        if (++i >= listLength) {
          interp.setResult("wrongnumberargserror");
          throw new TclException(TCL.ERROR);
        }
        format = TclList.index(interp, argv[1], i).toString();
        WebtopSessionLogPolicy.POLICY.logDetectedFormatOption(format);
      }
      else if (listEntry.equals("attributes")) {
        if (++i >= listLength) {
          interp.setResult("wrongnumberargserror");
          throw new TclException(TCL.ERROR);
        }
        attributes = TclList.index(interp, argv[1], i).toString();
        WebtopSessionLogPolicy.POLICY.logDetectedAttributeOutputList(attributes);
      }
      else args.addElement(TclList.index(interp, argv[1], i).toString());
    }

    String argsArray[] = new String[args.size()];
    args.copyInto(argsArray);
    toRet[1] = argsArray;

    return toRet;
  }

  private void displayNotFound(String whatNotFound)
  throws Exception
  {
    XMLPipeLine pipe = new XMLPipeFactory().pipe(format, System.out);
    XMLStreamWriterWriter writer = pipe.getXMLStreamWriter();

    writer.writeStartElement("WebtopSessionListResults");
    writer.writeStartElement("notfound");
    writer.writeCData(whatNotFound);

    writer.writeEndElement();
    writer.writeEndElement();

    pipe.waitForCompletion();
  }

  private void displayFailure(String exceptionMessage)
  throws Exception
  {
    XMLPipeLine pipe = new XMLPipeFactory().pipe(format, System.out);
    XMLStreamWriterWriter writer = pipe.getXMLStreamWriter();

    writer.writeStartElement("WebtopSessionListResults");
    writer.writeStartElement("failed");
    writer.writeCData(exceptionMessage);

    writer.writeEndElement();
    writer.writeEndElement();

    pipe.waitForCompletion();
  }

  /**
   * The enumeration starts with a tag. "notfound" or "failure" is followed by a message string,
   * and anything else by a Vector of SearchResult. The returned number is that Vector's size, or 0
   * on the notfound and failure branches; quiet format skips all writing but returns the same
   * number.
   */
  protected int displayOutput(Enumeration output)
  throws Exception
  {
    int failures = 0;
    
    String firstElement = (String)output.nextElement();
    if (firstElement.equals("notfound")) {
      if (!format.toLowerCase().equals("quiet")) {
        displayNotFound((String)output.nextElement());
      }
    }
    else if (firstElement.equals("failure")) {
      if (!format.toLowerCase().equals("quiet")) {
        displayFailure((String)output.nextElement());
      }
    }
    else {
      Vector results = (Vector)output.nextElement();

      failures = results.size();
      if (!format.toLowerCase().equals("quiet")) {
        XMLPipeLine pipe = new XMLPipeFactory().pipe(format, System.out);
        
        // Every AttributeStripperXMLTransformer stage in the pipe receives the attributes string
        // from this call.
        Enumeration e = pipe.getMembers(AttributeStripperXMLTransformer.class);
        while (e.hasMoreElements()) {
          ((AttributeStripperXMLTransformer)e.nextElement()).setAttributeList(attributes);
        }

        NamingXMLWriter writer = new NamingXMLWriter(pipe.getXMLStreamWriter());

        writer.writeStartElement("WebtopSessionListResults");

        Enumeration outputEnum = results.elements();
        while (outputEnum.hasMoreElements()) {
          SearchResult nr = (SearchResult)outputEnum.nextElement();

          // An IOException on one session is logged, and the loop goes on to the next session.
          try {
            writer.writeStartElement("session");
            writer.namingSearchResult(nr);
            writer.writeEndElement();
          }
          catch (IOException ioe) {WebtopSessionLogPolicy.POLICY.logIOExceptionThrown(ioe);}
        }

        writer.writeEndElement();
        pipe.waitForCompletion();
      }
    }

    return failures;
  }

  @Override
  public void namingCmdProc(Interp          interp,
                            TclObject[]     argv)
  throws TclException, NamingException
  {
    // Runs outside the try, so argument errors leave as a TclException with "wrongnumberargserror"
    // as the result.
    Object[] arguments = getArguments(interp, argv);
    ActionMap actionMap = getActionCache().getMapForObjectType("");
    if (actionMap == null) {
      WebtopSessionLogPolicy.POLICY.logFailedToFindActionMap();
      interp.setResult(FAILED);
      throw new TclException(TCL.ERROR);
    }

    int failures;
    try {
      failures = displayOutput(((Vector)actionMap.doAction(BaseActionMap.WEBTOPSESSIONLIST, arguments))
                               .elements());
      // Outside quiet mode the result is "1" when displayOutput returned 0 and "0" otherwise.
      // Example: three sessions found gives "0", or 3 when quiet.
      if (!format.toLowerCase().equals("quiet"))
        interp.setResult(failures == 0? "1" : "0");
      else interp.setResult(failures);
    }
    catch (Exception e) {
      WebtopSessionLogPolicy.POLICY.logGeneralExceptionThrown(e);
      // A NamingException is rethrown unchanged, and any other exception becomes a TclException
      // with the inherited default failure result.
      if (e instanceof NamingException)
        throw (NamingException) e;
      else {
        interp.setResult(defaultFailureResult);
        throw new TclException(TCL.ERROR);
      }
    }
  }
}
