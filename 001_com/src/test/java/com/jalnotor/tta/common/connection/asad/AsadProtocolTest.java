/*
 * Round-trips ASAD requests and responses through their byte form. Each test fills a param struct,
 * wraps it in an XAsadMessage with request(), and serializes and reparses it with wire(). It then
 * reads the param back, answers with response() and reparses that answer as well. The helpers fix
 * the shared header fields, such as transaction id 77 and one actor with id 10, so later asserts
 * can check them after the round trip. Other tests cover the param BetterAsadMessage gives per
 * command and protocol version, error responses, unknown commands, malformed bytes and value
 * conversions.
 */
package com.jalnotor.tta.common.connection.asad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.cid.genstruct.AliasNotSetException;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.asad.AsadActor;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadCommand;
import com.jalnotor.tta.common.asad.AsadCreateParamRequest;
import com.jalnotor.tta.common.asad.AsadCreateParamResponse;
import com.jalnotor.tta.common.asad.AsadDeleteParamRequest;
import com.jalnotor.tta.common.asad.AsadDeleteParamResponse;
import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadLoginParamRequest;
import com.jalnotor.tta.common.asad.AsadLoginParamResponse;
import com.jalnotor.tta.common.asad.AsadLookupParamRequest;
import com.jalnotor.tta.common.asad.AsadLookupParamResponse;
import com.jalnotor.tta.common.asad.AsadModifyParamRequest;
import com.jalnotor.tta.common.asad.AsadModifyParamResponse;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.asad.AsadNegotiateParamRequest;
import com.jalnotor.tta.common.asad.AsadNegotiateParamResponse;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.asad.AsadObjectHeader;
import com.jalnotor.tta.common.asad.AsadRenameParamRequest;
import com.jalnotor.tta.common.asad.AsadRenameParamResponse;
import com.jalnotor.tta.common.asad.AsadSearchParamRequest;
import com.jalnotor.tta.common.asad.AsadSearchParamRequest_V2;
import com.jalnotor.tta.common.asad.AsadSearchParamResponse;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asad.BetterAsadMessage;

import java.util.Enumeration;

import org.junit.Test;

/**
 * Requests built the way the asad:// provider builds them travel as bytes, are read back the way
 * the server's ASAD handlers read them, and their responses travel back to the client.
 */
public class AsadProtocolTest {

	/** A request as AbstractAsadContext.getAsadMessageRequest and submit build it. */
	private static XAsadMessage request(int command, int protocolVersion, TvPacket param) {
		// Builds a request header with both the response-expected and reliable-delivery flags on,
		// transaction id 77 and a single actor with id 10, which the lookup test later reads back.
		XAsadMessage msg = new XAsadMessage();
		msg.protocol_version(protocolVersion);
		msg.flag_response_expected((byte) 1);
		msg.flag_reliable_delivery((byte) 1);
		msg.transactionid(77);
		msg.locale(1033);
		msg.command().command(command);
		AsadList actors = new AsadList(AsadActor.class);
		AsadActor actor = new AsadActor();
		actor.id(10);
		actors.add(actor);
		msg.actors(actors);
		// Count fields are set by hand next to the lists they describe; a count larger than its
		// list makes the parsed message invalid, as malformedMessagesAreNotValid shows with
		// actors_length 5.
		msg.actors_length(actors.length());
		msg.param(param);
		// param_length comes from the param's own howBig size, so the header and the param bytes
		// agree.
		msg.param_length(param.howBig());
		return msg;
	}

	/** A response as AsadCalcTask.responseFromRequest and its handlers build it. */
	private static XAsadMessage response(XAsadMessage msg, TvPacket param) {
		// Copies the protocol version, delivery flag, command, transaction id and actors from the
		// request, so the reply carries the same id; flag_response_expected is not set here, and
		// some tests clear it themselves.
		XAsadMessage response = new XAsadMessage();
		response.protocol_version(msg.protocol_version());
		response.flag_reliable_delivery(msg.flag_reliable_delivery());
		response.command(msg.command());
		response.transactionid(msg.transactionid());
		response.actors(msg.actors());
		response.actors_length(msg.actors_length());
		response.param_length(param.howBig());
		response.param(param);
		return response;
	}

