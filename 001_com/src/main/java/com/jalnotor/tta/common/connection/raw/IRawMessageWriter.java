package com.jalnotor.tta.common.connection.raw;

import com.jalnotor.tta.common.connection.IMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface allowing to send data with the raw path.
 *
 */
public interface IRawMessageWriter
    extends IMessage {

    /**
     * Writes this message's data to the given stream.
     *
     * @param anOutputStream an <code>OutputStream</code>.
     * @throws IOException if the write operation failed.
     */
    public void write( OutputStream anOutputStream )
        throws IOException;

}
