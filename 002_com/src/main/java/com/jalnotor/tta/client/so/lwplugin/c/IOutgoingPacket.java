package com.jalnotor.tta.client.so.lwplugin.c;

/**
 * A helper request packet as the client sends it (implemented by soap2.OutgoingPacket).
 */
public interface IOutgoingPacket {
}
