/*
 * Filters naming XML so that each attribute element carries its values as one text run: value
 * start and end tags nested in an attribute element are dropped and their texts joined with a
 * comma and a space. The three SAX callbacks share state: depth counts open attribute elements,
 * count records whether text has already been written in the current attribute and is reset when
 * the outermost one closes, and mayNeedComma is set by each dropped value start tag and cleared
 * after the next text. Other events are inherited from NormalXMLTransformer.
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

///
/// A filter that will transform XML-NAMING DTD into
/// a form that can be passed to XML-SSM.  Specifically,
/// all old style multivalue attributes will be turned
/// into comma separated lists.
///
public class SingleValueXMLTransformer extends NormalXMLTransformer
{
	int depth;
	int count;
	boolean mayNeedComma;
	static final String COMMA = ", ";

	public SingleValueXMLTransformer	(	XMLStreamWriterWriter writer
										)
		throws 	FactoryConfigurationError,
				ParserConfigurationException,
				SAXException,
				XMLStreamException,
				IOException
	{
		super(writer);
	}

	public SingleValueXMLTransformer	(	InputStream reader,
											XMLStreamWriterWriter writer
										)
		throws 	FactoryConfigurationError,
				ParserConfigurationException,
				SAXException,
				XMLStreamException,
				IOException
	{
		super(reader, writer);
	}

	public void startElement	(	String namespaceURI,
                                    String localName,
                                    String qName,
                                    Attributes attrs
								)
		throws  SAXException
	{
		// Value tags are dropped only inside an attribute element; a value element outside one
		// keeps its tags.
		if (depth > 0 && qName.equals(NamingXMLWriter.VALUE_ELEMENT))
		{
			// ignore
			mayNeedComma = true;
		}
		else
		{
			if (qName.equals(NamingXMLWriter.ATTR_ELEMENT))
			{
				depth += 1;
			}

			super.startElement(namespaceURI, localName, qName, attrs);
		}
	}

	public void endElement		(	String namespaceURI,
                                    String localName,
                                    String qName
								)
		throws  SAXException
	{
		if (depth > 0 && qName.equals(NamingXMLWriter.VALUE_ELEMENT))
		{
			// ignore
		}
		else
		{
			// The short-circuit means depth is decremented only for attribute elements, and count
			// is reset only when depth returns to zero.
			if (qName.equals(NamingXMLWriter.ATTR_ELEMENT)
				&&
					--depth == 0)
			{
				count = 0;
			}

			super.endElement(namespaceURI, localName, qName);
		}
	}

	public void characters		(	char[] data,
                                    int start,
									int len
								)
		throws  SAXException
	{
		// Trace for values "a" and "b" in one attribute: the first text sees count 0 and writes
		// "a", and count becomes 1; the next value start tag sets mayNeedComma, so the second text
		// is preceded by ", " giving "a, b".
		if (count > 0 && mayNeedComma)
		{
			try
			{
				writer.writeCharacters(COMMA);
			}
			catch (XMLStreamException error)
			{
				throw new SAXException(error);
			}
		}

		super.characters(data, start, len);

		count += depth;
		mayNeedComma = false;
	}
}
