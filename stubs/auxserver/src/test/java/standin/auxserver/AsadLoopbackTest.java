package standin.auxserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.cid.security.jceprovider.TtaProvider;
import com.jalnotor.tta.common.asad.AsadLookupParamRequest;
import com.jalnotor.tta.common.asad.AsadLookupParamResponse;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.connection.asad.AsadMessageConnect;
import com.jalnotor.tta.common.connection.asad.AsadNegotiateSetting;
import com.jalnotor.tta.common.connection.asad.AsadPeerConnection;
import com.jalnotor.tta.common.connection.asad.IAsadNegotiateContext;
import com.jalnotor.tta.common.connection.asad.SynchronousAsadMessageSubmit;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;
import com.jalnotor.tta.common.connection.raw.RawConnect;
import com.jalnotor.tta.common.connection.raw.RawServerAutoReconnect;
import com.jalnotor.tta.common.connection.raw.ReconnectionPolicy;
import com.jalnotor.tta.common.jndi.provider.auxserver.AuxServerContext;
import com.jalnotor.tta.common.jndi.provider.auxserver.AuxServerContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client side of the project's ASAD connection (the negotiate issuer with SKID, the
 * synchronous submitter, AuxServerContext as JServer joins them, and the asad:// provider's
 * AsadPeerConnection) against the AuxServer stand-in over a loopback socket.
 */
public class AsadLoopbackTest {
	private static ServerSocket listener;
	private static AuxServer server;
	private static KeyStore keyStore;
	private static String host = InetAddress.getLoopbackAddress().getHostAddress();

