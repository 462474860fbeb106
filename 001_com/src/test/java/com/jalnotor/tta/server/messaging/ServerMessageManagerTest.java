/*
 * Checks that the event data built from a directory attribute set gives each attribute a query
 * parameter of its own, by comparing the parameter names found from the data parameter onward.
 */
package com.jalnotor.tta.server.messaging;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.junit.Test;

public class ServerMessageManagerTest {

    /** The alert's event data is a query string: each attribute is a parameter of its own. */
    @Test
    public void eventDataSeparatesTheAttributes() throws Exception {
        BasicAttributes attributes = new BasicAttributes();
        attributes.put("message", "hello");
        BasicAttribute users = new BasicAttribute("users", "s1");
        users.add("s2");
        attributes.put(users);
        String data = new ServerMessageManager(new Hashtable()).getMessageEventData("users", attributes);
        Set<String> names = new HashSet<>();
        // Adding one to the index drops the leading ampersand, so the first piece is the data
        // parameter itself; the names go into a set, so their order and any repeated name do not
        // matter.
        for (String parameter : data.substring(data.indexOf("&data=") + 1).split("&")) {
            names.add(parameter.substring(0, parameter.indexOf('=')));
        }
        assertEquals(new HashSet<>(Arrays.asList("data", "message", "users")), names);
    }
}
