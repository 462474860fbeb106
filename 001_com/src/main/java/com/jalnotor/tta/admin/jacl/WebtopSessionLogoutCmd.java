/*
 * Implements a Tcl command that runs the session-logout action with the non-format entries of an
 * option list and reports each user's outcome. The action returns a Vector of pairs, each a
 * CompositeName followed by a result string. displayOutput counts the pairs whose result is
 * "failure" or "notfound" and, unless the format is quiet, writes one user element per pair.
 * namingCmdProc turns that count into the Tcl result, so getArguments must set format first.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.cid.xml.XMLPipeFactory;
import com.jalnotor.cid.xml.XMLPipeLine;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public class WebtopSessionLogoutCmd extends BaseNamingCmd {

  private static final String FAILED = "webtopsessionlogoutfailed";
  private String format = "Tree | SimpleText";
  /**
   * Half the size of the action's result vector, which is the number of user/result pairs; it is
   * set again on each call.
   */
  private int numberOfResults;

  public WebtopSessionLogoutCmd() {
    super (FAILED);
  }

  protected Object[] getArguments(Interp
                                  interp,
                                  TclObject[] argv)
    throws TclException
  {
    if (argv.length != 3) {
      interp.setResult("wrongnumberargserror");
      throw new TclException(TCL.ERROR);
    }

    setupArgs(interp, argv[2]);

    Object[] toRet = new Object[2];
    toRet[0] = "*configlist";
    format = "Tree | SimpleText";

    int listLength = TclList.getLength(interp, argv[1]);
    Vector args = new Vector();
    for (int i=0; i< listLength; i++) {
      String listEntry = TclList.index(interp, argv[1], i).toString();
      if (listEntry.equals("format")) {
        // "format" consumes the following list entry as its value; every other entry is passed to
        // the action. A "format" last in the list is an argument error.
        if (++i >= listLength) {
          interp.setResult("wrongnumberargserror");
          throw new TclException(TCL.ERROR);
        }
        format = TclList.index(interp, argv[1], i).toString();
      }
      else args.addElement(TclList.index(interp, argv[1], i).toString());
    }

    String argsArray[] = new String[args.size()];
    args.copyInto(argsArray);
    toRet[1] = argsArray;

    return toRet;
  }

  protected int displayOutput(Vector results)
    throws Exception
  {
    int failCount = 0;
    String user;
    String result;
    
    if (format.toLowerCase().equals("quiet")) {
      // Quiet mode reads only the result strings at odd indexes and writes nothing.
      for (int i=1; i<results.size(); i+=2) {
        result = (String)results.elementAt(i);
        if (result.equals("failure") ||
            result.equals("notfound"))
          failCount++;
      }
    }
    else {
      XMLPipeLine pipe = new XMLPipeFactory("com.jalnotor.tta.common.jndi.xml").pipe(format, System.out);
      XMLStreamWriterWriter writer = pipe.getXMLStreamWriter();
      
      writer.writeStartElement("WebtopSessionLogoutResults");

      // The i++ in the body plus the loop's own i++ move two elements per pass: the even index is
      // the user name and the odd index is its result.
      for (int i=0; i<results.size(); i++) {
        user = ((CompositeName)results.elementAt(i++)).toString();
        result = (String)results.elementAt(i);

        if (result.equals("failure") ||
            result.equals("notfound"))
          failCount++;

        writer.writeStartElement("user");
        writer.writeAttribute("name", user);
        writer.writeCData(result);
        writer.writeEndElement();
      }

      writer.writeEndElement();

      pipe.waitForCompletion();
    }
    return failCount;
  }

  @Override
  public void namingCmdProc(Interp          interp,
                            TclObject[]     argv)
    throws TclException, NamingException
  {
    Object[] arguments = getArguments(interp, argv);
    ActionMap actionMap = getActionCache().getMapForObjectType("");
    if (actionMap == null) {
      interp.setResult(FAILED);
      throw new TclException(TCL.ERROR);
    }

    try {
      Vector results = (Vector)actionMap.doAction(BaseActionMap.WEBTOPSESSIONLOGOUT,
                                                  arguments);
      // Example: [userA, "success", userB, "notfound"] gives 2 pairs and failCount 1. Quiet mode
      // then sets the result to 1, the number of pairs without a failure; otherwise the result is
      // "1" because a failure occurred.
      numberOfResults = results.size()/2;
      int failCount = displayOutput(results);
      
      if (format.toLowerCase().equals("quiet"))
        interp.setResult(numberOfResults - failCount);
      else interp.setResult(failCount==0? "0":"1");
    }
    catch (Exception e) {
      // Failures here are not logged. A NamingException is rethrown as is, and any other exception
      // sets the default failure result.
      if (e instanceof NamingException)
        throw (NamingException) e;
      else {
        interp.setResult(defaultFailureResult);
        throw new TclException(TCL.ERROR);
      }
    }
  }
}
