/*
 * Packet factory for SOAP traffic: each captured packet becomes a PVCSOAPPacket, and its
 * description is that packet's own summary, or "<NOT VALID>" or an empty string for other cases.
 */
package com.jalnotor.tta.server.pvc;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacket;
import com.jalnotor.cid.pvc.PVCPacketFactory;

public class PVCSOAPFactory implements PVCPacketFactory {

  public PVCSOAPFactory() {}

  public WriteablePacket getWriteablePacket(TvPacket tp) {
    return new PVCSOAPPacket(tp);
  }

  public String getPacketDescription(WriteablePacket packet) {

    if (!packet.isValid()) {
      return "<NOT VALID>";
    }

    if (packet instanceof PVCSOAPPacket) {
      PVCSOAPPacket spacket = (PVCSOAPPacket) packet;
      return spacket.getDescription();
    } else {
      return "";
    }

  }
}
