/*
 * Runs the version command from the installation's bin directory and returns its standard output
 * lines as the result. The output is cached in a static vector on first use, so later executions
 * on any instance return a clone of it without starting a process.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.config.BootstrapValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Version command
 * 
 */
public class VersionCommand extends BaseCommand {
    /**
     * Null until the first execute finishes. It is shared by all instances.
     */
    private static Vector<String> sm_CachedResults = null;

    /**
     * Main public method.
     * Runs "lorranix version" command and returns its output lines,
     * caching them for later calls.
     * @throws Exception
     */
    public void execute() throws Exception {
        if (sm_CachedResults != null) {
            // Returns a clone, so a caller editing its result cannot change the cache.
            setResult((Vector<String>)sm_CachedResults.clone());
            return;
        }

        Vector<String> result = new Vector<String>();
        String path = BootstrapValues.instance().getInstallDir();
        String cmd = path + "/bin/lorranix version";
        Runtime r = Runtime.getRuntime();
        Process p = null;

        try {
            p = r.exec(cmd);

            InputStreamReader isr = new InputStreamReader(p.getInputStream());
            BufferedReader errorReader = new BufferedReader(isr);

            String line = null;
            while ((line = errorReader.readLine()) != null) {
                // Each output line is stored with a leading "\n".
                result.addElement("\n" + line);
            }
            errorReader.close();
            p.waitFor();

        } catch (Exception ex) {
            // On failure the exception text becomes a result line, and it is cached like normal
            // output.
            result.addElement("\n" + ex.toString());
        } finally {
            if (p != null) {
                try {
                    // Runs after success as well as failure, closing all three process streams
                    // before destroying the process.
                    p.getInputStream().close();
                    p.getOutputStream().close();
                    p.getErrorStream().close();
                } catch (IOException ignored) {
                }
                p.destroy();
            }
        }
        // Caches a clone, so the vector passed to setResult is never the cached instance.
        sm_CachedResults = (Vector<String>)result.clone();
        setResult(result);
    }
}
