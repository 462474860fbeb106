package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.tta.common.soap.SOAPCallException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Builds an XML SOAP reply through StAX in memory. Markup text is held aside and spliced in as raw
 * text when toString is called.
 */
public class XMLReply implements Reply 
{
    public static final String NSNAME = "tta";
    public static final String NSPREFIX = NSNAME + ":";
    public static final String NSTYPE = "xmlns:" + NSNAME;
    public static final String MARKUP_PLACEHOLDER = "##SGD_MARKUP_PLACEHOLDER##";
    public static final String NSRAWVALUE="http://xml.lorranix.com/2001/soapreply.xsd";
    public static final String NSVALUE="\"" + NSRAWVALUE +"\"";
    public static final String TAG_ATTRIBUTE = "attr";
    public static final String TAG_OBJECT = "obj";
    public static final String TAG_NAME = "name";

    private boolean m_useStandardTags;

    private StringWriter m_stringWriter = null;
    private XMLStreamWriter m_writer = null;
    private boolean m_prettyPrint = false;

    private ArrayList<String> m_markup = null;
    private boolean m_started=false;

    private static final String RESPONSE = "response";
    /**
     * Limit on buffered characters, about three million. Going over it throws
     * Server.ResponseTooLarge from the write that crossed the limit.
     */
    private static final int MAX_BYTES_ALLOWED = 3000000; // 3Mb
    /**
     * Static and shared by all instances, so handlers registered here apply to every XML reply.
     */
    private static final Map<String,Function<Object, String>> elementHandlers = new HashMap<>();

    /**
     * Create a new XMLReply.
     */
    public XMLReply() {
        this(true);
    }

    /**
     * Create a new XMLReply.
     *
     * @param useStandardTags true to use standard tags.
     */
    public XMLReply(boolean useStandardTags) {
        // Pretty printing starts on only when standard tags are used.
        m_prettyPrint = m_useStandardTags = useStandardTags;
        m_started=false;
        try {
            m_stringWriter = new StringWriter();
            m_writer = XMLOutputFactory.newInstance().createXMLStreamWriter(m_stringWriter);
            // Creation errors are swallowed; if creation failed, the writer stays null and the
            // first write throws NullPointerException.
            m_writer.writeStartDocument("UTF-8", "1.0");
        } catch (XMLStreamException e)	{
        }
    }

    public void write(String data) throws SOAPCallException {
        try {
            m_writer.writeCharacters(data);
            m_started=true;
            checkTotalBytes();
        } catch (XMLStreamException e)	{
        }

    }

    /**
     * Add an HTML markup (if any) onto the buffer. A placeholder is written now and
     * replaced by the raw markup when the reply is converted to a string.
     *
     * @param markup markup string
     */

    public void markup(String markup) throws SOAPCallException
    {
        // Don't return markup if not there
        try {
            if (markup.trim().length() == 0) {
                return;
            }

            if (m_markup == null) {
                m_markup = new ArrayList<String>();
            }
            m_markup.add(markup);
            // A placeholder goes into the stream because writeCharacters would escape markup.
            // Placeholders are swapped for the list entries in the order they were added.
            m_writer.writeCharacters(MARKUP_PLACEHOLDER);
            m_started=true;
            checkTotalBytes();
        } catch (XMLStreamException e)	{
        }
    }

    public void attribute(String name, String value)
            throws SOAPCallException {
        try {
            m_writer.writeAttribute(name,value);
            checkTotalBytes();
        } catch (XMLStreamException e)	{
        }
    }

    public void startResponse() {
        try {
            m_started=true;
            m_writer.writeStartElement(NSNAME, RESPONSE, NSRAWVALUE);
            m_writer.writeNamespace(NSNAME, NSRAWVALUE);
        } catch (XMLStreamException e)	{
        }
    }

    public void endResponse() {
        try {
            // Closes every element still open, including the response root, and ends the document.
            m_writer.writeEndDocument();
        } catch (XMLStreamException e)	{
        }
    }

    /**
     * Add a &lt;attr&gt; element to this XMLReply.
     *
     * @param name name of the value, must not be null
     * @param value value to add, must not be null
     * @throws SOAPCallException if the response grows too large
     */

