package com.jalnotor.tta.server.csh;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.soap.SOAPSender;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Background sender that queues events per URL and posts them as SOAP to server-side handlers. The
 * semaphore is released once per added event.
 */
class ServerSideHandlerService implements Runnable {
	private final Hashtable m_queues;
	private volatile boolean m_continueFlag;
	private Semaphore m_semQ;
	private Vector m_URLs;
	
	private static final long LOCKED_OUT = 30 * 60 * 1000;
	private static final int STD_TIMEOUT = 60000;
	private static final String QUOTED_ACTION = "\"serverside\"";
	private final Map<String, Long> m_BadURLs;

	public ServerSideHandlerService() {
		m_queues       = new Hashtable();
		m_continueFlag = true;
		m_semQ         = new Semaphore(1, true);
		m_URLs         = new Vector();
		m_BadURLs      = new HashMap<String, Long>();
	}
	
	public void addEvent(CSHEvent evt, String url) {
		synchronized( m_queues ) {
			Vector v = (Vector)m_queues.get(url);
			if ( v == null ) {
				v = new Vector();
			}
			v.addElement(evt);
			m_queues.put(url, v);

			if ( !m_URLs.contains(url) ) {
				m_URLs.addElement(url);
			}
			// A release per event can leave extra permits once a URL's whole queue has been
			// drained, so a pass may find nothing to send.
			m_semQ.release();
		}
	}

	public void removeEvent(String url, String name ) {
		if( name.equalsIgnoreCase("*") ) {
			synchronized( m_queues ) {
				m_queues.remove(url);
				m_URLs.removeElement(url);
			}
		}
		else {
			synchronized( m_queues ) {
				Vector v = (Vector)m_queues.get(url);
				if( v == null ) {
					return;
				}
				// Enumerate a copy so that removals do not skip elements
				Enumeration ve = ((Vector)v.clone()).elements();
				while( ve.hasMoreElements() ) {
					CSHEvent csEvt = (CSHEvent)ve.nextElement();
					if( csEvt.getName().equalsIgnoreCase(name) ) {
						v.removeElement(csEvt);
					}
				}
				if( v.size() == 0 ) {
					m_queues.remove(url);
					m_URLs.removeElement(url);
				}
				else {
					m_queues.put(url,v);
				}
			}
					
		}
	}

	public void run() {
		while ( m_continueFlag ) {

			try {
				m_semQ.acquire();
			} catch ( InterruptedException ie ) {
				// An interrupt stops the worker, keeping the thread's interrupt status set.
				Thread.currentThread().interrupt();
				return;
			}

            if ( m_continueFlag ) {
				Vector qItems = null;
			
				String url = null;
				//Check every server allocated
				synchronized ( m_queues ) { 
					Enumeration URLs = m_URLs.elements();
					while ( URLs.hasMoreElements() ) {
						url = (String)URLs.nextElement();
						if( url == null ) { 
							continue;
						}
						// Each pass takes the whole queue of one URL and removes that URL from the
						// round.
						qItems = (Vector)m_queues.remove(url);
						m_URLs.removeElement(url);
						
						if (qItems != null && !qItems.isEmpty()) {
							break;
						}
					}
				}

				if ((url != null) && (qItems != null) && (!qItems.isEmpty())) {
					//Don't send duplicate events
					Hashtable appTable = new Hashtable();
					Enumeration qItemsEnum = qItems.elements();
					while ( qItemsEnum.hasMoreElements() ) {
						CSHEvent qItem = (CSHEvent)qItemsEnum.nextElement();
						// Events with the same target, data and session ID in one batch are sent
						// only once.
						StringBuilder hashData = new StringBuilder(qItem.getTarget());
						hashData.append(qItem.getData());
						hashData.append(qItem.getSessionId());
						if (appTable.get(hashData.toString()) == null) {
							appTable.put(hashData.toString(), qItem);
							sendEvent(qItem,url);
						}
					}
				}
            }
		}
	}
	
