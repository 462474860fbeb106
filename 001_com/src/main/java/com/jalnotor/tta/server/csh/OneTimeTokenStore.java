/*
 * Hands out random tokens that each redeem a stored digest once. addMapping draws tokens until it
 * finds an unused one and stores the digest under it; getMapping returns the digest and deletes
 * it, so a second call with the same token throws. All map access is synchronized on the map.
 */
package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.soap.SOAPCallException;

import java.security.SecureRandom;
import java.util.HashMap;

public class OneTimeTokenStore
{
	private final HashMap<String, String> m_store = new HashMap<String, String>();

	public String addMapping(String digest)
	{
		String token = null;
		synchronized (m_store)
		{
			do
			{
				token = generateToken();
			}
			while (m_store.containsKey(token));
			m_store.put(token, digest);
		}

		return token;
	}

	public String getMapping(String token) throws SOAPCallException
	{
		synchronized (m_store)
		{
			String digest = m_store.get(token);
			if (digest == null)
				throw new SOAPCallException("Client.InvalidAttribute", new String[] { token });

			m_store.remove(token);
			return digest;
		}
	}

	protected String generateToken()
	{
		String peerDNSName = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
		// A token is the peer DNS name followed by a random long in decimal, which may carry a
		// minus sign.
		Long rand = new Long((new SecureRandom()).nextLong());
		StringBuilder sb = new StringBuilder(peerDNSName);
		sb.append(rand.toString());
		return sb.toString();
	}
}
