/*
 * Opens josi URLs as a socket to the URL's host and port, wrapped in SSL when the system property
 * lorranix.config.security.peerssl.enabled is "1". connect runs the SKID exchange first, then
 * sends magic, version and the URL's path, and reads back the same magic and version plus a block
 * of "name: value" headers. getInputStream connects on demand and returns the rest of the stream,
 * from which getContent reads one serialized object.
 */
package com.jalnotor.tta.common.connection.josi;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.security.skid.AuthenticationException;
import com.jalnotor.cid.security.skid.SKIDClient;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.connection.NegotiateSkidServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;

class Connection extends URLConnection {

	Socket socket;
	InputStream input;
	Object content;
	Dictionary headers = new Hashtable();
	Vector allHeaders = new Vector();

	public Connection(URL url) {
		super(url);
	}

	/**
	 * Make sure that the connection is up and running
	 */
	public synchronized void connect() throws IOException {
		if (connected) {
			return;
		}
		String dnsName = url.getHost();
		int port = url.getPort();

		try {
			boolean secure = "1".equals(System.getProperty("lorranix.config.security.peerssl.enabled"));
			if(secure) {
				SSLSocket s = null;
				Socket plain = new Socket(dnsName, port);
				try {
					// If wrapping throws or returns null, the plain socket is closed here before
					// the error propagates.
					s = BasicServerPolicy.getBasicServerPolicy().getPeerSSLClientSocket(plain, dnsName, port, true);
				} finally {
					if (s == null) {
						plain.close();
					}
				}
				if (s == null) {
					throw new IOException("Failed to get Peer SSLSocket.");
				}		
				s.startHandshake();
				socket = s;
			} else {
				socket = new Socket(dnsName, port);
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
		try {
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		input = new BufferedInputStream(socket.getInputStream());

		try {
			// Authentication runs on the raw streams before the request lines; a failed exchange
			// becomes an IOException.
			negotiateSkid(input, out);
		} catch (AuthenticationException e) {
			throw new IOException("Failed to authenticate SKID");
		}

		PrintWriter output = new PrintWriter(out, false);
		String magic = "JOSI2";
		String version = "0";
		output.println(magic);
		output.println(version);
		output.println(url.getFile());
		output.flush();

		DataInput in = new DataInputStream(input);
		String m;
		if (!magic.equals(m = in.readLine())) {
			throw new ProtocolException("Bad magic/version: " + m);
		}
		String v;
		if (!version.equals(v = in.readLine())) {
			throw new ProtocolException("Bad ID: " + v);
		}
		// Lines up to the first empty one are headers split at the first colon, with the name
		// trimmed and lower-cased: "Status: 0:ok" is stored as status -> 0:ok. A repeated name
		// keeps its last value in headers but is listed again in allHeaders.
		String key;
		for (key = in.readLine();
			key != null && key.length() > 0;
			key = in.readLine()) {
			int i = key.indexOf(':');
			if (i < 0) {
				throw new ProtocolException("Bad header: " + key);
			}
			String k = key.substring(0, i).trim().toLowerCase();
			String val = key.substring(i + 1).trim();
			headers.put(k, val);
			allHeaders.addElement(k);
		}
		// A null line means the stream ended before the blank line that closes the headers.
		if (key == null) {
			throw new EOFException();
		}
		// check the headers
		String status = getHeaderField("status");
		// A missing status header is accepted; a present one must start with "0:", otherwise its
		// text becomes the exception message.
		if (status != null && !status.startsWith("0:")) {
			throw new IOException(status);
		}

		connected = true;
		} finally {
			if (!connected) {
				input = null;
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	public synchronized InputStream getInputStream() throws IOException {
		if (input == null) {
			connect();
		}
		return input;
	}


	public synchronized Object getContent() throws IOException {
		if (content == null) {
			try {
				content = new ObjectInputStream(getInputStream()).readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException("Class not found");
			}
		}
		return content;
	}

	/**
	 * Names match exactly, so callers must pass the lower-case form stored by connect.
	 */
	public String getHeaderField(String name) {
		if (name == null) {
			return null;
		}
		return (String) headers.get(name);
	}
	public String getHeaderFieldKey(int i) {
		if (i >= 0 && allHeaders.size() > i) {
			return (String) allHeaders.elementAt(i);
		} else {
			return null;
		}
	}
	public String getHeaderField(int i) {
		return getHeaderField(getHeaderFieldKey(i));
	}

	/**
	 * Credentials are requested for this host and port under protocol "JOSI"; the password must be
	 * non-empty Base64 text of the key. Key or algorithm errors become AuthenticationException.
	 */
	void negotiateSkid(InputStream in, OutputStream out)
		throws AuthenticationException {

		PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(
				url.getHost(),  null, url.getPort(), "JOSI", null, null);

		if (pa == null) {
			throw new AuthenticationException("Failed to obtained credentials needed to authenticate JOSI connection");
		}
		char[] str = pa.getPassword();
		String key = new String(str);
        if(key.length() == 0) {
			throw new AuthenticationException("Failed to get JOSI key " + pa.getUserName());
        }

        PrintWriter output = new PrintWriter(out, false);
        String magic = "JOSI2";
        output.println(magic);
        output.flush();  // Flush the stream.
        byte[]rawkey = Base64.decode(key);
		try {
	        SecretKeySpec skeySpec = new SecretKeySpec(rawkey, "skid");
	        SKIDClient skidClient = new SKIDClient(skeySpec);
			skidClient.authenticate(new NegotiateSkidServer(in,out,
	        		skidClient.getMACLength(), skidClient.getRandLength()), pa.getUserName());
	    } catch(InvalidKeyException e) {
			throw new AuthenticationException("Invalid Key");
	    } catch(NoSuchAlgorithmException e) {
			throw new AuthenticationException("Invalid Algorithm");
	    }
	}
}