	/** The bytes of a message read back as AsadMessageConnect.read does. */
	private static XAsadMessage wire(XAsadMessage msg) {
		// Fails the test unless the serialized byte count equals the length the message reports.
		byte[] bytes = msg.getBytes();
		assertEquals(msg.getLength(), bytes.length);
		// Parses a fresh message from those bytes, so every later assert reads only what survived
		// serialization.
		XAsadMessage read = new XAsadMessage(new TvPacket(bytes));
		assertTrue(read.isValid());
		return read;
	}

	private static AsadObject object(String name, String attribute, String value) {
		// Builds an object with a header name, type atom 1002 and one attribute holding one value
		// of syntax atom 1; both counts are set to 1 by hand to match.
		AsadObject obj = new AsadObject();
		AsadObjectHeader header = new AsadObjectHeader();
		header.name(new AsadName(name));
		header.typeatom(1002);
		obj.header(header);
		AsadAttribute attr = new AsadAttribute();
		attr.name(new AsadString(attribute));
		AsadValue v = new AsadValue();
		v.syntaxatom(1);
		v.value(new AsadString(value));
		attr.values().add(v);
		attr.values_length(1);
		obj.attributes().add(attr);
		obj.attributes_length(1);
		return obj;
	}

	private static String firstValue(AsadObject obj) {
		// Joins the first attribute's name and its first value with '='; for object("cn=Calc",
		// "cn", "Calc") that gives "cn=Calc", the same text as the header name.
		AsadAttribute attr = (AsadAttribute) obj.attributes().elementAt(0);
		return attr.name().toUTF8String() + "=" + ((AsadValue) attr.values().elementAt(0)).value().toUTF8String();
	}

	@Test
	public void negotiate() {
		AsadNegotiateParamRequest params = new AsadNegotiateParamRequest();
		AsadList features = new AsadList(AsadFeature.class);
		// The single feature browser/sun.plugin comes back at the feature assert joined as
		// browser=sun.plugin.
		XAsadMessage.addFeature(features, "browser", "sun.plugin");
		AsadFeatureList list = new AsadFeatureList();
		list.items(features);
		list.items_length(features.length());
		params.features(list);
		params.type(2);
		params.software(new AsadString("admin"));
		params.version(new AsadString("5.60.514"));
		params.max_version_supported(3);
		// Sent as command 0 under protocol version 3 and reparsed before anything is read.
		XAsadMessage req = wire(request(0, 3, params));

		// The param is parsed from a copy of the reparsed message's param packet.
		AsadNegotiateParamRequest got = new AsadNegotiateParamRequest(req.param().copy());
		assertTrue(got.isValid());
		assertEquals(2, got.type());
		assertEquals(3, got.max_version_supported());
		assertEquals("5.60.514", got.version().toString());
		AsadFeature feature = (AsadFeature) got.features().items().enumerator().nextElement();
		assertEquals("browser=sun.plugin", feature.name().toUTF8String() + "=" + feature.data().toUTF8String());

		// The response sets no features, and after the round trip its feature list is present but
		// empty, as the last assert checks.
		AsadNegotiateParamResponse halfsize = new AsadNegotiateParamResponse();
		halfsize.versiontouse(3);
		halfsize.servertfnprefix(new AsadName(".../_ens"));
		halfsize.software(new AsadString("server"));
		halfsize.version(new AsadString("5.60.514"));
		halfsize.type(0);
		XAsadMessage resp = response(req, halfsize);
		resp.flag_response_expected((byte) 0);
		AsadNegotiateParamResponse back = new AsadNegotiateParamResponse(wire(resp).param().copy());
		assertTrue(back.isValid());
		assertEquals(3, back.versiontouse());
		assertEquals(".../_ens", back.servertfnprefix().toString());
		assertEquals(0, back.features().items().length());
	}

