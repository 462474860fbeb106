package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.tta.common.asad.AsadActor;
import com.jalnotor.tta.common.asad.AsadCredentials;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.connection.ConnectionAuthException;
import com.jalnotor.tta.common.connection.raw.INegotiate;
import com.jalnotor.tta.common.connection.raw.RawClientConnect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client connection of the asad:// naming provider to a server's ASAD port: it connects,
 * negotiates (and authenticates by SKID when the setting holds a key store), then logs in the
 * principals of the context and submits requests as them. It does not reconnect by itself; the
 * ConnectionTable that owns it does.
 */
public class AsadPeerConnection extends SynchronousAsadMessageSubmit {

	/**
	 * Connects to a server on this machine with the default negotiate setting.
	 *
	 * @param negotiateTimeout milliseconds to wait for the negotiation, 0 or less for no limit
	 */
	public AsadPeerConnection(int port, int negotiateTimeout) throws IOException {
		this(port, null, null, new AsadNegotiateSetting(), negotiateTimeout);
	}

	/**
	 * @param host the server, or null for this machine
	 * @param localAddress the local address to bind, or null for any
	 * @param negotiateTimeout milliseconds to wait for the connection and the negotiation, 0 or
	 *        less for no limit
	 */
	public AsadPeerConnection(int port, String host, InetAddress localAddress,
			AsadNegotiateSetting setting, int negotiateTimeout) throws IOException {
		int timeout = Math.max(negotiateTimeout, 0);
		Socket socket = new Socket();
		try {
			bindLocalPort(socket, localAddress);
			InetAddress server = (host == null) ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
			socket.connect(new InetSocketAddress(server, port), timeout);
			socket.setSoTimeout(timeout);
			INegotiate negotiator = AsadMessageConnect.getNegociateIssuer(setting);
			negotiator.negotiate(socket.getInputStream(), socket.getOutputStream(), socket);
			socket.setSoTimeout(0);
			RawClientConnect raw = new RawClientConnect(socket);
			raw.setNegotiateContext(negotiator.getContext());
			initialize(raw);
		} catch (IllegalAccessException e) {
			socket.close();
			throw new IOException("ASAD negotiation gave no context", e);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	/**
	 * Binds the highest free system port (1023 down to 1), as RawServerAutoReconnect does: the
	 * server treats a connection from a system port of its own host as privileged, and only a
	 * privileged user can bind one. Otherwise any free port is used.
	 */
	private static void bindLocalPort(Socket socket, InetAddress localAddress) throws IOException {
		for (int port = 1023; port > 0; port--) {
			try {
				socket.bind(new InetSocketAddress(localAddress, port));
				return;
			} catch (IOException e) {
				// in use, or not allowed: try the next
			}
		}
		socket.bind(new InetSocketAddress(localAddress, 0));
	}

	/** True when the negotiation made the whole connection privileged. */
	public boolean isPrivileged() {
		return getAsadNegotiateContext().getConnectionInfo().getWholeConnectionIsPrivileged();
	}

	/**
	 * Logs in each subject with its credential, a password or an AsadCredentials, and from then on
	 * submits as all of them.
	 *
	 * @return the response to the last login
	 */
	public XAsadMessage login(String[] subjects, Object[] credentials)
			throws IOException, ConnectionAuthException {
		XAsadMessage response = null;
		AsadList actors = new AsadList(AsadActor.class);
		for (int i = 0; i < subjects.length; i++) {
			Object credential = (i < credentials.length) ? credentials[i] : null;
			if (credential instanceof AsadCredentials) {
				response = login(subjects[i], (AsadCredentials) credential);
			} else {
				response = login(subjects[i], passwordOf(credential));
			}
			actors.add(authentifyingActor.elementAt(0));
		}
		synchronized (this) {
			authentifyingActor = actors;
		}
		return response;
	}

	/**
	 * Logs out the actors of the connection.
	 *
	 * @param transactionId the transaction id to use, or null for the next one
	 */
	public void logout(String[] subjects, Object[] credentials, Integer transactionId)
			throws IOException, ConnectionAuthException {
		XAsadMessage response = submit(buildLogoutRequest("", 3), authentifyingActor, transactionId);
		synchronized (this) {
			authentifyingActor = null;
			currentActorId = 0;
			currentFQName = null;
		}
		if (response.hasFailed()) {
			throw new AsadAuthException(response.errorcode(), null, response.extended_errors());
		}
	}

	/**
	 * Submits a request as the logged-in actors, logging in the subjects first when nobody is.
	 *
	 * @param transactionId the transaction id to use, or null for the next one
	 */
	public XAsadMessage submit(XAsadMessage msg, String[] subjects, Object[] credentials, Integer transactionId)
			throws IOException, ConnectionAuthException {
		if (authentifyingActor == null && subjects != null && credentials != null) {
			login(subjects, credentials);
		}
		return submit(msg, authentifyingActor, transactionId);
	}

	private static String passwordOf(Object credential) {
		if (credential == null) return "";
		if (credential instanceof char[]) return new String((char[]) credential);
		if (credential instanceof byte[]) return new String((byte[]) credential, java.nio.charset.StandardCharsets.UTF_8);
		return credential.toString();
	}
}
