/*
 * Writes XML text as UTF-8 onto an OutputStream. writeUTF8 decodes a byte range as UTF-8 and
 * writes the result as characters. A multi-byte sequence split across two calls decodes into
 * replacement characters.
 */
package com.jalnotor.cid.xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.xml.stream.XMLStreamException;

public class UTF8XMLStreamWriter extends XMLStreamWriterAdaptor
  {
   private OutputStream out;

   public UTF8XMLStreamWriter (OutputStream out) throws UnsupportedEncodingException, XMLStreamException
     {
      super (new OutputStreamWriter (out, "UTF-8"));
      this.out = out;
     }

   public void writeUTF8 (byte bytes [], int offset, int length) throws XMLStreamException
     {
      writeCharacters (new String (bytes, offset, length, Charset.forName ("UTF-8")));
     }
  }
