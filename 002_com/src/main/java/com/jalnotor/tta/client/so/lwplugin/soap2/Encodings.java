package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * Provides methods for mapping encoding names between Java and XML.
 */
public final class Encodings {
    public static final String UTF8_NAME = "UTF8";
    public static final String ASCII_NAME = "ASCII";
    public static final String ISO8859_1_NAME = "ISO8859_1";
    public static final String CP1252_NAME = "Cp1252";
    public static final String UTF_8_NAME = "UTF-8";
    public static final String ISO_8859_1_NAME = "ISO-8859-1";

    /**
     * Converts an XML encoding name to a Java encoding name.
     *
     * @param xmlEncoding XML-based encoding name.
     *
     * @return Corresponding Java encoding name, or null if xmlEncoding is not known.
     */
    public static final String toJavaEncoding( String xmlEncoding ) {
        // The match is exact and case-sensitive, so "utf-8" returns null. A null argument throws
        // NullPointerException.
        if( xmlEncoding.equals( "ISO-8859-1" ) )
            return "ISO8859_1";
        else if( xmlEncoding.equals( "UTF-8" ) )
            return "UTF8";
        else
            return null;
    }

    /**
     * Converts a Java encoding name to an XML encoding name.
     *
     * @param javaEncoding Java encoding name.
     *
     * @return Corresponding XML encoding name, or null if javaEncoding is not known.
     */
    public static final String toXmlEncoding( String javaEncoding ) {
        if( javaEncoding.equals( "UTF8" ) )
            return "UTF-8";
        else if( javaEncoding.equals( "ISO8859_1" ) ||
                javaEncoding.equals( "ASCII" ) ||
                javaEncoding.equals( "Cp1252" ) )
            return "ISO-8859-1";
        else
            return null;
    }
}
