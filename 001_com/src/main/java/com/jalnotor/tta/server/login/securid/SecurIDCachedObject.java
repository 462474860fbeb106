/*
 * Cache entry that owns one RSA AuthSession. When the cache removes the entry or lets it expire,
 * the session expiry is logged under the key's UUID log string from the shared service provider,
 * and the session is closed. A close failure is logged rather than thrown, so the cache callback
 * always returns normally.
 */
package com.jalnotor.tta.server.login.securid;

import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSession;
import com.jalnotor.cid.cache.Cache;
import com.jalnotor.cid.cache.CachedObject;

public class SecurIDCachedObject implements CachedObject
{
	private AuthSession session;

	public SecurIDCachedObject(AuthSession session)
	{
		this.session = session;
	}

	public AuthSession getSession()
	{
		return session;
	}

	/**
	 * If close throws, the field keeps the session; only after a successful close does getSession
	 * return null.
	 */
	private void tidy() throws AuthAgentException
	{
		session.close();
		session = null;
	}

	public void objectAdded(Cache cache, Object key)
	{
	}

	public void objectRemoved(Cache cache, Object key)
	{
		SecurIDLogPolicy.POLICY.securIDAuthSessionExpired(
				SecurIDServiceProvider.getServiceProvider().getUUIDLogString(key.toString()));

		try
		{
			tidy();
		}
		catch (AuthAgentException e)
		{
			SecurIDLogPolicy.POLICY.securIDException(e);
		}
	}

	public void objectExpired(Cache cache, Object key)
	{
		SecurIDLogPolicy.POLICY.securIDAuthSessionExpired(
				SecurIDServiceProvider.getServiceProvider().getUUIDLogString(key.toString()));

		try
		{
			tidy();
		}
		catch (AuthAgentException e)
		{
			SecurIDLogPolicy.POLICY.securIDException(e);
		}
	}
}
