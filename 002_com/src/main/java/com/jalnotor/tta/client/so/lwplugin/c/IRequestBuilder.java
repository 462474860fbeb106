package com.jalnotor.tta.client.so.lwplugin.c;

/**
 * The SOAP request carried by a helper request packet (implemented by soap2.RequestBuilder).
 */
public interface IRequestBuilder {
}
