/*
 * Runs AdminShellApplication in a child JVM with this test's classpath and the project's script
 * folder, writes the typed lines to its standard input and checks what it prints. shell writes all
 * the input and closes the stream at once; output then reads until the child closes its output and
 * allows 60 seconds for it to end.
 */
package com.jalnotor.tta.admin.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the admin shell as its own process (it ends with System.exit) on the project's scripts and
 * messages, and types commands that need no server.
 */
public class AdminShellApplicationTest {

    /** Starts the shell with the lines typed at its prompt. */
    static Process shell(String lines) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Standard error is merged into the output, so messages from either stream appear in the
        // checked text.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                AdminShellApplication.class.getName(),
                "SCRIPTDIR=src/main/scripts", "ttamsg=src/main/scripts/ttamsg")
                .redirectErrorStream(true).start();
        // Closing standard input ends the shell's input after the last line.
        try (OutputStream in = p.getOutputStream()) {
            in.write(lines.getBytes(StandardCharsets.UTF_8));
        }
        return p;
    }

    /** What the shell printed, once it has ended. */
    static String output(Process p) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo blocks until the child closes its output, so this read must come before
        // waitFor.
        p.getInputStream().transferTo(out);
        assertTrue("the shell did not end", p.waitFor(60, TimeUnit.SECONDS));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void mistypedCommandAndMissingArgumentGetTheirMessages() throws Exception {
        Process p = shell("objectt list_contents --name o=x\nobject list_contents\nexit\n");
        String text = output(p);
        // The shell is expected to exit with 0 even after printing errors.
        assertEquals(text, 0, p.exitValue());
        assertTrue(text, text.contains("error: unrecognized command: objectt"));
        assertTrue(text, text.contains("Error: an argument is missing or there are too many."));
        assertTrue(text, text.contains("Usage: object list_contents --name <name>"));
    }

    @Test
    public void anOperatingSystemCommandPrintsItsOutputWhole() throws Exception {
        String text = output(shell("seq 1 200\nexit\n"));
        // Expected text is ">1\n2\n...200\n>": the prompt, each number on its own line, then the
        // next prompt, so the output must be neither cut short nor broken by a prompt.
        StringBuilder seq = new StringBuilder(">");
        for (int i = 1; i <= 200; i++) {
            seq.append(i).append('\n');
        }
        assertTrue(text, text.contains(seq + ">"));
    }
}
