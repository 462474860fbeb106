package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * Represents a character reference like &#189;.
 */
public final class CharRef extends SoapNodeBase
{
    public static final String CHAR_REF_START = "&#";
    public static final String REF_END = ";";

    /**
     * A single char, so only values up to 0xFFFF fit.
     */
    private char value;

    public CharRef( char value )
    {
        this.value = value;
    }

    public char getValue()
    {
        return value;
    }

    /**
     * Append this node to <CODE>out</CODE>.
     *
     * @param out    A StringBuffer to which the CharRef should be appended.
     * @param type   Which type of output should take place.
     */
    @Override
    protected void appendTo( StringBuffer out, int type )
    {
        switch( type )
        {
            case 0:
                // The character itself, as plain text.
                out.append( value );
                break;

            case 1:
                // Only "&#" is escaped. The decimal code and ';' follow unchanged.
                escapeTo( CHAR_REF_START, out );
                out.append( String.valueOf( (int) value ) );
                out.append( REF_END );
                break;

            case 2:
                // Always decimal. A reference read as "&#x41;" is written as "&#65;".
                out.append( CHAR_REF_START );
                out.append( String.valueOf( (int) value ) );
                out.append( REF_END );
                break;
        }
    }
}
