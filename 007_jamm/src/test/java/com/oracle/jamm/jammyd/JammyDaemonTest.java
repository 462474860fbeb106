package com.oracle.jamm.jammyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineServiceConfig;
import com.oracle.jamm.MachineServices;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import standin.docker.DockerEngine;

/**
 * The jammyd daemon prepares a machine of a configured service: it creates and starts one, then reuses it.
 */
public class JammyDaemonTest {

    @Test
    public void prepareCreatesAndStartsAMachineThenReusesTheRunningOne() throws Exception {
        HttpServer server = DockerEngine.start(0);
        JammyDaemon daemon = new JammyDaemon();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort());
            daemon.addConfig(new MachineServiceConfig(MachineServices.TYPES.DOCKER, url, null, null));
            Map<String, Object> search = new HashMap<>();
            search.put("jamm.search.ostypes", Collections.singletonList("busybox"));
            Map<String, Object> create = new HashMap<>();
            create.put("jamm.machine.image", "busybox");
            Map<String, Object> params = new HashMap<>();
            params.put(MachineManager.SEARCH_PARAMS, search);
            params.put(MachineManager.CREATE_PARAMS, create);

            MachineManager manager = daemon.manager(new MachineServiceConfig(MachineServices.TYPES.DOCKER, url, null, null));
            Machine created = manager.prepareMachine(params).get();
            assertEquals("busybox-1", created.getName());
            assertSame(Machine.Status.READY, manager.service().lookup(created.getId()).getStatus());
            assertEquals(created.getId(), manager.prepareMachine(params).get().getId());
            assertEquals(1, manager.service().search(new HashMap<>()).size());
        } finally {
            daemon.shutdown();
            server.stop(0);
        }
    }
}
