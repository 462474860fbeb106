/*
 * Runs the inherited service string as an operating-system command after replacing %%TTADIR%% with
 * the install directory. For example, "%%TTADIR%%/bin/x" becomes "/opt/t/bin/x" for "/opt/t". The
 * result holds the expanded command and then each stdout line prefixed with "\n".
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.cid.common.SearchAndReplacer;
import com.jalnotor.tta.common.config.BootstrapValues;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

public class RawCommand extends BaseCommand {

    public void execute() throws Exception {
        Vector v = new Vector();

        String install_dir = BootstrapValues.instance().getInstallDir();
        String outp = SearchAndReplacer.replaceAll(service, "%%TTADIR%%", install_dir);

        v.addElement(outp);

        InputStreamReader i;

        try {
            // Runtime.exec(String) splits the command at whitespace and uses no shell; only
            // standard output is read.
            Process p = Runtime.getRuntime().exec(outp);
            i = new InputStreamReader(p.getInputStream());

            BufferedReader b = new BufferedReader(i);
            String nextLine;

            while ((nextLine = b.readLine()) != null) {
                v.addElement("\n"+nextLine);
            }
            b.close();

        } catch (Exception e) {
            // Failure text is appended after any output lines already collected.
            v.addElement("\n"+e.toString());
        }
        setResult(v);
    }
}
