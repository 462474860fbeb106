/*
 * Runs LDIFModify against a private slapd: each test writes LDIF lines to a file, imports them,
 * then exports a subtree while System.out is captured, and compares both sides as parsed by
 * entries. entries reduces LDIF text to a map from lower-cased DN line to a set of lines, so
 * record order, attribute order and the case of attribute names do not affect equality.
 * importThenExport uses one Slapd per call and restores System.out and stops the server in
 * finally, even when a run throws. The trace test runs the tool through LorranixApplication
 * instead and polls the server until the entry can be read before it checks the trace file.
 */
package com.jalnotor.jndi.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NameNotFoundException;
import javax.naming.directory.InitialDirContext;

import com.jalnotor.tta.common.util.LorranixApplication;

import org.junit.Test;

/** LDIFModify through LDAP (slapd on loopback): an LDIF file imported, then the subtree exported gives it back. */
public class LDIFModifyTest {

    /** dn -> "attribute: value" lines, attribute names lower-cased. */
    static Map<String, Set<String>> entries(String ldif) {
        // A TreeMap keeps DNs sorted, so a failing assertEquals prints both maps in the same
        // order.
        Map<String, Set<String>> entries = new TreeMap<String, Set<String>>();
        // Records are split at a line break followed by a blank line; trimming first stops leading
        // or trailing blank lines from making empty records. Empty input still gives one record,
        // which becomes an entry with an empty DN and no values.
        for (String record : ldif.trim().split("\n\\s*\n")) {
            String[] lines = record.trim().split("\n");
            Set<String> values = new TreeSet<String>();
            // Starts at 1 because lines[0] is the dn line, used as the key.
            for (int i = 1; i < lines.length; i++) {
                // Splits at the first ": ", so a base64 line such as "description:: x" keeps
                // "description:" as its name part; a line without ": " makes substring throw.
                int colon = lines[i].indexOf(": ");
                // Only the name part is lower-cased, so "objectClass: Person" becomes
                // "objectclass: Person" while values keep their case; a repeated line collapses in
                // the set.
                values.add(lines[i].substring(0, colon).toLowerCase() + lines[i].substring(colon));
            }
            // The whole dn line is lower-cased, value included, so "dn: O=Example" and "dn:
            // o=example" give the same key.
            entries.put(lines[0].toLowerCase(), values);
        }
        return entries;
    }