	private void sendEvent(CSHEvent msg, String url) {
		SOAPSender sender = new SOAPSender(false);
		
		sender.setProcessorNamespace("http://sgd.sun.com/webservices/rpc/serverside");
		sender.setProcessorName("serverside");
		sender.setFunctionName(msg.getTarget());
		String sessionid = msg.getSessionId();
		sender.addArgument("sessionid", sessionid.getClass(), sessionid);
		String data = msg.getData();
		sender.addArgument("data", data.getClass(), data);

		int permanent = 0;

		String connectionID = msg.getConnectionId();
		// The connection is kept open only if policy allows permanent connections and the event
		// asks for one.
		if (ServerPolicy.getServerPolicy().getServerSidePermanentConnection() == 1 && (connectionID.equalsIgnoreCase("permanent"))) {
			permanent = 1;
		}

		// If the URL has been flagged bad within the lock out period then
		// do not attempt to send an event to it -just drop it
		Long badSince = m_BadURLs.get(url);
		// After a timeout, the URL is skipped for 30 minutes and its events are dropped. Other
		// failures do not lock it out.
		if ( badSince != null ) {
			if (System.currentTimeMillis() - badSince.longValue() < LOCKED_OUT) {
				return; // Event will be lost - flushed by caller
			} else {
				// Been in lock out for long enough - allow another attempt
				m_BadURLs.remove(url);
			}
		}

		HttpURLConnection sersideURL = null;
		boolean done = false;
		try {
			sersideURL = (HttpURLConnection) ( (new URL(url)).openConnection() );
			sersideURL.setConnectTimeout(STD_TIMEOUT);
			sersideURL.setReadTimeout(STD_TIMEOUT);
			sersideURL.setRequestMethod("POST");
			sersideURL.setRequestProperty("Content-Type", "text/xml");
			sersideURL.setRequestProperty("SOAPAction", QUOTED_ACTION );
			if (permanent == 0) {
				sersideURL.setRequestProperty("Connection", "close");
			}
			sersideURL.setDoOutput(true);

			OutputStream ostream = sersideURL.getOutputStream();
			OutputStreamWriter out = new OutputStreamWriter(ostream, "UTF-8");

			try {
				out.write(sender.getSOAPBody());
				out.flush();
			} finally {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			// Read the response - no processing of data required
			sersideURL.getResponseMessage();
			done = true;

			// Events are now being sent successfully to this URL
			m_BadURLs.remove(url);
		} catch (SocketTimeoutException ste) {
			// Lock out this URL for the lock out period
			m_BadURLs.put(url, System.currentTimeMillis());

			// cannot connect to serverside servlet
			// writing this to the audit log.
			LogEvent serverSideWriteFailedEvt = CSHLogPolicy.POLICY.serverSideWriteFailedEvent();
			if ( serverSideWriteFailedEvt.test() ) {
				serverSideWriteFailedEvt.log(CSHLogPolicy.POLICY.serverSideWriteFailedMessage(msg.getName(), url));
			}
		} catch ( Exception e ) {
			// cannot connect to serverside servlet
			// writing this to the audit log.
			LogEvent serverSideWriteFailedEvt = CSHLogPolicy.POLICY.serverSideWriteFailedEvent();
			if ( serverSideWriteFailedEvt.test() ) {
				serverSideWriteFailedEvt.log(CSHLogPolicy.POLICY.serverSideWriteFailedMessage(msg.getName(), url));
			}
		} finally {
			if (sersideURL != null) {
				if (done) {
					closeResponse(sersideURL);
				}
				if (!done || permanent == 0) {
					sersideURL.disconnect();
				}
			}
		}
	}

	private static void closeResponse(HttpURLConnection conn) {
		try {
			InputStream in = conn.getErrorStream();
			if (in == null) {
				in = conn.getInputStream();
			}
			in.close();
		} catch (IOException e) {
			conn.disconnect();
		}
	}
	
	public void stopService() {
		// The flag is volatile and a permit is released, so a waiting worker wakes and exits.
		m_continueFlag = false;
		m_semQ.release();
	}
}
