/*
 * Thread that launches a native command and talks to it over optional stdout, stdin and stderr
 * pipes. run starts the command, calls the initialiseNative hook, then feeds stdout lines to
 * gotMessage until it is stopped; subclasses override these empty hooks and the error handlers.
 * When stderr is captured, a NativeErrorHandler passes its lines to the responder, which by
 * default is this object printing to System.err. Launch and read-timeout failures end in
 * fatalError, which clears okToRun and releases the process and streams through cleanup.
 */
package com.jalnotor.tta.server.printing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;

public class NativeRunner
    extends Thread
    implements
        NativeErrorResponder {

    public static final String natOK = "NATIVE-OK";
    public static final String natBad = "NATIVE-BAD";

    String[] command;

    Process nativeProcess;

    BufferedReader fromNative;

    PrintWriter toNative;

    NativeErrorHandler errHand;

    NativeErrorResponder responder;

    boolean getStdout;

    boolean getStdin;

    boolean getStderr;

    boolean okToRun = true;

    /**
     * Without a command, run does nothing, so setCommand must be called before start.
     */
    public NativeRunner() {
        super("NativeRunner");
        init(null, false, false, false, this);
    }

    public NativeRunner(String[] command) {
        // command[0] names the thread, so a null or empty array fails here.
        super(command[0] + "-endpoint");
        init(command, false, false, false, this);
    }

    public NativeRunner(String[] command,
                        boolean getStdout,
                        boolean getStdin,
                        boolean getStderr) {

        super(command[0] + "-endpoint");
        init(command, getStdout, getStdin, getStderr, this);
    }

    public NativeRunner(String[] command,
                        boolean getStdout,
                        boolean getStdin,
                        boolean getStderr,
                        NativeErrorResponder responder) {

        super(command[0] + "-endpoint");
        init(command, getStdout, getStdin, getStderr, responder);
    }

    private void init(String[] command,
                      boolean getStdout,
                      boolean getStdin,
                      boolean getStderr,
                      NativeErrorResponder responder) {

        setCommand(command);
        setGetStdout(getStdout);
        setGetStdin(getStdin);
        setGetStderr(getStderr);
        setResponder(responder);
    }

    public void setCommand(String[] command) { this.command = command; }

    public void setGetStdout(boolean getStdout) { this.getStdout = getStdout; }

    public void setGetStdin(boolean getStdin) { this.getStdin = getStdin; }

    public void setGetStderr(boolean getStderr) { this.getStderr = getStderr; }

    public void setResponder(NativeErrorResponder responder) {
        this.responder = responder;
    }

    public String[] getCommand() { return command; }

    public boolean getGetStdout() { return getStdout; }

    public boolean getGetStdin() { return getStdin; }

    public boolean getGetStderr() { return getStderr; }

    public NativeErrorResponder getResponder() { return responder; }

    public void run() {

        if (command != null) {
            executeNative();
            initialiseNative();
            runLoop();
        }
    }

    /**
     * Starts the process and opens only the requested pipes. With stdout captured, a process not
     * known to have exited with a non-zero code must first print natOK.
     */
    public void executeNative() {
        try {
            nativeProcess = Runtime.getRuntime().exec(command);
            if (getStdout)
                fromNative =
                    new BufferedReader(new InputStreamReader(nativeProcess.getInputStream()));
            if (getStdin)
                toNative = new PrintWriter(nativeProcess.getOutputStream());
            if (getStderr) {
                errHand =
                    new NativeErrorHandler(new BufferedReader(new InputStreamReader(nativeProcess.getErrorStream())),
                                           getResponder());
                errHand.start();
            }
            if (getStdout) {
                int exitV = 0;
                try {
                    // exitValue throws while the process is still running, leaving exitV at 0, so
                    // the handshake is read; a process that already exited with a non-zero code
                    // skips it.
                    exitV = nativeProcess.exitValue();
                } catch (IllegalThreadStateException readyToGo) {
                }
                if (exitV == 0) {
                    String statMess = null;
                    // The process must first print NATIVE-OK. Any other first line, or end of
                    // stream, is fatal.
                    statMess = fromNative.readLine();
                    if (statMess == null || !statMess.equals(natOK))
                        fatalError();
                }
            }
        } catch (IOException ioe) {
            badLaunch(ioe);
            fatalError();
        }
    }

    public void initialiseNative() {
    }

    /**
     * Does nothing unless stdout is captured.
     */
    public void runLoop() {
        if (getStdout) {
            String inline = null;
            while (okToRun) {
                try {
                    // readLine returns null at end of stream, and the count restarts for each
                    // message. On the 101st null read in a row, fatalError closes the reader. The
                    // next read then throws, the catch stays quiet because okToRun is false, and
                    // the loop ends.
                    int failures = 100; // poll for a while
                    while ((inline = fromNative.readLine()) == null) {
                        if (--failures < 0) {
                            PrintLogPolicy.POLICY.nativeNoJava();
                            fatalError();
                        }
                        Thread.yield();
                    }
                    gotMessage(inline);
                } catch (InterruptedIOException interr) {
                    if (okToRun)
                        badRead(interr);
                } catch (IOException ioe) {
                    if (okToRun)
                        badRead(ioe);
                }
            }
        }
    }

    /**
     * Clears okToRun so the read loop ends and further read errors are not reported.
     */
    public void discontinue() {
        okToRun = false;
        interrupt();
    }

    public void gotMessage(String s) {
    }

    public void badRead(Exception e) {
        e.printStackTrace();
    }

    public void badLaunch(Exception e) {
        e.printStackTrace();
    }

    public void respond(String errMsg) {
        System.err.println(errMsg);
    }

    public void fatalError() {
        okToRun = false;
        try {
            cleanup();
        } catch (IOException strewth) {
            strewth.printStackTrace();

        }
    }

    /**
     * Each step is guarded by its capture flag and a null check, so it can run after a partial
     * launch.
     */
    public void cleanup() throws IOException {
        okToRun = false;
        if (getStderr && errHand != null)
            errHand.halt();
        if (nativeProcess != null)
            nativeProcess.destroy();
        if (getStdout && fromNative != null)
            fromNative.close();
        if (getStdin && toNative != null)
            toNative.close();
    }
}
