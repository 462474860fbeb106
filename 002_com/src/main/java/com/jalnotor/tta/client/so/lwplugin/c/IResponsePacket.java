package com.jalnotor.tta.client.so.lwplugin.c;

/**
 * A response packet from the client (implemented by soap2.ResponsePacket).
 */
public interface IResponsePacket {
}
