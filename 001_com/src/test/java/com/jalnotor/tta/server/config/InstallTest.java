package com.jalnotor.tta.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnotor.tta.server.soapcommands.Loader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * `ttaserver setup` runs server.config.Install after the default beans: the SOAP command beans
 * are bound, the login filters edited and the passcache handler put after the role authority,
 * once, however often setup runs; the admin scripts are installed and the tier 3 ports set from the
 * launcher's. Ports other than the defaults, so no running server is asked.
 */
public class InstallTest {

    static void setup(Path installDir) throws Exception {
        ProcessBuilder setup = new ProcessBuilder("bash", "src/main/scripts/ttaserver", "setup")
            .redirectErrorStream(true).redirectOutput(installDir.resolve("setup.log").toFile());
        setup.environment().put("INSTALLDIR", installDir.toString());
        setup.environment().put("PEERPORT", "16527");
        setup.environment().put("AUXPORT", "16528");
        setup.environment().put("TTASERVER_CP", System.getProperty("java.class.path"));
        setup.environment().put("PATH", Paths.get(System.getProperty("java.home"), "bin") + File.pathSeparator
            + System.getenv("PATH"));
        Process p = setup.start();
        assertTrue("ttaserver setup did not end", p.waitFor(180, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(installDir.resolve("setup.log")), StandardCharsets.UTF_8);
        assertEquals(log, 0, p.exitValue());
        assertFalse(log, log.contains("installation/upgrade has failed"));
        assertFalse(log, log.contains("configuration has been corrupted"));
    }

    @Test
    public void setupInstallsSoapBeansAndLoginChain() throws Exception {
        Path installDir = Files.createTempDirectory("ttaserver");
        Path beans = installDir.resolve("var/serverconfig/global/beans");
        setup(installDir);
        setup(installDir);
        for (int i = 0; i < Loader.COMMAND_COUNT; i++) {
            assertTrue(Loader.getCommand(i), Files.exists(beans.resolve(Loader.getCommand(i) + ".properties")));
        }
        String login = Files.readString(beans.resolve("com.jalnotor.tta.server.glue.LoginAsadOp.properties"));
        assertTrue(login, login.contains("loginFilters\\#./com.jalnotor.tta.server.login.DSLoginFilter.properties"));
        assertFalse(login, login.contains("IpLoginFilter") || login.contains("DowngradeLoginFilter"));
        String handlers = Files.readString(beans.resolve("com.jalnotor.tta.server.login.LoginoutHandlers.properties"));
        String role = "systemHandlers\\#./com.jalnotor.tta.server.login.AuthAgentLoginHandler.properties,";
        String passcache = "systemHandlers\\#./com.oracle.sgd.server.passcache.PasscacheLifecycleHandler.properties";
        assertTrue(handlers, handlers.contains(role + "\\#4\\#" + passcache));
        assertEquals(handlers, handlers.indexOf(passcache), handlers.lastIndexOf(passcache));
        // The admin scripts go where the server reads common.msg; the tier 3 ports follow PEERPORT.
        assertTrue(Files.exists(installDir.resolve("bin/scripts/common.msg")));
        assertTrue(Files.exists(installDir.resolve("bin/scripts/script_config.tsh")));
        String host = Files.readString(installDir.resolve("var/serverconfig/global/localhost.properties"));
        assertTrue(host, host.contains("lorranix.config.tier3lb.listeningport=16679"));
        assertTrue(host, host.contains("lorranix.config.tier3lb.probe.listeningport=16679"));
    }
}
