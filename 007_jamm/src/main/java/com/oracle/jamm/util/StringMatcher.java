/*
 * Compares a string extracted from an object with a pattern string, optionally trimming both and
 * ignoring case. When plain equality fails, it treats the pattern as a regular expression.
 */
package com.oracle.jamm.util;

import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.regex.PatternSyntaxException;

public class StringMatcher<T> implements BiPredicate<T,String> {
    private final Function<T, String> factory;
    private final boolean ignoreCase;
    private final boolean ignoreWhitespace;
    
    public StringMatcher( Function<T, String> factory, boolean ignoreCase, boolean ignoreWhitespace ) {
        this.factory = factory;
        this.ignoreCase = ignoreCase;
        this.ignoreWhitespace = ignoreWhitespace;
    }
    
    @Override
    public final boolean test(T obj, String match) {
        if ( obj == null ) {
            return false;
        }
        
        String toMatch = this.factory.apply(obj);       
        if ( toMatch == null ) {
            // A null extracted string matches only a null pattern, and a null object never
            // matches.
            return match == null;
        }
        
        if ( match == null ) {
            return false;
        }

        if ( this.ignoreWhitespace ) {
            match = match.trim();
            toMatch = toMatch.trim();
        }

        boolean isEqual = this.ignoreCase ? toMatch.equalsIgnoreCase(match) : toMatch.equals(match);
        if ( isEqual) {
            return true;
        }
        
        // See if the string value is a regular expression.
        try {
            // The regex is case-sensitive regardless of ignoreCase and must cover the whole
            // string: "web.*" matches "web01" but "web" does not. An invalid pattern such as "["
            // counts as no match.
            return toMatch.matches(match);
        } catch ( PatternSyntaxException pse ) {
            return false;
        }
    }
}
