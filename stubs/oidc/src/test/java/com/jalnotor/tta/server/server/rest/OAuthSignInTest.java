/*
 * Builds a server install under target/oauth-test and runs it against a loopback OpenID provider.
 * Setup first compiles AuxServer.java into an extra directory and puts it on cp, so cp has to be
 * set before any launcher call, because launcher passes it as TTASERVER_CP along with the fixed
 * ports. Setup then runs launcher setup and the third-party Install program, and edits the two
 * global properties files to switch to oauth mode. It then starts the server and polls jserver.log
 * once a second for up to 180 s. The test adds an application to the Third Party Profile over
 * asad, obtains a client_credentials token, and checks the REST answers. A token whose last four
 * characters are changed gets 401; the real token gets 200.
 */
package com.jalnotor.tta.server.server.rest;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import javax.tools.ToolProvider;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.oidc.OpenIdProvider;

/**
 * The REST API in oauth mode against the OpenID provider stand-in, on a server set up and started with
 * its launcher on this test's ports (as the README tells: the third-party login authority installed and
 * switched on, a super user named): the server reads the provider's discovery document and signing
 * certificate, checks a bearer token's signature with it, asks the user-info endpoint who it is and
 * signs that user in through webtopsession.setSessionIdentity; its webtop holds the Third Party Profile's
 * applications.
 */
public class OAuthSignInTest
{
    static final File MODULE = new File(System.getProperty("user.dir")).getAbsoluteFile();
    static final File COM = new File(MODULE, "../../001_com");
    static final File INSTALL = new File(MODULE, "target/oauth-test");
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    private static MockOAuth2Server provider;
    private static String cp;

