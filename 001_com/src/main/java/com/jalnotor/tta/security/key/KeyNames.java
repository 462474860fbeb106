package com.jalnotor.tta.security.key;

/**
 * KeyNames is an interface used to provide a list of names which are used within the server for dealing with keystores.
 */
public interface KeyNames
{
	/** Default Key Alias. */
	String PEER_KEY					= "tta.server.peer";
	
	/** Default Local Peer Key Alias. */
	String LOCAL_PEER_KEY					= "tta.server.localpeer";
	
	/** Sub Peer Key Alias. */
	String SUB_PEER_KEY				= "tta.server.peer.sub";

	/** X509 Certificate Name for X509 encoded Peer Certificate. */
	String X509_CERT_PEER				= "scottaservicecertx509peer";

	/** X509 Certificate Name for X509 encoded Peer Certificate Chain. */
	String X509_CERT_CHAIN_PEER			= "scottaservicecertx509chainpeer";
	
	/** PKCS8 RSA Private key. */
	String PKCS8_RSA_PRIVATE_KEY		= "scottaservicecertprivatekey";

	/** Name of the temporary CA. */
	String TEMP_CA_NAME					= "Temp CA";
	
}
