package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * Character classes of the XML 1.0 grammar used by the parser and by name checks.
 */
public final class XmlChars
{
    private XmlChars()
    {
    }

    /** S: space, tab, carriage return and line feed. */
    public static boolean isWhitespace( char c )
    {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /** Letter: a Unicode letter (BaseChar or Ideographic). */
    public static boolean isLetter( char c )
    {
        return Character.isLetter( c );
    }

    public static boolean isAsciiDigit( char c )
    {
        return c >= '0' && c <= '9';
    }

    public static boolean isHexDigit( char c )
    {
        return isAsciiDigit( c ) || ( c >= 'a' && c <= 'f' ) || ( c >= 'A' && c <= 'F' );
    }

    /** NameChar: Letter | Digit | '.' | '-' | '_' | ':' | CombiningChar | Extender. */
    public static boolean isNameChar( char c )
    {
        if( isLetter( c ) || Character.isDigit( c ) )
            return true;
        switch( c )
        {
        case '.': case '-': case '_': case ':': case '\u00B7':
            return true;
        default:
            int type = Character.getType( c );
            return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK || type == Character.MODIFIER_LETTER;
        }
    }
}
