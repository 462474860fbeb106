/*
 * Runs JammyDaemon against a DockerEngine server on a free port and against a configuration
 * directory. The first test asks the daemon for the manager of a Docker configuration and calls
 * prepareMachine twice with the same parameters, checking that the first call creates and starts
 * busybox-1 and the second returns that machine without creating another. The second test writes a
 * properties file into a temporary folder, names the folder through the jammyd.config.d system
 * property and captures standard output while main runs.
 */
package com.oracle.jamm.jammyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineServiceConfig;
import com.oracle.jamm.MachineServices;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.docker.DockerEngine;

/**
 * The jammyd daemon prepares a machine of a configured service: it creates and starts one, then reuses it.
 */
public class JammyDaemonTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void prepareCreatesAndStartsAMachineThenReusesTheRunningOne() throws Exception {
        HttpServer server = DockerEngine.start(0);
        JammyDaemon daemon = new JammyDaemon();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort());
            // The configuration is added before the manager is asked for; the request below passes
            // a new config object holding the same values.
            daemon.addConfig(new MachineServiceConfig(MachineServices.TYPES.DOCKER, url, null, null));
            Map<String, Object> search = new HashMap<>();
            search.put("jamm.search.ostypes", Collections.singletonList("busybox"));
            Map<String, Object> create = new HashMap<>();
            create.put("jamm.machine.image", "busybox");
            Map<String, Object> params = new HashMap<>();
            // Both maps nest under MachineManager's keys: the search map looks for a busybox
            // machine, and the create map describes one to make when none is found.
            params.put(MachineManager.SEARCH_PARAMS, search);
            params.put(MachineManager.CREATE_PARAMS, create);

            MachineManager manager = daemon.manager(new MachineServiceConfig(MachineServices.TYPES.DOCKER, url, null, null));
            Machine created = manager.prepareMachine(params).get();
            assertEquals("busybox-1", created.getName());
            assertSame(Machine.Status.READY, manager.service().lookup(created.getId()).getStatus());
            // The same id from the second call, with one machine in the search below, shows the
            // running machine was reused.
            assertEquals(created.getId(), manager.prepareMachine(params).get().getId());
            assertEquals(1, manager.service().search(new HashMap<>()).size());
        } finally {
            // Runs in finally so a failed assertion still shuts the daemon down and frees the
            // port.
            daemon.shutdown();
            server.stop(0);
        }
    }

    /**
     * Without a terminal the daemon reads no command and exits, as on end of input.
     */
    @Test
    public void mainWithoutAConsoleReadsConfigsAndExits() throws Exception {
        File config = temp.newFile("docker.properties");
        Files.write(config.toPath(), "jamm.service.type=DOCKER\njamm.service.url=http://127.0.0.1:1\n".getBytes());
        System.setProperty("jammyd.config.d", temp.getRoot().getPath());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            JammyDaemon.main(new String[0]);
        } finally {
            System.setOut(out);
            // Cleared so later tests do not read this configuration directory.
            System.clearProperty("jammyd.config.d");
        }
        assertEquals("Exiting daemon at user request", printed.toString().trim());
    }
}