	@Test
	public void versionNumbers() {
		// major * 100000 + minor * 10000 + revision * 1000 + build, for the forms the doc comment lists
		assertEquals(560514, AsadMessageConnect.versionStringToNumber("5.60.514"));
		// Traced with that formula, 5*100000 + 6*10000 + 2*1000 + 0 = 562000.
		assertEquals(562000, AsadMessageConnect.versionStringToNumber("5.6.2"));
		// With only two parts the revision and build add nothing, so 5*100000 + 6*10000 = 560000.
		assertEquals(560000, AsadMessageConnect.versionStringToNumber("5.6"));
	}

	@Test
	public void login() {
		AsadLoginParamRequest login = new AsadLoginParamRequest();
		login.basename(new AsadName(".../_ens/o=users/cn=Ann"));
		login.credential_type(1);
		// The credential travels as the bytes of an AsadString and is compared as text after
		// parsing.
		login.credential_value(new AsadBinary(new AsadString("secret").toByteArray()));
		login.disambiguation(new AsadList(AsadAttribute.class));
		login.disambiguation_length(0);
		XAsadMessage req = wire(request(1, 3, login));
		AsadLoginParamRequest got = new AsadLoginParamRequest(req.param().copy());
		assertTrue(got.isValid());
		assertEquals(1, got.credential_type());
		assertEquals("secret", got.credential_value().toUTF8String());

		AsadLoginParamResponse ok = new AsadLoginParamResponse();
		// The response echoes the parsed base name back as its single name entry.
		AsadList names = new AsadList(new AsadName());
		names.add(new AsadName(got.basename()));
		ok.names_length(names.length());
		ok.names(names);
		ok.disambiguation_length(0);
		ok.disambiguation(new AsadList(new AsadAttribute()));
		AsadActor actor = new AsadActor();
		actor.id(11);
		ok.actor(actor);
		// No extra credentials are sent: the count is 0 and the info binary is empty.
		ok.extra_credentials(0);
		ok.extra_credentials_info(new AsadBinary(""));
		ok.has_features(1);
		AsadFeatureList fl = new AsadFeatureList();
		// The feature is added straight into fl.items(), and items_length is then set to 1 by hand
		// to match.
		XAsadMessage.addFeature(fl.items(), "Locale", "en-us");
		fl.items_length(1);
		ok.features(fl);
		XAsadMessage resp = wire(response(req, ok));
		// read as SynchronousAsadMessageSubmit.checkLogin reads it
		AsadLoginParamResponse back = new AsadLoginParamResponse(new TvPacket(resp.param().getData()));
		assertTrue(back.isValid());
		// The login param carries its own actor, id 11, separate from the message's actor list
		// that response() copied from the request.
		assertEquals(11, back.actor().id());
		assertEquals(".../_ens/o=users/cn=Ann", ((AsadString) back.names().enumerator().nextElement()).toUTF8String());
		assertEquals(1, back.features().items().length());
	}

	@Test
	public void lookup() {
		AsadLookupParamRequest lookup = new AsadLookupParamRequest();
		lookup.name(new AsadName(".../_ens/o=apps/cn=Calc"));
		lookup.infolevel(2);
		lookup.attributes().add(new AsadString("cn"));
		lookup.attributes_length(lookup.attributes().length());
		XAsadMessage msg = request(4, 3, lookup);
		// Lookup options ride in the command struct and are set after request() builds it;
		// lookup_literal_only is left alone and reads back as 0.
		msg.command().lookup_follow_alias((byte) 1);
		msg.command().lookup_object_urls((byte) 1);
		XAsadMessage req = wire(msg);
		assertEquals(1, req.command().lookup_follow_alias());
		assertEquals(0, req.command().lookup_literal_only());
		assertEquals(1, req.command().lookup_object_urls());
		// The actor id 10 set by request() survives the round trip.
		assertEquals(10, ((AsadActor) req.actors().elementAt(0)).id());
		AsadLookupParamRequest got = new AsadLookupParamRequest(req.param().copy());
		assertEquals(".../_ens/o=apps/cn=Calc", got.name().toUTF8String());
		assertEquals(1, got.attributes_length());
		assertEquals("cn", ((AsadString) got.attributes().elementAt(0)).toUTF8String());

		AsadLookupParamResponse found = new AsadLookupParamResponse();
		found.infolevel(2);
		found.parentname(new AsadName(".../_ens/o=apps"));
		found.obj(object("cn=Calc", "cn", "Calc"));
		XAsadMessage resp = wire(response(req, found));
		// getId reads back transaction id 77, which response() copied from the request.
		assertEquals(77, resp.getId());
		// Unlike on the request side, the response param is parsed straight from resp.param()
		// without copy().
		AsadLookupParamResponse back = new AsadLookupParamResponse(resp.param());
		assertTrue(back.isValid());
		assertEquals("cn=Calc", back.obj().header().name().toString());
		assertEquals(1002, back.obj().header().typeatom());
		assertEquals("cn=Calc", firstValue(back.obj()));
	}