    /** Runs LDIFModify with the option (-a or -fixnames) to import the lines, then to export start. */
    static Map<String, Set<String>> importThenExport(String option, String start, String... ldif) throws Exception {
        // A fresh server per call, so no test sees another test's entries.
        Slapd slapd = new Slapd();
        // Saved so that finally can put it back whatever happens in between.
        PrintStream out = System.out;
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        try {
            Path props = slapd.props();
            // First run: imports the file; the "" arguments become the blank lines that separate
            // records.
            LDIFModify.main(new String[] { "-ini", props.toString(), option, slapd.write("in.ldif", ldif).toString() });
            // Only the second run's output is captured; autoflush makes each println reach the
            // buffer.
            System.setOut(new PrintStream(exported, true, "UTF-8"));
            // Second run exports the subtree under start; importing and exporting in two runs
            // means the comparison only sees what the server stored.
            LDIFModify.main(new String[] { "-ini", props.toString(), option, "-out", start });
        } finally {
            System.setOut(out);
            slapd.stop();
        }
        // Decoded as UTF-8 to match the PrintStream's encoding.
        return entries(new String(exported.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void importThenExportGivesTheEntriesBack() throws Exception {
        // A folded line and a base64 value, as LDIF writes them.
        Map<String, Set<String>> exported = importThenExport("-a", "o=example",
                "dn: o=example", "objectclass: organization", "o: example", "",
                "dn: cn=alice,o=example", "objectclass: inetOrgPerson", "cn: alice", "sn: Liddell",
                "mail: alice@exa", " mple.org", "description:: aGVsbG8gd29ybGQ=", "",
                "dn: cn=bob,o=example", "objectclass: person", "cn: bob", "sn: Builder");
        // The expected text holds the folded mail value joined into one line and the base64
        // description in plain form.
        assertEquals(entries("dn: o=example\nobjectclass: organization\no: example\n\n"
                + "dn: cn=alice,o=example\nobjectclass: inetOrgPerson\ncn: alice\nsn: Liddell\nmail: alice@example.org\n"
                + "description: hello world\n\n"
                + "dn: cn=bob,o=example\nobjectclass: person\ncn: bob\nsn: Builder\n"), exported);
    }

    /** An entry of a change file, its changetype line second, is added as it stands. */
    @Test
    public void changeRecordIsAdded() throws Exception {
        // The changetype line names the operation and is not expected among the stored attributes.
        Map<String, Set<String>> exported = importThenExport("-a", "o=example",
                "dn: o=example", "changetype: add", "objectclass: organization", "o: example");
        assertEquals(entries("dn: o=example\nobjectclass: organization\no: example\n"), exported);
    }

    /** A folded line loses its one leading blank only. */
    @Test
    public void foldedValueKeepsItsBlanks() throws Exception {
        // The continuation "  world" drops one leading space, so it joins as "hello" + " world".
        Map<String, Set<String>> exported = importThenExport("-a", "o=example",
                "dn: o=example", "objectclass: organization", "o: example", "description: hello", "  world");
        assertEquals(entries("dn: o=example\nobjectclass: organization\no: example\ndescription: hello world\n"), exported);
    }

    /** With -fixnames names go through the provider's parser and the schema marks DN-valued attributes. */
    @Test
    public void fixnamesImportReadsTheSchemaForDnValues() throws Exception {
        // Export starts at cn=carol, so o=example is not expected back.
        Map<String, Set<String>> exported = importThenExport("-fixnames", "cn=carol,o=example",
                "dn: o=example", "objectclass: organization", "o: example", "",
                "dn: cn=carol,o=example", "objectclass: inetOrgPerson", "cn: carol", "sn: Lewis",
                "manager: cn=alice, o=example");
        // The space after the comma in the manager value is expected to be gone.
        assertEquals(entries("dn: cn=carol,o=example\nobjectclass: inetOrgPerson\ncn: carol\nsn: Lewis\n"
                + "manager: cn=alice,o=example\n"), exported);
    }

    /** LorranixApplication --trace-ldap FILE LDIFModify …: FILE gets the BER trace of the tool's LDAP exchange. */
    @Test
    public void traceLdapWritesTheExchange() throws Exception {
        Slapd slapd = new Slapd();
        try {
            Path trace = slapd.dir.resolve("ber.trace");
            Path props = slapd.props();
            // The tool runs inside LorranixApplication, which takes --trace-ldap FILE and the
            // tool's class name before the tool's own arguments.
            LorranixApplication.main(new String[] { "--trace-ldap", trace.toString(), LDIFModify.class.getName(), "-ini",
                    props.toString(), "-a", slapd.write("in.ldif", "dn: o=example", "objectclass: organization",
                    "o: example").toString() });
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put("java.naming.provider.url", "ldap://127.0.0.1:" + slapd.port + "/");
            env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
            // Retries up to 101 reads, 200 ms apart, while o=example is not found; any other
            // naming error ends the test at once.
            for (int i = 0; ; i++) {
                try {
                    new InitialDirContext(env).getAttributes("o=example");
                    break;
                } catch (NameNotFoundException e) {
                    if (i == 100) throw e;
                    Thread.sleep(200);
                }
            }
            // The hex dump of the add request, 16 bytes a line, its text beside.
            String dump = new String(java.nio.file.Files.readAllBytes(trace), StandardCharsets.ISO_8859_1);
            // ISO-8859-1 maps every byte to one char, so the dump reads whatever bytes it holds;
            // the checks need the server's address and a piece of the add request's text column.
            assertTrue(dump, dump.contains("-> 127.0.0.1:" + slapd.port) && dump.contains("...organizat"));
        } finally {
            // Clears the BER trace property so it does not carry over to later tests in this JVM.
            System.getProperties().remove("com.sun.jndi.ldap.trace.ber");
            slapd.stop();
        }
    }
}
