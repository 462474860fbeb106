/*
 * Callbacks that a TccChannel hands its traffic to. Webserver and launch requests arrive with the
 * outgoing packet for the reply, and aged-password responses arrive with the parsed SOAP response.
 */
package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.so.lwplugin.soap2.OutgoingPacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.RequestBuilder;
import com.jalnotor.tta.client.so.lwplugin.soap2.ResponsePacket;
import com.jalnotor.tta.client.so.lwplugin.soap2.SoapResponse;

public interface TccSession {

    public void handleWebserverRequest(OutgoingPacket packet, RequestBuilder request);
    public void handleLaunchRequest(OutgoingPacket packet, RequestBuilder request);
    public void handleSoapResponse(ResponsePacket response, SoapResponse soapResponse);

}
