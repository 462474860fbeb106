package com.jalnotor.tta.soap.services.proxy;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * SOAP message communicating the message with RPC v2's SKIDMarkServiceBean to perform authentication.
 * <p>
 * RPC v2 supports 2 SKID interactions:
 * <ul>
 * <li> Alice sends her MAC --> authenticateAlicesMAC
 * <li> Bob sends his alice_id --> getBobsSKIDMark
 * </ul>
 *
 */
public class SoapRpcSkidAliceMessage extends SoapBaseMessage {

    /**
     * Sends a MAC to the authenticateAlicesMAC call and records whether it was accepted.
     */
    private static final String SKID_BEAN = "http://sgd.sun.com/webservices/rpc/skid";
    private static final String AUTH_ALICE = "authenticateAlicesMAC";

    private static final String NAME_ALICES = "alices";
    private static final Logger LOG = Logger.getLogger(SoapRpcSkidAliceMessage.class.getName());

    private final byte[] mac;

    private boolean accepted;

    /**
     * Create a new SOAP message to RPC v2 authenticateAlicesMAC.
     *
     * @param mac of the SKIDMark
     */
    public SoapRpcSkidAliceMessage(byte[] mac) {
        super(SKID_BEAN, AUTH_ALICE);

        this.mac = mac;

        // The request is built in the constructor, so mac must be set before this call.
        super.buildRequest();
    }

    @Override
    protected void addMessageParameters(XMLStreamWriter writer) throws XMLStreamException {

        // The MAC is sent as a one-item vector whose element is base64-encoded.
        writer.writeStartElement(NAME_ALICES);
        writer.writeAttribute("xsi", "", "type", "ns2:Vector");
        writer.writeNamespace("ns2", "http://xml.apache.org/xml-soap");
        writer.writeStartElement("item");
        writer.writeAttribute("xsi", "", "type", "soapenc:base64");
        writer.writeAttribute("xmlns", "", "soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
        // A null mac throws a NullPointerException here.
        writer.writeCharacters(Base64.getEncoder().encodeToString(mac));
        writer.writeEndElement();
        writer.writeEndElement();
    }

    /**
     * True if the MAC was accepted.
     *
     * @return true, if accepted
     */
    public boolean getAccepted() {

        return accepted;
    }

    @Override
    protected void parseResponse(XMLEventReader xer) throws XMLStreamException {

        while (xer.hasNext()) {
            XMLEvent event = xer.nextEvent();
            if (event.isCharacters() && !event.asCharacters().isWhiteSpace()) {
                // Only the first character event that is not whitespace between elements counts.
                // Any text other than "true", in any case, yields false.
                accepted = Boolean.valueOf(event.asCharacters().getData());
                return;
            }
        }

        LOG.log(Level.WARNING, "No accepted status found in the XML.");
    }

    @Override
    public String getFullAction() {

        return SKID_BEAN + "/" + AUTH_ALICE;
    }

    @Override
    public String getBeanAction() {

        return SKID_BEAN;
    }
}