    static int launcher(String command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "src/main/scripts/ttaserver", command).directory(COM).inheritIO();
        pb.environment().put("INSTALLDIR", INSTALL.getPath());
        pb.environment().put("TTASERVER_CP", cp);
        pb.environment().put("PEERPORT", "29427");
        pb.environment().put("AUXPORT", "29428");
        pb.environment().put("RESTPORT", "29443");
        pb.environment().put("EXTERNALPORT", "29144");
        pb.environment().put("SECUREPORT", "29307");
        return pb.start().waitFor();
    }

    @BeforeClass
    public static void start() throws Exception
    {
        new ProcessBuilder("rm", "-rf", INSTALL.getPath()).start().waitFor();
        File aux = new File(MODULE, "target/oauth-test-aux");
        aux.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", aux.getPath(), "-cp", CP,
                new File(MODULE, "../auxserver/src/main/java/standin/auxserver/AuxServer.java").getPath()));
        cp = aux.getPath() + File.pathSeparator + CP;
        provider = OpenIdProvider.start(29480);
        assertEquals(0, launcher("setup"));
        // The third-party login authority's installer, as the launcher runs the server's (README).
        List<String> install = Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.naming/com.sun.jndi.toolkit.ctx=ALL-UNNAMED",
                "--add-exports", "java.naming/com.sun.jndi.toolkit.dir=ALL-UNNAMED",
                "-Djava.naming.factory.initial=com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory",
                "-Djava.naming.federation.factory.initial=com.jalnotor.tta.common.jndi.provider.tfn.TFNFederationFactory",
                "-Djava.naming.tfn.flavour=jserver-tta2",
                "-Djava.naming.properties.factory.initial=com.jalnotor.tta.common.jndi.provider.config.ConfigContextFactory",
                "-Djava.naming.properties.provider.url=file://" + INSTALL.getAbsolutePath() + "/etc/namespaces",
                "-Djava.naming.factory.url.pkgs=com.jalnotor.jndi.url", "-cp", cp,
                "com.jalnotor.tta.server.login.thirdparty.Install", "EXTERNALPORT=29144", "SECUREPORT=29307",
                "PEERPORT=29427", "AUXPORT=29428", "EXTERNALHOST=localhost", "PEERHOST=localhost", "AUXHOST=localhost",
                "INSTALLDIR=" + INSTALL.getAbsolutePath(), "PID=" + ProcessHandle.current().pid());
        assertEquals(0, new ProcessBuilder(install).inheritIO().start().waitFor());
        File global = new File(INSTALL, "var/serverconfig/global/server.properties");
        Files.writeString(global.toPath(), Files.readString(global.toPath()).replace("mode=basic", "mode=oauth")
                + "lorranix.config.sso.oauth.serverurl=" + provider.issuerUrl(OpenIdProvider.ISSUER) + "\n"
                + "lorranix.config.sso.oauth.clientid=tta-rest\n"
                + "lorranix.config.login.thirdparty.superusers=restsuperuser\n");
        // The third-party login authority is an array-wide switch.
        File array = new File(INSTALL, "var/serverconfig/global/array.properties");
        Files.writeString(array.toPath(), Files.readString(array.toPath())
                .replace("thirdpartyloginauthority=0", "thirdpartyloginauthority=1"));
        assertEquals(0, launcher("start"));
        File log = new File(INSTALL, "var/log/jserver.log");
        long end = System.currentTimeMillis() + 180000;
        while (!(log.exists() && Files.readString(log.toPath()).contains("The server has started."))) {
            assertEquals("no start in " + log, true, System.currentTimeMillis() < end);
            Thread.sleep(1000);
        }
    }

    @AfterClass
    public static void stop() throws Exception
    {
        launcher("stop");
        provider.shutdown();
    }

    /** GET /api/v1/client with the token; the status code and the WWW-Authenticate header. */
    private static String get(String token) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:29443/api/v1/client").openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setReadTimeout(60000);
        return conn.getResponseCode() + " " + conn.getHeaderField("WWW-Authenticate");
    }

    @Test
    public void aProviderTokenIsServedAndAChangedOneIsRefused() throws Exception
    {
        // An application linked on the Third Party Profile (over asad://).
        Hashtable<String, Object> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.jalnotor.jndi.provider.asadpeer.AsadContextFactory");
        env.put("java.naming.provider.url", "asad://localhost:29427");
        DirContext ens = new InitialDirContext(env);
        BasicAttribute classes = new BasicAttribute("objectclass", "scottaxapplication");
        classes.add("scottaapplication");
        classes.add("top");
        BasicAttributes app = new BasicAttributes(true);
        app.put(classes);
        ens.createSubcontext(".../_ens/o=applications/cn=restapp", app);
        ens.modifyAttributes(".../_ens/o=Lorranix System Objects/cn=Third Party Profile", DirContext.ADD_ATTRIBUTE,
                new BasicAttributes("scottawebtopcontents", "o=applications/cn=restapp"));
        HttpURLConnection post = (HttpURLConnection) provider.tokenEndpointUrl(OpenIdProvider.ISSUER).url().openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("grant_type=client_credentials&client_id=root&client_secret=x&scope=tta-rest".getBytes(StandardCharsets.UTF_8));
        String answer = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String token = answer.replaceAll("(?s).*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");

        assertEquals("401 Bearer error=\"Invalid signature\"", get(token.substring(0, token.length() - 4) + "AAAA"));
        assertEquals("200 null", get(token));
        // The user's webtop: the Third Party Profile's application.
        HttpURLConnection apps = (HttpURLConnection) new URL("http://127.0.0.1:29443/api/v1/applications").openConnection();
        apps.setRequestProperty("Authorization", "Bearer " + token);
        apps.setReadTimeout(60000);
        assertEquals(200, apps.getResponseCode());
        String list = new String(apps.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(list, true, list.contains("\"short_name\":\"restapp\""));
        // The identity providers a client signs in with: the OpenID provider, with the client id of the settings.
        HttpURLConnection idps = (HttpURLConnection) new URL("http://127.0.0.1:29443/api/v1/identityProviders").openConnection();
        assertEquals(200, idps.getResponseCode());
        String providers = new String(idps.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(providers, true, providers.contains("\"type\":\"oauth\"") && providers.contains("\"clientId\":\"tta-rest\""));
    }
}