    public void element(String name, Object value)
            throws SOAPCallException {
        try {
            startElement(name, TAG_ATTRIBUTE);
            // checkTotalBytes runs after the value is written, so the value that takes the
            // buffer past the limit throws.
            m_writer.writeCharacters(value.toString());
            checkTotalBytes();
            m_writer.writeEndElement();
        } catch (XMLStreamException e)	{
        }
    }

    /**
     * Add a &lt;name&gt; element to this XMLReply. If the useStandardTags has been set to true,
     * the element is written as xmlName with a name attribute holding name.
     *
     * @param name the value for the name attribute
     * @param xmlName the name of the xml element
     * @throws com.jalnotor.tta.common.soap.SOAPCallException if the response grows too large
     */

    public void startElement(String name, String xmlName)
            throws SOAPCallException {
        try {
            if (m_useStandardTags) {
                m_writer.writeStartElement(xmlName);
                m_writer.writeAttribute(TAG_NAME, name);
            } else {
                m_writer.writeStartElement(name);
            }
            m_started=true;
            checkTotalBytes();
        } catch (XMLStreamException e)	{
        }
    }

    /**
     * Add a &lt;name&gt; element to this XMLReply. If the useStandardTags has been set to true,
     * the tag is written as {@link #TAG_OBJECT} with a name attribute.
     *
     * @param name the value for the name attribute
     * @throws com.jalnotor.tta.common.soap.SOAPCallException if the response grows too large
     */
    public void startElement(String name)
            throws SOAPCallException {
        startElement(name, TAG_OBJECT);
    }

    /**
     * Close the currently open element of this XMLReply.
     * @param name the value for the name attribute.
     */
    public void endElement(String name) {
        try {
            m_writer.writeEndElement();
        } catch (XMLStreamException e)	{
        }
    }

    public String toString() {
        // If nothing has been written then return an empty string
        try {
            // Returns "" if nothing was written. A reply holding only startResponse and
            // endResponse counts as written.
            if (!m_started) {
                return "";
            }
            m_writer.flush();
            if (m_markup != null) {
                StringBuffer txt = m_stringWriter.getBuffer();
                // The search restarts one character after the inserted markup, so a placeholder
                // string inside that markup would also be replaced.
                for (int index = txt.indexOf(MARKUP_PLACEHOLDER); index >= 0; index = txt.indexOf(MARKUP_PLACEHOLDER,
                        index + 1)) {
                    txt.replace(index, index + XMLReply.MARKUP_PLACEHOLDER.length(), m_markup.remove(0));
                }
            }
            if (m_prettyPrint) {
                try {
                    return prettyPrint(m_stringWriter.toString());
                } catch (TransformerException e) {
                }
            }
            return m_stringWriter.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void cdata(String data) throws SOAPCallException {
        try {
            m_writer.writeCData(data);
            m_started = true;
            checkTotalBytes();
        } catch (XMLStreamException e)	{
        }
    }

    public void cdataElement(String name, String value)
            throws SOAPCallException {
        // Opens an attr element without closing it; the caller must call endElement.
        startElement(name, TAG_ATTRIBUTE);
        cdata(value);
    }

    private void checkTotalBytes() throws SOAPCallException {
        try {
            m_writer.flush();
        } catch (XMLStreamException e)	{
        }
        // The buffer length counts characters, not encoded bytes.
        if (m_stringWriter.getBuffer().length() > MAX_BYTES_ALLOWED) {
            // HARD LIMIT
            throw new SOAPCallException("Server.ResponseTooLarge");
        }
    }

    private String prettyPrint(String unformattedXml) throws TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StreamSource source = new StreamSource(new StringReader(unformattedXml));
        StreamResult result = new StreamResult(new StringWriter());
        transformer.transform(source, result);
        return result.getWriter().toString();
    }

    public void setPrettyPrint(boolean flag) {
        m_prettyPrint = flag;
    }

    public boolean getPrettyPrint() {
        return m_prettyPrint;
    }

    public Map<String,Function<Object, String>> getElementHandlers() {
        return elementHandlers;
    }

}
