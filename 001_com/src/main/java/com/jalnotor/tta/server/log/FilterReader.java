/*
 * Reader that serves the server policy's log filter strings one after another, each ended by a
 * newline. The constructor rejects a null or empty filter array. read copies characters until the
 * current string runs out, then closes it with a newline and returns.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.tta.server.config.IServerPolicy;

import java.io.IOException;
import java.io.Reader;

/* A reader to format the filter strings */
public class FilterReader extends Reader {

    String [] filter;
    int index, count;
    final static char SEPERATOR = ',';
    final static char NEWLINE = '\n';

    FilterReader (IServerPolicy p) throws IOException {
	this.filter = p.getLogFilter();
        if (filter == null || filter.length == 0) {
            throw new IOException ("No log filter.");
        }
    }

    @Override
	public final void close() {}

    @Override
	public int read (char [] cbuf, int offset, int nchars) throws IOException {
	int i = 0;
	try {
	    for (; i < nchars; i++) {
		cbuf[offset+i] = filter[count].charAt(index++);
	    }
	    return i;
	}
	catch (StringIndexOutOfBoundsException e) {
	    // end of the current filter string: terminate it with a newline
	    cbuf[offset+i++] = NEWLINE;
	    index = 0;
	    count++;
	    return i;
	}
	catch (ArrayIndexOutOfBoundsException f) {
	    return -1;
	}
    }
}
