/*
 * Turns a SOAP request body into a WebserviceRequest using StAX. The envelope is skipped up to
 * Body, the first element inside becomes the function name and namespace, and each later element
 * becomes a parameter. Text-only elements give String values; elements with child elements go
 * through parseParameter, which recurses to build nested Parameter containers.
 * parseForwardedResponse reuses parse and adds a decoded response parameter.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.common.soap.SOAPCallException;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class SOAPParser
{
  /**
   * Bodies longer than this many bytes are refused before any XML is read.
   */
  public static final int MAX_REQUEST_SIZE = 500000;
  
  public static final String ENVELOPE = "Envelope";
  
  public static final String BODY = "Body";
  
  public static final String FAULT = "Fault";
  
  public static final String FAULT_CODE = "faultcode";
  
  public static final String FAULT_STRING = "faultstring";
  
  public static final String FAULT_DETAIL = "detail";
  
  private byte[] m_packet;
  
  public SOAPParser(SOAPReader reader)
  {
    this.m_packet = reader.getRawBody();
  }
  
  public WebserviceRequest parse()
    throws XMLStreamException, SOAPCallException
  {
    if (this.m_packet.length > MAX_REQUEST_SIZE) {
      throw new SOAPCallException("Server.RequestTooLarge");
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(this.m_packet);
    XMLInputFactory xmlif = XMLInputFactory.newInstance();
    // DTDs and external entities are switched off, so the document cannot bring in entity
    // definitions or outside content during parsing.
    xmlif.setProperty("javax.xml.stream.supportDTD", Boolean.valueOf(false));
    xmlif.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.valueOf(false));
    XMLEventReader xmler = xmlif.createXMLEventReader(bais);
    
    stripSoapWrapper(xmler);
    
    WebserviceRequest request = new WebserviceRequest();
    
    // Skips at most one text event, such as whitespace after the Body tag; anything other than a
    // start element next is a format error.
    XMLEvent event = xmler.nextEvent();
    if (event.isCharacters()) {
      event = xmler.nextEvent();
    }
    if (!event.isStartElement())
    {
      String message = "XML packet format error - expected function element";
      throw new XMLStreamException(message);
    }
    StartElement startElement = event.asStartElement();
    String functionName = startElement.getName().getLocalPart();
    request.setFunction(functionName);
    String namespace = startElement.getName().getNamespaceURI();
    request.setNamespace(namespace);
    while (xmler.hasNext())
    {
      XMLEvent nextEvent = xmler.nextEvent();
      nextEvent.getEventType();
      if (nextEvent.isStartElement())
      {
        StartElement nextStartElement = nextEvent.asStartElement();
        String localPart = nextStartElement.getName().getLocalPart();
        // Whitespace-only text is dropped here, so an element holding only spaces falls through to
        // parseParameter and becomes an empty Parameter rather than a blank String.
        if ((xmler.peek().isCharacters()) && (xmler.peek().asCharacters().getData().trim().length() == 0)) {
          xmler.nextEvent();
        }
        if (xmler.peek().isCharacters())
        {
          StringBuilder paramValue = new StringBuilder();
          // The reader may split one text run into several events, so they are joined; the
          // element's end tag is then read by the next loop pass and ignored.
          while (xmler.peek().isCharacters()) {
            paramValue.append(xmler.nextEvent().asCharacters().getData());
          }
          request.addParam(localPart, paramValue.toString());
        }
        else
        {
          parseParameter(xmler, request, localPart);
        }
      }
    }
    // A function element named Fault makes populateFault run on the request.
    if (request.getFunction().equals("Fault")) {
      request.populateFault();
    }
    return request;
  }
  
  /**
   * Returns null if parse fails, and the request without a response parameter if decoding fails.
   * The "return" value is URL-decoded as UTF-8 and the text after its first '>' is kept: %3Cr%3Eok
   * decodes to <r>ok and gives ok. With no '>', indexOf gives -1 and the whole string is kept.
   */
  public WebserviceRequest parseForwardedResponse()
  {
    WebserviceRequest request = null;
    try
    {
      request = parse();
      String ret = (String)request.getParams().get("return");
      if (ret != null)
      {
        String decoded = URLDecoder.decode(ret, "UTF-8");
        String response = decoded.substring(decoded.indexOf(">") + 1);
        request.addParam("response", response);
      }
    }
    catch (Exception e) {}
    return request;
  }
  
  /**
   * Consumes events up to and including the Body start tag, passing over the start document, the
   * Envelope, other start tags and text. Any other event first, such as an end tag or a comment,
   * throws, so an element that closes before Body makes the packet invalid.
   */
  private void stripSoapWrapper(XMLEventReader reader)
    throws XMLStreamException
  {
    boolean foundBody = false;
    while ((reader.hasNext()) && (!foundBody))
    {
      XMLEvent event = reader.nextEvent();
      event.getEventType();
      if (!event.isStartDocument())
      {
        if (event.isStartElement())
        {
          String localPart = event.asStartElement().getName().getLocalPart();
          if (!localPart.equals("Envelope")) {
            if (localPart.equals("Body")) {
              foundBody = true;
            }
          }
        }
        else if (!event.isCharacters())
        {
          String exceptionMessage = "Not a valid SOAP packet";
          throw new XMLStreamException(exceptionMessage);
        }
      }
    }
  }
  
  /**
   * Collects the children of rootName into a new Parameter, added to request when rootName's
   * matching end tag arrives. rootCount counts open nested elements sharing rootName; in
   * <p><p>x</p></p> the inner end tag only lowers the count, and the outer one finishes.
   */
  private void parseParameter(XMLEventReader xmler, IContainer request, String rootName)
    throws XMLStreamException
  {
    Parameter parameter = new Parameter();
    boolean done = false;
    int rootCount = 0;
    while ((xmler.hasNext()) && (!done))
    {
      XMLEvent nextEvent = xmler.nextEvent();
      if (nextEvent.isEndElement())
      {
        EndElement endElement = nextEvent.asEndElement();
        String endLocalPart = endElement.getName().getLocalPart();
        if (endLocalPart.equals(rootName))
        {
          if (rootCount > 0) {
            rootCount--;
          } else {
            request.addParam(rootName, parameter);
            done = true;
          }
        }
      }
      else if (nextEvent.isStartElement())
      {
        StartElement nextStartElement = nextEvent.asStartElement();
        String localPart = nextStartElement.getName().getLocalPart();
        if (localPart.equals(rootName)) {
          rootCount++;
        }
        // Whitespace-only text before a nested element is dropped; before the end tag it stays the
        // value.
        String blank = "";
        if ((xmler.peek().isCharacters()) && (xmler.peek().asCharacters().getData().trim().length() == 0)) {
          blank = xmler.nextEvent().asCharacters().getData();
        }
        if ((xmler.peek().isCharacters()) || ((blank.length() > 0) && (xmler.peek().isEndElement())))
        {
          StringBuilder paramValue = new StringBuilder(blank);
          while (xmler.peek().isCharacters()) {
            paramValue.append(xmler.nextEvent().asCharacters().getData());
          }
          parameter.addParam(localPart, paramValue.toString());
        }
        else if (xmler.peek().isEndElement())
        {
          // An empty child such as <c/> has its end tag consumed here and adds no entry; when it
          // shares rootName, the count raised above is lowered again.
          if (xmler.peek().asEndElement().getName().getLocalPart().equals(localPart))
          {
            xmler.nextEvent();
            if (localPart.equals(rootName)) {
              rootCount--;
            }
          }
        }
        else
        {
          // A child with child elements of its own becomes a nested Parameter inside this one.
          parseParameter(xmler, parameter, localPart);
        }
      }
    }
  }
}