	@Test
	public void searchByProtocolVersion() {
		// A version-1 search request carries its spec as a list of two strings, where the V2 form
		// below carries a single string.
		AsadSearchParamRequest v1 = new AsadSearchParamRequest();
		v1.root(new AsadName(".../_ens"));
		v1.levels(9999);
		v1.infolevel(3);
		AsadList spec = new AsadList(AsadString.class);
		spec.add(new AsadString("(cn=%1)"));
		spec.add(new AsadString("Calc"));
		v1.search_spec_length(spec.length());
		v1.search_spec(spec);
		// Sent under protocol version 2 and parsed by BetterAsadMessage, which exposes this param
		// as search_param_request.
		BetterAsadMessage old = new BetterAsadMessage(new TvPacket(request(5, 2, v1).getBytes()));
		assertTrue(old.isValid());
		assertEquals("Calc", ((AsadString) old.search_param_request().search_spec().elementAt(1)).toUTF8String());

		AsadSearchParamRequest_V2 v2 = new AsadSearchParamRequest_V2();
		v2.root(new AsadName(".../_ens"));
		v2.levels(1);
		v2.infolevel(1);
		v2.countlimit(50);
		v2.search_spec(new AsadString("(objectclass=*)"));
		v2.search_values(new AsadList(AsadValue.class));
		// The same command 5 goes under protocol version 3, this time with the V2 param and
		// paged_results set.
		XAsadMessage msg = request(5, 3, v2);
		msg.command().paged_results((byte) 1);
		XAsadMessage req = wire(msg);
		BetterAsadMessage better = new BetterAsadMessage(new TvPacket(req.getBytes()));
		assertTrue(better.isValid());
		// Under version 3 BetterAsadMessage gives no search_param_request, so the V2 param is read
		// directly from the param packet on the next line.
		assertNull(better.search_param_request());
		AsadSearchParamRequest_V2 got = new AsadSearchParamRequest_V2(req.param().copy());
		assertEquals(50, got.countlimit());
		assertEquals("(objectclass=*)", got.search_spec().toUTF8String());
		assertEquals(1, req.command().paged_results());

		AsadSearchParamResponse results = new AsadSearchParamResponse();
		AsadList objects = new AsadList(AsadObject.class);
		objects.add(object("cn=Calc", "cn", "Calc"));
		objects.add(object("cn=Edit", "cn", "Edit"));
		results.infolevel(1);
		results.objects_length(objects.length());
		results.objects(objects);
		results.estimated_number_exist(2);
		XAsadMessage resp = response(req, results);
		resp.flag_response_expected((byte) 0);
		// The search response is wired and parsed without copy, and the second object keeps its
		// place in the list.
		AsadSearchParamResponse back = new AsadSearchParamResponse(wire(resp).param());
		assertTrue(back.isValid());
		assertEquals(2, back.objects_length());
		assertEquals("cn=Edit", firstValue((AsadObject) back.objects().elementAt(1)));
	}

	@Test
	public void aChangeInsideAPackedRequestIsWritten() {
		AsadObject obj = object("cn=Calc", "cn", "Calc");
		AsadCreateParamRequest create = new AsadCreateParamRequest();
		create.parent(new AsadName(".../_ens/o=apps"));
		create.object(obj);
		// Packs the request once before obj is changed; the later getData must still carry the new
		// name and serial set afterwards, not the bytes from this first call.
		create.getData();
		obj.header().name(new AsadName("cn=Calculator"));
		obj.header().serial(7);
		AsadObject back = new AsadCreateParamRequest(new TvPacket(create.getData())).object();
		assertEquals("cn=Calculator", back.header().name().toUTF8String());
		assertEquals(7, back.header().serial());
	}

