/*
 * Scans every directory entry below m_ens that has a scottadeviceconfig attribute, rewrites that
 * attribute's text line by line and rebinds each entry whose text changed. findObjects must run
 * before upgradeObjects: the first fills m_hashObjs with dn → rewritten attribute set, and the
 * second reads only that table. In each line the device-type field goes through the oldDTs→newDTs
 * table and the field after the fourth colon becomes %%SAME%%. All progress goes through log and
 * dbg, whose two append streams are opened lazily on first write and closed by execute.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/*
    How does it work?
    -----------------
    It searches all objects below the ENS that have a scottadeviceconfig attribute.
    For each such object, we process its scottadeviceconfig attribute.
    If a device type has one of the old values (see oldDTs), it is replaced by the
    matching new value (see newDTs); the modified attributes are kept in memory and
    the object is then rebound with them.

    What's the output?
    ------------------
    RmDriveLetter.log and RmDriveLetter.dbg in the server log directory.
*/
public class RmDriveLetterCommand extends BaseCommand {
    protected static final String m_ens = ".../_ens";
    protected static final String m_ensPrefix = new String(m_ens + "/");
    /**
     * oldDTs and newDTs are parallel: oldDTs[j] becomes newDTs[j]. A token is looked up only once,
     * so "64" becomes "512" and is not mapped on again to "2048".
     */
    protected static final String oldDTs[] = { "15", "16",  "64", "128", "512" };
    protected static final String newDTs[] = { "255", "256", "512", "1024", "2048" };
    /**
     * Keyed by entry dn, valued by the full Attributes to rebind; if a dn were put twice, only the
     * last set would be kept.
     */
    protected Hashtable m_hashObjs = new Hashtable();
    /**
     * Both streams stay null until the first message of their kind, so a run that logs nothing
     * creates no file.
     */
    protected PrintStream m_logFile = null;
    protected PrintStream m_dbgFile = null;

    protected
    void doLog (String msg, boolean dbg, String filename)
        throws Exception
    {
        // Set only when the stream is opened in this call, so the separator and timestamp header
        // appear once per stream per command object.
        int created = 0;
        PrintStream fp = (dbg ? m_dbgFile : m_logFile);
        if (fp == null) {
            created = 1;
            String fname = new String(ServerPolicy.getServerPolicy().getLogDirectory() + "/" + filename);
            // Opened in append mode, so each run adds to the output of earlier runs instead of
            // truncating it.
            fp = new PrintStream(new FileOutputStream(fname, true));
            if (dbg)
                m_dbgFile = fp;
            else
                m_logFile = fp;
        }
        if (fp != null) {
            if (created != 0)
                fp.println("============================================================================\n\n"+ new Date().toString());
            fp.println(msg);
        }
    }

    protected
    void log (String msg)
        throws Exception
    {
        doLog(msg, false, "RmDriveLetter.log");
    }

    protected
    void dbg (String msg)
        throws Exception
    {
        doLog(msg, true, "RmDriveLetter.dbg");
    }

    protected
    void logdbg (String msg)
        throws Exception
    {
        log(msg);
        dbg(msg);
    }

    protected
    String indentLines (String indent, String value)
        throws Exception
    {
        String output = "";
        int start = 0;
        // Prefixes indent to every line: "a\nb" with "  " gives "  a\n  b"; a trailing newline
        // leaves a bare indent at the end ("a\n" gives "  a\n  ").
        for (int pos = value.indexOf("\n"); pos >= 0; pos = value.indexOf("\n", pos+1)) {
            output = new String(output + indent + value.substring(start, pos+1));
            start = pos+1;
        }
        return new String(output + indent + value.substring(start));
    }

    static
    String upgradeDT (String dt)
    {
        // The loop stops at the shorter table; a token matching no old value is returned
        // unchanged.
        for (int j=0; j<oldDTs.length && j<newDTs.length; j++)
            if (dt.equals(oldDTs[j]))
                return( newDTs[j] );
        return(dt);
    }

