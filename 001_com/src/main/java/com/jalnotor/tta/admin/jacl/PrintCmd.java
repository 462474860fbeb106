/*
 * Tcl command that sets up the connection from its first argument, asks PrintProcedure for a print
 * result using the third and fourth arguments, and returns that result's type as the Tcl result.
 * Naming and runtime exceptions propagate; any other exception sets its message as the result and
 * is raised as a NamingException "other".
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.PrintProcedure;

import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class PrintCmd extends BaseNamingCmd
{

  public PrintCmd()
  {
    super("printcommandfailed");
  }

  public void namingCmdProc(Interp interp, TclObject[] argv) throws TclException, NamingException 
  {

    // argv[0] is the command name, so exactly five arguments must follow it.
    if(argv.length != 6) 
    {
      interp.setResult("wrongnumberargserror");
      throw new TclException(TCL.ERROR);
    }

    /* Setup the host and connection information. */
    setupArgs(interp, argv[1]);
    
    try 
    {
      String procID = argv[2].toString();
      
      PrintProcedure pp = new PrintProcedure();
      try
      {
          interp.setResult(pp.getPrintResult( argv[3].toString(), argv[4].toString()).getPrintResultType());
      }
      catch (InterruptedNamingException ine)
      {
          // Fall back to disconnected operation
          String old = (String) System.getProperties().put("java.naming.tfn.flavour",
                        "disconnected-local-disconnected-remote" );          
      }
      catch (NamingException ne)
      {
          throw ne;
      }
    }
    catch(RuntimeException e) 
    {
      throw e;
    }
    catch(Exception e) 
    {
       interp.setResult(e.getMessage());
       throw new NamingException("other");
    }
  }
}
