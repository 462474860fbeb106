/*
 * Builds a SOAP response whose return value is one element in the tta prefix, named after the
 * request, to which callers append typed child elements. Each constructor hands its argument to
 * SoapResponse first, then sets the envelope attributes and the root element.
 */
package com.jalnotor.tta.client.so.lwplugin.soap;

import com.jalnotor.tta.client.so.lwplugin.soap2.ElementWithChildren;
import com.jalnotor.tta.client.so.lwplugin.soap2.RequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapResponse;
import com.jalnotor.tta.client.so.lwplugin.soap2.XmlNode;
import com.jalnotor.tta.client.so.lwplugin.soap2.XsdBoolean;
import com.jalnotor.tta.client.so.lwplugin.soap2.XsdInt;
import com.jalnotor.tta.client.so.lwplugin.soap2.XsdShort;
import com.jalnotor.tta.client.so.lwplugin.soap2.XsdString;

/**
 * SOAP response whose return value is a tta-prefixed element.
 */
public final class DoLaunchBuilder extends SoapResponse {
  public final static String TTA_NAMESPACE_ATTR =
    "xmlns:tta";
  public final static String REPLY_SCHEMA_URL =
    "http://xml.lorranix.com/2001/soapreply.xsd";

  private ElementWithChildren root;

  public DoLaunchBuilder(RequestBuilder request) {
    super(request);
    initRoot(request.getName());
  }

  public DoLaunchBuilder(String name) {
    super(name);
    initRoot(name);
  }

  /**
   * Declares the ns1 namespace and the SOAP encoding style on the response, then names the root by
   * replacing any prefix with tta.
   */
  private void initRoot(String name) {

    putValue(ProtocolConstants.NS1_NAMESPACE_ATTR, ProtocolConstants.SERVEROUTPOST_NAMESPACE);
    putValue("SOAP-ENV:encodingStyle", 
		 "http://schemas.xmlsoap.org/soap/encoding/");

    // The first colon splits prefix from local part, and substring keeps that colon.
    // "ns1:doLaunch" gives "tta:doLaunch", the bare "doLaunch" gives the same, and "a:b:c" gives
    // "tta:b:c". A null name throws NullPointerException here.
    int       pos       = name.indexOf(':');
    String    localName = null;

    if(pos >= 0) {
      localName = ProtocolConstants.TTA_PREFIX + name.substring(pos);
    }
    else {
      localName = ProtocolConstants.TTA_PREFIX + ':' + name;
    }

    root = new ElementWithChildren(localName);
    root.setAttribute(TTA_NAMESPACE_ATTR, REPLY_SCHEMA_URL);
    setReturnValue(root);
  }

  /**
   * Adds a child node to the return element.
   */
  public void addChild(XmlNode class_el) {
    root.addChild(class_el);
  }

  /**
   * Each add method wraps the value in its XSD type and appends the resulting element, under the
   * given name, in call order.
   */
  public void addText(String name, String value) {
    root.addChild((new XsdString(value)).toElement(name));
  }

  public void addInteger(String name, Integer in) {
    root.addChild((new XsdInt(in)).toElement(name));
  }

  public void addShort(String name, Short in) {
    root.addChild((new XsdShort(in)).toElement(name));
  }

  public void addBoolean(String name, boolean in) {
    root.addChild((new XsdBoolean(in)).toElement(name));
  }

}
