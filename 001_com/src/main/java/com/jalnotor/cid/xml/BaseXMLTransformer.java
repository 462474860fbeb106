/*
 * Runs a SAX parse on its own thread so subclasses can act on the parsed events. The no-argument
 * constructor makes the parser's input a pipe and returns the pipe's write end, a UTF-8 stream
 * writer, from getPipedXMLStreamWriter. An upstream stage writes XML into that writer while the
 * background parse reads it. run releases the semaphore given to runInBackground exactly once, on
 * success or failure, so a caller can count finished stages.
 */
package com.jalnotor.cid.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class BaseXMLTransformer extends DefaultHandler2 implements XMLTransformer
  {
   XMLStreamWriterWriter pipe;
   InputStream in;
   SAXParser parser;
   Semaphore semaphore;

   public BaseXMLTransformer () throws FactoryConfigurationError, ParserConfigurationException, SAXException,
                                       XMLStreamException, IOException
     {
      this (new PipedInputStream ());
      PipedInputStream      pin  = (PipedInputStream) (in);
      // Connecting the pipe here ties the writer below to the parser's input, and Java pipes
      // expect the two ends to be used from different threads.
      PipedOutputStream     pout = new PipedOutputStream (pin);
      this.pipe = new UTF8XMLStreamWriter (pout)
	      {
         @Override
         public void flush ()
           {
            super.flush ();
           }
	      };

     }

   public BaseXMLTransformer (InputStream in)
                 throws FactoryConfigurationError, ParserConfigurationException, SAXException
     {
      this.in     = in;
      this.parser = SAXParserFactory.newInstance ().newSAXParser ();
     }

   public XMLStreamWriterWriter getPipedXMLStreamWriter () { return pipe; }

   public void run ()
     {
      // On failure endDocument still runs so a subclass can close its output, and then the error
      // is rethrown wrapped in a RuntimeException.
      try { parser.parse (in, this);             }
      catch (Exception e) { try { endDocument (); } catch (Exception eee) {} throw new RuntimeException (e); }
      finally { if (semaphore != null) semaphore.release (); }
     }

   public Thread runInBackground (Semaphore semaphore)
     {
      this.semaphore = semaphore;
      Thread t = new Thread (this, "XMLTransformer");
      t.start ();
      return t;
     }

   public void flush () { }
  }
