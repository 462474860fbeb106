/*
 * Tcl command that asks the ARRAYLIST action for attributes and returns them as a Tcl list of
 * nested lists. cmdProc checks for two arguments and runs setupArgs on the config list. It builds
 * a fixed four-slot argument array from the requested attribute names and a resolved naming
 * context, looks up the action map and runs the action. Each result element is read as a JNDI
 * Attribute whose id and values become one nested list.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class ArrayListCmd extends BaseCmd
{
    public static final String ARRAYLIST_FAILED = "arraylistfailederror";

    private final static String FAILED = "ArrayList.Failed";

    /**
     * Command procedure for Array List
     *
     */
    public void cmdProc(Interp interp, TclObject argv[])
        throws TclException
    {
        Vector results;
        ActionMap actionMap;
        Attribute attr;
        TclObject obj, attributeObj;

        if (argv.length != 3)
        {
            interp.setResult(WRONG_NUM_ARGS);
            throw new TclException(TCL.ERROR);
        }

        // Get configlist and initialize command line handling
        setupArgs(interp, argv[2]);

        // The slot layout is fixed: 0 holds the configlist marker, 1 the String array of attribute
        // names, 2 the context key and 3 the context itself.
        Object[] arrayItems = new Object[4];

        // required parameters for BaseActionMap.ARRAYLIST Action
        arrayItems[0] = "*configlist";

        // convert the list of attributes
        int attribsLength = TclList.getLength(interp, argv[1]);
        // The names stay in their own String array rather than being spread into arrayItems. An
        // empty attribute list therefore still gives four slots, with a zero-length array at slot
        // 1.
        String[] attribs = new String[attribsLength];

        for (int index = 0;
            index  < attribsLength;
            index++)
        {
            attribs[index] =  TclList.index(interp, argv[1], index).toString();
        }
        arrayItems[1] = attribs;

        arrayItems[2] = "com.jalnotor.tta.admin.CONTEXT";
        try
        {
            arrayItems[3] = CCContextProvider.resolveToContextInTFN("");
        }
        catch (NamingException nex)
        {
            AdminJndiLogPolicy.POLICY.namingException(nex);
            AdminErrorHandler.instance().dispatchError(new Object[] {nex}, INITIALCONTEXTERROR);
            throw new TclException(TCL.ERROR);
        }

        // Get the action map responsible for this object
        actionMap = getActionCache().getMapForObjectType("");
        if (actionMap == null)
        {
            interp.setResult(ARRAYLIST_FAILED);
            throw new TclException(TCL.ERROR);
        }

        try
        {
            results = (Vector) actionMap.doAction(BaseActionMap.ARRAYLIST, arrayItems);

            // The Vector elements are attributes; each becomes a nested list
            // of the attribute id followed by its values
            obj = TclList.newInstance();

            Enumeration results_enum = results.elements();
            while (results_enum.hasMoreElements())
            {
                // The cast assumes Attribute elements. Anything else raises ClassCastException,
                // which the catch below turns into arraylistfailederror.
                attr = (Attribute)results_enum.nextElement();

                // For example, an attribute color with values red and blue yields the nested list
                // {color red blue}, and an attribute with no values yields just its id.
                attributeObj = TclList.newInstance();
                TclList.append(interp, attributeObj, TclString.newInstance(attr.getID()));
                // getAll and hasMore can throw NamingException while values are read, and that
                // also lands in the catch below.
                NamingEnumeration attr_vals = attr.getAll();
                while (attr_vals.hasMore())
                {
                    TclList.append(interp, attributeObj, TclString.newInstance(attr_vals.next().toString()));
                }

                // add a nested list to our results
                TclList.append(interp, obj, attributeObj);
            }
            interp.setResult(obj);
        }
        catch (Exception e)
        {
            interp.setResult(ARRAYLIST_FAILED);
            // The action failure is logged as a doAction exception. It is then dispatched with the
            // exception and the argument array rendered by CCToolkit.
            AdminJndiLogPolicy.POLICY.doActionException(e);
            AdminErrorHandler.instance().dispatchError(new Object[] {e,
                                         CCToolkit.arrayToSimpleString(arrayItems)
                                                      },
                              FAILED);
            throw new TclException(TCL.ERROR);
        }
    }
}
