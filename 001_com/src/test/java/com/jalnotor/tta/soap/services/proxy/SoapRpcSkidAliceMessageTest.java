package com.jalnotor.tta.soap.services.proxy;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SoapRpcSkidAliceMessageTest {

    /**
     * The SOAP action of Alice's MAC names the bean and the method as every other call does (the server picks the
     * call's worker pool by it, the bean's for both SKID calls).
     */
    @Test
    public void theSoapActionSeparatesTheBeanFromTheMethod() {
        String request = new String(new SoapRpcSkidAliceMessage(new byte[] {1, 2}).getData(), StandardCharsets.UTF_8);
        assertTrue(request, request.contains(
                "\r\nSOAPAction: http://sgd.sun.com/webservices/rpc/skid/authenticateAlicesMAC\r\n"));
    }
}
