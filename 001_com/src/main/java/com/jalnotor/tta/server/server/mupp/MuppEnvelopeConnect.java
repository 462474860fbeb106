package com.jalnotor.tta.server.server.mupp;

import com.jalnotor.tta.common.connection.mupp.MuppMessageConnect;
import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.server.server.EnvelopeConnect;

/**
 * Envelope connection reading MUPP messages from a raw client connection.
 *
 */

public class MuppEnvelopeConnect extends EnvelopeConnect {

	public MuppEnvelopeConnect(RawClientConnect connect) {
		super(new MuppMessageConnect(connect));
	}
	
	/**
	 * There is no support currently in MUPP for application-initiated throttling.
	 */
	
	@Override
	public void negotiate(boolean toThrottle) {
	}
}
