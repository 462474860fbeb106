/*
 * Picks the authenticator for a proxy connection from a type string, compared ignoring case.
 */
package com.jalnotor.tta.soap.services.proxy;

public class ConnectionAuthFactory {

    public static final String SKID = "SKID";
    public static final String NOAUTH = "NOAUTH";

    private IProxyConnection m_Connection;

    public ConnectionAuthFactory(IProxyConnection connection) {
        m_Connection = connection;
    }
    
    /**
     * SKID gives the SKID authenticator; NOAUTH, null or any other value gives the one that does
     * nothing, so an unknown type never fails here.
     */
    public ISOAPConnectionAuthenticator getConnectionAuthenticator(String type)
    {
        if (SKID.equalsIgnoreCase(type))
        {
            return new SKIDSOAPConnectionAuthenticator(m_Connection);
        }
        else if (NOAUTH.equalsIgnoreCase(type))
        {
            return new NULLSOAPConnectionAuthenticator(m_Connection);
        }
        else
        {
            return new NULLSOAPConnectionAuthenticator(m_Connection);
        }
    }
}
