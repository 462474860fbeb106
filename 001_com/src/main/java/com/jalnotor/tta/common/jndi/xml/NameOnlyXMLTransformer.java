/*
 * Re-emits a SAX event stream through the NormalXMLTransformer base, but cuts each attributes and
 * attribute element down to its name attribute, so the output lists what is named without sizes,
 * syntaxes or other attributes. Both constructors only hand the writer, and optionally an input
 * stream, to the base class. All filtering happens in startElement, and the other callbacks are
 * inherited as they are.
 */
package com.jalnotor.tta.common.jndi.xml;

import com.jalnotor.cid.xml.NormalXMLTransformer;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class NameOnlyXMLTransformer extends NormalXMLTransformer
{
    public NameOnlyXMLTransformer(XMLStreamWriterWriter writer)
            throws FactoryConfigurationError,
                   ParserConfigurationException,
                   SAXException,
                   XMLStreamException,
                   IOException
    {
        super(writer);
    }

    public NameOnlyXMLTransformer(InputStream input, XMLStreamWriterWriter writer)
            throws FactoryConfigurationError,
                   ParserConfigurationException,
                   SAXException,
                   XMLStreamException,
                   IOException
    {
        super(input, writer);
    }

    @Override
    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes attrs)
            throws SAXException
    {
        if ((qName.equals(NamingXMLWriter.ATTRS_ELEMENT)) || (qName.equals(NamingXMLWriter.ATTR_ELEMENT)))
        {
            attrs.getValue(NamingXMLWriter.ATTRS_NAME_ATTR);
            // Both element kinds are looked up with the attributes-level name constant; it holds
            // the same text as the attribute-level one, so either element finds its name
            // attribute.
            int nameIndex = attrs.getIndex(NamingXMLWriter.ATTRS_NAME_ATTR);
            // With no name attribute the element is passed on with all its attributes rather than
            // being emptied.
            if (nameIndex < 0)
            {
                super.startElement(namespaceURI, localName, qName, attrs);
            }
            else
            {
                // keep only the name attribute
                AttributesImpl attsName = new AttributesImpl();
                // The kept attribute copies URI, local name, qualified name, type and value from
                // the original index, so an attribute element with name "cn", size "2" and a
                // syntax is written with only name "cn".
                attsName.addAttribute(attrs.getURI(nameIndex),
                                      attrs.getLocalName(nameIndex),
                                      attrs.getQName(nameIndex),
                                      attrs.getType(nameIndex),
                                      attrs.getValue(nameIndex));
                super.startElement(namespaceURI, localName, qName, attsName);
            }
        }
        else
        {
            super.startElement(namespaceURI, localName, qName, attrs);
        }
    }
}
