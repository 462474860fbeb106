/*
 * Serialises JNDI directory data as nested XML: namingSearchResult and the one-argument
 * namingAttributes both call namingAttributes(name, attributes), which sorts the attributes by ID
 * and writes an attributes element. It calls namingAttribute for each entry, which writes an
 * attribute element holding one value element per value through namingValue. The only state is a
 * cache from lower-cased attribute ID to schema syntax, so a successful syntax lookup against the
 * directory is not repeated for the life of the instance. Elements go out through the stream
 * writer methods inherited from XMLStreamWriterAdaptor, so every start call must be matched by an
 * end call.
 */
package com.jalnotor.tta.common.jndi.xml;

import com.jalnotor.cid.xml.XMLStreamWriterAdaptor;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;
import com.jalnotor.tta.common.GeneralLogPolicy;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

///
/// An XMLWriter adapter that will write DirectoryContext searches
/// as XML to a character stream.  This keeps dependencies
/// on XML construction from the DirectoryContext class,
/// and means that DirectoryContext should be trivial to
/// adapt to changes in XML usage.  This will only
/// impact on those classes those who write XML as well.
///
public class NamingXMLWriter extends XMLStreamWriterAdaptor
{
	public final static String VALUE_ELEMENT = "value";

	public final static String ATTR_ELEMENT = "attribute";
	public final static String ATTR_SIZE_ATTR = "size";
	public final static String ATTR_NAME_ATTR = "name";
	public final static String ATTR_SYNTAX_ATTR = "syntax";

	public final static String ATTRS_ELEMENT = "attributes";
	public final static String ATTRS_NAME_ATTR = "name";
	public final static String ATTRS_SIZE_ATTR = "size";

	/////////////////////////////////////////////////////////

	Map<String, String> syntaxCache = new HashMap<String, String>();

	public NamingXMLWriter(XMLStreamWriterWriter writer)
		throws 	FactoryConfigurationError,
				ParserConfigurationException,
				SAXException,
				XMLStreamException,
				IOException
	{
		super(writer);
	}

	public void namingValue(Object value)
		throws IOException,
				NamingException,
				XMLStreamException
	{
		// String.valueOf turns a null value into the text "null" and any other object into its
		// toString form, so the value element always has text.
		String textValue = String.valueOf(value);

		writeStartElement(VALUE_ELEMENT);
		writeCharacters(textValue);
		writeEndElement();
	}

	public void namingAttribute(Attribute attr)
		throws IOException,
				NamingException,
				XMLStreamException
	{
		// The ID is lower-cased before use, so "CN" and "cn" share one cache entry and are written
		// under the same name.
		String name = attr.getID().toLowerCase();
		int size = attr.size();

		String syntax = syntaxCache.get(name);
		if (syntax == null)
		{		
			try 
			{
				// The syntax is the first value of the SYNTAX attribute of the attribute's schema
				// definition; a NamingException anywhere in this chain leaves syntax null, so the
				// element is written without a syntax attribute and the lookup is tried again for
				// the next attribute with that name.
				syntax =
					attr
						.getAttributeDefinition()
						.getAttributes("")
						.get("SYNTAX")
						.get()
						.toString();
				syntaxCache.put(name, syntax);	
			}
			catch (NamingException error)
			{
				// Broken LDAP: cannot determine syntax
			}
		}

		writeStartElement(ATTR_ELEMENT); 
		writeAttribute(ATTR_NAME_ATTR, name);
		writeAttribute(ATTR_SIZE_ATTR, String.valueOf(size));
		if (syntax != null)
		{
			writeAttribute(ATTR_SYNTAX_ATTR, syntax);
		}

		// Values are written in the order getAll returns them, each as its own value element
		// inside this attribute element.
		for (	NamingEnumeration e = attr.getAll();
				e.hasMore();
				/* NOOP */ )
		{
			namingValue(e.next());
		}

		writeEndElement();
	}

	public void namingAttributes(Attributes attributes)
		throws IOException,
				NamingException,
				XMLStreamException
	{
		namingAttributes(null, attributes);
	}

	public void namingSearchResult(SearchResult result)
		throws IOException,
				NamingException,
				XMLStreamException
	{
		namingAttributes(result.getName(), result.getAttributes());
	}


	/**
	 * Null attributes give an empty attributes element with size 0; the name attribute is written
	 * only when a name is supplied, as it is for search results.
	 */
	public void namingAttributes(String name, Attributes attributes)
		throws IOException,
				NamingException,
				XMLStreamException
	{
		Vector<Attribute> sortedAttrs;
		int size;

		if (attributes == null)
		{
			sortedAttrs = new Vector<Attribute>(1);
			size = 0;
		}
		else
		{
			sortedAttrs = new Vector<Attribute>(attributes.size() + 1);
			size = attributes.size();
		}

		// Insertion sort by ID: each attribute goes before the first held attribute whose ID
		// compares greater or equal, so IDs "sn", "cn", "mail" end up as cn, mail, sn; the
		// comparison is case-sensitive, so upper-case IDs sort ahead of lower-case ones.
		if (size > 0)
		{
			for (	NamingEnumeration me = attributes.getAll();
					me.hasMore();
					/* NOOP */ )
			{
				Attribute current = (Attribute) me.next();
				String thisElementID = current.getID();

				boolean inserted = false;
				int sortedAttrsSize = sortedAttrs.size();
				for (int i = 0; i < sortedAttrsSize; i++)
				{
					Attribute oldElement = sortedAttrs.elementAt(i);
					if (oldElement.getID().compareTo(thisElementID) >= 0)
					{
						sortedAttrs.insertElementAt(current, i);
						inserted = true;
						break;
					}
				}
				if (!inserted)
					sortedAttrs.addElement(current);
			}
		}

		writeStartElement(ATTRS_ELEMENT);
		// An exception while writing the attributes is logged rather than thrown, and the finally
		// block still closes the attributes element after such a failure.
		try
		{
			if (name != null)
			{
				writeAttribute(ATTRS_NAME_ATTR, name);
			}

			writeAttribute(ATTRS_SIZE_ATTR, String.valueOf(size));

			Enumeration elements = sortedAttrs.elements();

			while (elements.hasMoreElements())
			{
				namingAttribute((Attribute) elements.nextElement());
			}
		}
		catch (Exception error)
		{
			GeneralLogPolicy.POLICY.logExceptionThrownWhenOutputingAttributes(name,
																			 attributes,
																			 error);
		}
		finally
		{
			writeEndElement();
		}
	}
}
