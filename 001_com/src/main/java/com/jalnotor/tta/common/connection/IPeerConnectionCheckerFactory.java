package com.jalnotor.tta.common.connection;

/**
 * Define the Factory class used to obtain an implementation of
 * the PeerConnectionChecker interface.
 */
public interface IPeerConnectionCheckerFactory
{

	/**
	 * Gets the implementation of the PeerConnectionChecker interface to use
	 * for this peer connection
	 *
	 * @return IPeerConnectionChecker checker
	 */
	public IPeerConnectionChecker getPeerConnectionChecker(String inPeername);
	
}
