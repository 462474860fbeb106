package com.jalnotor.cid.common;

/**
 * implements the HexCharacterEscaper for Universal Resource Locator (URL)/Universal 
 * Resource Identifier (URI) encoding
 * static singleton instance is available via URLCharacterEscaper.CHARACTER_ESCAPER
 *
 */
public class URLCharacterEscaper extends HexCharacterEscaper {
    
    /**
     * static instance of URLCharacterEscaper
     */
    public static final URLCharacterEscaper CHARACTER_ESCAPER = 
        new URLCharacterEscaper();
    
    /**
     * Contains the characters escaped by default:</br>
     * ";?:@&=+"</br>
     * space</br>
     * double quotation marks</br>
     * number sign</br>
     * "<>"</br>
     * characters with decimal numbers 1 to 31</br>
     * characters with decimal numbers 128 to 255
     */    
    public static final String SPECIAL_CHARS;
    
    static {
        // Characters 0 and 127 are not included; only 1 to 31 and 128 to 255 are added alongside
        // the punctuation.
        StringBuilder b = new StringBuilder();
        // reserved special characters
        b.append(";?:@&=+");
        // unsafe special characters
        b.append(" \"#<>");
        // ascii control characters
        for (char c=1;c<32;c++) {
            b.append(c);
        }
        // non-ascii 'extended characters'
        for (char c=128;c<256;c++) {
            b.append(c);
        }
        // store special character set
        SPECIAL_CHARS = b.toString();
    }

    /**
     * construct new URLCharacterEscaper with default escape character (%).
     * This method is protected to enforce use of the static singleton
     * instance with access via .CHARACTER_ESCAPER
     */
    protected URLCharacterEscaper() {
        // Protected, so subclasses can still create instances.
        super('%');
    }
    
    /**
     * escape the given string using the default special character set
     */
    public String escape(String token) {
        return super.escape(token, SPECIAL_CHARS);
    }

}