	@Test
	public void createModifyRenameDelete() {
		AsadCreateParamRequest create = new AsadCreateParamRequest();
		create.parent(new AsadName(".../_ens/o=apps"));
		create.object(object("cn=Calc", "cn", "Calc"));
		// Create is sent as command 6 with the rebind flag set in the command struct.
		XAsadMessage msg = request(6, 3, create);
		msg.command().rebind((byte) 1);
		XAsadMessage req = wire(msg);
		assertEquals(1, req.command().rebind());
		// short_response_expected is never set and reads back as 0.
		assertEquals(0, req.command().short_response_expected());
		AsadCreateParamRequest gotCreate = new AsadCreateParamRequest(req.param().copy());
		assertEquals(".../_ens/o=apps", gotCreate.parent().toUTF8String());
		assertEquals("cn=Calc", firstValue(gotCreate.object()));
		AsadCreateParamResponse created = new AsadCreateParamResponse();
		created.name(new AsadName(".../_ens/o=apps/cn=Calc"));
		// The response returns the object parsed from the request together with its full name.
		created.object(gotCreate.object());
		AsadCreateParamResponse createBack = new AsadCreateParamResponse(wire(response(req, created)).param());
		assertEquals(".../_ens/o=apps/cn=Calc", createBack.name().toString());

		AsadModifyParamRequest modify = new AsadModifyParamRequest();
		modify.name(new AsadName(".../_ens/o=apps/cn=Calc"));
		modify.modify_level(2);
		// Borrows the single attribute of a throwaway object; that object's header name "x" is
		// never sent.
		modify.attributes().add(object("x", "description", "calculator").attributes().elementAt(0));
		modify.attributes_length(modify.attributes().length());
		// Modify goes as command 9, and its response reports one success.
		req = wire(request(9, 3, modify));
		AsadModifyParamRequest gotModify = new AsadModifyParamRequest(req.param().copy());
		assertEquals(2, gotModify.modify_level());
		assertEquals("description", ((AsadAttribute) gotModify.attributes().elementAt(0)).name().toUTF8String());
		AsadModifyParamResponse modified = new AsadModifyParamResponse();
		modified.num_succeeded(1);
		assertEquals(1, new AsadModifyParamResponse(wire(response(req, modified)).param()).num_succeeded());

		AsadRenameParamRequest rename = new AsadRenameParamRequest();
		rename.from(new AsadName(".../_ens/o=apps/cn=Calc"));
		rename.toparent(new AsadName(".../_ens/o=tools"));
		rename.tobase(new AsadName("cn=Calculator"));
		// Rename goes as command 8 with the source name, new parent and new base name; the
		// response returns the combined new name.
		req = wire(request(8, 3, rename));
		AsadRenameParamRequest gotRename = new AsadRenameParamRequest(req.param().copy());
		assertEquals(".../_ens/o=tools", gotRename.toparent().toUTF8String());
		assertEquals("cn=Calculator", gotRename.tobase().toUTF8String());
		AsadRenameParamResponse renamed = new AsadRenameParamResponse();
		renamed.name(new AsadName(".../_ens/o=tools/cn=Calculator"));
		assertEquals(".../_ens/o=tools/cn=Calculator",
			new AsadRenameParamResponse(wire(response(req, renamed)).param()).name().toString());

		AsadDeleteParamRequest delete = new AsadDeleteParamRequest();
		delete.name(new AsadName(".../_ens/o=tools/cn=Calculator"));
		// Delete goes as command 7.
		req = wire(request(7, 3, delete));
		assertEquals(".../_ens/o=tools/cn=Calculator", new AsadDeleteParamRequest(req.param().copy()).name().toUTF8String());
		AsadDeleteParamResponse deleted = new AsadDeleteParamResponse();
		deleted.number_of_items_deleted(1);
		XAsadMessage resp = response(req, deleted);
		resp.flag_response_expected((byte) 0);
		// This response skips wire() and is parsed by BetterAsadMessage from its bytes; its
		// delete_param_response accessor yields the count set above.
		BetterAsadMessage better = new BetterAsadMessage(new TvPacket(resp.getBytes()));
		assertTrue(better.isValid());
		assertEquals(1, better.delete_param_response().number_of_items_deleted());
	}

