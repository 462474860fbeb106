package com.sun.tta.confmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.tools.ToolProvider;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import standin.tcc.TccServerLink;

/**
 * The web application in a servlet container with JSP, beside the web tier's SOAP proxy (soap.war of 006_axis, at
 * /soap, which passes the calls on to the server started with its launcher over the SKID handshake): the sign-in page
 * comes up for the context root, and a sign-in with a wrong password comes back to it with the sign-in error and the
 * server's fault, one with the right password shows the user and the server in the masthead, and the servers page
 * lists the server, up. The users' tree shows two organizations (each with its placeholder child); the one
 * selected lists its person, whose row is selected and deleted; New... in the Users, Applications and Application
 * Servers tabs makes a person, a group, an application and a server under the node selected on that tab, and refuses a
 * taken name; a group in a cycle of groups takes a member picked in its Members tab's Add... window; the License page shows the install's key with unlimited counts and refuses a made-up key; the Webtop Authentication page loads the array's settings (a call of
 * over 1 kB, which the proxy sends compressed); Global Settings' Array Resilience page shows the install's monitor
 * interval and saves an edit; Service Objects lists a new directory service object at once; the server's General and
 * Security tabs show its external name, connection security and SSL failure action, and save a changed failure action;
 * its Application Sessions tab lists a user's application session, and Shadow on it launches Emulator Shadow.
 */
public class WebAppTest {
    static final File MODULE = new File(System.getProperty("user.dir")).getAbsoluteFile();
    static final File INSTALL = new File(MODULE, "target/ttaserver-webapp");
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    static final String WEBPORT = "20480";