    protected
    void findObjects()
        throws Exception
    {
        // Subtree scope with count and time limits of 0 (no limit), a null attribute list (all
        // attributes), and the return-object and dereference flags on.
        SearchControls ctls = new SearchControls (SearchControls.SUBTREE_SCOPE, 0L, 0, null, true, true);
        String fltr = new String("(scottadeviceconfig=*)");
        NamingEnumeration results = CCContextProvider.resolveToContextInTFN("")
            .search(m_ens, fltr, ctls);
        try {
        while (results.hasMore()) {
            SearchResult result = (SearchResult)results.next();
            Attributes attrs = result.getAttributes();
            if (attrs == null)
                continue;
            // The entry name is taken from the entry's own "dn" attribute, not from the search
            // result's relative name.
            String dn = (String)attrs.get("dn").get();

            Attribute attrDevCfg = attrs.get("scottadeviceconfig");
            if (attrDevCfg == null)
                continue; // no device config
            // The copy carries every other attribute of the entry into the later rebind unchanged.
            Attributes newAttrs = (Attributes)attrs.clone();
            String devcfg = (String)attrDevCfg.get();
            String newDevCfg = "";

            logdbg("\nobject: " + dn);
            logdbg("\n  devCfg=\n" + indentLines("  ", devcfg));
            dbg(indentLines("  ", attrs.toString()));

            // Returning delimiters lets count track the current colon-separated field; a newline
            // resets it. Example "a:64:x:y:o\n" becomes "a:512:x:y:%%SAME%%\n". Consecutive colons
            // yield no empty token, so count still advances past an empty field.
            StringTokenizer tknzr = new StringTokenizer(devcfg, ":\n", true); // also take the delimiters
            String tok = null;
            int count = 0;
            while (tknzr.hasMoreTokens()) {
                tok = tknzr.nextToken();
                if (tok.equals(":")) {
                    ++count;
                    newDevCfg = newDevCfg.concat(tok);
                } else if (tok.equals("\n")) {
                    count = 0;
                    newDevCfg = newDevCfg.concat(tok);
                } else if (count == 1) { // we have the device type, possibly to be changed
                    newDevCfg = newDevCfg.concat(upgradeDT(tok));
                } else if (count == 4) // options are replaced by the %%SAME%% marker
                    newDevCfg = newDevCfg.concat("%%SAME%%");
                else
                    newDevCfg = newDevCfg.concat(tok);
            }

            // The whole text is compared, so an entry whose device types are all unchanged still
            // counts as changed if its fifth field was not already %%SAME%%.
            boolean changes = newDevCfg.equals(devcfg) == false;
            if (changes == false) {
                logdbg("  - OK");
                continue;
            }

            logdbg("\n  newDevCfg=\n" + indentLines("  ", newDevCfg));
            newAttrs.remove("scottadeviceconfig");
            // The new attribute holds the rewritten text as a single value.
            newAttrs.put(new BasicAttribute("scottadeviceconfig", newDevCfg));
            m_hashObjs.put(dn, newAttrs); // to be modified
        }
        } finally {
            results.close();
        }
    } // findObjects()

    protected
    void upgradeObjects()
        throws Exception
    {
        // With nothing collected, no directory context is resolved at all.
        if (m_hashObjs == null || m_hashObjs.size() == 0)
            return;
        for (Enumeration enu = m_hashObjs.keys(); enu.hasMoreElements(); ) {
            // Each entry has its own try, so a failed lookup or rebind is logged with ### and the
            // loop moves on to the next dn.
            try {
                String dn = (String)enu.nextElement();
                Attributes attrs = (Attributes)m_hashObjs.get(dn);
                if (attrs == null)
                    continue;

                logdbg("\nrebind: " + dn);
                dbg(indentLines("  ", attrs.toString()));

                DirContext ctx = CCContextProvider.resolveToContextInTFN("");
                // Names not already under the ENS prefix are made absolute under it before use.
                if (dn.startsWith(m_ensPrefix) == false)
                    dn = new String(m_ensPrefix + dn);
                // rebind binds a name even if it is unbound, so this lookup makes an entry that no
                // longer exists fail and be logged instead.
                ctx.lookup(dn);
                ctx.rebind(dn, null, attrs);

            } catch (Exception exc) {
                logdbg("  ### " + exc.toString());
            }
        } // for
    } // upgradeObjects

    public
    void execute()
        throws Exception
    {
        try {
            findObjects();
            upgradeObjects();
            // Written only when both steps return without throwing.
            logdbg("\n" + new Date().toString() + "\n\n== END =====================================================================");
        } finally {
            // The streams are closed only here, also when an earlier step throws.
            if (m_logFile != null)
                m_logFile.close();
            if (m_dbgFile != null)
                m_dbgFile.close();
        }
    }
} // class RmDriveLetterCommand
