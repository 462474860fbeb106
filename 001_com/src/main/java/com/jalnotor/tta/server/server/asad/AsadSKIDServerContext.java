package com.jalnotor.tta.server.server.asad;

import com.jalnotor.cid.security.skid.SKIDAuthenticator;
import com.jalnotor.tta.common.asad.AsadActor;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadLoginParamRequest;
import com.jalnotor.tta.common.asad.AsadLoginParamResponse;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A context for authenticating multiple requests, containing the
 * state communicated between them, for SKID mutual authentication
 * on one connection.
 */
public class AsadSKIDServerContext extends SKIDAuthenticator
{
	private String bobsID;

	private byte[] ra;

	private String alicesID;

	private boolean success;

	private boolean complete;

	/************************************************************************/

	/**
	 * Constructor.  Specify server's key and ID.
	 */
	public AsadSKIDServerContext(Key password, String id)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		super(password);

		this.bobsID = id;
	}

	/**
	 * Obtain the next step in the SKID protocol.  Error code 40 on the
	 * input starts the exchange; error code 0 carries the peer's MAC,
	 * which is checked against the expected one.
	 *
	 * @return true if sending reply completes SKID protocol
	 */
	public boolean getResponse(XAsadMessage input,
		AsadLoginParamRequest data,
		XAsadMessage output)
	{
		AsadLoginParamResponse reply = new AsadLoginParamResponse();
		int status = 1;

		AsadList names = new AsadList(new AsadName());

		reply.extra_credentials_info(new AsadBinary(""));
		reply.extra_credentials(4);

		if (input.errorcode() == 40)
		{
			ra = data.credential_value().toByteArray();
			alicesID = data.basename().toString();

			byte [] rb = bobsSKIDMAC(ra, r, bobsID);
			names.add(new AsadName(bobsID));

			byte [] out = new byte[ r.length + rb.length ];
			System.arraycopy(r, 0, out, 0, r.length);
			System.arraycopy(rb, 0, out, r.length, rb.length);

			reply.extra_credentials_info(new AsadBinary(out));
			reply.extra_credentials(4);

			status = 40;
		}
		else if (input.errorcode() == 0)
		{
			byte [] b = data.credential_value().toByteArray();
			byte [] neednot = alicesSKIDMAC(r, alicesID);

			names.add(new AsadName(bobsID));
			if (Arrays.equals(b, neednot))
			{
				success = true;
				status = 0;
			}
			else
			{
				success = false;
				status  = 12;
			}
			complete = true;
		}
		else
		{
			complete = true;
			success = false;
		}

		/* copy authenticated names in */
		reply.names_length(names.length());
		reply.names(names);

		/* Actor id 0 */
		AsadActor actor = new AsadActor();
		actor.id(0);
		reply.actor(actor);

		/* No disambiguation and no features */
		reply.disambiguation_length(0);
		reply.disambiguation(new AsadList(new AsadAttribute()));
		reply.has_features(0);

		output.param_length(reply.howBig());
		output.param(reply);
		output.errorcode(status);

		return complete;
	}

	/************************************************************************/

	/**
	 * Whether the peer authenticated successfully.
	 */
	public boolean loginSuccess()
	{
		return success;
	}

	/**
	 * Identifier of this server.
	 */
	public String getBobsID()
	{
		return bobsID;
	}

	public String getAlicesID()
	{
		return alicesID;
	}
}
