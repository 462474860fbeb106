/*
 * Reads SOAP requests one at a time from a raw connection and wraps the parsed headers and body in
 * a SOAPRequestMessage. When a PVCListener has been set, each packet is first reported to it with
 * the client's host and port.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.MessageConnect;
import com.jalnotor.tta.common.connection.raw.RawConnect;
import com.jalnotor.tta.server.common.PartialPacketException;

import java.io.IOException;
import java.net.InetAddress;

public class SOAPMessageConnect
  extends MessageConnect
{
  /**
   * Static, so one listener set through setPVCListener sees packets from every connection.
   */
  private static PVCListener listener = null;
  
  private SOAPReader reader;
  
  public static void setPVCListener(PVCListener newListener)
  {
    listener = newListener;
  }
  
  public SOAPMessageConnect(RawConnect in_connect)
  {
    super(in_connect);
  }
  
  /**
   * The reader field is cleared only after a full message. A read that throws keeps the reader and
   * any headers already read, and the next call carries on with them instead of reading the
   * headers again.
   */
  public IMessage read()
    throws IOException
  {
    if (this.reader == null) {
      this.reader = new SOAPReader(this.connect.getInputStream());
    }
    if (!this.reader.haveHeaders()) {
      this.reader.readHeader();
    }
    try
    {
      this.reader.readBody();
    }
    catch (PartialPacketException e)
    {
      throw e;
    }
    if (listener != null)
    {
      IConnectionInformation cinfo = null;
      TvPacket packet = new TvPacket(this.reader.packetToString().getBytes());
      InetAddress addr = null;
      int port = 0;
      try
      {
        // An exception anywhere along this chain falls back on the connection's own remote address
        // and socket port.
        cinfo = getContext().getSubContext().getNegotiateContext().getConnectionInfo();
        addr = cinfo.getRemoteAddress();
        port = cinfo.getRemotePort();
      }
      catch (Exception e)
      {
        addr = getRemoteAddress();
        port = getSocket().getPort();
      }
      listener.receivedFromClient(packet, addr.getHostName() + ":" + port);
    }
    SOAPRequestMessage request = new SOAPRequestMessage(this.reader);
    this.reader = null;
    return request;
  }
}
