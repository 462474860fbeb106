package com.jalnotor.jndi.toolkit.utils;

import com.jalnotor.cid.common.EscapedStringSplitter;

import javax.naming.Name;

/**
 * Produces canonical string forms of LDAP names.
 * <p>
 * FULL_PARSER parses the name as an LDAP name; the other
 * parser types only do simple string processing.
 */
public class LDAPNameCanonicaliser 
{
    
    /** LDAP aware canonicalisation */
    public static final int FULL_PARSER		= 0;
    
    /** Cheap and cheerful canonicalisation for string pools: no real name parsing, just a lower case conversion */
    public static final int SIMPLE_PARSER	= 1;
    
    /** Cheap and cheerful canonicalisation for string pools: no real name parsing, lower case and spaces around ',' trimmed */
    public static final int SPACE_PARSER	= 2;
       
    /**
     * @param name The name to canonicalise. Null gives an empty string
     * @param parsertype FULL_PARSER, SIMPLE_PARSER or SPACE_PARSER
     * @return A canonical form of the DN.
     */
    public static String canonicalise( String name, int parsertype )
    {
        if ( name == null ) return "";
        if ( name.length() == 0 ) return "";
                
        if ( parsertype==FULL_PARSER ) {
                         
            Name naminxname = TFNParserHelper.getLDAPName(name,true);
            if ( naminxname!=null ) return canonicalise(naminxname);
        }
        
        name = name.toLowerCase();
        
        if( parsertype==SPACE_PARSER )
        {
        	StringBuffer newname = new StringBuffer();
        	
        	EscapedStringSplitter tok = new EscapedStringSplitter( name, "," );
        	
        	boolean first = true;
        	while(tok.hasMoreTokens()) {
        		if( first ) {
        			first = false;
        			newname.append( tok.nextToken().trim() );
        		} else {
        			newname.append( ',' + tok.nextToken().trim() );
        		}
        	}
        	
        	// Without any tokens the lower case name is kept
        	if( !first ) name = newname.toString();
        } 
        return name;
    }
    
    /**
     * @return Return a canonical form of the given name
     */
    public static String canonicalise( Name name )
    {
        return name.toString().toLowerCase();    
    }
}
