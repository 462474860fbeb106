/*
 * Turns the attributes of parsed elements into CSV rows. The head list given at construction fixes
 * the columns and their order. startElement collects the matching attributes by lowercase name,
 * and an element that carries the last column's attribute makes printData write one row to the
 * writer. endDocument adds a final line break and closes the writer.
 */
package com.jalnotor.cid.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CSVXMLTransformer extends BaseXMLTransformer
  {
   protected XMLStreamWriterWriter writer;
   private   String [] heads;
   private   Hashtable data;
   private   String last;
   private   Vector vheads;
   String newline = System.getProperty ("line.separator");
   String seperator = ",";

   public CSVXMLTransformer (XMLStreamWriterWriter writer, String headNames)
                                      throws ParserConfigurationException, SAXException, XMLStreamException, IOException
     {
      super ();
      this.init (writer, headNames);
     }

   public CSVXMLTransformer (InputStream in, XMLStreamWriterWriter writer, String headNames)
                   throws ParserConfigurationException, SAXException, XMLStreamException, IOException
     {
      super (in);
      this.init (writer, headNames);
     }

   /**
    * Splits headNames on commas and spaces and lowercases each name, so "Name, Size" gives the
    * columns name and size. With no names the last-index lookup throws, the catch absorbs it and
    * last stays null, so no row is ever written.
    */
   private void init (XMLStreamWriterWriter writer, String headNames)
     {
      try
        {
         this.writer = writer;
         this.data   = new Hashtable ();
         Enumeration en = new StringTokenizer (headNames, ", ");
         vheads = new Vector ();
         while (en.hasMoreElements ())
           {
            vheads.addElement (((String) (en.nextElement ())).toLowerCase ());
           }
         heads = new String [vheads.size ()];
         vheads.copyInto (heads);
         last = heads [heads.length - 1];
        }
      catch (Exception threwFromSuper) { }
     }

   public void flush () { try { writer.flush (); } catch (Throwable rethrown) { throw rethrow (rethrown); } }

   public void startElement (String uri, String localName, String qName, Attributes attr) throws SAXException
     {
      // Collected values are never cleared, so a column that is absent from this element keeps the
      // value it had from an earlier element.
      boolean hasLast = false;
      for (int length = attr.getLength (), i = 0; i < length; i++)
        {
         String name = attr.getQName (i).toLowerCase ();
         if (vheads.contains (name))
           {
            data.put (name, attr.getValue (i));
            if (name.equals (last)) hasLast = true;
           }
        }
      if (hasLast) printData ();
     }

   private void printData () throws SAXException
     {
      try
        {
         for (int i = 0; i < heads.length; i++)
           {
            String tstdata = (String) (data.get (heads [i]));
            if (tstdata == null) tstdata = "";
            // A field that holds the separator, a double quote or a line break is wrapped in
            // quotes and has its own quotes doubled: a,b becomes "a,b" and say "hi" becomes "say
            // ""hi""".
            if (tstdata.indexOf (seperator) >= 0 || tstdata.indexOf ('"') >= 0 || tstdata.indexOf ('\n') >= 0 || tstdata.indexOf ('\r') >= 0)
               tstdata = "\"" + tstdata.replace ("\"", "\"\"") + "\"";
            writer.writeCharacters (tstdata);
            if (i != heads.length - 1) writer.writeCharacters (seperator);
           }
         // Each row ends with the platform line separator rather than a fixed CRLF.
         writer.writeCharacters (newline);
        }
      catch (XMLStreamException e) { throw new SAXException (e); }
     }

   public void endElement (String uri, String localName, String qName) throws SAXException { }

   public void endDocument () throws SAXException
     {
      try
        {
         try { writer.writeCharacters (newline); writer.close (); } catch (XMLStreamException e) { throw new SAXException (e); }
        }
      catch (Throwable rethrown2) { throw rethrow (rethrown2); }
     }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
     {
      // The cast is erased, so the original throwable propagates unchanged and checked exceptions
      // leave flush and endDocument without being declared.
      throw (T) thrown;
     }
  }
