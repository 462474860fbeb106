/*
 * Thread that reads a native process's error stream line by line and passes each line to a
 * NativeErrorResponder. It stops at end of stream or when halted. halt clears okToRun, silences
 * read-error logging and interrupts the thread. Until then, read errors are reported to the print
 * log policy.
 */
package com.jalnotor.tta.server.printing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InterruptedIOException;

public class NativeErrorHandler
    extends Thread {

    BufferedReader natErrStream;

    NativeErrorResponder responder;

    String errMsg;
    
    volatile boolean okToRun = true;

    boolean bSilent;

    public NativeErrorHandler(BufferedReader natErrStream,
            NativeErrorResponder responder) {

        super("printfifo-errorstream-reader");
        setNatErrStream(natErrStream);
        setResponder(responder);
    }

    public NativeErrorHandler(String name,
                              BufferedReader natErrStream,
                              NativeErrorResponder responder) {

        super(name + "-errorstresm-reader");
        setNatErrStream(natErrStream);
        setResponder(responder);
    }

    public void setNatErrStream(BufferedReader fd) { this.natErrStream = fd; }

    public void setResponder(NativeErrorResponder responder) {
        this.responder = responder;
    }
    
    public void halt() {
        okToRun = false;
        // Set so that errors caused by the shutdown itself are not logged.
        bSilent = true;
        interrupt();
    }

    public void run() {
        while (okToRun) {
            try {
                // A null from readLine means end of stream, so the reader stops.
                if ((errMsg = natErrStream.readLine()) == null) {
                    break;
                }
                responder.respond(errMsg);
            } catch (InterruptedIOException interr) {
                // An interrupted read after halt is expected and is not reported.
                if (okToRun) {
                    badRead(interr);
                }
            } catch (IOException ioe) {
                badRead(ioe);
            }
        }
    }

    public void badRead(Exception e) {
        if (!bSilent) PrintLogPolicy.POLICY.badErrorRead(e);
    }
}
