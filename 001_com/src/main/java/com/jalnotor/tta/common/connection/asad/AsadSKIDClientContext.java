package com.jalnotor.tta.common.connection.asad;

import com.jalnotor.cid.security.skid.SKIDAuthenticator;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadCommand;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadLoginParamRequest;
import com.jalnotor.tta.common.asad.AsadLoginParamResponse;
import com.jalnotor.tta.common.asad.AsadName;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * The client's side of SKID mutual authentication on a new connection, the counterpart of the
 * server's AsadSKIDServerContext. Both are login requests with credential type 4: the first
 * (error code 40) carries this side's random number, the server answers with its random number
 * and its MAC, and the second (error code 0) carries this side's MAC.
 */
public class AsadSKIDClientContext extends SKIDAuthenticator {
	/** Login credential type of a SKID exchange. */
	private static final int SKID_CREDENTIAL = 4;

	/** Error code that marks the first step of the exchange. */
	private static final int SKID_CHALLENGE = 40;

	private final String alicesID;

	private String bobsID;

	/**
	 * @param password the SKID key shared with the server
	 * @param id the key's ID, which names this side
	 */
	public AsadSKIDClientContext(Key password, String id)
		throws InvalidKeyException, NoSuchAlgorithmException {
		super(password);
		this.alicesID = id;
	}

	/** The login request that opens the exchange with this side's random number. */
	public XAsadMessage getFirstRequest(AsadNegotiateSetting setting, int tid) {
		return request(setting, tid, SKID_CHALLENGE, r);
	}

	/**
	 * Checks the server's MAC in its answer to the first request and returns the request that
	 * proves this side.
	 *
	 * @throws IOException when the answer is not a SKID challenge or the server's MAC is wrong
	 */
	public XAsadMessage getSecondRequest(AsadNegotiateSetting setting, int tid, XAsadMessage response)
		throws IOException {
		if (!response.isValid() || response.errorcode() != SKID_CHALLENGE) {
			throw new IOException("SKID challenge refused: " + response.errorcode());
		}
		AsadLoginParamResponse param = new AsadLoginParamResponse(response.param().copy());
		Enumeration names = param.names().enumerator();
		byte[] info = param.extra_credentials_info().toByteArray();
		if (!param.isValid() || !names.hasMoreElements() || info.length <= RAND_LENGTH) {
			throw new IOException("Malformed SKID challenge");
		}
		bobsID = ((AsadName) names.nextElement()).toUTF8String();
		byte[] bobsR = Arrays.copyOfRange(info, 0, RAND_LENGTH);
		byte[] bobsMAC = Arrays.copyOfRange(info, RAND_LENGTH, info.length);
		if (!Arrays.equals(bobsMAC, bobsSKIDMAC(r, bobsR, bobsID))) {
			throw new IOException("Server failed SKID authentication as " + bobsID);
		}
		return request(setting, tid, 0, alicesSKIDMAC(bobsR, alicesID));
	}

	/** True when the server accepted this side's MAC. */
	public boolean checkFinalResponse(AsadNegotiateSetting setting, XAsadMessage response) {
		return response.isValid() && response.errorcode() == 0;
	}

	/** The server's ID, known once its MAC checked out. */
	public String getBobsID() {
		return bobsID;
	}

	private XAsadMessage request(AsadNegotiateSetting setting, int tid, int errorcode, byte[] credential) {
		XAsadMessage msg = new XAsadMessage();
		msg.protocol_version(setting.getProtocolVersion());
		msg.flag_response_expected((byte) 1);
		msg.transactionid(tid);
		msg.errorcode(errorcode);
		msg.locale(setting.getLocaleOfRequest());
		AsadCommand command = new AsadCommand();
		command.command(1);
		msg.command(command);
		msg.actors_length(0);

		AsadLoginParamRequest param = new AsadLoginParamRequest();
		param.credential_type(SKID_CREDENTIAL);
		param.basename(new AsadName(alicesID));
		param.credential_value(new AsadBinary(credential));
		param.disambiguation(new AsadList(new AsadAttribute()));
		param.disambiguation_length(0);
		msg.param_length(param.howBig());
		msg.param(param);
		return msg;
	}
}
