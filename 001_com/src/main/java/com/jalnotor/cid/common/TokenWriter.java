package com.jalnotor.cid.common;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes each value as one escaped token, separating tokens with the delimiter; the delimiter is
 * always in the escaped set, so tokens cannot contain it.
 */
public class TokenWriter extends FilterWriter {

    private String delimiter;
    private String specialChars;
    private CharacterEscaper escaper;
    private boolean writtenFirst;
    
    /**
     * creates a new TokenWriter specifying the character escaper
     * and the delimiter string
     */
    public TokenWriter(Writer out, CharacterEscaper escaper, String delimiter) {
        this(out,escaper,delimiter,
            (escaper instanceof URLCharacterEscaper)?URLCharacterEscaper.SPECIAL_CHARS:"");
    }
    
    /**
     * creates a new TokenWriter specifying the character escaper
     * the delimiter string, and any extra special characters
     * which should always be escaped
     */
    public TokenWriter(Writer out, CharacterEscaper escaper, 
        String delimiter, String extraSpecialChars) {
        super(out);
        this.escaper = escaper;
        this.delimiter = delimiter;
        this.specialChars = delimiter+extraSpecialChars;
    }
    
    /**
     * writes the decimal string of n as an escaped token.. delimiter is written
     * if this is not the first token written to this stream
     */
    public void write(int n) throws IOException {
        // Unlike Writer.write(int), this writes the decimal text of n as a token, not the
        // character with code n.
        this.write(String.valueOf(n));
    }

    
    public void write(char cbuf[], int off, int len) throws IOException {
        this.write(new String(cbuf, off, len));
    }

    
    public void write(String str, int off, int len) throws IOException {
        this.write(str.substring(off, off+len));
    }
    
    /**
     * writes the escaped token.. delimiter is written
     * if this is not the first token written to this stream
     */
    public void write(String token) throws IOException {
        // Locks on the wrapped writer, so a delimiter and its token are never split by another
        // writer sharing it.
        synchronized (out) {
            if (writtenFirst) {
                out.write(delimiter);
            } else {
                writtenFirst = true;
            }
            out.write(this.escaper.escape(token,this.specialChars));
        }
    }
    
    /**
     * writes the escaped token without a preceding delimiter
     */
    public void writeRaw(String rawtoken) throws IOException {
        synchronized (out) {
            // Sets writtenFirst, so the next write(token) puts a delimiter before itself.
            writtenFirst = true;
            out.write(this.escaper.escape(rawtoken,this.specialChars));
        }
    }
}
