package com.jalnotor.tta.admin.jacl;

import java.util.Vector;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * The BaseEmulatorSessionsCmd class handles the getting of
 *  global emulator sessions
 *
 *
 */
 
public abstract class BaseEmulatorSessionsCmd extends BaseNamingCmd
{
    // The format in which the TCL command results are to
    // be displayed.
    private String format        =  "Tree | SimpleText";

    // The attributes that is passed to corresponding action class.
    // This is for performing filter query on the emulator sessions.
    private String attributes    =  "";

    /**
     * Constructor
     *
     */
    public BaseEmulatorSessionsCmd(String errorKey)
    {
        // error handling: the failure result is the key with "failed" appended
        super(errorKey + "failed");
    }

    /**
     * This method sets the format ( Tree/ Simple / Quiet/ default)
     * on which the result of the Tcl command is to be displayed. 
     *
     */
    public void setFormat(String outputFormat)
    {
        format = outputFormat;
    }

    /**
     * This method gets the format ( Tree/ Simple / Quiet/ default)
     * on which the result of the Tcl command is to be displayed.
     *
     */
    public String getFormat()
    {
        return format;
    }

    public String getAttributes()
    {
        return attributes;
    }

    /**
     * This method is called from the sub classes for getting
     *  the list of arguments.
     *
     */
    protected Object[] getArguments( Interp interp, TclObject[] argv)
    throws TclException
    {
        // Parses the argument list into a six-slot array: 0 config marker, 1 object names, 2 to 5
        // flags in the order they appear.
        Object[] result;
        int      tclparamIndex;

        if (argv.length != 3)
        {
            interp.setResult(WRONG_NUM_ARGS);
            throw new TclException(TCL.ERROR);
        }

        // Get configlist and initialize command line handling
        setupArgs(interp, argv[2]);

        // Initialise the result array.
        result = new Object[6];
        // Unused flag slots stay empty strings, so the action always gets six entries.
        result[0] = "*configlist";
        result[5] = "";
        result[4] = "";
        result[3] = "";
        result[2] = "";

        // Flags fill slots from 2 upward; more than four flags overflow the array and throw
        // ArrayIndexOutOfBoundsException.
        tclparamIndex = 2;
        int length = TclList.getLength(interp, argv[1]);
        Vector objectNames = new Vector();
        //parse the tcl parameters.
        for ( int i = 0; i < length; i++ )
        {
            // Keywords match exactly and are case sensitive.
            String criterion = TclList.index(interp, argv[1], i).toString();

            // The format and attributes keywords must be followed by their value.
            if ( ( criterion.equals("format") || criterion.equals("attributes") ) && i + 1 >= length )
            {
                interp.setResult(WRONG_NUM_ARGS);
                throw new TclException(TCL.ERROR);
            }

            // Parse for the tcl parameter Format.
            if ( criterion.equals("format") )
            {
                // Format key word is expected to be followed by the format value
                format = TclList.index(interp, argv[1], ++i).toString();
                // Quiet flag to be stored.
                if( format.equals("quiet") )
                {
                    // Only "quiet" is passed to the action; other formats are only stored for
                    // display.
                    result[tclparamIndex++] = format;
                }
            }
            // Parse for the tcl parameter ReadOnly.
            else if ( criterion.equals("readonly") )
            {
                result[tclparamIndex++] = criterion;
            }
            // Parse for the tcl parameter Silent.
            else if ( criterion.equals("silent") )
            {
                result[tclparamIndex++] = criterion;
            }
            // Parse for the tcl parameter Deref.
            else if ( criterion.equals("deref") )
            {
                result[tclparamIndex++] = criterion;
            }
            // Store the attributes. ( Here we are not storing in index[1] of return value because
            //  objectNames are required to be the the index value 1 )
            else if ( criterion.equals("attributes") )
            {
                // The attribute value is consumed as well, so it is not taken as an object name.
                attributes = TclList.index(interp, argv[1], ++i).toString();
            }
            else
            {
               // Every token that is not a keyword ("format", "readonly", "silent", "deref",
               // "attributes") or a keyword value is added here as an object name.
               objectNames.addElement( TclList.index(interp, argv[1], i).toString() );
            }
        }

	String idList[] = new String[objectNames.size()];
	objectNames.copyInto(idList);
	result[1] = idList;
        // return the construct which have the name and values of all the
        // parameters obtained from the TCL input.
        return result;
    }

}
