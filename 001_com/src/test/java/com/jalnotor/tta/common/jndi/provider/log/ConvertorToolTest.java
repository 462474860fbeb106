/*
 * Runs ConvertorTool end to end. Two messages are written in the .jsl format into a temporary
 * folder, the tool reads them through the log file JNDI provider named in a properties file, and
 * the single CSV it writes is parsed back. Rows are matched to headings by position, so the
 * assertions hold whatever column order the tool chooses.
 */
package com.jalnotor.tta.common.jndi.provider.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.server.log.JServerLogEvent;
import com.jalnotor.tta.server.log.JServerLogMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConvertorTool over the log provider: a log written by the server's own JServerLogMessage (the ".jsl" format)
 * becomes a CSV file with a column per field.
 */
public class ConvertorToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static JServerLogMessage message(String info, String user) {
        JServerLogMessage m = new JServerLogMessage(info);
        // A user containing & is stored as a String array, which is read back below joined as
        // bob&carol. The Object cast lets the conditional yield either type.
        m.setField("user", user.contains("&") ? (Object) user.split("&") : user);
        return m;
    }

    @Test
    public void convertsTheMatchingLogFilesToCsv() throws Exception {
        // PID and PEERHOST are set before any message is written; the expected headings below
        // include pid and localhost.
        BootstrapValues.instance(new String[] { "PID=1234", "PEERHOST=localhost" });
        File logs = folder.newFolder("logs");
        File out = folder.newFolder("out");
        try (PrintWriter p = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(logs, "jserver1234.jsl")), StandardCharsets.UTF_8))) {
            for (JServerLogMessage m : new JServerLogMessage[] {
                    message("User alice, logged in", "alice"), message("Failed", "bob&carol") }) {
                m.writeLogMessage(new JServerLogEvent(this, "server/login/info", m), null, p);
            }
        }
        // This file sits in the same folder but does not match the jserver*.jsl filter, so no CSV
        // is made from it.
        Files.write(new File(logs, "jserver1234_error.log").toPath(), "category=x,id=1\n".getBytes());
        File props = folder.newFile("log.props");
        Files.write(props.toPath(), Arrays.asList(
                "java.naming.factory.initial=" + LogFileContextFactory.class.getName(),
                "java.naming.provider.url=file://" + logs.getAbsolutePath()));

        // The systime, thread and date fields are excluded, which is why they are absent from the
        // expected headings.
        ConvertorTool.main(new String[] { "-filefilter", "(:dn:=jserver*.jsl)", "-exclude", "systime,thread,date",
                "-dir", out.getPath(), "-ini", props.getPath() });

        assertArrayEquals(new String[] { "jserver1234.jsl.csv" }, out.list());
        List<String> lines = Files.readAllLines(new File(out, "jserver1234.jsl.csv").toPath());
        // One heading line plus one row per message.
        assertEquals(3, lines.size());
        // A limit of -1 keeps trailing empty cells, so every line splits into as many cells as
        // there are headings.
        List<String> headings = Arrays.asList(lines.get(0).split(",", -1));
        assertEquals(Arrays.asList("", "category", "id", "info", "localhost", "pid", "user"),
                sorted(headings));
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (String line : lines.subList(1, 3)) {
            String[] cells = line.split(",", -1);
            Map<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < headings.size(); i++) {
                row.put(headings.get(i), cells[i]);
            }
            rows.add(row);
        }
        // The comma inside the info text is written as %2c so that it does not split the cell.
        assertEquals("User alice%2c logged in", rows.get(0).get("info"));
        assertEquals("alice", rows.get(0).get("user"));
        assertEquals("server/login/info", rows.get(0).get("category"));
        assertEquals("Failed", rows.get(1).get("info"));
        assertEquals("bob&carol", rows.get(1).get("user"));
        // The ids rise in the order the messages were written.
        assertTrue(Long.parseLong(rows.get(0).get("id")) < Long.parseLong(rows.get(1).get("id")));
    }

    static List<String> sorted(List<String> list) {
        // Sorts a copy in natural order, leaving the original heading list in file order for
        // mapping cells.
        List<String> copy = new ArrayList<String>(list);
        copy.sort(null);
        return copy;
    }
}
