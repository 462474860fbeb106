package com.jalnotor.jndi.toolkit.utils;

import com.jalnotor.cid.common.EscapedStringSplitter;
import com.jalnotor.jndi.search.EvalFilter;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * A quick-and-dirty implementation of checking whether an ldap search would
 * produce a user. It is very limited. It only deals with base, scope and
 * filter, and ignores the requested attributes.
 *
 */
public class LDAPSearchMatcher
{
    private String url;
    
    public String toString()
    {
        return "LDAPSearchMatcher \"" + url + "\"";
    }
    
    public String getUrl()
    {
        return url;
    }    
    
    private static final String OBJNAME = "obj";
    private static final String ONENAME = "one";

    private static final int DEPTHOBJ = 0;
    private static final int DEPTHONE = 1;
    private static final int DEPTHSUB = 2;

    private Name rootname;
    private int typenum = DEPTHSUB;
    private EvalFilter filter;


    public LDAPSearchMatcher( String url ) throws NamingException
    {        
        this.url = url;
        
        //rules for parsing the URL should be:
        //four '?'-separated strings after the third '/'
        //scope limited to "obj"ect and "one". Default to sub
        
        //A url looks like schema://server/a?b?c?d
        //Need a, c, d
        
        int offset = url.indexOf('/',0);
        if( offset >= 0 && offset < url.length() ) offset = url.indexOf('/',offset+1);
        if( offset >= 0 && offset < url.length() ) offset = url.indexOf('/',offset+1);
        if (offset<0)
        {
            //this is not a url. Instead it maybe just be a filter
            try { filter = new EvalFilter(url); }
            catch (NamingException e) 
                { throw new NamingException("Badly formatted search url \"" + url + "\""); }
            
            return;
        }
        
        EscapedStringSplitter tokens = new EscapedStringSplitter( url.substring(offset+1), "?" );
        if( tokens.countTokens() != 4 )
            throw new NamingException("Wrong number of '?' separated elements \"" + url + "\"");
            
        String base		= tokens.nextToken();
        tokens.nextToken(); // requested attributes are ignored
        String scope	= tokens.nextToken();
        String filstr	= tokens.nextToken();
        
        // Match the root
        
        try {
        	if( base.length() != 0 )
        		rootname = TFNParserHelper.getLDAPParser().parse(base);
        }
        catch(NamingException e)
        {
           throw new NamingException("Failed to parse root \"" + base + "\" from \"" + url + "\"" );
        }
        
        // Match the scope
        
        if ( scope.equalsIgnoreCase(OBJNAME) ) typenum = DEPTHOBJ; else
        if ( scope.equalsIgnoreCase(ONENAME) ) typenum = DEPTHONE; else typenum = DEPTHSUB;
        
        // An empty filter matches everything
            
        if ( filstr.length() == 0 ) return;
        
        // Wrap the filter in brackets if it has none
        
        String bracketed = filstr;
        if (!bracketed.startsWith("(") && !bracketed.endsWith(")"))
            bracketed = "(" + bracketed + ")";
            
        try
        {
            filter = new EvalFilter(bracketed);
        }
        catch(NamingException e)
        {
          throw new NamingException("Failed to parse filter \"" + filstr + "\" from \"" + url + "\"");
        } 
    }    

    /**
     * @param ofnaming The name to check against root and scope
     * @param oflDAP The name passed to the filter evaluation
     * @param attrs Attributes to use when determining which user matches a filter 
     */
    public boolean matchUser( Name ofnaming, String oflDAP, Attributes attrs )
    {
        if( typenum == DEPTHOBJ )
        {
            // Object scope
        	if ( rootname == null ) return false;
        	if( !ofnaming.equals(rootname) ) return false;
        }
        else
        if( typenum == DEPTHONE )
        {
            // Onelevel scope 
        	
        	if( rootname == null )
        	{
        		if ( ofnaming.size() != 1 ) return false;
        	}
        	else
        	{
	            if( !ofnaming.startsWith(rootname) ) return false;
	            if( ofnaming.size() != rootname.size()+1 ) return false;
        	}
        }
        else
        {
            // Subtree scope
			if ( rootname != null && !ofnaming.startsWith(rootname) ) return false;
        }

        if( filter == null ) return true;
            
        try
        {
	        if ( !filter.evaluate( new String[] {oflDAP}, false, attrs) ) return false;
        } 
        catch( NamingException e )
        {
            return false;
        }
        
        return true;
    }    
}
