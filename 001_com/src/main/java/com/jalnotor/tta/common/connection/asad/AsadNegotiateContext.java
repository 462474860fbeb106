package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.asad.AsadNegotiateParamRequest;
import com.jalnotor.tta.common.asad.AsadNegotiateParamResponse;
import com.jalnotor.tta.common.connection.IConnectionInformation;

import java.net.Socket;

public class AsadNegotiateContext implements IAsadNegotiateContext {

	/**
	 * Store the negotiate request and response messages.
	 */
	protected IAsadNegotiateRequestContext requestContext;
	protected IAsadNegotiateResponseContext responseContext;

	/**
	 * Store whether encryption was attempted (as indicated by both parties in
	 * the negotiate messages. This encryption may yet not have been verified.
	 */
	protected boolean isEncrypted;

	/**
	 * Stores the connected socket.
	 */
	protected Socket socket;

	/** The connection Information resulting from the connect. */
	private volatile AsadConnectionInformation connectionInfo;

	/**
	 * Marshalling of Negotiate Request and Responses.
	 * Marshal the negotiate request and response messages appropriately
	 * for use. Note that the args should be copies.
	 *
	 * @param requesParam the negotiate request
	 * @param responseParam the negotiate response
	 * @param encrypt true if encryption is booked for
	 * @param socket the connected socket
	 */
	public AsadNegotiateContext(AsadNegotiateParamRequest requesParam,
			AsadNegotiateParamResponse responseParam, boolean encrypt, Socket socket) {
		this.requestContext = new AsadNegotiateRequestContext(requesParam);
		this.responseContext = new AsadNegotiateResponseContext(responseParam);
		this.isEncrypted = encrypt;
		this.socket = socket;
	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	public IConnectionInformation getConnectionInfo() {
		// allow for lazy initialisation.
		if (connectionInfo == null) {
			synchronized (this) {
				if (connectionInfo == null) {
					connectionInfo = new AsadConnectionInformation(this.requestContext, this.responseContext, this.isEncrypted, this.socket);
				}
			}
		}
		return connectionInfo;
	}

	public AsadFeatureList getRequestFeaturelist() {
		return requestContext.getFeatureList();
	}

	public AsadFeatureList getResponseFeaturelist() {
		return responseContext.getFeatureList();
	}

	public final IAsadNegotiateRequestContext getNegotiateRequestContext() {
		return requestContext;
	}

	public final IAsadNegotiateResponseContext getNegotiateResponseContext() {
		return responseContext;
	}

	/**
	 * Simple class which implements the IAsadNegotiateRequestContext simply
	 * based on an ASAD AsadNegotiateParamRequest structure.
	 *
	 */
	private static class AsadNegotiateRequestContext implements IAsadNegotiateRequestContext {

		/**
		 * The stored asad negotiate parameter block when the request context
		 * is created.
		 */
		private AsadNegotiateParamRequest param;

		/**
		 * Create a new context based upon the request parameter block
		 * passed in.
		 *
		 * @param param the parameter block passed in
		 */
		AsadNegotiateRequestContext(
				AsadNegotiateParamRequest param) {
			if (param == null)
				throw new NullPointerException("AsadNegotiateParamRequest null in AsadNegotiateRequestContext");
			this.param = param;
		}

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateRequestContext#getNegotiateType()
		 */
		public final int getNegotiateType() { return this.param.type(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateRequestContext#getMaxVersionSupported()
		 */
		public final int getMaxVersionSupported() { return this.param.max_version_supported(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateRequestContext#getVersionNumber()
		 */
		public final int getVersionNumber() { return this.param.versionnumber(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateRequestContext#getDesiredTransactionHistory()
		 */
		public final int getDesiredTransactionHistory() { return this.param.max_transaction_history(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateRequestContext#getSoftware()
		 */
		public final String getSoftware() { return this.param.software().toString(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateRequestContext#getVersion()
		 */
		public final String getVersion() { return this.param.version().toString(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateRequestContext#getVersionAsNumber()
		 */
		public final int getVersionAsNumber() {
			return AsadMessageConnect.versionStringToNumber(this.param.version().toString());
		}

		/** see com.jalnotor.tta.common.connection.asad.IAsadNegotiateRequestContext#getFeatureList() */
		public AsadFeatureList getFeatureList() {
			return this.param.features();
		}

	}

	/**
	 * Class which implements the IAsadNegotiateResponseContext simply and
	 * with no special exceptions, it just relates to the ASAD layer.
	 */
	private static class AsadNegotiateResponseContext implements IAsadNegotiateResponseContext {

		/**
		 * The AsadNegotiateParamResponse which was created from the initial
		 * block passed in.
		 */
		private AsadNegotiateParamResponse param;

		/**
		 * Creates a new Response Context
		 * @param param the response parameter block
		 */
		AsadNegotiateResponseContext(AsadNegotiateParamResponse param) {
			if (param == null)
				throw new NullPointerException("AsadNegotiateParamResponse null in AsadNegotiateResponseContext");
			this.param = param;
		}

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext#getNegotiateType()
		 */
		public final int getNegotiateType() { return this.param.type(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext#getProtocolVersion()
		 */
		public final int getProtocolVersion() { return this.param.versiontouse(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext#getMaxTransactionHistory()
		 */
		public final int getMaxTransactionHistory() { return this.param.max_transaction_history(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext#getServerTFNPrefix()
		 */
		public final String getServerTFNPrefix() { return this.param.servertfnprefix().toString(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext#getServerSoftware()
		 */
		public final String getServerSoftware() { return this.param.software().toString(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext#getServerVersion()
		 */
		public final String getServerVersion() { return this.param.version().toString(); }

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext#getServerVersionAsNumber()
		 */
		public final int getServerVersionAsNumber() {
			return AsadMessageConnect.versionStringToNumber(this.param.version().toString());
		}

		/**
		 * @see com.jalnotor.tta.common.connection.asad.IAsadNegotiateResponseContext#getFeatureList()
		 */
		public final AsadFeatureList getFeatureList() { return this.param.features(); }

	}
}
