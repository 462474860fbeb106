/*
 * Runs the SKID login between AsadSKIDClientContext and AsadSKIDServerContext over serialized
 * messages. The client's first request draws an answer with error code 40, and the client's second
 * request, built from that answer, completes the login. Each side then checks the other. Further
 * tests show each side refusing when the keys differ, and DefaultAsadEncryption encrypting a param
 * that decrypts back to the plain bytes under the same key.
 */
package com.jalnotor.tta.common.connection.asad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.asad.AsadLoginParamRequest;
import com.jalnotor.tta.common.asad.AsadLookupParamRequest;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.server.server.asad.AsadSKIDServerContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * SKID mutual authentication between the client context and the server's AsadSKIDServerContext,
 * and the encryption of message params.
 */
public class AsadSecurityTest {
	/**
	 * One identity string serves both sides, and each side reports it back as the peer's ID after
	 * a successful login.
	 */
	private static final String ID = "tta.server.peer";

	private static Key key(String secret) {
		// The secret's UTF-8 bytes become an HmacSHA1 key; client and server are built from the
		// same secret wherever a test expects success.
		return new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1");
	}

	private static XAsadMessage wire(XAsadMessage msg) {
		// Unlike the protocol test's helper, this reparse does not assert validity.
		return new XAsadMessage(new TvPacket(msg.getBytes()));
	}

	/** The server's answer, as AsadCalcTask.login makes it from the request. */
	private static XAsadMessage answer(AsadSKIDServerContext server, XAsadMessage request) {
		// Only the command and transaction id are copied here; the server context fills in the
		// rest of the answer from the request and its login param.
		XAsadMessage response = new XAsadMessage();
		response.command(request.command());
		response.transactionid(request.transactionid());
		server.getResponse(request, new AsadLoginParamRequest(request.param().copy()), response);
		return wire(response);
	}

	@Test
	public void skidAuthenticatesBothSides() throws Exception {
		// The same setting object is passed to every client call of one login.
		AsadNegotiateSetting setting = new AsadNegotiateSetting();
		AsadSKIDClientContext client = new AsadSKIDClientContext(key("shared"), ID);
		AsadSKIDServerContext server = new AsadSKIDServerContext(key("shared"), ID);

		// The first answer carries error code 40 and is the input the client needs to build its
		// second request.
		XAsadMessage challenge = answer(server, wire(client.getFirstRequest(setting, 1)));
		assertEquals(40, challenge.errorcode());
		XAsadMessage done = answer(server, wire(client.getSecondRequest(setting, 2, challenge)));

		// Success is checked on both sides: the server has accepted the client and learned its ID,
		// and the client accepts the server's final answer and learns its ID.
		assertTrue(server.loginSuccess());
		assertEquals(ID, server.getAlicesID());
		assertTrue(client.checkFinalResponse(setting, done));
		assertEquals(ID, client.getBobsID());
	}

	@Test
	public void skidRejectsAWrongKey() throws Exception {
		AsadNegotiateSetting setting = new AsadNegotiateSetting();
		AsadSKIDClientContext client = new AsadSKIDClientContext(key("mine"), ID);
		AsadSKIDServerContext server = new AsadSKIDServerContext(key("theirs"), ID);
		XAsadMessage challenge = answer(server, wire(client.getFirstRequest(setting, 1)));
		try {
			// With different keys, the client rejects the server's answer inside getSecondRequest
			// by throwing IOException.
			client.getSecondRequest(setting, 2, challenge);
			fail("the server's MAC must not check out under another key");
		} catch (IOException expected) {
		}

		// a client that skips the check is refused by the server with error 12
		AsadSKIDClientContext other = new AsadSKIDClientContext(key("theirs"), ID);
		AsadSKIDServerContext server2 = new AsadSKIDServerContext(key("theirs"), ID);
		XAsadMessage second = other.getSecondRequest(setting, 2, answer(server2, wire(other.getFirstRequest(setting, 1))));
		AsadLoginParamRequest forged = new AsadLoginParamRequest(second.param().copy());
		// The credential in a properly built second request is swapped for 20 zero bytes, and
		// param_length is reset to the new size so the header still matches.
		forged.credential_value(new com.jalnotor.tta.common.asad.AsadBinary(new byte[20]));
		second.param(forged);
		second.param_length(forged.howBig());
		XAsadMessage refused = answer(server2, wire(second));
		// The server answers with 12 and records no login, and the client also rejects that
		// answer.
		assertEquals(12, refused.errorcode());
		assertFalse(server2.loginSuccess());
		assertFalse(other.checkFinalResponse(setting, refused));
	}

	private static XAsadMessage encryptedLookup() {
		AsadLookupParamRequest lookup = new AsadLookupParamRequest();
		lookup.name(new AsadName(".../_ens/o=apps"));
		XAsadMessage msg = new XAsadMessage();
		msg.flag_encrypted((byte) 1);
		msg.flag_response_expected((byte) 1);
		msg.command().command(4);
		msg.param(lookup);
		msg.param_length(lookup.howBig());
		return msg;
	}

	@Test
	public void encryptedParamTravelsAndDecrypts() throws Exception {
		DefaultAsadEncryption client = new DefaultAsadEncryption(key("shared"));
		DefaultAsadEncryption server = new DefaultAsadEncryption(key("shared"));
		XAsadMessage msg = encryptedLookup();
		// The plain param bytes are kept for comparison with what is sent.
		byte[] plain = msg.param().getData();
		client.encrypt(msg);
		XAsadMessage received = wire(msg);
		assertTrue(received.isValid());
		// The sent param differs from the plain bytes; after decrypt, flag_encrypted still reads 1
		// and the lookup name reads back.
		assertFalse(Arrays.equals(plain, received.param().getData()));
		server.decrypt(received);
		assertEquals(1, received.flag_encrypted());
		assertEquals(".../_ens/o=apps", new AsadLookupParamRequest(received.param().copy()).name().toUTF8String());

		// A fresh message is built, so this case does not start from bytes that were already
		// encrypted.
		XAsadMessage tampered = encryptedLookup();
		client.encrypt(tampered);
		XAsadMessage other = wire(tampered);
		// Either outcome passes: decrypt throws, or it returns bytes that are not the plain param.
		try {
			new DefaultAsadEncryption(key("other")).decrypt(other);
			// A wrong key leaves valid padding about one time in 256; the param is then still not the plain one.
			assertFalse("another key must not decrypt the param", Arrays.equals(plain, other.param().getData()));
		} catch (IOException expected) {
		}
	}

	@Test
	public void keylessEncryptionOnlyPassesPlainMessages() throws Exception {
		XAsadMessage plain = encryptedLookup();
		plain.flag_encrypted((byte) 0);
		byte[] before = plain.param().getData();
		// The shared keyless ENCRYPTION leaves the param unchanged when the message is not marked
		// encrypted, and throws IOException when asked to decrypt one that is.
		DefaultAsadEncryption.ENCRYPTION.encrypt(plain);
		assertTrue(Arrays.equals(before, plain.param().getData()));
		try {
			DefaultAsadEncryption.ENCRYPTION.decrypt(encryptedLookup());
			fail("a message marked encrypted needs a key");
		} catch (IOException expected) {
		}
		assertNotEquals(DefaultAsadEncryption.ENCRYPTION.getName(), "");
	}
}
