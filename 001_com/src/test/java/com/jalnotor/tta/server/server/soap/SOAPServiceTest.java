package com.jalnotor.tta.server.server.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.cid.common.ITask;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.pvc.PVCFileListener;
import com.jalnotor.cid.pvc.PVCListener;
import com.jalnotor.cid.common.ITaskRunner;
import com.jalnotor.cid.net.BufferedServerSocketFactory;
import com.jalnotor.tta.common.config.BaseServerConfig;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.connection.IConnectionListener;
import com.jalnotor.tta.common.connection.asad.AsadMessageConnect;
import com.jalnotor.tta.common.util.LorranixApplication;
import com.jalnotor.tta.server.config.DefaultServerConfig;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.pvc.PVCSOAPFactory;
import com.jalnotor.tta.server.server.CalcTask;
import com.jalnotor.tta.server.server.ConnectFactory;
import com.jalnotor.tta.server.server.Envelope;
import com.jalnotor.tta.server.server.IEnvelopeConnect;
import com.jalnotor.tta.server.server.IEnvelopeConnectContext;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.ITaskCreator;
import com.jalnotor.tta.server.server.ITaskSet;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.soapcommands.AppServer;
import com.jalnotor.tta.server.soapcommands.Application;
import com.jalnotor.tta.server.soapcommands.ServerOutpost;
import com.jalnotor.tta.server.soapcommands.Utility;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;
import com.jalnotor.tta.server.soapcommands.WebtopSession;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A call made through the client interface goes over loopback HTTP to the peer port's handling as
 * the server runs it: ConnectFactory picks SOAP from the first bytes, the SOAPEnvelopeConnect reads
 * the request, the SOAPCalcTask converts it and calls the bean through the SOAPController, and its
 * SOAPSender reply is what the caller reads.
 */
public class SOAPServiceTest implements ITaskCreator, IEnvelopeConnectOwner {
    private static ServerSocket listener;
    private static Thread accepting;
    private static String installDir;

    @BeforeClass
    public static void startPeerPort() throws Exception {
        // As the ttaserver script starts the JVM: the server flavour of the policies.
        System.setProperty("java.naming.tfn.flavour", "jserver-tta2");
        installDir = Files.createTempDirectory("soap-install").toString();
        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("java.naming.asad.timeout", "10000");
        settings.put("lorranix.config.array.useskidauth", Boolean.FALSE);
        settings.put("lorranix.config.sso.url", "https://sso.example/login");
        BaseServerConfig config = new BaseServerConfig(settings) { };
        // The first ServerPolicy made in this JVM hands the defaults to the config of that time.
        config.setDefaultConfig(new DefaultServerConfig());
        ServerPolicy.initialise(BootstrapValues.instance(new String[] {"INSTALLDIR=" + installDir}),
                config, "soaptest", null);
        IServerPolicy policy = ServerPolicy.getServerPolicy();
        // A test run before this one in the same JVM may have loaded the beans' base class without
        // the server flavour, which leaves its policy unset.
        Field beanPolicy = SOAPComponentBean.class.getDeclaredField("serverPolicy");
        beanPolicy.setAccessible(true);
        if (beanPolicy.get(null) == null) {
            beanPolicy.set(null, policy);
        }

        // JServer builds the session model over the AuxServer's directory; the beans only need it
        // to exist here.
        Method create = WebtopSessionModel.class.getDeclaredMethod("createInstance", EmulatorSessionModel.class);
        create.setAccessible(true);
        create.invoke(null, (Object) null);

        // What reloadCache does for each ISOAPBean entry of the beans context.
        SOAPController controller = policy.getSOAPController();
        for (ISOAPBean bean : new ISOAPBean[] {new Utility(), new AppServer(), new Application(), new SOAPAdmin()}) {
            SOAPControlledElement element = new SOAPControlledElement();
            element.bean = bean;
            element.bean.beenLoaded(policy, null);
            String key = bean.getClass().getSimpleName().toLowerCase();
            element.loadCache(key);
            controller.table.put(key, element);
        }

        // The peer port's sockets come from this factory; their streams take the mark the protocol
        // peek needs.
        listener = new BufferedServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        accepting = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = listener.accept()) {
                        serve(socket);
                    } catch (Exception e) {
                        if (listener.isClosed()) {
                            return;
                        }
                        e.printStackTrace();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
        accepting.start();
        ServiceLocatorHolder.setLocator(new ServiceLocator("http://127.0.0.1:" + listener.getLocalPort()));
    }

