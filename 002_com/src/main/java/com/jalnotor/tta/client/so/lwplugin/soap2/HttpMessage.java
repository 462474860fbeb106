package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * A class to represent an HTTP message (request or reply). This class is abstract
 * because it depends on a subclass to provide a start line.
 *
 */

public abstract class HttpMessage
{
  public static final String CONTENT_LENGTH = "Content-Length";

  private AssociationList headers;
  private Document        body;


  /**
   * HttpMessage constructor that takes only the body. Starts with
   * an empty set of headers.
   *
   * @param body the document represented by this message.
   */

  public HttpMessage (Document body)
  {
    // A fresh header list; only this message holds it.
    this.headers = new AssociationList ();
    this.body    = body;
  } // HttpMessage (Document)


  /**
   * HttpMessage constructor that takes the headers. In this case, the
   * body is expected to follow and the request is expected to have a start line.
   *
   * @param headers the request headers.
   */

  public HttpMessage (AssociationList headers)
  {
    // The list is stored, not copied, and the body stays null until setBody is called.
    this.headers = headers;

    // Any incoming Content-Length is dropped, since output recomputes it from the body. This
    // removal changes the caller's list too.
    headers.remove (CONTENT_LENGTH);
  } // HttpMessage (AssociationList)


  /**
   * HttpMessage constructor that takes the headers and the message data. In this
   * case, the request is expected to have a start line.
   *
   * @param headers the request headers.
   * @param body the document represented by this message.
   */

  public HttpMessage (AssociationList headers, Document body)
  {
    this.headers = headers;
    this.body    = body;

    headers.remove (CONTENT_LENGTH);
  } // HttpMessage (AssociationList, Document)


  /**
   * Returns the start line for this type of message. Must be
   * defined by a subclass.
   */

  protected abstract String startLine ();


  /**
   * Answers a byte array containing this HTTP message and its body.
   *
   * @return byte array
   */

  public byte[] toBytes ()
    throws UnsupportedEncodingException
  {
    // The body must declare an encoding; its name is mapped to a Java charset name.
    String  encodingName = body.getEncoding ();

    if (encodingName == null)
      throw new UnsupportedEncodingException ("No encoding set");

    return toBytesWithCharset (Encodings.toJavaEncoding (encodingName));
  } // toBytes


  /** 
   * Answer a byte array containing this HTTP message and its body encoded
   * with a specific Java-style encoding (e.g., Cp1252).
   *
   * @param charsetName the Java-style character set encoding name.
   * @return byte array.
   */ 
  
  public byte[] toBytesWithCharset (String charsetName)
    throws UnsupportedEncodingException
  {
    StringBuffer stringBuffer = new StringBuffer (startLine ());
    
    stringBuffer.append ("\r\n");

    // Headers are written in the order AssociationList.keys returns them.
    for (Enumeration e = headers.keys (); e.hasMoreElements (); ) {
      String  key = (String) e.nextElement ();

      stringBuffer.append (key);
      stringBuffer.append (": ");
      stringBuffer.append (headers.get (key));
      stringBuffer.append ("\r\n");
    } // for

    // The body is encoded first, so Content-Length counts bytes in charsetName. For example, é
    // counts 2 in UTF-8.
    byte[] messageBytes = body.toString ().getBytes (charsetName);

    stringBuffer.append (CONTENT_LENGTH);
    stringBuffer.append (": ");
    stringBuffer.append (messageBytes.length);
    // The blank line ends the headers; the body follows directly.
    stringBuffer.append ("\r\n\r\n");

    // convert start lines and headers to bytes in
    // ISO8859-1 (Latin-1), falling back to Cp1252 and then ASCII

    byte[] headerBytes;
    
    // Header text is encoded separately from the body, in Latin-1 with fallbacks.
    try {
      headerBytes = stringBuffer.toString ().getBytes ("ISO8859_1");
    }
    catch (UnsupportedEncodingException e1) {
      try {
        headerBytes = stringBuffer.toString ().getBytes ("Cp1252");
      }
      catch (UnsupportedEncodingException e2) {
        headerBytes = stringBuffer.toString ().getBytes ("ASCII");
      }
    }

    // The result is the header bytes followed immediately by the body bytes.
    byte[] data = new byte[headerBytes.length + messageBytes.length];

    System.arraycopy (headerBytes, 0, data, 0, headerBytes.length);

    System.arraycopy (messageBytes, 0, data, headerBytes.length,
                      messageBytes.length);

    return data;
  } // toBytesWithCharset


  /**
   * Answers a string representing this HTTP message and its body.
   *
   * @return the string.
   */

  @Override
  public String toString ()
  {
    StringBuffer stringBuffer = new StringBuffer (startLine ());
    
    stringBuffer.append ("\r\n");

    for (Enumeration e = headers.keys (); e.hasMoreElements (); ) {
      String  key = (String) e.nextElement ();

      stringBuffer.append (key);
      stringBuffer.append (": ");
      stringBuffer.append (headers.get (key));
      stringBuffer.append ("\r\n");
    } // for

    String  stringBody = body.toString ();

    stringBuffer.append (CONTENT_LENGTH);
    stringBuffer.append (": ");
    // Here Content-Length is the body's character count. It equals the byte count from toBytes
    // only when each character encodes to one byte.
    stringBuffer.append (stringBody.length ());
    stringBuffer.append ("\r\n\r\n");
    stringBuffer.append (stringBody);

    return stringBuffer.toString ();
  } // toString


  /**
   * Answers the headers in this HTTP message.
   * 
   * @return the headers.
   */

  public final AssociationList getHeaders ()
  {
    // Returns the field itself, so changes affect this message and any packet sharing the list.
    return headers;
  } // getHeaders


  /**
   * Sets a header.
   * 
   * @param name the header name.
   * @param value the header's value.
   */
  
  public final void setHeader (String name, String value)
  {
    // don't let users explicitly set Content-Length
    // (it'll be set automatically by toString)

    if (!name.equals (CONTENT_LENGTH))
      headers.put (name, value);
  } // setHeader
  

  /** 
   * Answers the value of a header.
   *
   * @param name name of the header to answer.
   * @return the header value or null if it's not set.
   */
  
  public final String getHeader (String name)
  {
    return (String) headers.get (name);
  } // getHeader


  /**
   * Sets the body of this HTTP message.
   * 
   * @param body the document that forms the body.
   */
 
  public final void setBody (Document body)
  {
    this.body = body;
  } // setBody


  /**
   * Answers the XML document contained in this HTTP message.
   * 
   * @return the body document.
   */
  
  public final Document getBody ()
  {
    return body;
  } // getBody
} // HttpMessage
