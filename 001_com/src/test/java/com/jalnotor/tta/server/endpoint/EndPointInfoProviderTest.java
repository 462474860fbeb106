package com.jalnotor.tta.server.endpoint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The endpoint a client is given from the server's gateway data.
 */
public class EndPointInfoProviderTest
{
    /** Gateway data with a path and no host takes the client's entry point only where client URLs are allowed. */
    @Test
    public void aGatewayPathWithoutHostTakesTheClientsHostOnlyWhenAllowed() throws Exception
    {
        ClientInfo client = new ClientInfo("127.0.0.1", new ConnectionPoint("client.example", "https", 8443), "localhost");
        EndPointInfoProvider.setConfiguration(new ServerInfo(null, "*:sgdg::/gateway", true, "std", 443));
        assertEquals("client.example", EndPointInfoProvider.getClientEndPoint(client).getConnectionPoint().getHost());

        EndPointInfoProvider.setConfiguration(new ServerInfo(null, "*:sgdg::/gateway", false, "std", 443));
        try {
            EndPointInfoProvider.getClientEndPoint(client);
            org.junit.Assert.fail("the client's host was taken although client URLs are not allowed");
        } catch (EndPointInfoException expected) {
            // no endpoint: the gateway data names no host and the client may not give one
        }
    }
}
