package com.jalnotor.tta.soap.services.proxy;

import com.jalnotor.cid.security.skid.SKIDMark;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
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
public class SoapRpcSkidBobMessage extends SoapBaseMessage {

    /**
     * Sends ra and alice_id to getBobsSKIDMark and builds a SKIDMark from the reply.
     */
    private static final String SKID_BEAN = "http://sgd.sun.com/webservices/rpc/skid";
    private static final String GET_BOB = "getBobsSKIDMark";

    private static final String NAME_RA = "ra";
    private static final String NAME_ALICES_ID = "alicesID";
    private static final Logger LOG = Logger.getLogger(SoapRpcSkidBobMessage.class.getName());

    private final byte[] ra;
    private final String alicesID;

    private SKIDMark mark;

    /**
     * Create a new SOAP message to RPC v2 getBobsSKIDMark.
     *
     * @param ra of the SKIDMark
     * @param alicesID alice_id of the SKIDMark
     */
    public SoapRpcSkidBobMessage(byte[] ra, String alicesID) {
        super(SKID_BEAN, GET_BOB);

        this.ra = ra;
        this.alicesID = alicesID;

        // The fields are assigned first because buildRequest calls addMessageParameters.
        super.buildRequest();
    }

    @Override
    protected void addMessageParameters(XMLStreamWriter writer) throws XMLStreamException {

        writer.writeStartElement(NAME_RA);
        writer.writeAttribute("xsi", "", "type", "soapenc:base64");
        writer.writeAttribute("xmlns", "", "soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
        writer.writeCharacters(Base64.getEncoder().encodeToString(ra));
        writer.writeEndElement();

        // alice_id
        writer.writeStartElement(NAME_ALICES_ID);
        writer.writeAttribute("xsi", "", "type", "xsd:string");
        writer.writeCharacters(alicesID);
        writer.writeEndElement();
    }

    /**
     * If the SKID was accepted by JCS, return a SKIDMark for authenticating the account.
     *
     * @return the SKIDMark, or null
     */
    public SKIDMark getSKIDMark() {

        return mark;
    }

    @Override
    protected void parseResponse(XMLEventReader xer) throws XMLStreamException {

        final List<String> values = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        // Get the ra, alice_id and mac of the SKIDMark
        while (xer.hasNext()) {
            XMLEvent event = xer.nextEvent();
            if (event.isStartElement()) {
                text.setLength(0);
            } else if (event.isCharacters()) {
                // Text of one element may arrive in several character events; whitespace-only
                // text between elements is not counted below.
                text.append(event.asCharacters().getData());
            } else if (event.isEndElement()) {
                if (!text.toString().trim().isEmpty()) {
                    values.add(text.toString());
                }
                text.setLength(0);
            }
        }

        // Exactly three text values are expected, in the order ra, alice_id, mac. Any other count
        // leaves mark null.
        if (values.size() != 3) {
            LOG.log(Level.WARNING, "SKID:getBobsSKIDMark returned unexpected content: {0}", values);
            return;
        }

        // An invalid base64 value throws IllegalArgumentException, which is not an
        // XMLStreamException.
        byte[] ra = Base64.getDecoder().decode(values.get(0));
        String aliceId = values.get(1);
        byte[] mac = Base64.getDecoder().decode(values.get(2));

        mark = new SKIDMark(ra, aliceId, mac);

        LOG.log(Level.FINEST, "Received SKIDMark for {0}", aliceId);
    }

    @Override
    public String getFullAction() {

        return SKID_BEAN + "/" + GET_BOB;
    }

    @Override
    public String getBeanAction() {

        return SKID_BEAN;
    }
}
