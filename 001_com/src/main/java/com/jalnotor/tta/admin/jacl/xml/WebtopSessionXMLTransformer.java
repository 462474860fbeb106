/*
 * Rewrites selected text in an XML stream while the inherited NormalXMLTransformer copies
 * everything else to the writer. startElement sets a flag on a user, failed or notfound element,
 * or on an attribute element named as a login time, security level or print state. While the flag
 * is set, characters buffers text, and endElement hands that text to writeFlaggedCharacters before
 * closing the element. Most flagged text becomes a resource-bundle key whose string is written as
 * CDATA, while login times in epoch milliseconds become formatted dates. A missing key or
 * unparsable time writes the original text unchanged.
 */
package com.jalnotor.tta.admin.jacl.xml;

import com.jalnotor.cid.xml.NormalXMLTransformer;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class WebtopSessionXMLTransformer extends NormalXMLTransformer {
    private static final String LAUNCHTIME = "launchtime";
    private static final String SECURITY = "security";
    private static final String PRINTSTATE = "printstate";
    private static final String USER = "user";

    /**
     * Kind of text being buffered, or null while text passes straight through; set in startElement
     * and cleared after the buffer is written.
     */
    private String flag;
    /**
     * Name of the first element seen, the document root; it is never reset, so it keeps the root
     * of the first document this instance handles.
     */
    private String basetag;
    /**
     * Collects flagged text across several characters calls, since a SAX parser may split one text
     * node.
     */
    private final StringBuilder flaggedText = new StringBuilder();
    /**
     * Supplies the date pattern and every translated string; getBundle throws
     * MissingResourceException during construction when the bundle is absent.
     */
    private ResourceBundle resources =
        ResourceBundle.getBundle(WebtopSessionXMLTransformer.class.getName() + "Resources");
    private SimpleDateFormat dateFormatter;
    
    public WebtopSessionXMLTransformer(XMLStreamWriterWriter writer) throws FactoryConfigurationError,
            ParserConfigurationException, SAXException, XMLStreamException, IOException {
        super(writer);
        
        try {
            // Without a date_format key the pattern keeps milliseconds, e.g. 1000 formats as
            // 1970-01-01 00:00:01.000 in a UTC default time zone.
            dateFormatter = new SimpleDateFormat(resources.getString("date_format"));
        } catch (MissingResourceException e) {
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    }

    
    public WebtopSessionXMLTransformer(InputStream source, XMLStreamWriterWriter writer) throws
        FactoryConfigurationError, ParserConfigurationException, SAXException, XMLStreamException, IOException {
        super(source, writer);

        try {
            dateFormatter = new SimpleDateFormat(resources.getString("date_format"));
        } catch (MissingResourceException e) {
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    }

    @Override
    public void startElement( String namespaceURI, String localName, String qualifiedName, Attributes attributes)
        throws SAXException {
        String elementName = qualifiedName;

        //set basetag
        if (basetag == null) {
            basetag = elementName;
        }

        //in list results the attributes element is written without its attributes
        if (basetag.equals("WebtopSessionListResults") && elementName.equals("attributes")) {
            // An empty AttributesImpl drops every XML attribute of the attributes element while
            // the element itself is still written, and no flag is set.
            super.startElement(namespaceURI, localName, qualifiedName, new AttributesImpl());
            return;
        }

        // The print state name matches ignoring case, the other two exactly; any other name leaves
        // flag as it was.
        if (elementName.equals("attribute")) {
            String attributeName = attributes.getValue("name");
            if (attributeName.equals("scottasessionlogintime")) {
                flag = LAUNCHTIME;
            } else if (attributeName.equals("scottasessionsecurity")) {
                flag = SECURITY;
            } else if (attributeName.equalsIgnoreCase("scottaclientprintstate")) {
                flag = PRINTSTATE;
            }
        } else if (elementName.equals("notfound")) {
            flag = "notfound";
        } else if (elementName.equals("failed")) {
            flag = "failed";
        } else if (elementName.equals(USER)) {
            flag = USER;
        }

        super.startElement(namespaceURI, localName, qualifiedName, attributes);
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        if (flag == null) {
            super.characters(ch, start, length);
        } else {
            // Buffered text is written by the next endElement, so it lands just before the first
            // closing tag that follows, which may belong to a child element.
            flaggedText.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
        if (flag != null) {
            if (flaggedText.length() > 0) {
                char[] text = flaggedText.toString().toCharArray();
                // The buffer is emptied before writing, so a SAXException from the write leaves no
                // stale text for the next flagged element.
                flaggedText.setLength(0);
                writeFlaggedCharacters(text, 0, text.length);
            }
            flag = null;
        }
        super.endElement(namespaceURI, localName, qualifiedName);
    }

    private void writeFlaggedCharacters(char ch[], int start, int length) throws SAXException {
        if (flag == null) {
            super.characters(ch, start, length);
        } else if (flag.equals(USER)) {
            try {
                // Text admin is looked up as user_admin; if that key is missing, the raw text is
                // written as ordinary characters instead of CDATA.
                String stringMessage =
                    "user_" + new String(ch, start, length);
                writer.writeCData(resources.getString(stringMessage));
            } catch (MissingResourceException e) {
                super.characters(ch, start, length);
            } catch (XMLStreamException e) {
                throw new SAXException(e);
            }
        } else if (flag.equals("failed")) {
            try {
                String stringMessage =
                    "failed_" + new String(ch, start, length);
                writer.writeCData(resources.getString(stringMessage));
            } catch (MissingResourceException e) {
                super.characters(ch, start, length);
            } catch (XMLStreamException e) {
                throw new SAXException(e);
            }
        } else if (flag.equals("notfound")) {
            try {
                String stringMessage =
                    "notfound_" + new String(ch, start, length);
                writer.writeCData(resources.getString(stringMessage));
            } catch (MissingResourceException e) {
                super.characters(ch, start, length);
            } catch (XMLStreamException e) {
                throw new SAXException(e);
            }
        } else if (flag.equals(SECURITY)) {
            try {
                // Security text is used as the key as it is, with no prefix.
                String stringMessage =
                    new String(ch, start, length);
                writer.writeCData(resources.getString(stringMessage));
            } catch (MissingResourceException e) {
                super.characters(ch, start, length);
            } catch (XMLStreamException e) {
                throw new SAXException(e);
            }
        } else if (flag.equals(PRINTSTATE)) {
            try {
                String stringMessage =
                    "printstate_" + new String(ch, start, length);
                writer.writeCData(resources.getString(stringMessage));
            } catch (MissingResourceException e) {
                super.characters(ch, start, length);
            } catch (XMLStreamException e) {
                throw new SAXException(e);
            }
        } else if (flag.equals(LAUNCHTIME)) {
            String longMessage = String.valueOf(new String(ch, start, length));
            try {
                // Long.valueOf accepts only an optional sign and digits, so text padded with
                // whitespace fails and is copied unchanged.
                Long longStamp = Long.valueOf(longMessage);
                writer.writeCData(dateFormatter.format(new Date(longStamp.longValue())));
            } catch (NumberFormatException nfe) {
                super.characters(ch, start, length);
            } catch (XMLStreamException e) {
                throw new SAXException(e);
            }
        }
        flag = null;
    }
}
