package com.jalnotor.tta.soap.services.proxy;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * SOAP message calling the init method of the utility bean.
 *
 */
public class SoapInitMessage extends SoapBaseMessage {

    /**
     * Calls the utility bean's init method with no parameters and keeps the text content of the
     * reply.
     */
    private static final Logger LOG = Logger.getLogger(SoapInitMessage.class.getName());
    private static final String UTIL_BEAN = "http://sgd.sun.com/webservices/document/utility";
    private static final String INIT = "init";

    private String xml;

    /**
     * Create a new utility init SOAP message.
     */
    public SoapInitMessage() {
        super(UTIL_BEAN, INIT);

        // The request is built in the constructor, so the message can be sent right after it is
        // created.
        super.buildRequest();
    }

    @Override
    protected void addMessageParameters(XMLStreamWriter writer) throws XMLStreamException {
        // No parameters
    }

    @Override
    protected void parseResponse(XMLEventReader xer) throws XMLStreamException {

        StringBuilder xmlData = new StringBuilder();

        // All character events are joined, including whitespace between elements. Element
        // structure is lost.
        while (xer.hasNext()) {
            XMLEvent event = xer.nextEvent();
            if (event.isCharacters()) {
                xmlData.append(event.asCharacters().getData());
            }
        }

        this.xml = xmlData.toString();

        LOG.log(Level.FINEST, "Utility:Init response XML: {0}", xml);
    }

    /**
     * Get the XML data from Webtop in response to this request.
     *
     * @return data as a string
     */
    public String getXml() {

        return xml;
    }

    @Override
    public String getFullAction() {

        return UTIL_BEAN + "/" + INIT;
    }

    @Override
    public String getBeanAction() {

        return UTIL_BEAN;
    }
}
