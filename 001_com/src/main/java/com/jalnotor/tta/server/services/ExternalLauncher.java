/*
 * Starts helper processes. For talking helpers it appends the listener's port, the loopback
 * address and a random cookie to the command line so the helper can connect back. The constructor
 * starts the listener thread. Each talking launch registers its cookie with the listener before
 * exec and removes it if exec throws, so a failed launch leaves no entry behind.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

public final class ExternalLauncher
{
	private ExternalHelperListener listener;
	private Thread listenerT;
	private static final String LISTENERNAME =
		"External Launcher Listener";
	private static final String PORTINDICATOR = " --port ";
	private static final String SERVERINDICATOR = " --server ";
	private static final String COOKIEINDICATOR = " --cookie ";
	private Random notVery;

	public ExternalLauncher() throws IOException
	{
		listener = new ExternalHelperListener();
		listenerT = new Thread(listener,LISTENERNAME);
		listenerT.start();
		
		notVery = new SecureRandom();
	}

	public IExternalHelper launchExternalHelper(String command, IExternalService service) throws IOException
	{
		Process p = Runtime.getRuntime().exec(command);

		return new BaseExternalHelper(p);		
	}

	public IExternalTalkingHelper launchExternalTalkingHelper(
			String command, IExternalService service) throws IOException
	{
		// Example: command "helper" becomes "helper --port P --server A --cookie C", where P is
		// the listener port, A the loopback address and C the cookie.
		StringBuilder sb = new StringBuilder(command);
		
		sb.append(PORTINDICATOR);
		sb.append(listener.getLocalPort());

		sb.append(SERVERINDICATOR);
		sb.append(ServerPolicy.getServerPolicy().getLoopbackAddress().getHostAddress());

		String cookie = getCookie();
		sb.append(COOKIEINDICATOR);
		sb.append(cookie);
		
		// Registering before exec means a helper that connects at once already finds its cookie
		// mapped.
		listener.listenFor(cookie, service);

		Process p;
		
		try
		{
			p = Runtime.getRuntime().exec(sb.toString());
		}
		catch (IOException e)
		{
			listener.cancelListeningFor(cookie);
			
			throw e;
		}

		return new BaseExternalTalkingHelper(p, cookie);
	}

	public IExternalTalkingHelper launchExternalTalkingHelper(
			String command, String[] env, IExternalService service) throws IOException
	{
		StringBuilder sb = new StringBuilder(command);
		
		sb.append(PORTINDICATOR);
		sb.append(listener.getLocalPort());

		sb.append(SERVERINDICATOR);
		sb.append(ServerPolicy.getServerPolicy().getLoopbackAddress().getHostAddress());

		String cookie = getCookie();
		sb.append(COOKIEINDICATOR);
		sb.append(cookie);

		listener.listenFor(cookie, service);
		
		Process p;
		
		try
		{
			p = Runtime.getRuntime().exec(sb.toString(), env);
		}
		catch (IOException e)
		{
			listener.cancelListeningFor(cookie);
			
			throw e;
		}

		return new BaseExternalTalkingHelper(p, cookie);
	}
	
	/**
	 * A cookie is the decimal form of a SecureRandom int, so it may carry a minus sign.
	 */
	protected String getCookie()
	{
		return String.valueOf(notVery.nextInt());
	}
}
