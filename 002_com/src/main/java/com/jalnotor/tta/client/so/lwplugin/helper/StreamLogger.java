/*
 * Copies each line read from an input stream into the debug log until the stream ends or a read
 * fails; meant to run on its own thread.
 */
package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.so.lwplugin.common.PluginLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamLogger implements Runnable {
    private BufferedReader reader;

    public StreamLogger(InputStream stream) {
        reader = new BufferedReader(new InputStreamReader(stream));
    }

    @Override
    public void run() {
        String s = null;
        try {
            // Each readLine blocks until a line or end of stream arrives, and the reader is not
            // closed when the loop ends.
            while ((s = reader.readLine()) != null) {
                PluginLog.debug(s);
            }
        } catch (Exception ex) {
            // Stop logging once the stream fails.
        }
    }
}
