/*
 * Holds a captured SOAP-over-HTTP packet as text, parses its body as XML when possible, and prints
 * it either raw or as a tree of attributes, values and child elements. read stores the data with a
 * leading newline, getBody splits off the body, and the parsed document drives getDescription and
 * printToStructurally; when parsing fails the document stays null and both fall back to plain
 * text.
 */
package com.jalnotor.tta.server.pvc;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacket;

import java.io.StringReader;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

class PVCSOAPPacket implements WriteablePacket {

  private final static String CONTENT_LENGTH = "Content-Length:";
  private final static String TAG_BODY = "soapenv:Body";
  private final static String TAG_BODY2 = "SOAP-ENV:Body";

  private String packet;
  private Document doc;
  private Node node;

  public PVCSOAPPacket(TvPacket tp) {

    read(tp);

    try {
      DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
      // Process XML securely, avoid attacks like XML External Entities
      // (XXE)
      fac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      DocumentBuilder builder = fac.newDocumentBuilder();
      // Any parse failure leaves doc null, which switches structural printing to line-by-line text
      // and the description to the raw packet.
      doc = builder.parse(new InputSource(new StringReader(getBody(packet))));
    } catch (Exception x) {
      // Ignore. Cannot process XML
    }
  }

  public String toString(int indent) {
    return packet;
  }

  /**
   * Returns the name of the first element inside the SOAP body, trying the soapenv prefix before
   * SOAP-ENV; without a parsed body element it returns the whole packet text.
   */
  public String getDescription() {

    if (doc != null) {

      Element root = doc.getDocumentElement();
      if (root != null) {
        NodeList nodes = root.getElementsByTagName(TAG_BODY);
        if (nodes == null || nodes.getLength() == 0) {
          nodes = root.getElementsByTagName(TAG_BODY2);
        }

        if (nodes != null && nodes.getLength() > 0) {

          Node node = nodes.item(0);

          nodes = node.getChildNodes();
          if (nodes != null && nodes.getLength() > 0) {

            for (int i = 0; i < nodes.getLength(); i++) {
              if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                node = nodes.item(i);
                return node.getNodeName();
              }
            }

          }
        }

      }
    }

    return toString(0);

  }

  public String getName() {
    return "PVCSOAPPacket";
  }

  public void printTo(PacketWriter out) {
    out.paramfield("String", "SOAP Packet", packet);
  }

  public void printToStructurally(PacketWriter out) {
    if (doc == null) {
      simplePrintStructurally(out);
    } else {
      boolean top = false;
      // node is null only at the outermost call: it is then set to the document root and the HTTP
      // header is written first, and top resets node to null at the end so the next print starts
      // from the root again.
      if (node == null) {
        node = doc.getDocumentElement();
        top = true;
        writeHeaderStructurally(out, packet);
      }
      NamedNodeMap amap = node.getAttributes();
      if (amap != null) {
        for (int i = 0; i < amap.getLength(); i++) {
          Node na = amap.item(i);
          out.field(0, "Attrib", na.getNodeName(), na.getNodeValue());
        }
      }
      String value = node.getNodeValue();
      if (value != null && value.trim().length() > 0) {
        out.field(0, "String", "Value", value);
      }
      NodeList nl = node.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++) {
        // node is moved to each child before out.userfield receives this packet, so a nested
        // printToStructurally call on it would print that child; whitespace-only text nodes are
        // skipped.
        node = nl.item(i);
        if (node instanceof Text) {
          value = node.getNodeValue();
          if (value == null || value.trim().length() <= 0) {
            continue;
          }
        }
        out.userfield("Element", node.getNodeName(), this);
      }
      if (top) {
        node = null;
      }
    }
  }

  protected void writeHeaderStructurally(PacketWriter out, String header) {
    // Writes header lines up to the first blank line, or up to and including the Content-Length
    // line.
    // The leading newline added by read is skipped.
    String[] lines = packet.substring(1).split("\n");
    for (String token : lines) {
      out.field(0, "String", "Http Header", token);
      // Trimming also removes a trailing carriage return, so a CRLF blank line ends the header as
      // well.
      if (token.trim().length() == 0 || token.startsWith(CONTENT_LENGTH)) {
        break;
      }
    }
  }

  protected String getBody(String packet) {
    // CRLF text has no "\n\n", so the body then starts after the Content-Length line; with neither
    // marker the whole packet is the body. For example "\nA: 1\n\n<x/>" yields "<x/>".
    int nl = packet.indexOf("\n\n");
    int len = "\n\n".length();
    if (nl == -1) {
      int index = packet.indexOf(CONTENT_LENGTH);
      if (index == -1) {
        return packet;
      }
      nl = packet.indexOf("\n", index);
      if (nl == -1) {
        return packet;
      }
      len = "\n".length();
    }
    String body = packet.substring(nl + len);
    body = body.trim();
    return body;
  }

  protected void simplePrintStructurally(PacketWriter out) {
    writeHeaderStructurally(out, packet);
    String body = getBody(packet);
    StringTokenizer st = new StringTokenizer(body, "\n");
    while (st.hasMoreTokens()) {
      out.field(0, "String", "Body", st.nextToken());
    }
  }

  public boolean isValid() {
    return true;
  }

  public boolean read(TvPacket tp) {
    // Bytes are decoded with the platform default charset; the prepended newline lets data that
    // starts with a blank line match the "\n\n" search at index 0.
    packet = "\n" + new String(tp.getData());
    return true;
  }

}
