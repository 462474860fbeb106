/*
 * Checks that RESTClient.main, given a URL, prints to standard output the body that a GET of that
 * URL returns. An in-process OvmManager HTTP server holding one VM answers the GET.
 */
package com.oracle.jamm.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import standin.ovm.OvmManager;

/**
 * The REST probe prints what a GET of its URL answers.
 */
public class RESTClientTest {

    @Test
    public void printsTheAnswerOfAGet() throws Exception {
        OvmManager ovm = new OvmManager();
        ovm.addVm("pool1/server1/web1:Oracle_Linux_7");
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build the URL.
        HttpServer server = OvmManager.start(0, ovm);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer so that what main prints can be compared.
        System.setOut(new PrintStream(printed, true));
        try {
            RESTClient.main(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/ServerPool/id"});
        } finally {
            // Restoring output and stopping the server in finally keeps a failing call from
            // leaving output captured or the port bound.
            System.setOut(out);
            server.stop(0);
        }
        assertEquals("[{\"type\":\"com.oracle.ovm.mgr.ws.model.ServerPool\",\"value\":\"0004fb00000000000000000000000001\","
                + "\"name\":\"pool1\"}]", printed.toString(StandardCharsets.UTF_8).trim());
    }
}
