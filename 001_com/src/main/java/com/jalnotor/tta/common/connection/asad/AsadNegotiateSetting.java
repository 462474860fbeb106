package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.tta.common.asad.AsadList;

import java.security.KeyStore;

/**
 * A structure which describes the negotiate request parameters.  This holds
 * a set of the parameters that can be given to the server and stores in a
 * way that can be modified later.
 */
public class AsadNegotiateSetting {

	/** Name of the "Peer Name" feature. */
	public static final String peernameFeature = "Peer Name";

	/**
	 * Name of the "Peer Type" feature.  Its value can be either
	 * <code>peerTypeServer</code> or <code>peerTypeAdmin</code>.
	 */
	public static final String peerTypeFeature = "Peer Type";

	/** Specifies the server token for a peer server connection.
	 * This is given to the <code>peerTypeFeature</code> on a server to identify
	 * the type of peer connection.
	 */
	public static final String peerTypeServer = "Server";
	
	/** Specifies that the peer connection is admin tool */
	public static final String peerTypeAdmin = "AdminTool";
	
	/**
	 * The negotiate type for the request
	 */
    private int type;

    /**
     * The Protocol version used in the original marshalling of the request
     */
	private int reqProtocolVersionOfReq;

	/**
	 * Is encryption desired by the request
	 */
	private boolean reqEncrypted;

	/**
	 * Is compression desired by the requester
	 */
	private boolean reqCompressed;

	/**
	 * Should the subarray connection be used to take on secondary functions
	 */
	private boolean subarraySecondary;

	/**
	 * What is the desired transaction history of the requester.
	 */
	private int reqDesiredHistory;

	/**
	 * What is the locale of the request.
	 */
	private int reqLocale;

	/** The features list as an AsadList<Feature> */
	private AsadList reqFeatures;

	/** The description of the Software. */
	private String software;

	/** The version of the software that was marshalled up */
	private String version;

	/** The versionnumber that was marshalled up. */
	private int reqDesiredVersion;

	/** The max version supported by the client */
	private int reqMaxVersion;
	
	/** The brower in use on this client (can be null if not a browser) */
	private String browser;
	
	/** The java description of this JVM */
	private String javaDesc;

	/**
	 * The key store holding the SKID keys.
	 */
	private KeyStore skidKeyStore;

	/**
	 * The ID to authenticate as using SKID.
	 */
	private String skidId;

	/** 
	 * If true then the connection will only be privileged of the 
	 * server connection is privileged.  If the server connection
	 * is not privileged then the connection will be rejected.
	 * 
	 */
	private boolean privilegedOnly;
	
    /**
     * Create a Default set of parameters on a connection with unknown type.
     */
    public AsadNegotiateSetting() {
		// the values are not final but defaulted here to a server/middleware
    	// subarray session
    	type = 2;
		reqProtocolVersionOfReq = 1;
		reqEncrypted = false;
		reqCompressed = false;
		subarraySecondary = false;
		reqLocale = 1048;
		reqDesiredVersion = 3;
		reqMaxVersion = 3;
		reqDesiredHistory = 64;
		software = "Secure Global Desktop";
		version = "5.60.514";
		this.browser = null;
		this.javaDesc = null;
		skidKeyStore = null;
		skidId = null;
    }

    /**
     * set the negotiate type.  This takes the type that will be set.  It can
     * be either the peer type or the client type of the request.
     *
     * @param type the type of the negotiate request to send.
     */
    public final void setNegotiateType(int type) {
        this.type = type;
    }

    /**
     * Set the max version of subarray protocol supported by the requesting
     * client.
     *
     * @param desiredVersion the max version available.
     */
    public final void setMaxVersionSupported(int desiredVersion) {
        this.reqMaxVersion = desiredVersion;
    }

    /**
     * Set the desired version that the client will try to negotiate
     *
     * @param desiredVersion the desired version to use.
     */
    public final void setVersionNumber(int desiredVersion) {
        this.reqDesiredVersion = desiredVersion;
    }

    /**
     * how the protocol will be mashalled
     *
     * @param protocolVersion how it will be marshalled
     */
    public final void setProtocolVersion(int protocolVersion) {
        this.reqProtocolVersionOfReq = protocolVersion;
    }

    /**
     * will encryption be requested for the list
     *
     * @param encrypt whether encrypt or not
     */
    public final void setEncryption(boolean encrypt) {
    			this.reqEncrypted = encrypt;
    }

