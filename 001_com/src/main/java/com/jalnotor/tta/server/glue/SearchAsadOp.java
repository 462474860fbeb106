package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class SearchAsadOp extends ObjectAsadOp implements ISearch {

    private static final long serialVersionUID = 2893054297731397369L;

    public SearchAsadOp() {
	this("Search"); //$NON-NLS-1$
    }

    protected SearchAsadOp(String name) {
	super(name);
    }
    
    /**
     * Returns false only for a null context; every other outcome, including a failed search,
     * returns true with the result stored through setErrorcode.
     */
    public boolean search(ISearchCtx ctx) {
    	if( null == ctx ) return false;
    	
        DirContext userCtx = ctx.getUserContext();
        // Stays 12 when there is no user context or an unexpected exception escapes, so the caller
        // never sees success in those cases.
        int errno = 12;
        Object[] args = ctx.getSearchArgs();
        String spec = canonicalSearchSpec(ctx.getSearchSpec(), args, ctx.getSearchSyntax());
        
        //a little bit of cleanup to force user search specs
        // into basic JNDI style
        if (1 == ctx.getSearchSyntax())
            args = null;
        
        if( null != userCtx ) {
            try {
		if( ctx.isDownwards() ) {
		    errno = doDownSearch( userCtx, ctx, spec, args );
		} else {
		    errno = doUpSearch( userCtx, ctx, spec, args );
		}
	    } catch (Exception e) {
		log(e);
	    }
        }
        ctx.setErrorcode(errno);
        return true;
    }

    /**
     * Searches the named object and then each ancestor in turn, one object at a time, with results
     * from every level added to the same search context.
     */
    private int doUpSearch(DirContext ctx, ISearchCtx searchCtx, String spec, Object[] args) {
        int errno = 12;
        NamingEnumeration enm = null;
        String name = searchCtx.getFQName();
        // fill out the searchControl to be a little bit easier on ourselves for the future.
        boolean returnObj = (null == searchCtx.getDesiredAttribNames());
        // Object scope checks only the entry itself; objects are returned only when no attribute
        // names were asked for.
        SearchControls ctl = new SearchControls( SearchControls.OBJECT_SCOPE, 
                searchCtx.getCountLimit(), searchCtx.getTimeLimit(), 
                searchCtx.getDesiredAttribNames(), returnObj, true ); 
        try {
            // we need to search every name level starting from the user name up
            Name fullName = ctx.getNameParser(name).parse(name);
            Name searchName = null;
            // Walks from the full name up, stopping above the first component; for a name of three
            // components it searches prefixes of size 3 and then 2.
            for (int i = fullName.size() -1; i > 0; i--) {
                searchName = fullName.getPrefix(i + 1);
                try {
		    enm = ctx.search( searchName, spec, args, ctl);
		    // call the handleResults for enm.
		    int rc = handleResults( ctx, searchName.toString(), null, enm, searchCtx );
		    if( 0 != rc ) return rc;
		    errno = 0;
		} catch (InvalidSearchFilterException e) {
            log(e);
		    errno = 14;
		    throw e;
		} catch (InvalidSearchControlsException e) {
            log(e);
            errno = 14;
		    throw e;
		} catch (NamingException e) {
		    // continue the search
            log(e);
		}
            }
        } catch (NamingException e) {
	    // just give up and generate the empty return
            log(e);
        }
        return errno;
    }

    /**
     * Starts or resumes a search below the named object; a suspended enumeration from an earlier
     * call takes the place of a new search.
     */
    private int doDownSearch(DirContext ctx, ISearchCtx searchCtx, String spec, Object[] args) {
    	int errno = 12;
        NamingEnumeration enm = null;
        String name = searchCtx.getFQName();
        
        SearchControls ctl = createSearchControl( searchCtx ); 
        // user syntax searches below the object start from the name with a trailing slash
        boolean needLeadingSlashAfterInitialSearch = 1 == searchCtx.getSearchSyntax()
                && SearchControls.OBJECT_SCOPE != ctl.getSearchScope()
                && !name.endsWith("/");
        
      
        // use try-catch blocks to handle exceptions with special
        // cases.
        try {
	        DirContext rootCtx = searchCtx.getRootContext();
		    DirContext currCtx = ctx;
		    enm = searchCtx.getSuspendedNamingEnumeration();
		    if( null == enm ) {
			// First case, no enumeration, then we are starting the search from the
			// base context.
	    		String searchName = name;
	    		if( needLeadingSlashAfterInitialSearch ) {
	    			searchName += "/";
	    		}
	    		Object obj = null;
	    		// A root context supplied by the caller, or a name that resolves to a DirContext,
	    		// becomes the base, and the search name becomes relative to it.
	    		if( null != rootCtx ) {
	    		    currCtx = rootCtx;
	    		    searchName = "";
	    		} else {
	    		    obj = ctx.lookup( searchName );
	    		    if( obj instanceof DirContext ) {
	    			rootCtx = (DirContext) obj;
	    			currCtx = rootCtx;
	    			searchName = "";
	    		    }
	    		}
			    // for a search with empty search spec and in one-level scope,
			    // use a search without search spec.
			    if( spec.length() <= 0 && SearchControls.ONELEVEL_SCOPE == ctl.getSearchScope()) {
			    	enm = currCtx.search( searchName, (Attributes)null );
			    } else {
			    	enm = currCtx.search( searchName, spec, args, ctl );
			    }
		    	// save the enumeration
		    	SavedNamingEnumeration snm = new SavedNamingEnumeration( rootCtx, enm );
		    	enm = snm;
			} else if( enm instanceof SavedNamingEnumeration ) {
			    // else case, we have the enumeration already,
			    // we need to retrieve the saved root context.
	    	SavedNamingEnumeration snm = (SavedNamingEnumeration) enm;
	    	rootCtx = snm.getRootCtx();
			}
		    // call the handleResults for enm.
		    errno = handleResults( ctx, name, rootCtx, enm, searchCtx );
        } catch( CannotProceedException ce ) {
            // a one-level search on a node that cannot be expanded
            // with nothing left to resolve counts as successful.
	        log(ce);
            // Only a one-level search with nothing left to resolve counts as success; any other
            // CannotProceedException is reported as an error.
            if( (SearchControls.ONELEVEL_SCOPE == ctl.getSearchScope()) &&
                    (null != ce.getRemainingName()) &&
                    (ce.getRemainingName().isEmpty()) ) {            
                errno = 0;
            } else {
                errno = AsadConvert.mapToAsadError(ce);
                searchCtx.setExtendedError(errno, ce);
            }
        } catch( NamingException e ) {
            log(e);
            errno = AsadConvert.mapToAsadError(e);
            searchCtx.setExtendedError( errno, e );
        }
        
        return errno;
    }

    /**
     * Maps depth to scope: below 1 is object scope, exactly 1 is one level, anything larger is
     * subtree.
     */
    protected SearchControls createSearchControl(ISearchCtx searchCtx) {
    	int scope;
    	if( searchCtx.getDepth() < 1 ) scope = SearchControls.OBJECT_SCOPE;
    	else if( searchCtx.getDepth() == 1 ) scope = SearchControls.ONELEVEL_SCOPE;
    	else scope = SearchControls.SUBTREE_SCOPE;
    	
    	String[] attrNames = searchCtx.getDesiredAttribNames();
    	
    	// if we need to preserve the object class attribute.
    	if( null != attrNames ) {
    	    String[] names = new String[ attrNames.length + 1 ];
    	    names[0] = AttributeNames.LCOBJECTCLASS;
    	    System.arraycopy(attrNames, 0, names, 1, attrNames.length);
    	    attrNames = names;
    	}
    	
        SearchControls ctl = new SearchControls( 
                scope, searchCtx.getCountLimit(), searchCtx.getTimeLimit(), 
                attrNames, searchCtx.getReturningObjFlag(), searchCtx.getDerefLinkFlag() );
        
        return ctl;
    }

    /**
     * For syntax 1, turns the shorthand forms into JNDI filters: empty or "()" becomes a match on
     * every object, "%a" becomes a presence test on args[0], and "%a~=%v" becomes an approximate
     * match. The "%a==%v" form and any other spec pass through unchanged.
     */
    public static String canonicalSearchSpec(String spec, Object[] args, int syntax) {
        if (1 == syntax) {
            // need to convert from NDS format to JNDI
            if ((null == spec) || spec.equals("")
                    || spec.equals("()")) {
                spec = "(objectclass=*)"; //$NON-NLS-1$
            }
            else if (spec.equals("%a")
                    || spec.equals("(%a)")) {
                // Needs args[0] to be present; a null or empty args array throws here.
                spec = "(" + escapeFilterValue(args[0]) + "=*)"; //$NON-NLS-1$
            }
            else if (spec.equals("%a==%v")
                    || spec.equals("(%a==%v)")) {
                // leave it as is
            }
            else if (spec.equals("%a~=%v")
                    || spec.equals("(%a~=%v)")) {
                spec = "(" + escapeFilterValue(args[0]) + "~=" + escapeFilterValue(args[1]) + ")"; //$NON-NLS-1$
            }
        }
        return spec;
    }

    /**
     * Escapes the characters that have special meaning in a filter value as a backslash and two
     * hex digits, so for example "a*b" becomes "a\2ab".
     */
    private static String escapeFilterValue(Object arg) {
        String value = String.valueOf(arg);
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': sb.append("\\5c"); break; //$NON-NLS-1$
            case '*': sb.append("\\2a"); break; //$NON-NLS-1$
            case '(': sb.append("\\28"); break; //$NON-NLS-1$
            case ')': sb.append("\\29"); break; //$NON-NLS-1$
            case '\0': sb.append("\\00"); break; //$NON-NLS-1$
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    
    /**
     * Adds up to getNumberDesired results to the search context, or all of them when that count is
     * negative, and returns 0 or an error code.
     */
    private int handleResults( Context opCtx, String name, Context currCtx, NamingEnumeration enm, ISearchCtx searchCtx){
        Attributes attrs = null;
        Object obj = null;
        String str = null;
        String subName = null;
        Name targetName = null;
        NameParser parser = null;
        int errno = 0;
        
        int number = searchCtx.getNumberDesired();
        
        // save the enumeration so the search can be resumed.
        searchCtx.setSuspendedNamingEnumeration( enm );

        try {
            // An empty or finished enumeration counts as success and adds nothing.
            if( null == enm || !enm.hasMore() ) return errno;
            
            while( 0 != number && enm.hasMore() ) {
                SearchResult sr = (SearchResult) enm.next();
                attrs = sr.getAttributes();
                obj = sr.getObject();
                str = sr.getName();
		
                // Drop the object when no attribute names were asked for.
                if( null == searchCtx.getDesiredAttribNames() ) {
                    obj = null;
                }
                
                // A non-empty result name is relative to the search base and has to be turned into
                // a full name; the parsed target name, base context and parser are each set up at
                // most once.
                if( ( null != str ) && (!(str.equals(""))) ) {
                    if( null == targetName ) {
                        try {
                            targetName = opCtx.getNameParser("").parse( name );
                        } catch (InvalidNameException e) {
                            log(e);
                            throw( e );
                        } catch (NamingException e) {
                            log(e);
                            throw( e );
                        }
                    }
                    if( null == currCtx ) {
                        try {
                            currCtx = (Context) opCtx.lookup( name );
                        } catch (NamingException e) {
                            log(e);
                        } catch (ClassCastException e) {
                            log(e);
                        }
                        // If the lookup fails or gives a non-Context, fall back to the operation
                        // context so that a parser can still be obtained.
                        if( null == currCtx ) {
                            currCtx = opCtx;
                        }
                    }
             	    
                    if( null == parser ) {
                        try {
                            parser = currCtx.getNameParser("");
                        } catch (NamingException e) {
                            log(e);
                            // we need to throw this exception up because without the parser
                            // there is no more work to do.
                            throw( e );
                        }
                    }
                    try{ 
                        // We need to add the other object to the list.
            			subName = this.fixUpName(targetName, parser, currCtx, str);
            			searchCtx.addObject( subName );
                    } catch (NamingException e) {
            			// this is okay
            			System.out.println( "SearchAsadOp.handleResults: fixUpName" );
                    }
                } else {
                    // the result is the context given itself;
                    // add the object to the list.
                    searchCtx.addObject( name );
                }
                // Counting down from -1 never reaches 0, so a negative desired number takes every
                // result.
                number--;
                this.setClassAndAttribs( searchCtx, obj, attrs );
            }
        } catch (InvalidNameException e) {
            log(e);
            errno = 16;
        } catch (ClassCastException e) {
            log(e);
            errno = 3;
        } catch (NamingException e) {
            log(e);
            errno = AsadConvert.mapToAsadError(e);
            searchCtx.setExtendedError( errno, e );
        }
        return errno;
    }
}
