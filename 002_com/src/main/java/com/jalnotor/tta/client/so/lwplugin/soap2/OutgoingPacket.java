package com.jalnotor.tta.client.so.lwplugin.soap2;

import com.jalnotor.tta.client.so.lwplugin.c.IOutgoingPacket;

/**
 * HttpMessage subclass for outgoing packets.
 *
 */

public final class OutgoingPacket extends HttpMessage implements IOutgoingPacket
{
  /**
   * Construct an OutgoingPacket with empty headers and
   * the specified body.
   *
   * @param body the document containing the body.
   */

  public OutgoingPacket (Document body)
  {
    // Starts with an empty header list of its own.
    super (body);
  } // OutgoingPacket (Document)


  /**
   * Construct an OutgoingPacket with non-empty headers
   * and the specified body.
   *
   * @param headers the request headers.
   * @param body the document containing the body.
   */

  public OutgoingPacket (AssociationList headers, Document body)
  {
    // The headers list is shared, and any Content-Length entry is removed from it.
    super (headers, body);
  } // OutgoingPacket (AssociationList, Document)


  /**
   * Returns "POST /lorranix/soap HTTP:/1.1" as the start line.
   *
   * @return the start line.
   */

  @Override
  protected final String startLine ()
  {
    // Written as the first line of every outgoing message, ahead of the headers.
    return "POST /lorranix/soap HTTP:/1.1";
  } // startLine
} // OutgoingPacket