    /**
     * will compression be requested for the session
     *
     * @param compress whether compression will be used or not
     */
    public final void setCompression(boolean compress) {
    			this.reqCompressed = compress;
    }

    /**
     * Should the subarray connection be used as a secondary connection.
     *
     * @param useSubarraySecondary true if for use as a secondary connection.
     */
    public final void setSubarraySecondary(boolean useSubarraySecondary) {
        this.subarraySecondary = useSubarraySecondary;
    }

    /**
     * how many transactions will be stored for reversal
     *
     * @param transHist the desired number of transactions to store.
     */
    public final void setDesiredTransactionHistory(int transHist) {
    			this.reqDesiredHistory = transHist;
    }

    /**
     * the id of the requester locale
     *
     * @param locale the locale id
     */
    public final void setLocaleOfRequest(int locale) {
    			this.reqLocale = locale;
    }

    /**
     * The software identity of the marshalled request.
     *
     * @param software the software identifying string.
     */
    public final void setSoftware(String software) {
        this.software = software;
    }

	/**
	 * The version of the marshalled request.
	 *
	 * @param version the version string.
	 */
	public final void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Define the feature list as using it when performing the request.
	 *
	 * @param features the features list to marshal
	 */
	public final void setFeatureList(AsadList features) {
		this.reqFeatures = features;
	}
	
	/**
	 * Set the brower (if any) used to make the connection 
	 *
	 * @param browser the browser in use
	 */
	public final void setBrowser(String browser) {
		this.browser = browser;
	}

	/**
	 * Set the Java Description for the JVM used to make the connection 
	 *
	 * @param javaDesc the java description for the running JVM
	 */
	public final void setJavaDesc(String javaDesc) {
		this.javaDesc = javaDesc;
	}
	
	/**
	 * Sets the keystore if SKID will be used for authentication
	 * 
	 * @param keyStore the key store
	 */
	public final void setSkidKeyStore(KeyStore keyStore) {
			this.skidKeyStore = keyStore;
	}
	
	/**
	 * Sets the ID the client wants to log in as using SKID
	 */
	public final void setSkidId(String id) {
		this.skidId = id;
	}
	
	/** 
	 * If set, then the connection will only be made if the server
	 * connection is made using local privileges.  If the server
	 * connection is not privileged then the connection will not be made.
	 */
	public final void setPrivilegedOnly(boolean privilegedOnly) {
		this.privilegedOnly = privilegedOnly;
	}
	
	/** access the protocol version for this session. */
	public final int getProtocolVersion() {
		return this.reqProtocolVersionOfReq;
	}

	/** access the encryption for this session */
	public final boolean isEncrypted() {
		return this.reqEncrypted;
	}

	/** access compression for this session */
	public final boolean isCompressed() {
		return this.reqCompressed;
	}
	
	/** access whether the subarray connection will take on secondary functions */
	public final boolean isSubarraySecondary() {
		return this.subarraySecondary;
	}

	/** access the locale for this session */
	public final int getLocaleOfRequest() {
		return this.reqLocale;
	}

	/** access the type for this session */
	public final int getNegotiateType() {
		return this.type;
	}

	/** access the maxversion for this session */
	public final int getMaxVersionSupported() {
		return this.reqMaxVersion;
	}

	/** access the version number for this session */
	public final int getVersionNumber() {
		return this.reqDesiredVersion;

	}	/** access the desired transaction history for this session */
	public final int getDesiredTransactionHistory() {
		return this.reqDesiredHistory;
	}

	/** access the software for this session */
	public final String getSoftware() {
		return this.software;
	}

	/** access the version of this session */
	public final String getVersion() {
		return this.version;
	}

	/** access the features list for this session */
	public AsadList getFeatureList() {
		return this.reqFeatures;
	}

	/** get the browser (if any) used to connect */
	public final String getBrowser() {
		return this.browser;
	}

	/** access the java desc for the client JRE */
	public final String getJavaDesc() {
		return this.javaDesc;
	}

	/** get the key data */
	public final KeyStore getSkidKeyStore() {
		return this.skidKeyStore;
	}
	
	/** get the id name to log in with */
	public final String getSkidId() {
		return this.skidId;
	}
	
	/** access the privilegedonly flag */
	public final boolean getPrivilegedOnly() {
		return this.privilegedOnly;
	}

}
