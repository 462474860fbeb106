package com.jalnotor.tta.server.server;

/**
 * Defines to access of an virtual envelope connection.  A virtual envelope
 * connection is an artificial connection need by the protocol where a resource
 * must be available before any treatment can be done. Virtual connections depend
 * on real connections.
 */
public interface IEnvelopeVirtualConnectOwner extends IEnvelopeConnectOwner {

    /**
     * The owner of the real connection to which a virtual connection belongs to.
     * @return the owner of the real connection to which a virtual connection belongs to
     */
    public IEnvelopeConnectOwner getOwner();
    
	/**
	 * Unconditionally close an artificially created connection.
	 */
	public void closeVirtual();
}
