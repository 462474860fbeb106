/*
 * Abstract Tcl Command base for the command classes in this package. It holds the symbolic error
 * strings they place in the interpreter result and two helpers they call at the start of cmdProc.
 * setupArgs turns the config list argument into a String array, loads it into BootstrapValues and
 * starts command-line error handling. getActionCache hands out one ActionMapCache shared by every
 * command object. Subclasses call setupArgs before anything that reads BootstrapValues, such as
 * the peer host lookup.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.AdminMiscLogPolicy;
import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.common.config.BootstrapValues;

import java.util.MissingResourceException;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * The BaseCmd class is the abstract base for all Tcl commands 
 *
 */
 
public abstract class BaseCmd implements Command 
{
    // General symbolic error keys
    public static final String WRONG_NUM_ARGS =        "wrongnumberargserror";
    public static final String NAME_ALREADY_EXISTS =   "namealreadyexistserror";
    public static final String INVALID_NAME =          "invalidnameerror";
    public static final String INVALID_ATTRIBUTES =    "invalidattributeserror";
    public static final String SCHEMA_VIOLATION =      "schemaviolationerror";
    public static final String NAME_NOT_FOUND =        "namenotfounderror";
    public static final String INVALID_OBJECT_ERROR =  "validatingobjecterror";
    public static final String INVALID_GROUP_ERROR =   "validatinggrouperror";
    public static final String OBJECT_NOT_EMPTY =      "objectnotemptyerror";

    public static final String ATT_NOT_MODIFIED =      "attnotmodifiederror";
    public static final String NO_SUCH_ATTRIBUTE =     "nosuchattributeerror";

    public static final String SERVICE_UNAVAILABLE =   "serviceunavailable";
    public static final String NO_INITIAL_CONTEXT =    "noinitialcontext";
    public static final String COMM_PROBLEM =          "commproblem";
    public static final String CONFIG_PROBLEM =        "configproblem";
    public static final String CONTEXT_PROBLEM =       "contextproblem";

    public static final String HOST_NOT_FOUND =        "confighostnotfounderror";

    public static final String KEY_COULDNTADD =        "licensekeygenericexception";
    public static final String ANON_USER_ERROR =       "anonusererror";

    /**
     * Protected error key that subclasses pass to AdminErrorHandler.dispatchError when they cannot
     * resolve their naming context.
     */
    protected static final String INITIALCONTEXTERROR = "BaseCmd.InitialContextFailed";

    /**
     * This field is static, so the cache is fetched once and then shared by every command
     * instance.
     */
    static ActionMapCache actionCache = null;

    /**
     * Command procedure for BaseCmd. The derived classes must
     * implement this method.
     *
     */
    abstract public void cmdProc(Interp interp, TclObject argv[])
	throws TclException;
    
    public ActionMapCache getActionCache()
    {
        // Lazily fetch the shared action map cache
        if (actionCache == null)
        {
            actionCache = ActionMapCache.instance();
        }

        return actionCache;
    }

    /**
     * Each config list element is converted with toString, so nested lists arrive as their string
     * form. An empty list gives a zero-length array.
     */
    public void setupArgs(Interp interp, TclObject argv)
        throws TclException
    {
        int length;
        String args[];

        // extract config list and start up error handler
        length = TclList.getLength(interp, argv);
        args = new String[length];
        for (int i=0; i< length; i++)
        {
            args[i] = TclList.index(interp, argv, i).toString();
        }

        // extract bootstrap values into holder class
        BootstrapValues.instance(args);

        // persist errors to log files
	try
	{
        	new CmdLineErrorHandler();
	}
	catch (MissingResourceException mre)
	{
	    AdminMiscLogPolicy.POLICY.failedToLoadConfigBundles(mre);
	    // MissingResourceException is unchecked. After the config bundle failure is logged,
	    // rethrowing it lets it escape cmdProc as a Java exception rather than a TclException.
	    throw mre;
	}
        
    }
}
