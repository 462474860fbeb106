package com.jalnotor.jndi.tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A specialised Buffered reader which treats lines starting with a blank
 * as continuation lines of existing entries. This has been constructed
 * primarily for the reading of LDIF data streams.
 */
class JoinedLineReader extends BufferedReader {

	/**
	 * The trimmed next line if it was read 
	 * and was not a continuation line. As Strings are immutable
	 * it is possible to save a String as a reference.
	 */
    String nextLine;

    public JoinedLineReader(Reader in) {
        super(in);
    }

    public JoinedLineReader(Reader in, int sz) {
        super(in, sz);
    }
    
    /**
     * Trims off leading and trailing blanks from a string.
     * 
     * @param s The string to be trimmed.
     * @return The trimmed string.
     */
    private String trim(String s) {
    	return s == null ? s : s.trim();
    }

    /**
     * Joins a line with following lines that begin with a space, each without that one leading
     * space; a lookahead line
     * that is not a continuation is kept in nextLine for the next call. An empty line is returned
     * as is and never joined.
     */
    @Override
    public String readLine() throws IOException {
        String line = nextLine == null ? trim(super.readLine()) : nextLine;
        if (line == null || line.length() == 0) {
            nextLine = null;
            return line;
        }
        StringBuilder sb = new StringBuilder(line);
        do
        {
            String raw = super.readLine();
            nextLine = trim(raw);
            // The raw line is tested, as trimming would hide the leading blank.
            if(raw != null && raw.startsWith(" "))
            {
            	sb.append(raw.substring(1));
            } 
            else
            {
            	return sb.toString();
            }
        } while(true);
    }

}