	@BeforeClass
	public static void start() throws Exception {
		Security.addProvider(new TtaProvider());
		File dir = Files.createTempDirectory("auxserver").toFile();
		File keys = new File(dir, "server.keys");
		server = new AuxServer(AuxServer.localPeerKey(keys));
		server.bind(".../_key/server.keystore", "scottakeydatabase64", "storepass");
		keyStore = KeyStore.getInstance("fks", "Lorranix");
		try (InputStream in = new FileInputStream(keys)) {
			keyStore.load(in, null);
		}
		listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = listener.accept();
					Thread serving = new Thread(() -> server.serve(socket));
					serving.setDaemon(true);
					serving.start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	@AfterClass
	public static void stop() throws IOException {
		listener.close();
	}

	private static AsadNegotiateSetting setting(KeyStore store) {
		AsadNegotiateSetting setting = new AsadNegotiateSetting();
		setting.setSkidId(AuxServer.SKID_ID);
		setting.setSkidKeyStore(store);
		return setting;
	}

	/** The AuxServer context as JServer connects it. */
	private static DirContext auxServerContext() throws Exception {
		RawConnect raw = new RawServerAutoReconnect(listener.getLocalPort(), host, new ReconnectionPolicy(),
				AsadMessageConnect.getNegociateIssuer(setting(keyStore)));
		SynchronousAsadMessageSubmit submit = new SynchronousAsadMessageSubmit(raw);
		AuxServerContext context = (AuxServerContext) new AuxServerContextFactory().getInitialContext(new Hashtable());
		context.init(submit, (IAsadNegotiateContext) raw.getContext().getNegotiateContext());
		return context;
	}

	private static Attributes attrs(String... pairs) {
		Attributes attrs = new BasicAttributes(true);
		attrs.put(new BasicAttribute("objectclass", "application"));
		for (int i = 0; i < pairs.length; i += 2) {
			attrs.put(pairs[i], pairs[i + 1]);
		}
		return attrs;
	}

	@Test(timeout = 30000)
	public void directoryOperationsRoundTrip() throws Exception {
		DirContext ctx = auxServerContext();
		assertEquals("storepass",
				ctx.getAttributes(".../_key/server.keystore").get("scottakeydatabase64").get());

		ctx.bind("o=apps/cn=Calc", null, attrs("cn", "Calc", "description", "calculator"));
		ctx.createSubcontext("o=apps/cn=Edit", attrs("cn", "Edit"));
		assertEquals("calculator", ctx.getAttributes("o=apps/cn=Calc").get("description").get());

		ctx.modifyAttributes("o=apps/cn=Calc", DirContext.ADD_ATTRIBUTE, new BasicAttributes("description", "adder"));
		assertEquals(2, ctx.getAttributes("o=apps/cn=Calc").get("description").size());
		ctx.modifyAttributes("o=apps/cn=Calc", DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("cn", "Calculator"));
		ctx.modifyAttributes("o=apps/cn=Calc", DirContext.REMOVE_ATTRIBUTE, new BasicAttributes("description", "adder"));
		Attributes calc = ctx.getAttributes("o=apps/cn=Calc");
		assertEquals("Calculator", calc.get("cn").get());
		assertEquals(1, calc.get("description").size());

		SearchControls subtree = new SearchControls();
		subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration<SearchResult> found = ctx.search("", "(description=*)", subtree);
		assertTrue(found.hasMore());
		assertEquals("Calculator", found.next().getAttributes().get("cn").get());
		assertFalse(found.hasMore());

		ctx.unbind("o=apps/cn=Edit");
		try {
			ctx.lookup("o=apps/cn=Edit");
			fail("a deleted object is not found");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test(timeout = 30000)
	public void serverErrorsComeBackAsTheirNamingExceptions() throws Exception {
		DirContext ctx = auxServerContext();
		ctx.bind("cn=Once", null, attrs("cn", "Once"));
		try {
			ctx.bind("cn=Once", null, attrs("cn", "Twice"));
			fail("bind over a bound name");
		} catch (NameAlreadyBoundException expected) {
		}
		ctx.rebind("cn=Once", null, attrs("cn", "Again"));
		assertEquals("Again", ctx.getAttributes("cn=Once").get("cn").get());
		try {
			ctx.rename("cn=Once", "cn=Other"); // the stand-in knows no rename
			fail("rename is not served");
		} catch (OperationNotSupportedException expected) {
		}
		try {
			ctx.modifyAttributes("cn=None", DirContext.ADD_ATTRIBUTE, attrs());
			fail("modify of a missing name");
		} catch (NameNotFoundException expected) {
		}
	}

	/** A listener that notes the names of the objects added. */
	private static NamespaceChangeListener added(BlockingQueue<String> names) {
		return new NamespaceChangeListener() {
			public void objectAdded(NamingEvent evt) {
				names.add(evt.getNewBinding().getName());
			}

			public void objectRemoved(NamingEvent evt) {
			}

			public void objectRenamed(NamingEvent evt) {
			}

			public void namingExceptionThrown(NamingExceptionEvent evt) {
			}
		};
	}

	/** A naming listener hears the AuxServer's changes until it is removed. */
	@Test(timeout = 30000)
	public void removedListenerHearsNoMoreChanges() throws Exception {
		EventDirContext ctx = (EventDirContext) auxServerContext();
		BlockingQueue<String> removed = new LinkedBlockingQueue<>();
		BlockingQueue<String> kept = new LinkedBlockingQueue<>();
		SearchControls subtree = new SearchControls();
		subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamespaceChangeListener first = added(removed);
		ctx.addNamingListener("", "(objectclass=*)", subtree, first);
		ctx.addNamingListener("", "(objectclass=*)", subtree, added(kept));
		ctx.bind("o=heard/cn=One", null, attrs("cn", "One"));
		assertTrue(removed.take().contains("cn=One"));

		ctx.removeNamingListener(first);
		ctx.bind("o=heard/cn=Two", null, attrs("cn", "Two"));
		while (!kept.take().contains("cn=Two")) {
		}
		for (String name; (name = removed.poll(1, TimeUnit.SECONDS)) != null;) {
			assertFalse(name, name.contains("cn=Two"));
		}
	}

	@Test(timeout = 30000)
	public void peerConnectionSubmitsAfterSkid() throws Exception {
		AsadPeerConnection peer = new AsadPeerConnection(listener.getLocalPort(), host, null, setting(keyStore), 10000);
		try {
			assertEquals(3, peer.getAsadNegotiateContext().getNegotiateResponseContext().getProtocolVersion());
			AsadLookupParamRequest lookup = new AsadLookupParamRequest();
			lookup.name(new AsadName(".../_key/server.keystore"));
			XAsadMessage msg = new XAsadMessage();
			msg.flag_response_expected((byte) 1);
			msg.command().command(4);
			msg.param(lookup);
			msg.param_length(lookup.howBig());
			XAsadMessage response = peer.submit(msg);
			assertFalse(response.hasFailed());
			assertEquals(msg.getId(), response.getId());
			assertEquals(".../_key/server.keystore",
					new AsadLookupParamResponse(response.param()).obj().header().name().toString());

			XAsadMessage unknown = new XAsadMessage();
			unknown.flag_response_expected((byte) 1);
			unknown.command().command(42);
			assertTrue(peer.submit(unknown).hasFailed());
		} finally {
			peer.close();
		}
	}

	@Test(timeout = 30000)
	public void wrongSkidKeyFailsTheNegotiation() throws Exception {
		KeyStore other = KeyStore.getInstance("fks", "Lorranix");
		other.load(null, null);
		other.setKeyEntry(AuxServer.SKID_ID, new SecretKeySpec(new byte[32], "HmacSHA1").getEncoded(), null);
		try {
			new AsadPeerConnection(listener.getLocalPort(), host, null, setting(other), 10000);
			fail("the server's answer does not check out under another key");
		} catch (IOException expected) {
		}
	}

	/** A peer that answers the negotiate request with the given bytes. */
	private static String negotiateAgainst(byte[] answer) throws Exception {
		try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket s = fake.accept()) {
					s.getInputStream().read(new byte[512]);
					OutputStream out = s.getOutputStream();
					out.write(answer);
					out.flush();
					Thread.sleep(500);
				} catch (Exception e) {
				}
			});
			t.start();
			try {
				new AsadPeerConnection(fake.getLocalPort(), host, null, new AsadNegotiateSetting(), 5000);
				return null;
			} catch (IOException e) {
				return e.getMessage();
			} finally {
				t.join();
			}
		}
	}

	@Test(timeout = 30000)
	public void malformedAnswersAreRefused() throws Exception {
		assertEquals("Bad Magic number", negotiateAgainst("JOSI\u0010\0\0\0abcdefgh".getBytes("ISO-8859-1")));
		assertEquals("Bad ASAD length", negotiateAgainst("ASAD\u0004\0\0\0".getBytes("ISO-8859-1")));
	}
}