    /** What the peer port's reader task does with one connection and its one request. */
    private static void serve(Socket socket) throws Exception {
        SOAPServiceTest owner = new SOAPServiceTest();
        ConnectFactory factory = new ConnectFactory(socket, null);
        IEnvelopeConnect connect = factory.getConnection(owner, owner);
        CalcTask task = factory.getCalcTask(owner, owner);
        connect.negotiate(false);
        Envelope envelope = connect.read();
        task.setEnvelope(envelope);
        task.run();
        connect.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        listener.close();
        accepting.join(5000);
        ServiceLocatorHolder.setLocator(null);
        System.clearProperty("java.naming.tfn.flavour");
    }

    @Test
    public void aCallReachesTheBeanAndItsAnswerIsRead() throws Exception {
        String xml = ServiceLocatorHolder.getLocator().getUtility().initSSO();
        assertEquals("https://sso.example/login", new ResponseParser().parse(xml).getAttribute("SSO_URL")[0]);
    }

    @Test
    public void aBeansRefusalIsTheFaultTheCallerReads() throws Exception {
        try {
            ServiceLocatorHolder.getLocator().getUtility().sendKeepAlive("nosuchsession");
            fail("no fault");
        } catch (TTAException e) {
            assertEquals("Client.InvalidSessionCookie", e.getFaultCode());
            assertEquals("Invalid session cookie: nosuchsession", e.getFaultString());
        }
    }

