/*
 * Implements a Tcl command that stops one or more servers named in a Tcl list, optionally passing
 * a command to run afterwards. It checks the argument count and copies the server list into a
 * String array inside an attribute array. It then looks up the action map for the empty object
 * type and runs the stop-server action through it. Each exception type the action can raise maps
 * to a result string; some of these also raise a Tcl error, while others only set the result and
 * return normally.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NoInitialContextException;
import javax.naming.NoPermissionException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.SchemaViolationException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public class StopServerCmd extends BaseCmd
{
    public static final String STOP_FAILED = "stopfailederror";
    public static final String STOP = "stopmsg";
    public static final String SERVERINUSE = "serverinuse";
    public static final String ALREADY_STOPPED = "alreadystopped";

    public void cmdProc(Interp interp, TclObject argv[]) throws TclException
    {
        // Accepts the command name, the server list and an optional post-stop command; any other
        // count fails with a Tcl error.
        if (argv.length != 2 && argv.length != 3)
        {

            // Invalid number of arguments
            interp.setResult("wrongnumberargserror");
            throw new TclException(TCL.ERROR);
        }
        setupArgs(interp, argv[1]);
        Object[] attList = new Object[2];
        // An empty third argument counts as absent, so the array keeps two slots. For example argv
        // {cmd "a b" ""} gives {"*configlist", ["a","b"]}, while a non-empty third argument adds
        // "command" and that TclObject itself as slots 2 and 3.
        if (argv.length == 3 && argv[2].toString().length() != 0)
        {
         // 2 extra strings for "command"
         // "post command to execute"
            attList = new Object[4];
            attList[2] = "command";
            attList[3] = argv[2];
        }
        attList[0] = "*configlist";

        int inList = TclList.getLength(interp, argv[1]);
        String[] servList = new String[inList];
        for (int i = 0; i < inList; i++)
        {
            servList[i] = TclList.index(interp, argv[1], i).toString();
        }
        attList[1] = servList;
        ActionMap realStopServer =
                getActionCache().getMapForObjectType("");
        // With no action map the result is set but no Tcl error is raised, so the caller sees a
        // normal return.
        if (realStopServer == null)
        {
            interp.setResult("stopfailederror");
            return;
        }
        try
        {
            Object vResult =
                    realStopServer.doAction(
                            BaseActionMap.STOPSERVER,
                            attList);
            // A null action result means the stop went through; any non-null value is reported as
            // the server being in use.
            if (vResult == null)
                interp.setResult("stopmsg");
            else
                interp.setResult("serverinuse");
        }
        catch (AttributeModificationException amex)
        {
            interp.setResult("attnotmodifiederror");
            throw new TclException(TCL.ERROR);
        }
        catch (SchemaViolationException sex)
        {
            interp.setResult("schemaviolationerror");
            throw new TclException(TCL.ERROR);
        }
        catch (ServiceUnavailableException sucex)
        {
            interp.setResult("serviceunavailable");
            throw new TclException(TCL.ERROR);
        }
        catch (NoInitialContextException eex)
        {
            interp.setResult("noinitialcontext");
            throw new TclException(TCL.ERROR);
        }
        catch (CommunicationException ioe)
        {
         // Server was not listening. Return success
         // in any case
            interp.setResult("alreadystopped");
        }
        catch (ConfigurationException ce)
        {
            interp.setResult("configproblem");
            throw new TclException(TCL.ERROR);
        }
        catch (InvalidAttributesException inat)
        {
            interp.setResult("invalidattributeserror");
            throw new TclException(TCL.ERROR);
        }
        catch (NoPermissionException npe)
        {
            interp.setResult("invalidattributeserror");
            throw new TclException(TCL.ERROR);
        }
        catch (InterruptedException ie)
        {
            // Interrupted or unexpected failures set the failure result but return without a Tcl
            // error, unlike the naming and attribute cases above.
            interp.setResult(STOP_FAILED);
        }
        catch (Exception ex)
        {
            interp.setResult(STOP_FAILED);
        }
    }
}
