/*
 * Implements a Tcl command that runs the dynamic application action. The second argument is a flat
 * list of attribute strings and the third goes to setupArgs. The TFN root context is appended
 * under a fixed key before the action map for the empty object type is called. Each naming
 * exception the action can raise selects its own result string. Apart from a missing action map,
 * failures of the context lookup or the action return normally, so callers must inspect the result
 * rather than rely on a Tcl error.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.NoSuchAttributeException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public class VirtualAppCmd extends BaseCmd
{

    public static final String DYNAMICAPP_FAILED = "dynamicappfailederror";
    public static final String DYNAMICAPP_SUCCEEDED = "dynamicappsucceeded";
    public static final String DYNAMICAPP_INVALID_MAPPING = "dynamicappinvalidmapping";
    public static final String DYNAMICAPP_DUPLICATE_TYPE = "dynamicappduplicatetype";
    public static final String DYNAMICAPP_DOES_NOT_EXIST = "dynamicappdoesnotexist";

    public void cmdProc(Interp interp, TclObject argv[]) throws TclException
    {

        // Any count other than three only sets the result and returns.
        if (argv.length != 3)
        {

            // Invalid number of arguments
            interp.setResult("wrongnumberargserror");
            return;
        }
        setupArgs(interp, argv[2]);

        int inList = TclList.getLength(interp, argv[1]);
        // Two extra slots carry the context key and the resolved context, so a list of four
        // strings gives an array of six.
        Object[] attList = new Object[inList + 2];
        for (int i = 0; i < inList; i++)
        {
        attList[i] = TclList.index(interp, argv[1], i).toString();
        }

        attList[inList] = "com.jalnotor.tta.admin.CONTEXT";
        try
        {
            // A lookup failure is logged and dispatched, then reported with the generic failure
            // result.
            attList[inList + 1] = CCContextProvider.resolveToContextInTFN("");
        }
        catch (NamingException e1)
        {
            AdminJndiLogPolicy.POLICY.namingException(e1);
            AdminErrorHandler.instance().dispatchError(
                new Object[] {e1 },
                "BaseCmd.InitialContextFailed");
            interp.setResult(DYNAMICAPP_FAILED);
            return;
        }
        ActionMap realDynamicApp = getActionCache().getMapForObjectType("");
        if (realDynamicApp == null)
        {
            interp.setResult(DYNAMICAPP_FAILED);
            throw new TclException(TCL.ERROR);
        }

        try
        {
            // The specific exception types caught below are all direct subclasses of
            // NamingException, so their order does not change which handler runs; the final
            // Exception catch must stay last.
            realDynamicApp.doAction(
                BaseActionMap.DYNAMICAPP,
                attList);
        }
        catch (NameAlreadyBoundException nabe)
        {
            interp.setResult("namealreadyexistserror");
            return;
        }
        catch (InvalidNameException ne)
        {
            interp.setResult("invalidnameerror");
            return;
        }
        catch (NameNotFoundException nfe)
        {
            interp.setResult("namenotfounderror");
            return;
        }
        catch (NoSuchAttributeException ns)
        {
            // The exception message is appended after a colon, e.g.
            // dynamicappinvalidmapping:appType; a null message yields the text null.
            interp.setResult(DYNAMICAPP_INVALID_MAPPING + ":" + ns.getMessage());
            return;
        }
        catch (InvalidAttributesException duplicate)
        {
            interp.setResult(DYNAMICAPP_DUPLICATE_TYPE + ":" + duplicate.getMessage());
            return;
        }
        catch (AttributeModificationException nfe)
        {
            interp.setResult(DYNAMICAPP_DOES_NOT_EXIST);
            return;
        }
        catch (Exception ex)
        {
            // We always log this exception
            AdminJndiLogPolicy.POLICY.doActionException(ex);
            // channelize to the handlers
            AdminErrorHandler.instance().dispatchError(
                new Object[] {ex, CCToolkit.arrayToSimpleString(attList) },
                DYNAMICAPP_FAILED);

            interp.setResult(DYNAMICAPP_FAILED);
            return;
        }
        interp.setResult(DYNAMICAPP_SUCCEEDED);
    }

}
