/*
 * Abstract Tcl command base that lets subclasses throw JNDI NamingException from namingCmdProc and
 * turns those exceptions into Tcl errors in one place. cmdProc calls namingCmdProc and maps each
 * caught NamingException subtype to a symbolic result string from BaseCmd. Other naming errors and
 * runtime exceptions fall back to the failure result given to the constructor.
 */
package com.jalnotor.tta.admin.jacl;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.SchemaViolationException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Sub-class of BaseCmd to provide command functionality
 * that needs a JNDI Context.
 *
 */
abstract public class BaseNamingCmd extends BaseCmd
{
    /**
     * This field is package-private and set only by the constructor. BaseEmulatorSessionsCmd, for
     * example, passes its key with failed appended.
     */
    String defaultFailureResult;

    public BaseNamingCmd(String failureResult)
    {
        defaultFailureResult = failureResult;
    }

    abstract public void namingCmdProc(Interp interp, TclObject[] argv)
        throws TclException, NamingException;

    /**
     * Command procedure for all Naming Command objects
     *
     * The Naming Command Objects that are jacl commands should call this one so
     * that common exceptions are handled beforehand (eg: context)
     *
     */
    public void cmdProc(Interp interp, TclObject argv[])
        throws TclException
    {

        try
        {
           // A TclException thrown by namingCmdProc is not caught here. It reaches the interpreter
           // with whatever result the subclass set.
           namingCmdProc(interp, argv);
        }
        catch (AttributeModificationException sve)
        {
            interp.setResult(ATT_NOT_MODIFIED);
            throw new TclException(TCL.ERROR);
        }
        catch (SchemaViolationException sve)
        {
            interp.setResult(SCHEMA_VIOLATION);
            throw new TclException(TCL.ERROR);
        }
        catch (ServiceUnavailableException sue)
        {
            interp.setResult(SERVICE_UNAVAILABLE);
            throw new TclException(TCL.ERROR);
        }
        catch (NoInitialContextException noic)
        {
            interp.setResult(NO_INITIAL_CONTEXT);
            throw new TclException(TCL.ERROR);
        }
        catch (CommunicationException commEx)
        {
            interp.setResult(COMM_PROBLEM);
            throw new TclException(TCL.ERROR);
        }
        catch (ConfigurationException comEx)
        {
            interp.setResult(CONFIG_PROBLEM);
            throw new TclException(TCL.ERROR);
        }
        catch (InvalidAttributesException invEx)
        {
            interp.setResult(INVALID_ATTRIBUTES);
            throw new TclException(TCL.ERROR);
        }
        catch (NameNotFoundException nExists)
        {
            interp.setResult(NAME_NOT_FOUND);
            throw new TclException(TCL.ERROR);
        }
        catch (NamingException e)
        {
            // This broad catch must follow the specific subtypes, each of which extends
            // NamingException. For example, a NameNotFoundException yields namenotfounderror,
            // while a plain NamingException yields defaultFailureResult.
            interp.setResult(defaultFailureResult);
            throw new TclException(TCL.ERROR);
        }
        catch (RuntimeException e)
        {
            // general exception catch
            interp.setResult(defaultFailureResult);
            // Runtime failures such as a NullPointerException in a subclass also end as a Tcl
            // error with the default result. Errors are not caught here.
            throw new TclException(TCL.ERROR);
        }
    }

}