    /** The appserver and application services reach their beans, which check the session. */
    @Test
    public void theAppServerAndApplicationServicesAnswer() throws Exception {
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    ServiceLocatorHolder.getLocator().getAppServer().status("nosuchsession", ".../_ens/o=appservers/cn=h", "vm1");
                } else {
                    ServiceLocatorHolder.getLocator().getApplication().listAll("nosuchsession");
                }
                fail("no fault");
            } catch (TTAException e) {
                assertEquals("Client.InvalidSessionCookie", e.getFaultCode());
            }
        }
    }

    /** soapadmin.listCommands(*) (rpc, without a client interface) lists each SOAP processor with its functions. */
    @Test
    public void listCommandsListsTheProcessors() throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + listener.getLocalPort() + "/")
                .openConnection();
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        call.setRequestProperty("SOAPAction", "\"http://sgd.sun.com/webservices/rpc/soapadmin/listCommands\"");
        call.getOutputStream().write(("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><ns1:listCommands xmlns:ns1=\"http://sgd.sun.com/webservices/rpc/soapadmin\">"
                + "<token>*</token><keysonly>1</keysonly></ns1:listCommands></SOAP-ENV:Body></SOAP-ENV:Envelope>")
                .getBytes(StandardCharsets.UTF_8));
        String list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(call.getInputStream())
                .getElementsByTagName("listCommandsReturn").item(0).getTextContent();
        for (String processor : new String[] {"utility\" javaclass=\"" + Utility.class.getName(),
                "soapadmin\" javaclass=\"" + SOAPAdmin.class.getName()}) {
            assertTrue(list, list.contains("<tta:processor name=\"" + processor + "\""));
        }
        assertTrue(list, list.contains("<function name=\"initsso\" javamethod=\"initSSO\">"));
    }

    /** A config edit value after --server still gets its key before it. */
    @Test
    public void configEditKeepsTheKeyOfAValueAfterTheServerOption() throws Exception {
        SOAPMasterConnectionInfo.createInstance(null);
        SOAPCommandConfigMapper mapper = new SOAPCommandConfigMapper("config", "edit", new String[] {
            "--server-netservice-proxy-externalnames", "*:localhost", "--server", "localhost", "10.*:ext.example"});
        assertEquals(Arrays.asList("server-netservice-proxy-externalnames", "*:localhost",
                "server-netservice-proxy-externalnames", "10.*:ext.example", "com.jalnotor.tta.admin.CONTEXT", null),
                mapper.setConfigEditActionParameters());
    }

    /**
     * --pvc-file, its listeners loaded as the server loads them: the call is recorded under var/pvc/soap, and plays
     * back as PVCGuiListener plays it, with the SOAP packet factory.
     */
    @Test
    public void pvcFileRecordsTheCallForPlayback() throws Exception {
        new File(installDir, "var").mkdirs();
        new LorranixApplication(new String[] {"--pvc-file"}) { { handlePVCListener(); } };
        try {
            ServiceLocatorHolder.getLocator().getUtility().initSSO();
        } finally {
            AsadMessageConnect.setPVCListener(null);
            SOAPMessageConnect.setPVCListener(null);
            SOAPCalcTask.setPVCListener(null);
            ClientSessionObject.setPVCListener(null);
            WebtopSession.setPVCListener(null);
            ServerOutpost.setPVCListener(null);
        }
        File[] recorded = new File(installDir, "var/pvc/soap").listFiles();
        assertEquals(1, recorded.length);
        PVCSOAPFactory factory = new PVCSOAPFactory();
        List<String> played = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(recorded[0])) {
            PVCFileListener.playBack(in, new PVCListener() {
                public void receivedFromClient(TvPacket p, String c) {
                    played.add(factory.getPacketDescription(factory.getWriteablePacket(p)));
                }
                public void receivedFromServer(TvPacket p, String c) {
                    played.add(factory.getPacketDescription(factory.getWriteablePacket(p)));
                }
                public void logMessage(String s) { }
            });
        }
        assertEquals(Arrays.asList("initSSO", "initSSOResponse"), played);
    }

    // The reader task's part as creator and owner of the connection's tasks.
    public void taskEnded(ITask task) { }
    public void exceptionRecovery(ITask task, Throwable t) { t.printStackTrace(); }
    public ITaskSet getActiveTasks() { return null; }
    public ITaskRunner getTaskRunner(String type) { return null; }
    public int getId() { return 1; }
    public IEnvelopeConnectContext getConnectionContext() { return null; }
    public void setListener(IConnectionListener l) { }
    public IConnectionListener getListener() { return null; }
    public void closeConnection() { }
    public InetAddress getRemoteIP() { return null; }
    public InetAddress getLocalIP() { return null; }
    public boolean isClosed() { return false; }

    /** A SOAP body with a name outside ASCII is parsed, so the packet is described by its call. */
    @Test
    public void pvcDescribesACallWithAnAccentedName() {
        String call = "POST /soap HTTP/1.1\nContent-Type: text/xml; charset=utf-8\n\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<ns1:authenticate xmlns:ns1=\"http://sgd.sun.com/webservices/rpc/webtopsession\">"
                + "<username>J\u00fcrgen</username></ns1:authenticate></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        PVCSOAPFactory factory = new PVCSOAPFactory();
        assertEquals("ns1:authenticate", factory.getPacketDescription(
                factory.getWriteablePacket(new TvPacket(call.getBytes(StandardCharsets.UTF_8)))));
    }

    /** A reply carrying HTML markup that is no well-formed XML keeps its elements and the markup. */
    @Test
    public void aReplyWithHtmlMarkupIsNotEmptied() throws Exception {
        WebservicesReply reply = new WebservicesReply();
        reply.startResponse();
        reply.element("title", "x");
        reply.markup("<p>one<br>two</p>");
        reply.endResponse();
        String xml = reply.toString();
        assertTrue(xml, xml.contains("<attr name=\"title\">x</attr><p>one<br>two</p>"));
    }

    @Test
    public void tccObjectNameKeepsAsciiAfterAnAccentedLetter() {
        assertEquals("\u00c3\u00a9a", new com.jalnotor.tta.server.soapcommands.TCC(null, null, false, null).utf8Encode("\u00e9a"));
    }
}
