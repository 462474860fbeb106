package com.sun.jndi.internal.onc.yp;

/**
 * YP v2 ypresp_all: receives the entries of a map as service2.YPPROC_ALL
 * decodes them from the stream.
 */
public abstract class ypresp_all {
    /**
     * Takes one entry (null when the stream broke); false stops the transfer.
     */
    public abstract boolean process_entry(ypresp_key_val kv);

    /**
     * Told the status that ended the transfer: YP_NOMORE at the normal end,
     * else an error; false stops the transfer.
     */
    public abstract boolean handle_error(ypstat reason);
}
