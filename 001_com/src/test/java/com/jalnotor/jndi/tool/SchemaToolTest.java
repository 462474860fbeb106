package com.jalnotor.jndi.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnotor.jndi.toolkit.utils.Schema;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.junit.Test;

/** SchemaTool against slapd on loopback: the .desc files hold the server's object classes and attributes. */
public class SchemaToolTest {

    /** The definition in a .desc file that starts with the given OID. */
    static String definition(Path file, String oid) throws Exception {
        for (String line : Files.readAllLines(file)) {
            if (line.startsWith("{ " + oid + " ")) {
                return line;
            }
        }
        throw new AssertionError(oid + " not in " + file);
    }

    @Test
    public void dumpsClassesAttributesSyntaxesAndMatchingRules() throws Exception {
        Slapd slapd = new Slapd();
        try {
            Path base = slapd.dir.resolve("schema");
            SchemaTool.main(new String[] { "-ini", slapd.props().toString(), "-out", base.toString() });

            String person = definition(Path.of(base + ".oc.desc"), "2.5.6.6");
            assertTrue(person, person.contains("NAME person") && person.contains("MUST { sn cn  }"));
            assertTrue(person, person.contains("DESC \"RFC2256: a person\""));
            String cn = definition(Path.of(base + ".at.desc"), "2.5.4.3");
            assertTrue(cn, cn.contains("NAME { cn commonName  }"));
            definition(Path.of(base + ".sx.desc"), "1.3.6.1.4.1.1466.115.121.1.12");
            definition(Path.of(base + ".mr.desc"), "2.5.13.1");
        } finally {
            slapd.stop();
        }
    }

    /** A value of a syntax the table does not know, such as Boolean, is kept as it is. */
    @Test
    public void valueOfAnUnlistedSyntaxIsKept() {
        assertEquals("TRUE", Schema.makeValue("TRUE", "1.3.6.1.4.1.1466.115.121.1.7"));
    }

    /** Object classes that include top are ordered from the most derived up to top, and no further. */
    @Test
    public void orderedClassesEndAtTop() throws Exception {
        DirContext classes = (DirContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DirContext.class }, (proxy, method, args) ->
                        "person".equals(args[0]) ? new BasicAttributes("SUP", "top") : new BasicAttributes());
        BasicAttribute values = new BasicAttribute("objectclass", "top");
        values.add("person");
        List<Object> ordered = new ArrayList<>();
        for (NamingEnumeration<?> e = Schema.getOrderedStructuralObjectClasses(classes, values); e.hasMore();) {
            ordered.add(e.next());
        }
        assertEquals(List.of("person", "top"), ordered);
    }
}
