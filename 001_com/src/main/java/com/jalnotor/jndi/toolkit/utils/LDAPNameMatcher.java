/*
 * Turns a wildcard pattern into a match kind and lowercase fragments once, in the constructor, and
 * then match tests the lowercase string form of each name against them. A leading '!' only sets
 * the flag returned by isNegative; match itself does not consult it. One asterisk position is
 * recognised per pattern: whole, leading, trailing, both ends, or the first inner one, with later
 * inner asterisks compared literally.
 */
package com.jalnotor.jndi.toolkit.utils;

import javax.naming.Name;

/**
 * <p>
 * Simple wildcard matching for names.
 * <p>
 * All matching is done case-insensitively 
 * <p>
 * Asterisk is accepted as a single wildcard character. 
 */
public class LDAPNameMatcher 
{
    private boolean isnegative;
    public boolean isNegative()
    {
        return isnegative;
    }
    
    private static final String NEGATIVE_STRING	= "!";
    private static final String STAR_STRING 	= "*";

    private static final int STAR_ALL			= 0;
    private static final int STAR_PREFIX		= 2;
    private static final int STAR_POSTFIX		= 3;
    private static final int STAR_CONTAINS		= 4;
    private static final int STAR_BOTHFIX		= 5;
    private static final int STAR_NONE			= 6;

    // Members

    private int type;
    private String match;
    private String extramatch;

    /**
     * Examples: "!*ou=x" is negative and STAR_PREFIX with match "ou=x"; "cn=a*,o=b" is
     * STAR_CONTAINS with "cn=a" and ",o=b". An empty pattern, "*", "!" or "!*" matches everything.
     */
    public LDAPNameMatcher( String wildcard ) 
    {
        isnegative = false;
        
        if( wildcard.startsWith(NEGATIVE_STRING) )
        {
            isnegative = true;
            wildcard = wildcard.substring(1);
        }
        
        if( wildcard.length() == 0 || wildcard.equals(STAR_STRING) )
        {
            // No checks on filter at present: everything matches i.e. (*) 
            type = STAR_ALL;
        }
        else
        if( wildcard.startsWith(STAR_STRING) ) 
        {
            if( wildcard.endsWith(STAR_STRING) ) {
                type = STAR_BOTHFIX;
                match = wildcard.substring(1,wildcard.length()-1);
            }
            else
            {
                type = STAR_PREFIX;
	            match = wildcard.substring(1);
            }
        }
        else
        if( wildcard.endsWith(STAR_STRING) )
        {
            type = STAR_POSTFIX;
            match = wildcard.substring(0,wildcard.length()-1);
        }
        else
        {
            int star = wildcard.indexOf(STAR_STRING);
            if( star != -1 )
            {
                type = STAR_CONTAINS;
                match = wildcard.substring(0,star);
                extramatch = wildcard.substring(star+1);
            }
            else {
                type = STAR_NONE;
                match = wildcard;
            }
        }
        
        if( match!= null ) match = match.toLowerCase();
        if( extramatch!= null ) extramatch = extramatch.toLowerCase();
    } 
    
    public boolean match( Name name )  
    {
        String subject = name.toString().toLowerCase();
        boolean matches = false;
		
		switch(type)
		{
			// The length check keeps the prefix and suffix from overlapping: for pattern "ab*ba",
			// the name "aba" starts with ab and ends with ba but is shorter than 4, so it fails.
			case STAR_CONTAINS	: matches = subject.length() >= match.length() + extramatch.length() && subject.startsWith(match) && subject.endsWith(extramatch); break;
			// STAR_PREFIX means a leading asterisk, so the remaining text must be a suffix of the
			// name; STAR_POSTFIX is the reverse.
			case STAR_PREFIX	: matches = subject.endsWith(match); break;
			case STAR_POSTFIX	: matches = subject.startsWith(match); break;
			case STAR_BOTHFIX	: matches = subject.indexOf(match)!=-1; break;
			case STAR_NONE		: matches = subject.equals(match); break;
			case STAR_ALL		: matches = true; break;
		}

        return matches;
    }
}
