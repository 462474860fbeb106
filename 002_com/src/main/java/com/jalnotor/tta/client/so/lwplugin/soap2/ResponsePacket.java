package com.jalnotor.tta.client.so.lwplugin.soap2;

import com.jalnotor.tta.client.so.lwplugin.c.IResponsePacket;

/**
 * Response class for an HttpMessage.
 *
 */

public final class ResponsePacket extends HttpMessage implements IResponsePacket
{
  /**
   * Constructs a response packet with body and zero headers.
   *
   * @param body the document in this response packet.
   */

  public ResponsePacket (Document body)
  {
    super (body);
  } // ResponsePacket (Document)


  /**
   * Constructs a response packet with no body and headers
   * copied from an outgoing packet.
   *
   * @param outgoingPacket the outgoing packet.
   */

  public ResponsePacket (OutgoingPacket outgoingPacket)
  {
    // The headers are shared with the outgoing packet, not copied, and its Content-Length entry is
    // removed for both. The body starts null.
    super (outgoingPacket.getHeaders ());
  } // ResponsePacket (OutgoingPacket)
  

  /**
   * Constructs a response packet with body and headers
   * copied from an outgoing packet.
   *
   * @param outgoingPacket the outgoing packet.
   * @param body the response body.
   */

  public ResponsePacket (OutgoingPacket outgoingPacket, Document body)
  {
    // The same header sharing applies, so later header changes show in both packets.
    super (outgoingPacket.getHeaders (), body);
  } // ResponsePacket (OutgoingPacket, Document)
  

  /**
   * Constructs a response packet with body and headers.
   *
   * @param headers the response headers.
   * @param body the response body.
   */

  public ResponsePacket (AssociationList headers, Document body)
  {
    super (headers, body);
  } // ResponsePacket (AssociationList, Document)


  /**
   * Returns "HTTP/1.1 200 OK" as the start line.
   *
   * @return the start line.
   */

  @Override
  protected final String startLine ()
  {
    // A fixed success status; this class never produces any other status.
    return "HTTP/1.1 200 OK";
  } // startLine
} // ResponsePacket