    static int launcher(String command, String cp) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "../001_com/src/main/scripts/ttaserver", command)
                .directory(MODULE).inheritIO();
        pb.environment().put("INSTALLDIR", INSTALL.getPath());
        pb.environment().put("TTASERVER_CP", cp);
        pb.environment().put("PEERPORT", "20427");
        pb.environment().put("AUXPORT", "20428");
        pb.environment().put("RESTPORT", "20443");
        pb.environment().put("EXTERNALPORT", "20444");
        pb.environment().put("SECUREPORT", "20407");
        return pb.start().waitFor();
    }

    static String read(HttpURLConnection c) throws Exception {
        assertEquals(c.getURL().toString(), 200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String field(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(regex + " in " + page, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    static String form(String... pairs) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            b.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        return b.toString();
    }

    static final String ROOT = "http://127.0.0.1:" + WEBPORT;

    /**
     * Posts the form formId of page as a browser would: its text and hidden fields and each list's first choice,
     * with the given pairs added or in their place; returns the answer page.
     */
    static String post(String page, String formId, String... pairs) throws Exception {
        String f = field(page, "(?s)(<form id=\"" + formId + "\".*?</form>)");
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<input[^>]*type=\"(?:hidden|text)\"[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"").matcher(f);
        while (m.find()) {
            values.put(m.group(1), m.group(2).replace("&amp;", "&"));
        }
        m = Pattern.compile("(?s)<select[^>]*name=\"([^\"]*)\".*?<option value=\"([^\"]*)\"").matcher(f);
        while (m.find()) {
            values.put(m.group(1), m.group(2));
        }
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            b.append(b.length() == 0 ? "" : "&").append(form(e.getKey(), e.getValue()));
        }
        HttpURLConnection post = (HttpURLConnection) new URL(ROOT + field(f, "action=\"([^\"]*)\"")).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64)");
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(post);
    }

    static String get(String page) throws Exception {
        return read((HttpURLConnection) new URL(ROOT + "/sgdadmin/faces/jsp/" + page).openConnection());
    }

    /** Posts the sign-in form of a new sign-in page for root and returns the answer page. */
    static String signIn(String password) throws Exception {
        return post(read((HttpURLConnection) new URL(ROOT + "/sgdadmin/").openConnection()), "LoginForm",
                "LoginForm:userName", "root", "LoginForm:password", password, "LoginForm:login", "Log In");
    }

    /** Opens a browse tab (its link, then its tree and children frames), whose root offers New...; returns the tree. */
    static String browse(String tab) throws Exception {
        post(get("navigation/Navigation.jsp"), "NavForm", "NavForm:" + tab, "NavForm:" + tab);
        String tree = get("navigation/BrowseHierarchy.jsp");
        String children = get("navigation/BrowseChildren.jsp");
        assertTrue(children, children.contains("href=\"NewEntity.jsp\""));
        return tree;
    }

    /** Makes an object of the type and name on the page New... opens. */
    static void newEntity(String type, String name) throws Exception {
        post(get("navigation/NewEntity.jsp"), "NewEntityForm", "NewEntityForm:type", type, "NewEntityForm:name", name,
                "NewEntityForm:create", "Create");
    }

    static Attributes entry(String naming, String name, String... classes) {
        Attributes attrs = new BasicAttributes(true);
        BasicAttribute objectclass = new BasicAttribute("objectclass");
        for (String c : classes) {
            objectclass.add(c);
        }
        attrs.put(objectclass);
        attrs.put(naming, name);
        return attrs;
    }

    /**
     * The client stand-in's connection for a connection cookie, also the protocol engine of its launches; returns it
     * once connected, and completes launch with its first doLaunch.
     */
    static TccServerLink client(String cookie, CompletableFuture<Map<String, String>> launch) throws Exception {
        TccServerLink client = new TccServerLink("localhost", 20427, cookie);
        client.auxPort = 20428;
        CompletableFuture<Map<String, String>> connected = new CompletableFuture<>();
        client.listener = (method, params) -> {
            if (method.equals("connected")) {
                connected.complete(params);
            } else if (method.equals("doLaunch")) {
                launch.complete(params);
            }
        };
        client.init(0);
        connected.get(60, TimeUnit.SECONDS);
        return client;
    }

    @Test
    public void aWrongPasswordShowsTheSignInErrorAndARightOneTheServers() throws Exception {
        new ProcessBuilder("rm", "-rf", INSTALL.getPath()).start().waitFor();
        File aux = new File(MODULE, "target/ttaserver-webapp-aux");
        aux.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", aux.getPath(), "-cp", CP,
                new File(MODULE, "../stubs/auxserver/src/main/java/standin/auxserver/AuxServer.java").getPath()));
        String cp = aux.getPath() + File.pathSeparator + CP;
        assertEquals(0, launcher("setup", cp));
        Server web = null;
        TccServerLink joe = null;
        TccServerLink root = null;
        CookieHandler cookies = CookieHandler.getDefault();
        try {
            assertEquals(0, launcher("start", cp));
            File log = new File(INSTALL, "var/log/jserver.log");
            long end = System.currentTimeMillis() + 180000;
            while (!(log.exists() && Files.readString(log.toPath()).contains("The server has started."))) {
                assertTrue("no start in " + log, System.currentTimeMillis() < end);
                Thread.sleep(1000);
            }
            System.setProperty(ServiceLocator.BASE_URL_PROPERTY, ROOT);
            // soap.war reads the SKID key from catalina.home/webapps/soap/WEB-INF/server.keys, a copy of the install's.
            File home = new File(MODULE, "target/catalina-webapp");
            File keys = new File(home, "webapps/soap/WEB-INF/server.keys");
            keys.getParentFile().mkdirs();
            Files.copy(new File(INSTALL, "var/info/server.keys").toPath(), keys.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("catalina.home", home.getPath());

            web = new Server();
            ServerConnector connector = new ServerConnector(web);
            connector.setHost("127.0.0.1");
            connector.setPort(Integer.parseInt(WEBPORT));
            web.addConnector(connector);
            Configuration.ClassList.setServerDefault(web).addBefore(
                    "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
            WebAppContext app = new WebAppContext(new File(MODULE, "src/main/webapp").getPath(), "/sgdadmin");
            // The JSF tag libraries come from the jar on the test's class path, the ui tag library from the stubs.
            app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                    ".*/jsf-impl-[^/]*\\.jar$|.*/stubs/target/(classes/?|tta-stubs-[^/]*\\.jar)$");
            WebAppContext soap = new WebAppContext(new File(MODULE, "../006_axis/src/main/webapp").getPath(), "/soap");
            web.setHandler(new HandlerList(soap, app));
            web.start();
            // The proxy reads its settings at its first request: the server's peer port of this test.
            soap.setInitParameter("webservicesport", "20427");
            CookieHandler.setDefault(new CookieManager());

            String answer = signIn("wrong");
            String summary = ResourceBundle.getBundle("com.sun.tta.confmgr.resource.cm").getString("login_auth_error_label");
            assertTrue(answer, answer.contains(summary) && answer.contains("Login failed") && answer.contains("LoginForm:password"));

            // A Global Administrator's account, made on a privileged asad:// connection: the sign-in shows the user
            // and the server, and the array's servers page lists this server.
            Hashtable<String, Object> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.jalnotor.jndi.provider.asadpeer.AsadContextFactory");
            env.put(Context.PROVIDER_URL, "asad://localhost:20427");
            String password = Long.toHexString(new SecureRandom().nextLong());
            // a person too: the junction to a user's webtop (and password cache) follows person objects
            Attributes account = entry("uid", "root", "posixAccount", "person");
            account.put("userPassword", "{plain}" + password);
            InitialDirContext asad = new InitialDirContext(env);
            asad.bind(".../_user/root", null, account);
            // joe, whose webtop holds the xterm made below (to be shadowed)
            account.put("uid", "joe");
            account.put("scottawebtopcontents", "o=applications/cn=xterm");
            asad.bind(".../_user/joe", null, account);
            // An organization beside the system objects', with a person.
            asad.createSubcontext(".../_ens/o=Example", entry("o", "Example", "organization", "scottaauxorganization"));
            Attributes person = entry("cn", "Joe Bloggs", "inetorgperson", "scottaauxperson", "person");
            person.put("sn", "Bloggs");
            asad.createSubcontext(".../_ens/o=Example/cn=Joe Bloggs", person);
            answer = signIn(password);
            assertTrue(answer, answer.contains("Masthead\">User: root Server: localhost"));
            // The Global Administrators role of the install gives the sign-in its admin details, so the tabs show.
            assertTrue(answer, answer.contains(">Global Settings</a>"));
            String servers = get("navigation/SgdServers.jsp");
            assertTrue(servers, servers.contains(">localhost</a>") && servers.contains("<td>Up</td>"));

            // The users' browser (the Users tab's frames): the tree's two organizations, each with its placeholder
            // child; the one selected lists its person, whose selected row is deleted.
            String tree = get("navigation/BrowseHierarchy.jsp");
            assertTrue(tree, tree.contains(">System Objects</a>") && tree.contains(">Example</a>"));
            post(tree, "NavForm", "NavForm:ThreeTree", field(tree, "f.value = '([^']*)'[^>]*>Example</a>"));
            String children = get("navigation/BrowseChildren.jsp");
            assertTrue(children, children.contains("name=\"ChildrenForm:children:0:row:id0\"") && children.contains(">Joe Bloggs</a>"));
            post(children, "ChildrenForm", "ChildrenForm:children:0:select", "on", "ChildrenForm:delete", "Delete");
            try {
                asad.lookup(".../_ens/o=Example/cn=Joe Bloggs");
                fail("not deleted");
            } catch (NameNotFoundException e) {
                // deleted
            }

            // New... in each browse tab's Children frame makes the object under the node selected on that tab; a
            // taken name is refused. The page left open on Application Servers doesn't keep its folder.
            tree = browse("user");
            post(tree, "NavForm", "NavForm:ThreeTree", field(tree, "f.value = '([^']*)'[^>]*>Example</a>"));
            newEntity("ENTITY_USER", "Ann Smith");
            asad.lookup(".../_ens/o=Example/cn=Ann Smith");
            newEntity("ENTITY_USER", "Ann Smith");
            answer = get("navigation/Navigation.jsp");
            assertTrue(answer, answer.contains(ResourceBundle.getBundle("com.sun.tta.confmgr.resource.cm")
                    .getString("newEntity_error_label")));
            browse("applicationserver");
            get("navigation/NewEntity.jsp");
            browse("application");
            newEntity("ENTITY_GROUP", "Office");
            newEntity("ENTITY_X_APPLICATION", "xterm");
            browse("applicationserver");
            newEntity("ENTITY_APPSERVER", "apphost");
            for (String made : new String[] {"o=applications/cn=Office", "o=applications/cn=xterm",
                    "o=appservers/cn=apphost"}) {
                asad.lookup(".../_ens/" + made);
            }

            // Groups in a cycle (Team in Office, Office in Team): Office's Members tab adds xterm picked in its Add...
            // window, the walk for the groups that may not join Office ending.
            asad.createSubcontext(".../_ens/o=applications/cn=Team", entry("cn", "Team", "scottagroupofnames"));
            asad.modifyAttributes(".../_ens/o=applications/cn=Team", DirContext.ADD_ATTRIBUTE,
                    new BasicAttributes("member", "o=applications/cn=Office"));
            asad.modifyAttributes(".../_ens/o=applications/cn=Office", DirContext.ADD_ATTRIBUTE,
                    new BasicAttributes("member", "o=applications/cn=Team"));
            browse("application");
            children = get("navigation/BrowseChildren.jsp");
            String office = "\\{'(ChildrenForm:children:\\d+:show)':'[^']*','ID':'([^']*)'\\}[^>]*>Office</a>";
            post(children, "ChildrenForm", field(children, office), "x", "ID", field(children, office.replace("(C", "(?:C")));
            get("object/Content.jsp");
            post(get("object/groups/Members.jsp"), "AddForm", "AddForm:add", "Add...");
            get("object/addassignment/BrowseHierarchy.jsp");
            String pick = get("object/addassignment/BrowseChildren.jsp");
            post(pick, "ChildrenForm", field(pick, "(?s)name=\"(ChildrenForm:children:\\d+:select)\"(?:(?!</tr>).)*>xterm<"),
                    "on", "ChildrenForm:add", "Add");
            String members = get("object/groups/Members.jsp");
            assertTrue(members, members.contains(">xterm</a>"));
            asad.close();

            // The License page: the install's key with its components' counts (unlimited, as license list says), the
            // totals and the use; a made-up key is refused.
            String license = get("navigation/License.jsp").replace("\n", "");
            assertTrue(license, license.contains("<td>unlimited</td><td>0</td><td>0</td><td>unlimited</td>")
                    && license.contains("<td>Base</td><td>unlimited</td><td>0</td>"));
            license = post(license, "LicenseForm", "LicenseForm:licenseKey", "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY",
                    "LicenseForm:add", "Add");
            assertTrue(license, license.contains("The licence key was not accepted"));

            // Global Settings, Webtop Authentication: the page loads the array's settings when it opens.
            String wizard = get("navigation/globals/WebtopAuthentication.jsp");
            assertTrue(wizard, wizard.contains("name=\"WebtopAuthForm:wizard:sgdAuth\""));

            // Global Settings, Array Resilience: the install's monitor interval shows, and an edit is saved.
            String resilience = get("navigation/globals/ArrayResilience.jsp");
            assertTrue(resilience, resilience.contains("name=\"ArrayResilienceForm:monitorTime\" value=\"60\""));
            resilience = post(resilience, "ArrayResilienceForm", "ArrayResilienceForm:monitorTime", "90",
                    "ArrayResilienceForm:save", "Save");
            assertTrue(resilience, resilience.contains("name=\"ArrayResilienceForm:monitorTime\" value=\"90\""));
            assertTrue(Files.readString(new File(INSTALL, "var/serverconfig/global/array.properties").toPath())
                    .contains("lorranix.config.array.peermonitortime=90"));

            // Global Settings, Service Objects: a new directory service object is listed at once (no restart).
            String services = post(get("navigation/globals/ServiceObjects.jsp"), "ServiceObjectsForm",
                    "ServiceObjectsForm:new", "New...");
            post(services, "NewServiceObjectForm", "NewServiceObjectForm:name", "corp", "NewServiceObjectForm:type",
                    "ldap", "NewServiceObjectForm:ldapUrls", "ldap://localhost:20389/dc=example,dc=com",
                    "NewServiceObjectForm:enabled", "on", "NewServiceObjectForm:submit", "Create");
            services = get("navigation/globals/ServiceObjects.jsp");
            assertTrue(services, services.contains(">corp</a>"));

            // The server's General and Security tabs show its external name, connection security and SSL failure
            // action (on its host object), and a changed failure action is saved there.
            servers = get("navigation/SgdServers.jsp");
            post(servers, "SgdServerForm", "SgdServerForm:servers:0:show", "SgdServerForm:servers:0:show",
                    "ID", field(servers, "'ID':'([^']*)'"));
            get("object/Content.jsp");
            String general = get("object/sgdservers/GeneralServer.jsp");
            assertTrue(general, general.contains("name=\"GeneralServerForm:externalDnsNames\" cols=\"60\" rows=\"5\">*:localhost</textarea>"));
            String security = get("object/sgdservers/SecurityServer.jsp");
            assertTrue(security, security.contains("name=\"SecurityServerForm:isStdEnabled\" checked=\"checked\"")
                    && security.contains("<option value=\"reducesecurity\" selected=\"selected\">"));
            security = post(security, "SecurityServerForm", "SecurityServerForm:isStdEnabled", "on",
                    "SecurityServerForm:sslFailureAction", "stopserver", "SecurityServerForm:save", "Save");
            assertTrue(security, security.contains("<option value=\"stopserver\" selected=\"selected\">"));
            assertTrue(Files.readString(new File(INSTALL, "var/serverconfig/global/localhost.properties").toPath())
                    .contains("lorranix.config.ssldaemon.failmode=stopserver"));

            // The server's Application Sessions tab lists joe's xterm session (launched through soap.war, the client
            // stand-in his client); Shadow on it answers with the client of root's sign-in (an applet), whose
            // connection then gets the launch of the install's Emulator Shadow (the session's id as shadowargs).
            ServiceLocator webServices = new ServiceLocator(ROOT);
            String cookie = field(webServices.getWebtopSession().authenticate("joe", password, null, "en-us"),
                    "scottasessioncookie\">([^<]*)<");
            webServices.getWebtopSession().setTCCConfiguration(cookie, "Mozilla/5.0 (X11; Linux x86_64)", "http://localhost/tcc",
                    "5.60", "webstart");
            joe = client(field(webServices.getWebtopSession().startTCC(cookie, "h1", "m", "p"), "connectioncookie\">([^<]*)<"),
                    new CompletableFuture<>());
            webServices.getEmulatorSession().startSession(cookie, ".../_ens/o=applications/cn=xterm", null);
            String sessions = get("object/runtime/EmulatorSessions.jsp");
            for (int i = 0; i < 30 && !sessions.contains("<td>Applications / xterm</td>"); i++, Thread.sleep(1000)) {
                sessions = post(sessions, "EmulatorSessionsForm", "EmulatorSessionsForm:reload", "Reload");
            }
            String shadow = post(sessions, "EmulatorSessionsForm", "EmulatorSessionsForm:sessions:0:select", "on",
                    "EmulatorSessionsForm:shadow", "Shadow");
            CompletableFuture<Map<String, String>> launch = new CompletableFuture<>();
            root = client(field(shadow, "name=\"connectioncookie\" value=\"([^\"]*)\""), launch);
            get("object/runtime/EmulatorSessions.jsp");
            assertEquals(".../_ens/o=Lorranix System Objects/cn=Emulator Shadow",
                    launch.get(60, TimeUnit.SECONDS).get("scottasessionappname"));
        } finally {
            for (TccServerLink client : new TccServerLink[] {joe, root}) {
                if (client != null) {
                    client.close();
                }
            }
            CookieHandler.setDefault(cookies);
            if (web != null) {
                web.stop();
            }
            launcher("stop", cp);
        }
    }
}
