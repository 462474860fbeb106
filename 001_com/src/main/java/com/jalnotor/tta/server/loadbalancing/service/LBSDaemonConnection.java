package com.jalnotor.tta.server.loadbalancing.service;

import com.jalnotor.tta.server.services.BaseDaemonConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * a wrapper for socket object connecting LBS daemon and this class.<BR>
 *
 * It deals with the connection needed for the LBS to talk to daemon 
 * external process.
 */

public class LBSDaemonConnection extends BaseDaemonConnection {

    // Flag that is set to true if the input stream has reached EOF
    public boolean EOF;

    // Buffered reader to allow a line to be read at a time
    private BufferedReader fromDaemon;

    /** 
     * Constructor
     * Instantiate the object
     */
    public LBSDaemonConnection( Socket socket ) throws IOException {
        // Output goes through the base class; input is read separately line by line here.
        super( socket.getOutputStream() );
        
        InputStream input = socket.getInputStream();        
        this.fromDaemon = new BufferedReader(new InputStreamReader(input));
    }

    /**
     * Read a line from the socket
     * @return - the line read from the socket
     * @throws IOException
     */
    public String read() throws IOException {
        String lbsMessage;
        if (this.fromDaemon == null) {
            throw new IOException("Input stream uninitialised");
        }
        try {
            lbsMessage = this.fromDaemon.readLine();
        } catch (IOException e) {
            throw e;
        }
        
        // If a null has been returned, EOF has been reached
        if (lbsMessage == null) {
            // EOF is sticky once set; callers check it instead of testing for a null line.
            this.EOF = true;
        }
       
        return lbsMessage;    
    }

    /**
     * Close the socket
     * @throws IOException
     */
    public void close() throws IOException {
        // The reader is closed first; if that throws, the base class output is not closed.
        this.fromDaemon.close();
        super.close();
    }
}