	@Test
	public void failureResponseCarriesExtendedErrors() {
		AsadDeleteParamRequest delete = new AsadDeleteParamRequest();
		delete.name(new AsadName("cn=none"));
		XAsadMessage req = wire(request(7, 3, delete));
		// as AsadCalcTask answers a request that failed
		XAsadMessage resp = response(req, new TvPacket());
		// The failed answer has an empty param, so param_length is 0, and error code 12; after the
		// round trip hasFailed is true for it.
		resp.errorcode(12);
		AsadList errors = new AsadList(AsadAttribute.class);
		errors.add(object("x", "resource", "cn=none").attributes().elementAt(0));
		// Extended errors need the flag, the count and the list set together; here a single
		// attribute names the resource.
		resp.flag_extended_error_info((byte) 1);
		resp.extended_error_length(errors.length());
		resp.extended_errors(errors);
		XAsadMessage back = wire(resp);
		assertTrue(back.hasFailed());
		assertEquals(0, back.param_length());
		assertEquals("resource", ((AsadAttribute) back.extended_errors().elementAt(0)).name().toUTF8String());
	}

	@Test
	public void unknownCommandIsKeptRawAndHasNoParam() throws Exception {
		// Command 42 is not used anywhere else in these tests; its three raw param bytes are kept
		// as unknown_param, and param() throws AliasNotSetException instead of returning them.
		XAsadMessage msg = request(42, 3, new TvPacket(new byte[] { 1, 2, 3 }));
		BetterAsadMessage better = new BetterAsadMessage(new TvPacket(msg.getBytes()));
		assertTrue(better.isValid());
		assertArrayEquals(new byte[] { 1, 2, 3 }, better.unknown_param().getData());
		try {
			better.param();
			fail("an unknown command has no param");
		} catch (AliasNotSetException expected) {
		}
	}

	@Test
	public void malformedMessagesAreNotValid() {
		AsadLookupParamRequest lookup = new AsadLookupParamRequest();
		lookup.name(new AsadName("cn=Calc"));
		byte[] good = request(4, 3, lookup).getBytes();

		byte[] badMagic = good.clone();
		// Changing only the first byte is enough for isValid to reject the message.
		badMagic[0] = 'X';
		assertFalse(new XAsadMessage(new TvPacket(badMagic)).isValid());

		// Dropping the last three bytes makes both XAsadMessage and BetterAsadMessage report the
		// message invalid.
		byte[] cut = new byte[good.length - 3];
		System.arraycopy(good, 0, cut, 0, cut.length);
		assertFalse(new XAsadMessage(new TvPacket(cut)).isValid());
		assertFalse(new BetterAsadMessage(new TvPacket(cut)).isValid());

		// a name whose length runs past the param
		TvPacket param = new TvPacket(new byte[] { 0, 0, 0, 0, 100, 0, 0, 0, 'c', 'n' });
		assertFalse(new AsadLookupParamRequest(param).isValid());

		// an actor count beyond the actors sent
		XAsadMessage msg = request(4, 3, lookup);
		msg.actors_length(5);
		assertFalse(new XAsadMessage(new TvPacket(msg.getBytes())).isValid());
	}

	@Test
	public void valuesConvertBackFromText() {
		// 42 fits an int and comes back through toInteger; 12345678901 is above Integer.MAX_VALUE
		// (2147483647), so it is checked through toLong.
		assertEquals(Integer.valueOf(42), new AsadBinary(42L).toInteger());
		assertEquals(Long.valueOf(12345678901L), new AsadBinary(12345678901L).toLong());
		assertTrue(new AsadBinary(true).toBoolean());
		assertFalse(new AsadBinary(false).toBoolean());
		// An AsadString and an AsadName holding the same text compare equal.
		assertEquals(new AsadString("a"), new AsadName("a"));
	}
}
