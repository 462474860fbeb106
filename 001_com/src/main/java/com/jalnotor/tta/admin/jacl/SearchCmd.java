package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.AnonlookupFailedException;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Tcl command that runs a directory search through the default action map and returns the hits as
 * a Tcl list of lists, one sublist per entry.
 */
public class SearchCmd extends BaseCmd
{
	/***************************************************************************************************************************
	 * Required class constants
	 */
	public static final String INITIAL_CONTEXT = "";
	public static final String SEARCH_FAILED = "searchfailederror";

	
	/***************************************************************************************************************************
	 * Implementation of the search command. Called by the jacl command dispatcher.
	 */
	@Override
	public void cmdProc( final Interp interp, final TclObject[] argv ) throws TclException
	{
		/*
		 * Need minimum of 4 args. This is very basic but a Tcl
		 * programmer will realize that they are missing an argument.
		 */
		if( argv.length < 4 )
		{
			interp.setResult( "wrongnumberargserror" );
			throw new TclException( TCL.ERROR );
		}
		
		// We assume that each command can have optional arguments passed
		// as a dictionary along with the search call
		super.setupArgs( interp, argv[argv.length -1] );
		
		/*
		 * The minimum number of Tcl args for the search is 4. Anything
		 * more indicates an attempt to use the long form Tcl search command.
		 */
		Object[] args = new Object[argv.length == 4 ? 6 : 18];
		args[0] = "dn";
		// Keys and values alternate in args, so each value must sit right after its key.
		args[1] = argv[1].toString();
		args[2] = "com.jalnotor.tta.admin.FILTER";
		args[3] = argv[2].toString();
		
		// If more Tcl args are passed, process the dictionary of input
		if( argv.length != 4 )
		{
			// Get the sublist with the optional arguments for the query
			final TclObject[] dict = TclList.getElements( interp, argv[3] );
			
			// Process the other required args of the Tcl search command
			args[4] = "com.jalnotor.tta.admin.SCOPE";
			// The option list must hold at least six elements in this order, or indexing past its
			// end fails before any search is made.
			args[5] = dict[0];		// Search scope
			args[6] = "com.jalnotor.tta.admin.COUNTLIM";
			args[7] = dict[1];		// Count limit
			args[8] = "com.jalnotor.tta.admin.TIMELIM";
			args[9] = dict[2];		// Time limit
			args[10] = "com.jalnotor.tta.admin.ATTRS";
			args[11] = dict[3];		// Attributes to return
			args[12] = "com.jalnotor.tta.admin.RETOBJ";
			args[13] = dict[4];		// Return a java object or a ref?
			args[14] = "com.jalnotor.tta.admin.DEREF";
			args[15] = dict[5];		// Follow link references?
			args[16] = "com.jalnotor.tta.admin.CONTEXT";
			try
			{
				// Resolve the correct context here
				args[17] = CCContextProvider.resolveToContextInTFN( INITIAL_CONTEXT );
			}
			catch( final NamingException nme )
			{
				// A context failure sets a result and raises a TclException, so the Tcl
				// caller sees an error carrying this text.
				interp.setResult( "contextproblem" );
				throw new TclException( TCL.ERROR );
			}
		}
		else
		{
			args[4] = "com.jalnotor.tta.admin.CONTEXT";
			try
			{
				// Resolve the correct context here
				args[5] = CCContextProvider.resolveToContextInTFN( INITIAL_CONTEXT );
			}
			catch( final NamingException nme )
			{
				interp.setResult( "contextproblem" );
				throw new TclException( TCL.ERROR );
			}
		}
		
		// Get the action map for the base object in the DI. See below.
		final ActionMap actionMap = super.getActionCache().getMapForObjectType( getObjectType() );
		if( actionMap == null )
		{
			interp.setResult( "configproblem" );
			throw new TclException( TCL.ERROR );
		}
		
		/*
		 * All DI interaction occurs through the 'doAction()' method. All this command
		 * extension does is figure out what 'action' to perform and set up the
		 * properties/args for that action, including the context.
		 */
		NamingEnumeration results = null;
		try
		{
			// The interface to all search results we might get
			results = (NamingEnumeration)actionMap.doAction( BaseActionMap.SEARCH, args );
			
			final TclObject resultList = TclList.newInstance();
			// Each sublist starts with the entry name, followed by one "id: v1, v2" string per
			// attribute. For example, an attribute cn with values a and b becomes "cn: a, b".
			while( results.hasMore() )
			{
				TclObject subList = TclList.newInstance();
				SearchResult sr = (SearchResult) results.next();
				
				TclList.append(interp, subList, TclString.newInstance(sr.getName()));
				NamingEnumeration ne = sr.getAttributes().getAll();
				
				while(ne.hasMore())
				{
					StringBuilder sb = new StringBuilder();
					Attribute attr = (Attribute) ne.next();
					sb.append(attr.getID());
					sb.append(": ");
					
					NamingEnumeration vals = attr.getAll();
					while(vals.hasMore())
					{
						sb.append(vals.next().toString());
						// The separator is added only between values, so a single value has no
						// trailing comma.
						if(vals.hasMore())
						{
							sb.append(", ");
						}
					}
					
					TclList.append(interp, subList, TclString.newInstance(sb.toString()));
				}
				
				TclList.append(interp, resultList, subList);
			}
			
			interp.setResult(resultList);
		}
		catch(final NameNotFoundException nnfe)
		{
			interp.setResult( "namenotfounderror" );
			throw new TclException( TCL.ERROR );
		}
		catch( final ServiceUnavailableException sue )
		{
			interp.setResult( "serviceunavailable" );
			throw new TclException( TCL.ERROR );
		}
		catch( final NoInitialContextException nice )
		{
			interp.setResult( "noinitialcontext" );
			throw new TclException( TCL.ERROR );
		}
		catch( final CommunicationException ce )
		{
			interp.setResult( "commproblem" );
			throw new TclException( TCL.ERROR );
		}
		catch( final ConfigurationException ce )
		{
			interp.setResult( "configproblem" );
			throw new TclException( TCL.ERROR );
		}
		catch( final AnonlookupFailedException alfe )
		{
			// An anonymous-lookup failure sets a result but does not raise, so the command returns
			// normally with this text.
			interp.setResult( "anonusererror" );
		}
		catch( final Exception e )
		{
			interp.setResult( SearchCmd.SEARCH_FAILED );
			throw new TclException( TCL.ERROR );
		}
		finally
		{
			if( results != null )
			{
				try
				{
					results.close();
				}
				catch( final NamingException ne )
				{
					// Nothing further to release
				}
			}
		}
	}
	
	/***************************************************************************************************************************
	 * Object type whose action map is used; empty selects the default map.
	 */
	protected String getObjectType()
	{
		return "";
	}
}
