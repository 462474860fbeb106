/*
 * Carries SOAP-over-HTTP messages across one socket: setSocket wraps the socket's streams, send
 * writes a serialised message, and readLoop reads messages and dispatches them to the abstract
 * handlers a subclass supplies. Incoming data passes from readHeaders, which finds Content-Length,
 * through readPacket, which reads the body and parses the text, to dispatchPacket, which picks a
 * handler by packet and body type. Socket and streams are shared state that close nulls; send
 * throws IOException while the output is null.
 */
package com.jalnotor.tta.client.so.lwplugin.soap;

import com.jalnotor.tta.client.so.lwplugin.common.ByteBuffer;
import com.jalnotor.tta.client.so.lwplugin.common.PluginLog;
import com.jalnotor.tta.client.so.lwplugin.soap2.Document;
import com.jalnotor.tta.client.so.lwplugin.soap2.HttpMessage;
import com.jalnotor.tta.client.so.lwplugin.soap2.HttpMessageParser;
import com.jalnotor.tta.client.so.lwplugin.soap2.OutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.RequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.soap2.ResponsePacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapEnvelope;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapFault;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapParseException;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

/*
 * Deals with marshalling the VAIP protocol between peers over a socket.
 * Can write packets.  Has a read loop for decoding VAIP messages coming in
 * and dispatches them to the appropriate abstract methods, which subclasses
 * implement as handlers for responses, requests and faults.
 */
public abstract class VaipConnection {
    /**
     * Null before setSocket and after close. setSocket assigns the socket first, so if
     * getInputStream or getOutputStream throws, the socket is kept while a stream stays null.
     */
    private Socket socket;
    private BufferedInputStream input;
    private BufferedOutputStream output;

    /**
     * Stops only when some resource is still set, so an already closed connection logs no further
     * stop message.
     */
    protected void finalize() {
        if ((this.input != null) || (this.output != null)
                || (this.socket != null)) {
            this.stop();
        }
    }

    protected abstract void handleFault(ResponsePacket response, SoapFault fault);

    protected abstract void handleResponse(ResponsePacket response,
            SoapResponse soapResponse);

    protected abstract void handleRequest(OutgoingPacket packet,
            RequestBuilder request);

    protected abstract void onFailure();

