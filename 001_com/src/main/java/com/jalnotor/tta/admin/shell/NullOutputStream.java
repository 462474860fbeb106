/*
 * Discards every written byte; AdminShell uses it for null output.
 */
package com.jalnotor.tta.admin.shell;

import java.io.OutputStream;

class NullOutputStream extends OutputStream {

    public NullOutputStream() {}

    public void write( int i ) {}
}
