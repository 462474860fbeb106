package com.jalnotor.tta.client.so.lwplugin.c;

/**
 * The SOAP response carried by a response packet (implemented by soap2.SoapResponse).
 */
public interface ISoapResponse {
}