    /**
     * Sets UTF-8 on the body before serialising, matching the UTF-8 decoding readPacket uses for
     * incoming bodies. An UnsupportedEncodingException is printed and not rethrown, so the caller
     * sees a normal return.
     */
    public void send(HttpMessage message) throws IOException {
        try {
            message.getBody().setEncoding("UTF-8");
            message.toBytes();
            if (this.output == null) {
                throw new IOException("Output stream closed");
            }
            this.output.write(message.toBytes());
            this.output.flush();
            if (PluginLog.isLoggable(PluginLog.TRACE_LEVEL)) {
                PluginLog.log(PluginLog.TRACE_LEVEL, "Sent the following packet:\n");
                PluginLog.logPacket(message.toString());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Used to set or change the socket of the connection.
    protected void setSocket(Socket socket) throws IOException {
        if (socket == null) {
            throw new NullPointerException(
                    "Can't set VAIPConnection to have a null socket");
        }

        // Closes the previous socket and streams before taking the new one; close nulls the
        // fields, which are reassigned just below.
        if (this.socket != null) {
            this.close();
        }

        this.socket = socket;

        this.input = new BufferedInputStream(this.socket.getInputStream());
        this.output = new BufferedOutputStream(this.socket.getOutputStream());
    }

    public void stop() {
        try {
            PluginLog.debug("Stopping VAIP connection.");
            this.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Each close has its own try, so a failure, or a NullPointerException on a field already null,
     * does not skip the rest; calling close twice is harmless.
     */
    protected void close() {
        try {
            this.input.close();
        } catch (Exception e) {
        }
        try {
            this.output.close();
        } catch (Exception e) {
        }
        try {
            this.socket.close();
        } catch (Exception e) {
        }
        this.input = null;
        this.output = null;
        this.socket = null;
    }

    /**
     * An OutgoingPacket is wrapped as a RequestBuilder for handleRequest. A ResponsePacket goes to
     * handleFault when its body is a SoapFault and to handleResponse otherwise, and other message
     * types are dropped. Handler exceptions, including a ClassCastException for a body that is not
     * a SoapEnvelope, are logged so the read loop continues.
     */
    private void dispatchPacket(HttpMessage message) {
        if (message instanceof OutgoingPacket) {
            try {
                RequestBuilder soapRequest = new RequestBuilder(
                        (SoapEnvelope) message.getBody());
                handleRequest((OutgoingPacket) message, soapRequest);
            } catch (Exception e) {
                PluginLog.warn("Received the following exception while "
                        + "processing SOAP request", e);
            }
        } else if (message instanceof ResponsePacket) {
            try {
                Document doc = message.getBody();

                if (doc instanceof SoapFault) {
                    SoapFault fault = (SoapFault) doc;
                    handleFault((ResponsePacket) message, fault);
                } else {
                    SoapResponse soapResponse = new SoapResponse(
                            (SoapEnvelope) message.getBody());
                    handleResponse((ResponsePacket) message, soapResponse);
                }
            } catch (Exception e) {
                PluginLog.warn("Received the following exception while "
                        + "processing SOAP response", e);
            }
        }
    }

    /**
     * A null message or a SoapParseException skips only that packet. An IOException, an
     * EOFException, or a NumberFormatException from a bad Content-Length ends the loop, calls
     * onFailure, then closes.
     */
    protected void readLoop() {
        try {
            // CHECKSTYLE:OFF
            while (true) {
                // CHECKSTYLE:ON
                try {
                    HttpMessage message = readPacket();
                    if (message == null) {
                        PluginLog.warn("Malformed SOAP packet");
                        continue;
                    }
                    PluginLog.log(PluginLog.TRACE_LEVEL, "Incoming packet:\n"
                            + message);
                    dispatchPacket(message);
                } catch (SoapParseException exception) {
                    exception.printStackTrace();
                }
            }
        }catch (Exception e) {
            this.onFailure();
        } finally {
            this.close();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Reading VAIP packets.
    //
    ////////////////////////////////////////////////////////////////////////
    private HttpMessage readPacket() throws IOException, SoapParseException {
        // readHeaders fills this buffer with the header bytes first, then exactly contentLength
        // body bytes follow. The parser therefore gets the headers and body together, and decoding
        // after the full byte count keeps multi-byte UTF-8 characters whole.
        ByteBuffer buffer = new ByteBuffer(2048);
        int contentLength = readHeaders(buffer);
        if (contentLength < 0) {
            PluginLog.log(PluginLog.ALERT_LEVEL, "No Content-Length field found!");
            return null;
        }
        buffer.readFully(this.input, contentLength);
        try {
            String str = new String(buffer.getBuffer(), 0, buffer.getCount(),
                    "UTF8");
            return (HttpMessage) new HttpMessageParser(str).parse();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private int readHeaders(ByteBuffer buffer) throws IOException {

        int contentLength = -1;

        // CHECKSTYLE:OFF
        while (true) {
            // CHECKSTYLE:ON
            int startPos = buffer.getCount();
            int length = 0;

            for (;;) {
                int c = buffer.readByte(this.input);
                // A line ends at the newline. A carriage return before it is counted in length and
                // removed by trim, and end of stream before a newline throws EOFException.
                if ((char) c == '\n')
                    break;
                if (c < 0)
                    throw new EOFException();
                length++;
            }
            String tmpString = new String(buffer.getBuffer(), startPos, length)
                    .trim();
            // A line that is empty after trimming, such as "\r\n", ends the headers; -1 is
            // returned if no Content-Length was seen.
            if (tmpString.length() == 0) {
                PluginLog.log(PluginLog.TRACE_LEVEL, "Finished reading headers");
                return contentLength;
            }
            PluginLog.log(PluginLog.TRACE_LEVEL, "Read header: " + tmpString);
            // The match is a case-sensitive prefix test. substring skips the name plus one
            // character for the colon, so "Content-Length: 512" yields " 512", which trims to 512.
            // A repeated header overwrites the earlier value.
            if (tmpString.startsWith("Content-Length")) {
                contentLength = Integer
                        .parseInt(tmpString.substring(
                                "Content-Length"
                                        .length() + 1).trim());
            }
        }
    }
}
