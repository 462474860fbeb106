/*
 * Polls standard input every half second and turns the typed characters into lines without
 * blocking. It then acts on the first character of each line: 's' prints the server control, 't'
 * asks for a nice stop of the server only, and 'c' followed by a number prints the matching
 * connection owner. The loop ends once stop() clears shouldRun.
 */
package com.jalnotor.tta.server.server;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads single-letter commands from the console to show the server or
 * connection status, or to stop the server.
 */
class MonitorTask implements Runnable {

    private static final int UPDATE_INTERVAL = 500;

    private IServerControl serverCtrl;
    /**
     * Read by the monitor thread and written by stop() from another thread, so it is
     * volatile.
     */
    private volatile boolean shouldRun = true;
    /**
     * Keeps the characters of an unfinished line between calls to readLine until a newline or
     * carriage return arrives.
     */
    StringBuilder buf = new StringBuilder();

    MonitorTask(IServerControl serverCtrl) {
        this.serverCtrl = serverCtrl;
    }

    public void stop() {
        shouldRun = false;
    }

    @Override
    public void run() {
        while (shouldRun) {
            try {
                // Polls System.in every half second.
                Thread.sleep(UPDATE_INTERVAL);
            } catch (InterruptedException e) {
            }
            checkCommandLine();
        }
    }

    void checkCommandLine() {
        String line = readLine(System.in);
        if (line == null) {
            return;
        }
        // An empty line is ignored; for "\r\n", the '\r' ends the line and the '\n' then yields
        // "".
        if (line.length() == 0) {
            return;
        }
        char cmd = line.charAt(0);
        // Everything after the command letter, so "c12" gives args "12".
        String args = line.substring(1);
        switch (cmd) {
        case 's':
            System.out.println(serverCtrl.toString());
            break;
        case 't':
            System.out.println("stop jServer");
            serverCtrl.stop(IServerControl.STOPTYPE_NICE,
                    IServerControl.STOPRANGE_SERVER);
            break;
        case 'c':
            // Child status
            IEnvelopeConnectOwner owner = getOwnerFromCommand(args);
            if (owner != null) {
                System.out.println(owner.toString());
            } else {
                System.out.println(args + " doesn't exist");
            }
            break;
        default:
            break;
        }
    }

    IEnvelopeConnectOwner getOwnerFromCommand(String args) {
        int connectionNum = -1;
        IEnvelopeConnectOwner owner = null;
        if (args.length() < 1) {
            return null;
        }
        // Empty or non-numeric args give null, and checkCommandLine then prints "<args> doesn't
        // exist". A number with no owner prints both messages.
        try {
            connectionNum = Integer.parseInt(args);
        } catch (NumberFormatException e) {
            return null;
        }
        IConnectionSet iset = serverCtrl.getConnectionSet();
        owner = iset.getOwner(connectionNum);
        if (owner == null) {
            System.out.println("ReaderTask#" + connectionNum
                    + " hasn't been found");
        }
        return owner;
    }

    String readLine(InputStream is) {
        char ch;
        try {
            // available() is the count that can be read without blocking, so the poll loop never
            // stalls on input.
            int size = is.available();
            if (size == 0) {
                return null;
            }
            // Stops at the first line terminator and leaves any later bytes for the next poll.
            for (int cnt = 0; cnt < size; cnt++) {
                ch = (char) is.read();
                if (ch == '\n' || ch == '\r') {
                    String line = buf.toString();
                    buf.setLength(0);
                    return line;
                } else {
                    buf.append(ch);
                }
            }
        } catch (IOException e) {
        }
        // Returns null when no terminator has been read yet or on IOException, and partial text
        // stays in buf.
        return null;
    }
}
