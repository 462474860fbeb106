package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.asadutils.AsadFeatureListUtils;
import com.jalnotor.tta.common.connection.ProxyConnectionInformation;

import java.net.Socket;
import java.util.Hashtable;

/**
 * Connection information decribing an ASAD connection.  This contains
 * more details about the connection than a socket connection, taken from
 * the negotiate request.
 */
public class AsadConnectionInformation extends ProxyConnectionInformation {
	/**
	 * An Asad context as passed back by the client relating to the
	 * successful negotiate.
	 */
	protected IAsadNegotiateRequestContext requestContext;

	/**
	 * The featurelist as recieved on the initial negotiate request.
	 */
	protected AsadFeatureList requestFeatureList;

	/**
	 * The server ID name if the connection was authenticated against the use
	 * of an SKID.
	 */
	protected String SKIDId;

	/**
	 * Stores the important elements of the asad negotiate response and request
	 * messages.
	 *
	 * @param requestContext an asad negotiate request context
	 * @param responseContext an asad negotiate response context
	 * @param encrypted from the context whether encryption in use or not
	 * @param socket the connected socket
	 */
	public AsadConnectionInformation(
		IAsadNegotiateRequestContext requestContext,
		IAsadNegotiateResponseContext responseContext,
		boolean encrypted,
		Socket socket) {
		this (requestContext, responseContext, encrypted, socket, null);
	}

	/**
	 * Stores the important elements of the asad negotiate response and request
	 * messages.
	 *
	 * @param requestContext an asad negotiate request context
	 * @param responseContext an asad negotiate response context
	 * @param encrypted from the context whether encryption in use or not
	 * @param socket the connected socket
	 * @param logId the text to be used to identify the connection in logs.
	 */
	public AsadConnectionInformation(
		IAsadNegotiateRequestContext requestContext,
		IAsadNegotiateResponseContext responseContext,
		boolean encrypted,
		Socket socket,
		String logId) {

		super(socket, logId);

		String proxiedClientIp;
		boolean sslused;

		this.requestContext = requestContext;
		this.requestFeatureList = requestContext.getFeatureList();

		Hashtable tab = AsadFeatureListUtils.findInFeatureList(this.requestFeatureList, NEGFEATURE_STRING);
		proxiedClientIp = (String)tab.get("proxiedClientIP");

		sslused = false;
		if (tab.get("sslused") != null) {
			sslused = tab.get("sslused").equals("true");
		}

		// apply the client supplied proxy details to this connection.
		manipulateClientSuppliedInfo(proxiedClientIp, sslused, encrypted);
	}

	/**
	 * Determines if the client is a peer connecting to this server or
	 * whether it is an incoming client request.  This is determined by the
	 * negotiate type of the request: type 2 is a peer connection, any other
	 * type a client connection.
	 *
	 * @return true if the connection client is a peer rather than a client
	 */
	public boolean isPeerConnection() {
		switch(requestContext.getNegotiateType()) {
			case 2:
				return true;
			default:
				return false;
		}
	}

	/*
	 * will the whole connectiond be processed with local privileges.
	 *
	 * @return true if the whole connection will be processed as if interactive.
	 */
	public boolean getWholeConnectionIsPrivileged() {
		boolean privileged = super.getWholeConnectionIsPrivileged();

		if (privileged)
			return privileged;

		return (SKIDId != null);
	}

	/** Sets the ID the connection was authenticated as using SKID. */
	public void setSKIDId(String skidId) {
		SKIDId = skidId;
	}
}
