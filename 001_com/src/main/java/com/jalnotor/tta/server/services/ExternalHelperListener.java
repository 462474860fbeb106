/*
 * Accepts connections from helper processes on a loopback server socket and hands each socket to
 * the service registered under the cookie it sends. The launcher registers a cookie with listenFor
 * before starting a helper, and cancels it if the launch fails. Run loops forever on its own
 * thread. For each socket it reads a 4-byte header, a one-byte length and that many cookie bytes.
 * A socket whose cookie is unknown, or whose header can't be read, is closed.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public class ExternalHelperListener implements Runnable
{
	private ServerSocket listener;
	
	/**
	 * Maps cookie strings to IExternalService; Hashtable methods are synchronized, so the launcher
	 * thread can register cookies while run looks them up.
	 */
	private Hashtable externalHelpers;
	
	private static final ServicesLogPolicy log = ServicesLogPolicy.POLICY;

	public ExternalHelperListener() throws IOException
	{
		// listen on any port over loopback
		
		listener = new ServerSocket(0, 50, ServerPolicy.getServerPolicy()
				.getLoopbackAddress());
		
		externalHelpers = new Hashtable();
	}

	public void listenFor(String cookie, IExternalService service)
	{
		externalHelpers.put(cookie, service);
	}

	public void cancelListeningFor(String cookie)
	{
		externalHelpers.remove(cookie);
	}

	public void run()
	{
		boolean alreadySawException = false;

		while (true)
		{
			try
			{
				while (true)
				{
					Socket helper = listener.accept();

					try
					{
						InputStream is = helper.getInputStream();

						int data;
						
						// skip the 4-byte header
						data = is.read();
						data = is.read();
						data = is.read();
						data = is.read();

						int bytesToRead;
						byte[] buf;

						// cookie, preceded by its length
						bytesToRead = is.read();
						// One byte gives the length, so a cookie is at most 255 bytes; -1 means
						// the stream ended before any length arrived.
						if (bytesToRead < 0)
						{
							throw new IOException("Failed to read cookie");
						}
						buf = new byte[bytesToRead];
						int bytesYetToRead = bytesToRead;
						
						do
						{
							// A read may return fewer bytes than asked, so each pass resumes at
							// the offset already filled; e.g. length 10 with 6 bytes read first
							// next reads 4 into buf[6..9].
							data = is.read(buf, bytesToRead - bytesYetToRead,
									bytesYetToRead);

							if (data > 0)
							{
								bytesYetToRead -= data;
							}
							else if (data == -1)
							{
								throw new IOException("Failed to read cookie");
							}

						} while (bytesYetToRead > 0);

						// Decodes the cookie bytes with the platform default charset.
						String cookie = new String(buf);
						
						// An unknown cookie leaves the socket unclaimed, so it is closed here.
						IExternalService service = (IExternalService) externalHelpers.get(cookie);
						
						if (service != null)
						{
							service.helperConnected(helper, cookie);
						}
						else
						{
							try { helper.close(); } catch (IOException ignored) {}
						}
					} catch (IOException reporting)
					{
						log.headerError(reporting);
						
						try { helper.close(); } catch (IOException ignored) {}
						
						// In case of persistent logging failures
						// sleep a bit
						
						try
						{ Thread.sleep(5000); } // wait 5 seconds
						catch (InterruptedException ignored) {}
					}
				}
			} catch (IOException reporting)
			{
				// Only the first accept failure goes to acceptException and later ones go to
				// repeatedAcceptException; the flag is never reset.
				if (alreadySawException)
				{
					log.repeatedAcceptException(reporting);
				}
				else
				{
					alreadySawException = true;
					log.acceptException(reporting);
				}
				
				// In case of persistent exceptions
				// sleep a bit

				try
				{ Thread.sleep(5000); } // wait 5 seconds
				catch (InterruptedException ignored) {}
			}
		}
	}

	public int getLocalPort()
	{
		return listener.getLocalPort();
	}
}
