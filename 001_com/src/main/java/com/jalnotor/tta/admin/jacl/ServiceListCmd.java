/*
 * Lists a directory entry's attributes for Tcl by running the SERVICELIST action of the default
 * action map. cmdProc requires three Tcl words, passes the last one to setupArgs, and builds the
 * argument array from the second word's list elements plus the resolved context pair. The action's
 * Vector of directory attributes is converted into a Tcl list of sublists, one per attribute, and
 * set as the interpreter result. A missing name maps to the doesnotexist key. Every other failure
 * maps to the generic key with the exception message. A context failure goes to the log policy and
 * error handler before the Tcl error.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminErrorHandler;
import com.jalnotor.tta.admin.common.AdminJndiLogPolicy;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class ServiceListCmd extends BaseCmd {
    /***************************************************************************************************************************
     * Required class constants
     */
    private static final String FAILED_GENERIC = "ServiceList.generic:";
    private static final String FAILED_NOACTIONMAP = "ServiceList.noactionmap";
    private static final String FAILED_DOESNOTEXIST = "ServiceList.doesnotexist";
    private static final String SUCCEEDED = "ServiceList.succeeded";


    /***************************************************************************************************************************
     * Implementation of the list command. Called by the jacl command dispatcher.
     */
    @Override
    public void cmdProc( final Interp interp, final TclObject[] argv ) throws TclException {
        if( argv.length != 3) {
            interp.setResult( "wrongnumberargserror");
            throw new TclException(TCL.ERROR);
        }

        super.setupArgs( interp, argv[argv.length -1] );

        int dnElemCount = TclList.getLength(interp,argv[1]);
        // List elements occupy the first slots in order, and the context key and value take the
        // last two. For example, three elements give an array of five.
        Object[] args = new Object[dnElemCount + 2];
        for(int i = 0; i < dnElemCount; i++) {
            args[i] = TclList.index(interp, argv[1], i).toString();
        }

        // Resolve the correct context here
        args[dnElemCount] = "com.jalnotor.tta.admin.CONTEXT";
        try {
            args[dnElemCount+1] = CCContextProvider.resolveToContextInTFN( "" );
        }catch( final NamingException nme )
        {
            AdminJndiLogPolicy.POLICY.namingException(nme);

            Object[] params = { nme };
            AdminErrorHandler.instance().dispatchError(params, "BaseCmd.InitialContextFailed");

            throw new TclException( TCL.ERROR );
        }

        // Get the default action map. See below.
        final ActionMap actionMap = super.getActionCache().getMapForObjectType( "" );
        if(actionMap == null) {
            interp.setResult( ServiceListCmd.FAILED_NOACTIONMAP );
            throw new TclException( TCL.ERROR );
        }

        /*
         * All DI interaction occurs through the 'doAction()' method. All this command extension does is
         * figure out what 'action' to perform and set up the properties/args for that action.
         */
        try {
            // Each element of the returned Vector is cast to a directory Attribute. An empty
            // vector leaves an empty Tcl list as the result.
            final Vector result = (Vector)actionMap.doAction(BaseActionMap.SERVICELIST,args);
            TclObject resultList = TclList.newInstance();
            Attribute attr;
            TclObject attrTclList;
            for(final Enumeration e = result.elements();e.hasMoreElements();) {
                attr = (Attribute)e.nextElement();
                attrTclList = TclList.newInstance();
                // Every attribute becomes one sublist, its ID first and then the string form of
                // each value. An attribute cn with values a and b gives {cn a b}.
                TclList.append(interp,attrTclList,TclString.newInstance(attr.getID()));
                for(final NamingEnumeration ne = attr.getAll(); ne.hasMore();) {
                    TclList.append(interp,attrTclList,TclString.newInstance(ne.next().toString()));
                }
                TclList.append(interp,resultList,attrTclList);
            }

            // The result is set only after the whole vector is converted. If a failure happens
            // midway, no partial list is set, and the failure falls to a catch below.
            interp.setResult( resultList );

        }catch(final NameNotFoundException nnfe) {
            interp.setResult( ServiceListCmd.FAILED_DOESNOTEXIST );
            throw new TclException( TCL.ERROR );
        }catch(final Exception e) {
            // Anything other than a missing name, including a cast failure on an element, is
            // reported as the generic key followed by the exception message.
            interp.setResult( ServiceListCmd.FAILED_GENERIC+e.getMessage() );
            throw new TclException( TCL.ERROR );
        }
    }
}
