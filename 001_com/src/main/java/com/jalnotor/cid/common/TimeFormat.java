package com.jalnotor.cid.common;

import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.ResourceBundle;

/** TimeFormat converts time values, specified in milliseconds, into
    a string representation using a pattern from the TimeFormat resource bundle.
    The pattern receives milliseconds, seconds, minutes, hours and days as arguments 0 to 4.
*/
public class TimeFormat extends Format {

    String pattern;
    
    public TimeFormat() {
        this( Locale.getDefault() );
    }
    
    public TimeFormat( Locale l ) {
        this( "short", l );
    }
    
    public TimeFormat( String name, Locale l ) {
        ResourceBundle bundle =
            ResourceBundle.getBundle( "com.jalnotor.cid.common.resources.TimeFormat", l );
        
        pattern = bundle.getString( name );
    }
    
    /** throws IllegalArgumentException if o is not a Number.
    */
    public StringBuffer format( Object o, StringBuffer to, FieldPosition pos ) {       
        if( !(o instanceof Number ) ) {
            throw new IllegalArgumentException( "Cannot format given Object as a time" );
        }

        // E.g. 90061001 ms gives millis 1, seconds 1, minutes 1, hours 1 and days 1; days are not
        // wrapped.
        long l = ((Number) o).longValue();
        
        // Negative input gives negative fields, since % keeps the sign of the dividend.
        Long millis = l % 1000;
        Long seconds = ( l / 1000 ) % 60;
        Long minutes = ( ( l / 1000 ) / 60 ) % 60;
        Long hours = ( ( ( l / 1000 ) / 60 ) / 60 ) % 24;
        Long days = ( ( ( l / 1000 ) / 60 ) / 60 ) / 24;
                
        Object [] arr = { millis, seconds, minutes, hours, days };
        return to.append( MessageFormat.format( pattern, arr ) );
    }
    
    /**
     * Parsing is not supported and always returns null.
     */
    public Object parseObject( String source, ParsePosition pos ) {
        return null;
    }

    /** converts given long elapsed time in milliseconds to string representation.
    */    
    public static String format( long l ) {
        return new TimeFormat().format( new Long( l ) );
    }
}
