package com.jalnotor.tta.common.connection.asad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.cid.security.jceprovider.TtaProvider;
import com.jalnotor.tta.common.asad.AsadLookupParamRequest;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.connection.raw.INegotiate;
import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.soap.services.proxy.ProxyTransport;
import com.jalnotor.tta.soap.services.proxy.SoapDataMessage;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.Base64;
import java.util.Hashtable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The real server, set up and started by its launcher on this test's own loopback ports, read
 * and answered through the client's connection code: the asad:// naming provider (whose peer
 * connection binds a system port, so that as root it is privileged) for negotiate, lookup,
 * search, create, modify, rename and delete in the ENS, and to create a host account; plain
 * sockets, which are not privileged, for the password login and for unknown and malformed
 * messages; SOAP through the web tier's proxy for the status of a server by its name.
 */
public class AsadServerTest {
	static final File MODULE = new File(System.getProperty("user.dir")).getAbsoluteFile();
	static final File INSTALL = new File(MODULE, "target/asad-server-test");
	static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
	static final int PEERPORT = 17427;
	static String cp;

	static int launcher(String command) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("bash", "src/main/scripts/ttaserver", command)
				.directory(MODULE).inheritIO();
		pb.environment().put("INSTALLDIR", INSTALL.getPath());
		pb.environment().put("TTASERVER_CP", cp);
		pb.environment().put("PEERPORT", String.valueOf(PEERPORT));
		pb.environment().put("AUXPORT", "17428");
		pb.environment().put("RESTPORT", "17443");
		pb.environment().put("EXTERNALPORT", "17444");
		pb.environment().put("SECUREPORT", "17407");
		return pb.start().waitFor();
	}

	@BeforeClass
	public static void start() throws Exception {
		new ProcessBuilder("rm", "-rf", INSTALL.getPath()).start().waitFor();
		File aux = new File(MODULE, "target/asad-server-test-aux");
		aux.mkdirs();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", aux.getPath(), "-cp", CP,
				new File(MODULE, "../stubs/auxserver/src/main/java/standin/auxserver/AuxServer.java").getPath()));
		cp = aux.getPath() + File.pathSeparator + CP;
		assertEquals(0, launcher("setup"));
		assertEquals(0, launcher("start"));
		File log = new File(INSTALL, "var/log/jserver.log");
		long end = System.currentTimeMillis() + 180000;
		try {
			while (!(log.exists() && Files.readString(log.toPath()).contains("The server has started."))) {
				assertTrue("no start in " + log, System.currentTimeMillis() < end);
				Thread.sleep(1000);
			}
		} catch (Throwable t) {
			stop();
			throw t;
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		ProxyTransport.shutdownTransports();
		launcher("stop");
	}

	static DirContext asad() throws Exception {
		Hashtable<String, Object> env = new Hashtable<>();
		env.put("java.naming.factory.initial", "com.jalnotor.jndi.provider.asadpeer.AsadContextFactory");
		env.put("java.naming.provider.url", "asad://localhost:" + PEERPORT);
		return new InitialDirContext(env);
	}

	/** A connection from an ordinary port, negotiated by the client's negotiate issuer. */
	static Socket plainSocket(INegotiate negotiator) throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), PEERPORT);
		socket.setSoTimeout(30000);
		negotiator.negotiate(socket.getInputStream(), socket.getOutputStream(), socket);
		return socket;
	}

	/** The same, carrying messages as AsadPeerConnection does. */
	static SynchronousAsadMessageSubmit plainConnection() throws Exception {
		INegotiate negotiator = AsadMessageConnect.getNegociateIssuer(new AsadNegotiateSetting());
		Socket socket = plainSocket(negotiator);
		socket.setSoTimeout(0);
		RawClientConnect raw = new RawClientConnect(socket);
		raw.setNegotiateContext(negotiator.getContext());
		return new SynchronousAsadMessageSubmit(raw);
	}

	static XAsadMessage lookupRequest(int command, String name) {
		AsadLookupParamRequest lookup = new AsadLookupParamRequest();
		lookup.name(new AsadName(name));
		XAsadMessage msg = new XAsadMessage();
		msg.protocol_version(3);
		msg.flag_response_expected((byte) 1);
		msg.command().command(command);
		msg.param(lookup);
		msg.param_length(lookup.howBig());
		return msg;
	}

	@Test(timeout = 120000)
	public void directoryOperationsThroughTheAsadProvider() throws Exception {
		DirContext ctx = asad();
		Attributes root = ctx.getAttributes("");
		assertEquals("3", root.get("protocolversion").get().toString());
		assertEquals("5.60.514", root.get("serverversion").get());

		Attributes org = new BasicAttributes(true);
		org.put("objectclass", "organization");
		ctx.createSubcontext(".../_ens/o=AsadTest", org);
		Attributes person = new BasicAttributes(true);
		person.put(new BasicAttribute("objectclass", "person"));
		person.put("cn", "Ann Smith");
		person.put("sn", "Smith");
		person.put("uid", "asmith");
		ctx.bind(".../_ens/o=AsadTest/cn=Ann Smith", null, person);
		// The ENS finds a name whatever its case; its directory is the name lower-cased.
		assertEquals("asmith", ctx.getAttributes(".../_ens/o=ASADTEST/cn=ann smith").get("uid").get());
		assertTrue(new File(INSTALL, "var/diskens/o=asadtest").isDirectory());
		// A name going on past the person is handed on to the person's own namespaces (prefs, webtop).
		String prefs = ".../_ens/o=AsadTest/cn=Ann Smith/_service/sco/tta/prefs/webtopprefs";
		ctx.createSubcontext(prefs, new BasicAttributes("objectclass", "container", true));
		assertEquals("container", ctx.getAttributes(prefs.toLowerCase()).get("objectclass").get());
		assertTrue(ctx.lookup(".../_ens/o=AsadTest/cn=Ann Smith/_service/sco/tta/webtop") instanceof DirContext);

		SearchControls subtree = new SearchControls();
		subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration<SearchResult> found = ctx.search(".../_ens", "(uid={0})", new Object[] {"asmith"}, subtree);
		assertTrue(found.hasMore());
		assertEquals("o=AsadTest/cn=Ann Smith", found.next().getName());
		assertTrue(!found.hasMore());

		// A name in another case: the entry's own RDN value may be given again, and a rename drops it.
		Attributes smyth = new BasicAttributes("sn", "Smyth", true);
		smyth.put("cn", "Ann Smith");
		ctx.modifyAttributes(".../_ens/o=asadtest/cn=ann smith", DirContext.REPLACE_ATTRIBUTE, smyth);
		assertEquals("Smyth", ctx.getAttributes(".../_ens/o=AsadTest/cn=Ann Smith").get("sn").get());
		// A modify that names no attribute is refused (error 1), not reported as done.
		try {
			ctx.modifyAttributes(".../_ens/o=AsadTest/cn=Ann Smith", DirContext.REPLACE_ATTRIBUTE, new BasicAttributes(true));
			fail("an empty modify is reported as done");
		} catch (OperationNotSupportedException expected) {
		}

		ctx.rename(".../_ens/o=AsadTest/cn=ANN SMITH", ".../_ens/o=AsadTest/cn=Ann Smyth");
		assertEquals(1, ctx.getAttributes(".../_ens/o=AsadTest/cn=Ann Smyth").get("cn").size());
		// A rename may change only the case; a rebind in another case keeps it.
		ctx.rename(".../_ens/o=AsadTest/cn=Ann Smyth", ".../_ens/o=AsadTest/cn=ANN SMYTH");
		ctx.rebind(".../_ens/o=asadtest/cn=ann smyth", null, ctx.getAttributes(".../_ens/o=AsadTest/cn=Ann Smyth"));
		assertEquals("cn=ANN SMYTH", ctx.list(".../_ens/o=AsadTest").next().getName());

		ctx.unbind(".../_ens/o=AsadTest/cn=Ann Smyth");
		try {
			ctx.lookup(".../_ens/o=AsadTest/cn=Ann Smyth");
			fail("a deleted entry is not found");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test(timeout = 120000)
	public void unknownAndMalformedMessagesGetTheServersErrors() throws Exception {
		// A privileged connection (as root the peer connection binds a system port): an unknown
		// command is answered with error 1.
		AsadPeerConnection peer = new AsadPeerConnection(PEERPORT, "localhost", null, new AsadNegotiateSetting(), 30000);
		try {
			assertEquals(0, peer.submit(lookupRequest(4, ".../_ens")).errorcode());
			assertEquals(1, peer.submit(lookupRequest(42, ".../_ens")).errorcode());
		} finally {
			peer.close();
		}
		// An ordinary port, nobody logged in: anything but a login is refused with error 21.
		SynchronousAsadMessageSubmit plain = plainConnection();
		try {
			assertEquals(21, plain.submit(lookupRequest(4, ".../_ens")).errorcode());
			assertEquals(21, plain.submit(lookupRequest(42, ".../_ens")).errorcode());
		} finally {
			plain.close();
		}
		// A message without the ASAD magic: the server drops the connection.
		try (Socket socket = plainSocket(AsadMessageConnect.getNegociateIssuer(new AsadNegotiateSetting()))) {
			byte[] bytes = lookupRequest(4, ".../_ens").getBytes();
			bytes[0] = 'X';
			socket.getOutputStream().write(bytes);
			InputStream in = socket.getInputStream();
			assertEquals(-1, in.read());
		}
	}

	/** Creates a host account in .../_user, as UserLoginAuthority's password change writes one. */
	static void account(String uid, String password) throws Exception {
		Attributes account = new BasicAttributes(true);
		account.put("objectclass", "posixAccount");
		account.put("uid", uid);
		account.put("userPassword", "{plain}" + password);
		asad().bind(".../_user/" + uid, null, account);
	}

	/**
	 * On an ordinary port a host account's password is accepted and another refused with error
	 * 12; the logged-in user's requests are served only when a role allows them: root is in
	 * Global Administrators, bjones in no role (error 21).
	 */
	@Test(timeout = 120000)
	public void passwordLogin() throws Exception {
		String password = Long.toHexString(new java.security.SecureRandom().nextLong());
		account("bjones", password);
		account("root", password + "r");

		SynchronousAsadMessageSubmit plain = plainConnection();
		try {
			assertEquals(0, plain.login("bjones", password).errorcode());
			assertEquals(".../_user/bjones", plain.getCurrentFQName());
			assertEquals(21, plain.submit(lookupRequest(4, ".../_ens")).errorcode());
		} finally {
			plain.close();
		}
		plain = plainConnection();
		try {
			assertEquals(0, plain.login("root", password + "r").errorcode());
			assertEquals(0, plain.submit(lookupRequest(4, ".../_ens")).errorcode());
		} finally {
			plain.close();
		}
		plain = plainConnection();
		try {
			plain.login("bjones", password + "x");
			fail("a wrong password logs in");
		} catch (AsadAuthException refused) {
			assertEquals(12, refused.getAsadError());
		} finally {
			plain.close();
		}
	}

	/**
	 * A host account's own webtop holds the applications linked on its profile (the UNIX User
	 * Profile) and on the account itself: the REST list of its applications (basic sign-in).
	 */
	@Test(timeout = 120000)
	public void aHostAccountsWebtopHoldsItsProfilesAndItsOwnApplications() throws Exception {
		DirContext ctx = asad();
		for (String app : new String[] {"wtprofile", "wtown"}) {
			Attributes attrs = new BasicAttributes(true);
			BasicAttribute classes = new BasicAttribute("objectclass", "scottaapplication");
			classes.add("scottaxapplication");
			attrs.put(classes);
			attrs.put("cn", app);
			ctx.bind(".../_ens/o=Applications/cn=" + app, null, attrs); // the tree is known in any case
		}
		ctx.modifyAttributes(".../_ens/o=Lorranix System Objects/cn=UNIX User Profile", DirContext.ADD_ATTRIBUTE,
				new BasicAttributes("scottawebtopcontents", "o=applications/cn=wtprofile", true));
		Attributes account = new BasicAttributes(true);
		account.put(new BasicAttribute("objectclass", "person"));
		account.put("uid", "wtuser");
		account.put("userPassword", "{plain}wtpw");
		account.put("scottawebtopcontents", "o=applications/cn=wtown");
		ctx.bind(".../_user/wtuser", null, account);

		HttpURLConnection rest = (HttpURLConnection) new URL("http://127.0.0.1:17443/api/v1/applications").openConnection();
		rest.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("wtuser:wtpw".getBytes()));
		String apps = new String(rest.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(apps, apps.contains("o=applications/cn=wtprofile") && apps.contains("o=applications/cn=wtown"));
	}

	/**
	 * A SOAP call as the web tier's proxy (soap.war) sends it, SKID with the install's key; its
	 * answer, unescaped.
	 */
	static String soap(String style, String service, String method, String body) throws Exception {
		File web = new File(MODULE, "target/asad-server-test-web");
		File keys = new File(web, "webapps/soap/WEB-INF/server.keys");
		keys.getParentFile().mkdirs();
		Files.copy(new File(INSTALL, "var/info/server.keys").toPath(), keys.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("catalina.home", web.getPath());
		Security.addProvider(new TtaProvider());
		SoapDataMessage message = new SoapDataMessage();
		message.setUri("/soap/services/document/" + service);
		message.addHeader("Content-Type", "text/xml; charset=utf-8");
		message.addHeader("SOAPAction", "\"http://sgd.sun.com/webservices/document/" + service + "/" + method + "\"");
		message.setBody("<?xml version=\"1.0\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><" + method + " xmlns=\"http://sgd.sun.com/webservices/" + style + "/" + service + "\">"
				+ body + "</" + method + "></soapenv:Body></soapenv:Envelope>");
		message.buildRequest();
		ProxyTransport.getInstance("localhost", PEERPORT, "SKID").sendMessage(message, 60000);
		return message.getResponse().replace("&lt;", "<").replace("&gt;", ">");
	}

	/**
	 * SOAP status, query and listsessions by server name answer for the server that name reaches
	 * (.../_dns/localhost names itself localhost): primary, accepting, with the webtop session of
	 * a signed-in user; an unknown host is answered with its name as the error.
	 */
	@Test(timeout = 180000)
	public void monitoringByServerNameAnswersForThatServer() throws Exception {
		Attributes account = new BasicAttributes(true);
		account.put(new BasicAttribute("objectclass", "person"));
		account.put("uid", "monitor");
		account.put("userPassword", "{plain}monitorpw");
		asad().bind(".../_user/monitor", null, account);
		String signIn = soap("document", "webtopsession", "authenticate", "<username>monitor</username>"
				+ "<password>monitorpw</password><clientId></clientId><preferredLanguage>en</preferredLanguage>");
		assertTrue(signIn, signIn.contains("scottasessioncookie"));
		String list;
		long end = System.currentTimeMillis() + 60000;
		while (!(list = soap("rpc", "listsessions", "webtop", "<uid>*</uid><peer>localhost</peer>"))
				.contains("<user>.../_user/monitor</user><secondtier>localhost</secondtier>")) {
			assertTrue(list, System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
		String running = "<name>localhost</name><type>primary</type><status>accepting_std</status>";
		String summary = soap("rpc", "status", "summary", "<serverName>localhost</serverName>");
		assertTrue(summary, summary.contains(running) && summary.contains("<sessions type=\"STD\">"));
		String byServer = soap("rpc", "status", "byserver", "<serverName>.../_dns/localhost</serverName>");
		assertTrue(byServer, byServer.contains(running) && byServer.contains("<sessions type=\"STD\">"));
		String uptime = soap("rpc", "query", "uptime", "<server>localhost</server>");
		assertTrue(uptime, uptime.contains(running + "<uptime>"));
		summary = soap("rpc", "status", "summary", "<serverName>nosuchhost</serverName>");
		assertTrue(summary, summary.contains("<errorstring>nosuchhost</errorstring>"));
	}
}
