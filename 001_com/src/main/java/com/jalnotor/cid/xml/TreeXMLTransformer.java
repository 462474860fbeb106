/*
 * Copies the document like NormalXMLTransformer while adding line breaks and indentation. depth
 * counts the open elements, needopeningnewline asks for a new line before the next start tag, and
 * needcloseingnewline asks for one before an end tag whose element had child elements. A leaf
 * element keeps its text and end tag on the same line as its start tag. Whitespace text from the
 * input is still copied as well.
 */
package com.jalnotor.cid.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TreeXMLTransformer extends NormalXMLTransformer
  {
   int depth;
   boolean needopeningnewline,needcloseingnewline;
   String indent = "  ";
   String terminalIndent = "  ";

   public TreeXMLTransformer (XMLStreamWriterWriter writer) throws FactoryConfigurationError, ParserConfigurationException, SAXException,
		        XMLStreamException, IOException
     {
      super (writer);
     }

   public TreeXMLTransformer (InputStream in, XMLStreamWriterWriter writer) throws FactoryConfigurationError, ParserConfigurationException, SAXException,
               XMLStreamException, IOException
     {
      super (in, writer);
     }

   public TreeXMLTransformer (XMLStreamWriterWriter writer, String depth) throws FactoryConfigurationError, ParserConfigurationException, SAXException,
               XMLStreamException, IOException
     {
      super (writer);
      // A negative start depth holds back the first line breaks: with -2 and no text in between,
      // the first three nested start tags stay on one line. Text that is not a number throws
      // NumberFormatException.
      this.depth = Integer.parseInt (depth);
     }

   public TreeXMLTransformer (InputStream in, XMLStreamWriterWriter writer, String depth) throws FactoryConfigurationError, ParserConfigurationException, SAXException,
               XMLStreamException, IOException
     {
      super (in, writer);
      this.depth = Integer.parseInt (depth);
     }

   public void setDepth (int depth) { this.depth = depth; }

   public void setIndent (String indent) { this.indent = indent; }

   public void setTerminalIndent (String terminalIndent) { this.terminalIndent = terminalIndent; }

   public void startElement (String uri, String localName, String qName, Attributes attr) throws SAXException
     {
      if (needopeningnewline)
        {
         try
           {   writer.writeCharacters (newline);
               // With indent and terminalIndent both set to two spaces, a start tag at depth 2
               // gets one indent plus the terminal indent, four spaces in all. The root's first
               // child, at depth 1, gets only the terminal indent.
               for (int i = 0 ; i < depth - 1 ; i++) writer.writeCharacters (indent);
               writer.writeCharacters (terminalIndent);
           }
         catch (XMLStreamException e) { throw new SAXException (e); }
        }

      super.startElement (uri, localName, qName, attr);
      if (depth >= 0) needopeningnewline = true;
      needcloseingnewline = false;
      depth++;
     }

   public void endElement (String uri, String localName, String qName) throws SAXException
     {
      depth--;
      // This flag is set only by an earlier endElement and cleared by startElement, so it is true
      // exactly when a child element has closed since this element opened.
      if (needcloseingnewline)
        {
         try
           {
            writer.writeCharacters (newline);
            for (int i = 0 ; i < depth ; i++) writer.writeCharacters (indent);
           }
         catch (XMLStreamException e) { throw new SAXException (e); }
        }

      super.endElement (uri, localName, qName);
      needopeningnewline = true;
      needcloseingnewline = true;
     }

   public void characters (char [] ch, int start, int length) throws SAXException
     {
      super.characters (ch, start, length);
      needopeningnewline = true;
     }
  }
