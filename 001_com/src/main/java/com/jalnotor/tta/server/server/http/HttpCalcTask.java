/*
 * Answers HTTP requests that arrive in envelopes: each request is answered through a Policy that
 * either streams a local file or builds an HTML diagnostic page. Empty, root and query URIs are
 * diagnostic and go to getDebug. getDebug is gated by a debug level read from a system property,
 * and may first check HTTP Basic credentials through the server login handler. A URI without '?'
 * gets a server status page built in memory. A URI with a query browses the naming tree: the path
 * names an object and the query terms pick its attributes. Browse pages are written by a
 * DebugWriter subclass on its own thread into a pipe, whose read end becomes the response content.
 */
package com.jalnotor.tta.server.server.http;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.cid.common.URLCharacterEscaper;
import com.jalnotor.cid.event.ManagedEventQueue;
import com.jalnotor.cid.log.LogEventManager;
import com.jalnotor.cid.xml.UTF8XMLStreamWriter;
import com.jalnotor.cid.xml.XMLStreamWriterWriter;
import com.jalnotor.jndi.auth.AnonymousAuthAgent;
import com.jalnotor.jndi.auth.DelegatingAuthAgent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.eventmanager.JndiEventManager;
import com.jalnotor.jndi.provider.asadpeer.AsadContext;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.tta.client.common.StringUtils;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.config.IBootstrapValues;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.josi.JosiObjectTable;
import com.jalnotor.tta.common.jndi.auth.ExtensibleAgent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.glue.AsadOpHandler;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.glue.LoginCtx;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.CalcTask;
import com.jalnotor.tta.server.server.Envelope;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;
import com.jalnotor.tta.server.server.ITaskCreator;
import com.jalnotor.tta.server.server.JServer;
import com.jalnotor.tta.server.server.ServerTask;
import com.jalnotor.tta.server.webtop.WebtopManager;
import com.jalnotor.tta.server.webtop.classic.ClassicContainerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.xml.stream.XMLStreamException;

/**
 * Calc task that turns each HTTP request envelope into a response envelope; the debug level is
 * read separately by each instance.
 */
public class HttpCalcTask extends CalcTask
{
    /**
     * Integer system property setting the debug level: 0 (the default) refuses every diagnostic
     * page, 1 demands Basic credentials, and any other value serves the pages without a login.
     */
    public static final String DEBUG_PROP = "com.jalnotor.tta.server.server.http.debug";
    /**
     * Passed to each Policy and to the login context built in getDebug; file serving depends on
     * its whole-connection privilege flag.
     */
    IConnectionInformation connectionInfo;
    /**
     * Used only as the connect owner handed to the login context during Basic authentication.
     */
    IEnvelopeConnectOwner connectOwner;
    /**
     * Read when the task is constructed, so a later change to the property affects only tasks
     * created afterwards; a missing or unparsable value yields 0.
     */
    int level = Integer.getInteger (DEBUG_PROP, 0).intValue ();

    public HttpCalcTask (ITaskCreator creator, IEnvelopeConnectOwner connectOwner, IConnectionInformation connectionInfo)
    {
        super (creator);
        this.connectionInfo = connectionInfo;
        this.connectOwner = connectOwner;
    }

    /**
     * A fresh Policy bound to this task's connection info decides the response; the request's
     * connection is closed only after getResponse has returned.
     */
    protected Envelope processEnvelope (Envelope e) throws IOException
    {
        HttpRequest req = (HttpRequest) e.getMessage ();
        e = e.setResponse (req.getResponse (new Policy (connectionInfo)), false);
        req.getConnect ().close ();
        return e;
    }

    /**
     * Per-request HttpPolicy that picks content, type and length from the request URI, routing
     * diagnostic URIs to getDebug and all others to files.
     */
    class Policy implements HttpPolicy
    {
        IConnectionInformation connectionInfo;

        public Policy (IConnectionInformation connectionInfo)
        {
            this.connectionInfo = connectionInfo;
        }

        /**
         * Whitespace-only URIs, "/" and any URI holding '?' count as diagnostic; for example
         * "/a/b?" is diagnostic while "/tmp/x" is a file path.
         */
        boolean isDebugURI (String uri)
        {
            return (uri.trim ().length () == 0 || uri.equals ("/") || uri.indexOf ('?') >= 0);
        }

        /**
         * Diagnostic URIs skip the privilege check here because getDebug applies its own level and
         * credential gates.
         */
        public InputStream getContent (ValidHttpRequest req) throws IOException
        {
            String uri = req.getURI ();
            if (isDebugURI (uri))
            {
                return getDebug (req);
            }
            else if (connectionInfo.getWholeConnectionIsPrivileged ())
            {
                // The unescaped URI is used as a filesystem path as it stands; resolveURI rejects
                // directories and missing files before the stream opens.
                return new BufferedInputStream (new FileInputStream (resolveURI (uri)));
            }
            else
                throw new SecurityException ("Not a peer server.");
        }

        /**
         * Must agree with getContent: generated HTML for diagnostic URIs, raw bytes for files.
         */
        public String getContentType (ValidHttpRequest req) throws IOException
        {
            String uri = req.getURI ();
            if (isDebugURI (uri))
                return "text/html";
            else
                return "application/octet-stream";
        }

        /**
         * -1 marks an unknown length because the diagnostic pages are generated or streamed; for
         * files the length comes from resolveURI, so a missing file fails here as well.
         */
        public long getContentLength (ValidHttpRequest req) throws IOException
        {
            String uri = req.getURI ();
            if (isDebugURI (uri))
            {
                return -1;
            }
            else
                return resolveURI (uri).length ();
        }

        public IConnectionInformation getConnectionInfo ()
        {
            return connectionInfo;
        }
    }

    /**
     * Percent-escapes are removed before the path is built; the directory test comes first, so an
     * existing directory reports "File is a directory." rather than not found.
     */
    File resolveURI (String s) throws IOException
    {
        File f = new File (URLCharacterEscaper.CHARACTER_ESCAPER.unescape (s));
        if (f.isDirectory ())
        {
            throw new IOException ("File is a directory.");
        }
        else if (!f.exists ())
        {
            throw new FileNotFoundException ("File not found: " + f);
        }
        return f;
    }

    /**
     * Builds either the status page or a browse page for the naming tree, depending on '?'; any
     * auth agent created during login is logged out when the method returns.
     */
    InputStream getDebug (ValidHttpRequest req) throws IOException
    {
        String uri = req.getURI ();

        DirContext context = null;
        IAuthAgent agent = null;
        // Level 0 disables diagnostics entirely; the message "403" is what the thrown
        // SecurityException carries.
        if (this.level == 0)
        {
            throw new SecurityException ("403");
        }
        IServerPolicy policy = ServerPolicy.getServerPolicy ();
        try
        {

            if (this.level == 1)
            {
                // Basic scheme only: the header must be "Basic " followed by the Base64 of login,
                // colon and password.
                String auth = req.getHeader ("Authorization");

                if (auth == null)
                {
                    throw new SecurityException ("No credentials");
                }
                if (!auth.startsWith ("Basic "))
                {
                    throw new SecurityException ("Bad credentials");
                }
                byte bytes[] = Base64.decode (auth.substring ("Basic ".length ()));
                // p becomes the index of the first colon, so the password may itself hold colons;
                // decoded "u:x:y" gives p = 1, login "u" and password "x:y".
                int p = -1;
                for (int i = 0; p < 0 && i < bytes.length; ++i)
                    if (bytes[i] == ':')
                        p = i;
                if (p < 0)
                {
                    throw new SecurityException ("Bad credentials");
                }
                AsadOpHandler loginHandler = JServer.getAsadOpHandler ();
                ILoginCtx loginCtx;
                try
                {
                    String props;
                    // p++ passes the colon's index as the login length and then moves p past the
                    // colon, so pwdBytes covers everything after it; the login uses the platform
                    // default charset.
                    String login = new String (bytes, 0, p++);
                    byte pwdBytes[] = new byte[bytes.length - p];
                    System.arraycopy (bytes, p, pwdBytes, 0, pwdBytes.length);
                    // The raw password bytes pass through StringUtils.Penc before they are wrapped
                    // for the login context.
                    AsadBinary pass = new AsadBinary (StringUtils.Penc (pwdBytes));
                    context = (DirContext) policy.getInitialTFNContext ().lookup ("");
                    // The agent is an ExtensibleAgent around the anonymous agent, wrapped again by
                    // a DelegatingAuthAgent and stored in the context environment before login; a
                    // non-null agent later enables the identity list and the logout in finally.
                    agent = new ExtensibleAgent (AnonymousAuthAgent.ANONYMOUS_AGENT);

                    agent = new DelegatingAuthAgent (agent);
                    context.addToEnvironment ("java.naming.auth.agent", agent);
                    loginCtx = new LoginCtx (context, true, props = login, 1, pass,
                        connectionInfo, new AsadFeatureList (), new AsadFeatureList (), new String[0], null, connectOwner);
                }
                catch (Exception e)
                {
                    // Any failure while building the context, agent or login context is reported
                    // only as "Internal error", without its cause.
                    throw new SecurityException ("Internal error");
                }
                // A false result from login is an internal failure; rejected credentials show up
                // instead as a nonzero error code on the login context.
                if (!loginHandler.login (loginCtx, policy))
                {
                    throw new SecurityException ("Internal error");
                }
                if (loginCtx.getErrorcode () != 0)
                {
                    throw new SecurityException ("Bad credentials");
                }
            }

            // No '?' means the status page; otherwise the text after '?' lists attribute IDs and
            // the text before it names the object to browse.
            int qm = uri.indexOf ('?');
            if (qm < 0)
            { // homepage

                // The header and jump links go into body while the sections go into sb; the two
                // are joined at the end because vidx is complete only after every section() call.
                StringBuilder body = new StringBuilder ();
                body.append ("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">");
                body.append ("<HTML><HEAD><TITLE>Server information</TITLE></HEAD><BODY>");
                body.append ("<H1>").append ("Oracle Secure Global Desktop 5.60.514").append ('\n').append ("</H1>");
                Vector vidx = new Vector ();
                body.append ("Jump to a section: ");
                StringBuilder sb = new StringBuilder ();
                sb.append ("<br>");

                IBootstrapValues bv = policy.getBootstrapValues ();
                sb.append ("<TABLE>");
                sb.append ("<TR><TH align=left colspan=2>General</TH></TR>");
                sb.append ("<TR><TH align=right>Time</TH><TD>").append (new Date ()).append ("</TD></TR>");
                sb.append ("<TR><TH align=right>Process ID</TH><TD>").append (bv.getProcessID ()).append ("</TD></TR>");
                sb.append ("<TR><TH align=right>Install dir</TH><TD>").append (bv.getInstallDir ()).append ("</TD></TR>");

                sb.append ("<TR><TH align=left colspan=2>Host names</TH></TR>");
                sb.append ("<TR><TH align=right>Peer</TH><TD>").append (bv.getPeerHost ()).append ("</TD></TR>");
                sb.append ("<TR><TH align=right>Aux</TH><TD>").append (bv.getAuxHost ()).append ("</TD></TR>");
                sb.append ("<TR><TH align=left colspan=2>Port numbers</TH></TR>");
                sb.append ("<TR><TH align=right>External</TH><TD>").append (bv.getExternalPort ()).append ("</TD></TR>");
                sb.append ("<TR><TH align=right>Secure</TH><TD>").append (bv.getSecurePort ()).append ("</TD></TR>");
                sb.append ("<TR><TH align=right>Peer</TH><TD>").append (bv.getPeerPort ()).append ("</TD></TR>");
                sb.append ("<TR><TH align=right>Aux</TH><TD>").append (bv.getAuxPort ()).append ("</TD></TR>");
                sb.append ("</TABLE>");

                // Free heap counts free space in the current heap plus room the heap may still
                // grow into.
                sb.append (section ("Heap", vidx));
                Runtime r = Runtime.getRuntime ();
                long max = policy.getMaximumHeapSize ();
                long size = r.totalMemory ();
                long free = r.freeMemory ();
                free += max - size;
                // Example: max 1024 MB, total 512 MB, free 128 MB gives 128 + 512 = 640 MB free
                // and 62 percent, truncated by integer division; a maximum of 0 raises
                // ArithmeticException.
                long perc = 100 * free / max;
                sb.append ("<P>Heap: ").append (size / 1024).append ("kb, Max size: ").append (max / 1024).append ("kb, <b>").append (perc).append ("% free.</b></p>");
                sb.append (section ("Status", vidx));
                sb.append ("<ul>");
                // Each link ends in '?', so it comes back through isDebugURI and the browse branch
                // of this method.
                sb.append ("<li><a href=\"/?\">TFN root</a>");
                sb.append ("<li><a href=\"/.../_dns/" + bv.getPeerHost () + "/_service/sco/tta/status/namemap?\">Printing name map</a>");
                sb.append ("<li><a href=\"/.../_dns/" + bv.getPeerHost () + "/_service/sco/tta/connection?\">Connections</a>");
                sb.append ("<li><a href=\"/.../_dns/" + bv.getPeerHost () + "/_service/sco/tta/session?\">Sessions</a>");
                sb.append ("</ul>");

                sb.append ("</p>");

                // An agent exists only at level 1 after a successful login; names and roles come
                // from the agent using the context environment, and a NamingException leaves this
                // part of the page incomplete.
                if (agent != null)
                {
                    try
                    {
                        Hashtable env = context.getEnvironment ();
                        sb.append ("<P>You are currently authenticated as:<ul>");
                        String[] names = agent.getNames (env);
                        for (int i = 0; i < names.length; i++)
                        {
                            sb.append ("<li>").append (names[i]);
                            String[] roles = agent.getRoles (env, names[i]);
                            if (roles.length != 0)
                            {
                                sb.append (" <i>with roles:</i><ul>");
                                for (int j = 0; j < roles.length; j++)
                                {
                                    sb.append ("<li>").append (roles[j]);
                                }
                                sb.append ("</ul>");
                            }
                        }
                        sb.append ("</ul>");
                    }
                    catch (NamingException e2)
                    {
                        // Ignore.
                    }
                }

                sb.append (section ("JOSI table", vidx));
                Enumeration j = JosiObjectTable.getInstance ().elements ();
                {
                    sb.append ("<table border=1>");
                    sb.append ("<tr><th>Time</th><th>Object</th><th>Source</th></tr>");
                    if (!j.hasMoreElements ())
                    {
                        sb.append ("<tr><td colspan=3><i>No elements</i></td></tr>");
                    }
                    // If the enumeration runs out between hasMoreElements and nextElement, the
                    // rows already written are kept and the table is still closed.
                    try
                    {
                        while (j.hasMoreElements ())
                        {
                            JosiObjectTable.Pair op = (JosiObjectTable.Pair) j.nextElement ();
                            sb.append ("<tr>");
                            sb.append ("<td>").append (op.getTimeStamp ()).append ("</td>");
                            sb.append ("<td>").append (op.getObject ()).append ("</td>");
                            sb.append ("<td>").append (op.getSource ()).append ("</td>");
                            sb.append ("</tr>");
                        }
                    }
                    catch (NoSuchElementException e)
                    {
                    }
                    sb.append ("</table>");
                }

                sb.append (section ("Outgoing Asad connection status", vidx));
                sb.append ("<pre>");
                // One StringWriter is shared by three diagnostic writers; its buffer is cleared
                // after each append so every component's output appears only once.
                StringWriter sw = new StringWriter ();
                AsadContext.writeDiagnostic (sw);
                sb.append (sw).append ("</pre></p>");
                sw.getBuffer ().setLength (0);

                ReplicationManager.writeDiagnostic (sw);
                sb.append (sw);
                sw.getBuffer ().setLength (0);

                ServerTask.writeDiagnostic (sw);
                sb.append (sw);

                sb.append (section ("Webtop content pool dump", vidx));
                sb.append ("<pre>");
                // The factory is looked up by its bean properties path; null means it has not been
                // loaded yet.
                ClassicContainerFactory cf = (ClassicContainerFactory)
                    WebtopManager.getLoadedFactory (".../_service/sco/tta/config/beans/com.jalnotor.tta.server.webtop.classic.ClassicContainerFactory.properties");
                if (cf != null)
                    sb.append (cf.getPool ());
                else
                    sb.append ("None loaded.");
                sb.append ("</pre>");

                sb.append (section ("JNDI listeners: ", vidx));
                sb.append ("<li>");
                JndiEventManager em = JndiEventManager.getEventManager ();
                // A failure to get the adaptor info is shown in the page as a stack trace, so the
                // rest of the page still renders.
                try
                {
                    sb.append (em.getEventAdaptorDebugInfo ());
                }
                catch (Exception e)
                {
                    sb.append ("Got exception <pre>");
                    StringWriter es = new StringWriter ();
                    e.printStackTrace (new PrintWriter (es));
                    sb.append (es.toString ());
                    sb.append ("</pre>");
                }
                sb.append ("</li>");
                sb.append (section ("JNDI Queue", vidx));
                sb.append (em.getManagedEventQueue ().toString ());

                try
                {
                    // The cast comes before section(), so a queue of another type leaves out both
                    // the heading and its jump link.
                    ManagedEventQueue queue = (ManagedEventQueue) policy.getBackgroundWorkQueue ();
                    sb.append (section ("Background Work Queue", vidx));
                    sb.append (queue.toString ());
                }
                catch (ClassCastException e)
                {
                    // Ignore. Must be the wrong type of queue.
                }

                sb.append (section ("Logging Queue", vidx));
                sb.append (LogEventManager.getEventManager ().getManagedEventQueue ().toString ());

                // Climbs to the root thread group so the dump covers every group reachable from
                // it.
                ThreadGroup m = Thread.currentThread ().getThreadGroup ();
                while (m.getParent () != null)
                    m = m.getParent ();

                sb.append (section ("Thread dump", vidx));
                sb.append ("<ul type=disc>");
                dumpThreadGroup (sb, m);
                sb.append ("</ul>");
                sb.append ("</BODY></HTML>");
                // Jump links follow the order in which sections were added, each followed by ", ".
                for (int i = 0; i < vidx.size (); i++)
                {
                    body.append (sectionJump ((String) vidx.elementAt (i)));
                }
                body.append (sb.toString ());

                // StringBufferInputStream turns each character into a single byte using only its
                // low eight bits.
                return new StringBufferInputStream (body.toString ());
            }
            else
            {
                String[] attrFilter = null;
                Name nm = null;
                DirContext ctx = null;
                NamingEnumeration enm = null;
                Object bound = null;
                Attributes attr = null;

                // Each '&'-separated query token is unescaped into an attribute ID; for
                // "/a/b?cn&mail" the filter is ["cn", "mail"] and the name becomes "a/b".
                StringSplitter lookupST = new StringSplitter (uri.substring (qm + 1), "&");
                // When no tokens are found attrFilter stays null, which asks getAttributes for
                // every attribute and also allows the link lookup below.
                int n = lookupST.countTokens ();
                if (n > 0)
                {
                    attrFilter = new String[n];
                    for (int i = 0; i < attrFilter.length && lookupST.hasMoreTokens (); ++i)
                    {
                        attrFilter[i] = URLCharacterEscaper.CHARACTER_ESCAPER.unescape (lookupST.nextToken ());
                    }
                }
                // Drops the leading character (the '/') and the query; "/?" leaves an empty name,
                // which denotes the root context.
                uri = uri.substring (1, qm);
                String dec = URLCharacterEscaper.CHARACTER_ESCAPER.unescape (uri);
                try
                {

                    nm = new CompositeName (dec);
                    // Name actually queried; becomes empty when the link resolves to a context
                    Name target = nm;
                    // Without a login (levels other than 1) context is still null, so the initial
                    // context is used directly instead of its lookup("") result.
                    if (context == null)
                        context = policy.getInitialTFNContext ();
                    ctx = context;
                    if (attrFilter == null)
                    {
                        try
                        {
                            ctx = context;
                            // bound is assigned before the cast, so a non-context object stays in
                            // bound even though the ClassCastException keeps ctx on the root and
                            // target on nm; SuccessWriter then shows it as the bound object.
                            bound = ctx.lookupLink (nm);
                            // When the name resolves to a directory context, that context is
                            // queried through the empty name; a query with attribute IDs skips
                            // this step, so bound stays null.
                            ctx = (DirContext) bound;
                            target = new CompositeName ();
                        }
                        catch (Exception ignore)
                        {
                        }
                    }

                    attr = ctx.getAttributes (target, attrFilter);
                    try
                    {
                        // CannotProceedException means listing must continue in another naming
                        // system: an empty trailing component is added to nm and the list is
                        // retried from the root, and nm then shows that trailing slash on the
                        // page.
                        enm = ctx.list (target);
                    }
                    catch (CannotProceedException e)
                    {
                        nm.add ("");
                        ctx = context;
                        try
                        {
                            enm = ctx.list (nm);
                        }
                        catch (NamingException e2)
                        {
                            enm = new DummyEnumeration (e2);
                        }
                    }
                    catch (NamingException e2)
                    {
                        // Listing errors are deferred to the page: DummyEnumeration rethrows them
                        // when the writer reads the subordinates.
                        enm = new DummyEnumeration (e2);
                    }
                }
                catch (Exception e)
                {
                    // Any failure in parsing the name, looking it up or reading its attributes
                    // turns the whole page into a stack-trace page.
                    return getDebugInput (new ExceptionWriter ("Exception thrown", e));
                }

                // Drains and sorts the listing by name here, on the request thread; an error met
                // while draining is kept and shown after the entries already collected.
                enm = new SortedNamingEnumeration (enm, new NameClassPairComparator ());
                return getDebugInput (new SuccessWriter (ctx, nm, enm, bound, attr));
            }
        }
        finally
        {
            // Runs as soon as getDebug returns, while a browse page may still be being written by
            // its own thread.
            if (agent != null)
                agent.logout ();
        }
    }

    /**
     * Records the heading for the jump list and returns its anchor; spaces become underscores, so
     * "JOSI table" gets the anchor "JOSI_table".
     */
    String section (String name, Vector vidx)
    {
        vidx.addElement (name);
        return "<a name=\"" + name.replace (' ', '_') + "\"><h3>" + name + "</h3></a>";
    }

    /**
     * Must use the same space-to-underscore mapping as section() so each jump link reaches its
     * anchor.
     */
    String sectionJump (String name)
    {
        return "<a href=\"#" + name.replace (' ', '_') + "\">" + name + "</a>, ";
    }

    /**
     * Recursive dump of threads and subgroups; groups may be null because the enumeration below
     * can leave empty slots.
     */
    void dumpThreadGroup (StringBuilder sb, ThreadGroup tg)
    {
        if (tg == null)
            return;
        sb.append ("<li>").append (tg);
        // activeCount is an estimate that also counts threads in subgroups, while enumerate with
        // recurse false fills in only direct threads, so trailing slots can stay null and are
        // skipped.
        int n = tg.activeCount ();
        if (n > 0)
        {
            Thread[] threads = new Thread[n];
            tg.enumerate (threads, false);
            sb.append ("<ul type=disc>");
            for (int i = 0; i < n; ++i)
            {
                if (threads[i] != null)
                {
                    sb.append ("<li>").append (threads[i]);
                }
            }
            sb.append ("</ul>");
        }
        n = tg.activeGroupCount ();
        if (n > 0)
        {
            ThreadGroup[] threadGroups = new ThreadGroup[n];
            tg.enumerate (threadGroups, false);
            sb.append ("<ul type=disc>");
            for (int i = 0; i < n; ++i)
            {
                dumpThreadGroup (sb, threadGroups[i]);
            }
            sb.append ("</ul>");
        }
    }

    /**
     * The writer must run on its own thread because a PipedOutputStream blocks once the pipe
     * buffer is full until the reader drains it; writing before returning the stream could stall
     * on a large page.
     */
    InputStream getDebugInput (DebugWriter s)
    {
        Thread t = new Thread (s, "HTTP Debug Writer");
        t.start ();
        return s.in;
    }

    /**
     * Ordering used by SortedNamingEnumeration; a negative result means the first argument sorts
     * before the second.
     */
    static interface MyComparator
    {
        int compare (Object o1, Object o2);
    }

    /**
     * Drains a NamingEnumeration in the constructor into a sorted Vector; the first
     * NamingException stops draining and is held back until every collected element has been
     * returned.
     */
    static class SortedNamingEnumeration extends BaseListEnumerator
    {
        Enumeration res;
        NamingException ex;

        public SortedNamingEnumeration (NamingEnumeration enm, MyComparator comparator)
        {
            Vector sorted = new Vector ();
            NamingEnumeration ne = enm;
            try
            {
                while (ne.hasMore ())
                {
                    insert (comparator, ne.next (), sorted, 0, sorted.size ());
                }
            }
            catch (NamingException ne2)
            {
                ex = ne2;
            }
            res = sorted.elements ();
        }

        /**
         * Returns true while sorted elements remain; after that it throws the saved exception once
         * and then returns false.
         */
        public boolean hasMore () throws NamingException
        {
            if (res.hasMoreElements ())
                return true;
            if (ex == null)
                return false;
            NamingException ne = ex;
            ex = null;
            throw ne;
        }

        /**
         * Calling hasMore first makes the saved exception come out of next once the elements run
         * out; when there is nothing left and no exception, nextElement throws
         * NoSuchElementException.
         */
        public Object next () throws NamingException
        {
            hasMore ();
            return res.nextElement ();
        }

        /**
         * Binary insertion into the Vector range [start, start+size), which is sorted; an element
         * equal to an existing one is placed before it.
         */
        private void insert (MyComparator comparator, Object o, Vector sorted, int start, int size)
        {
            if (size <= 0)
            {
                sorted.insertElementAt (o, start);
            }
            else if (size == 1)
            {
                int c = comparator.compare (sorted.elementAt (start), o);
                if (c >= 0)
                    sorted.insertElementAt (o, start);
                else
                    sorted.insertElementAt (o, start + 1);
            }
            else
            {
                // Example: inserting e into [b, d, f] compares d (c < 0), then f in [d, f] (c >
                // 0), then d alone, and inserts at index 2, giving [b, d, e, f].
                int mid = start + size / 2;
                int c = comparator.compare (sorted.elementAt (mid), o);
                if (c == 0)
                {
                    sorted.insertElementAt (o, mid);
                }
                else if (c < 0)
                {
                    // The range widens to the end of the Vector rather than to start+size; this
                    // stays correct because the whole Vector is sorted, and the size shrinks
                    // because mid moves past start.
                    insert (comparator, o, sorted, mid, sorted.size () - mid);
                }
                else
                {
                    insert (comparator, o, sorted, start, mid - start);
                }
            }
        }
    }

    /**
     * Orders listing entries by name using String.compareTo, so the order is case-sensitive and
     * upper-case letters come before lower-case.
     */
    static class NameClassPairComparator implements MyComparator
    {
        public int compare (Object o1, Object o2)
        {
            NameClassPair ncp1 = (NameClassPair) o1;
            NameClassPair ncp2 = (NameClassPair) o2;
            return ncp1.getName ().compareTo (ncp2.getName ());
        }
    }

    /**
     * Orders attributes by ID with the same case-sensitive comparison, for the attribute column of
     * the browse page.
     */
    static class AttributeComparator implements MyComparator
    {
        public int compare (Object o1, Object o2)
        {
            Attribute a1 = (Attribute) o1;
            Attribute a2 = (Attribute) o2;
            return a1.getID ().compareTo (a2.getID ());
        }
    }

    /**
     * Stands in for a listing that failed; every call rethrows the stored exception, so wrapping
     * it in SortedNamingEnumeration captures the exception at once and shows an empty list
     * followed by the error.
     */
    static class DummyEnumeration extends BaseListEnumerator
    {
        NamingException ne;

        public DummyEnumeration (NamingException e)
        {
            ne = e;
        }

        public boolean hasMore () throws NamingException
        {
            throw ne;
        }

        public Object next () throws NamingException
        {
            throw ne;
        }
    }

    /**
     * Base for the browse-page writers: it owns a pipe whose output end feeds a UTF-8 XML stream
     * writer, and printer writes through that stream for stack traces.
     */
    abstract class DebugWriter implements Runnable
    {
        PipedInputStream in;
        PipedOutputStream out;
        XMLStreamWriterWriter writer;
        PrintWriter printer;
        String title;

        public DebugWriter (String title) throws IOException
        {
            try
            {
                this.title = title;
                in = new PipedInputStream ();
                out = new PipedOutputStream (in);
                writer = new UTF8XMLStreamWriter (out);
                // Auto-flush is on, but writeThrowable still flushes explicitly so the trace text
                // lands before the element is closed.
                printer = new PrintWriter (writer, true);
            }
            catch (XMLStreamException xs)
            {
                throw new IOException (xs);
            }
        }

        /**
         * IOExceptions from writing, such as a reader that has closed the pipe, quietly end the
         * page; close always runs, so the reader sees end of stream.
         */
        public void run ()
        {
            try
            {
                try
                {
                    write ();
                    writer.flush ();
                }
                catch (java.io.IOException e)
                {
                }
                finally
                {
                    writer.close ();
                }
            }
            catch (Throwable t)
            {
                // Failures while closing are passed on unchanged
                throw sneakyThrow (t);
            }
        }

        /**
         * The unchecked cast lets any Throwable, checked ones included, leave run(), which cannot
         * declare them; the return type lets callers write "throw" so control flow is complete.
         */
        @SuppressWarnings ("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow (Throwable t) throws T
        {
            throw (T) t;
        }

        public abstract void write () throws java.io.IOException;

        /**
         * Leaves html and body open; writeFooter closes them, so each writer must call both in
         * that order.
         */
        public void writeHeader () throws java.io.IOException, javax.xml.stream.XMLStreamException
        {
            writer.writeStartElement ("html");
            writer.writeStartElement ("head");
            writer.writeStartElement ("title");
            writer.writeCharacters (title);
            writer.writeEndElement ();
            writer.writeEndElement ();
            writer.writeStartElement ("body");
        }

        public void writeFooter () throws java.io.IOException, javax.xml.stream.XMLStreamException
        {
            writer.writeEndElement ();
            writer.writeEndElement ();
        }

        /**
         * The stack trace goes through printer into the pre element; the flush pushes it out
         * before the element is closed.
         */
        public void writeThrowable (Throwable t) throws java.io.IOException, javax.xml.stream.XMLStreamException
        {
            writer.writeStartElement ("pre");
            t.printStackTrace (printer);
            printer.flush ();
            writer.writeEndElement ();
        }
    }

    /**
     * Page for a failed lookup: the title doubles as the heading and is followed by the stack
     * trace.
     */
    class ExceptionWriter extends DebugWriter
    {
        Throwable t;

        public ExceptionWriter (String title, Throwable t) throws IOException
        {
            super (title);
            this.t = t;
        }

        public void write () throws java.io.IOException
        {
            try
            {
                writeHeader ();
                writer.writeStartElement ("h1");
                writer.writeCharacters (title);
                writer.writeEndElement ();
                writeThrowable (t);
                writeFooter ();
            }
            catch (XMLStreamException xs)
            {
                throw new IOException (xs);
            }
        }
    }

    /**
     * Browse page for one name: a breadcrumb, then a two-column table of attributes and sorted
     * subordinates, and a row for a bound non-context object.
     */
    class SuccessWriter extends DebugWriter
    {
        Context ctx;
        Name base;
        NamingEnumeration enm;
        Object bound;
        Attributes attrs;

        /**
         * The title is the name's composite string form, which is empty for the root.
         */
        public SuccessWriter (Context ctx, Name base, NamingEnumeration enm, Object bound, Attributes attrs) throws IOException
        {
            super (base.toString ());
            this.ctx = ctx;
            this.base = base;
            this.enm = enm;
            this.bound = bound;
            this.attrs = attrs;
        }

        public void write () throws java.io.IOException
        {
            try
            {
                writeHeader ();

                writer.writeStartElement ("h1");
                writer.writeStartElement ("a");
                writer.writeAttribute ("href", "/");
                writer.writeCharacters ("Object");
                writer.writeEndElement ();
                writer.writeCharacters (" ");
                // One breadcrumb link per prefix; for base "a/b/c" the links are "/a?", "/a/b?"
                // and "/a/b/c?" with texts "a", "/b" and "/c".
                for (int i = 0; i < base.size (); ++i)
                {
                    writer.writeStartElement ("a");
                    String p = "/" + base.getPrefix (i + 1);
                    p = URLCharacterEscaper.CHARACTER_ESCAPER.escape (p) + "?";
                    writer.writeAttribute ("href", p);
                    if (i > 0)
                    {
                        writer.writeCharacters ("/");
                    }
                    // An empty component, such as the one added after CannotProceedException,
                    // shows only its "/"; the other components are shown in composite-name syntax.
                    if (!base.get (i).equals (""))
                    {
                        writer.writeCharacters (base.getSuffix (i).getPrefix (1).toString ());
                    }
                    writer.writeEndElement ();
                }
                writer.writeEndElement ();

                writer.writeStartElement ("table");
                writer.writeAttribute ("width", "100%");
                writer.writeAttribute ("border", "1");
                writer.writeAttribute ("cellspacing", "0");
                writer.writeStartElement ("tr");
                writer.writeStartElement ("th");
                writer.writeAttribute ("width", "50%");
                writer.writeCharacters ("Attributes");
                writer.writeEndElement ();
                writer.writeStartElement ("th");
                writer.writeAttribute ("width", "50%");
                writer.writeCharacters ("Subordinates");
                writer.writeEndElement ();
                writer.writeEndElement ();
                writer.writeStartElement ("tr");
                writer.writeStartElement ("td");
                writer.writeAttribute ("valign", "top");
                try
                {
                    // With null attrs the column holds no inner table; the finally below closes
                    // that table only when it was opened, keeping the nesting balanced.
                    if (attrs != null)
                    {
                        writer.writeStartElement ("table");

                        NamingEnumeration attrE = attrs.getAll ();
                        NamingEnumeration attrE2 = new SortedNamingEnumeration (attrE, new AttributeComparator ());
                        if (!attrE2.hasMore ())
                        {
                            writer.writeStartElement ("tr");
                            writer.writeStartElement ("td");

                            writer.writeStartElement ("i");
                            writer.writeCharacters ("No attributes");
                            writer.writeEndElement ();
                            writer.writeEndElement ();
                            writer.writeEndElement ();

                        }
                        while (attrE2.hasMore ())
                        {
                            Attribute a = (Attribute) attrE2.next ();
                            // First pass over the values finds the longest string form, which sets
                            // how many values go on each row.
                            int maxwidth = 1;
                            NamingEnumeration valuesE = a.getAll ();
                            while (valuesE.hasMore ())
                            {
                                maxwidth = Math.max (maxwidth, String.valueOf (valuesE.next ()).length ());
                            }
                            // values per row: between 1 and 8
                            maxwidth = Math.min (Math.max (80 / maxwidth, 1), 8);
                            writer.writeStartElement ("tr");

                            writer.writeStartElement ("td");
                            // The name cell is top-aligned only when the values will wrap onto
                            // more than one row.
                            if (a.size () > maxwidth)
                            {
                                writer.writeAttribute ("valign", "top");
                            }
                            writer.writeStartElement ("b");
                            writer.writeCharacters (a.getID ());
                            writer.writeEndElement ();
                            writer.writeEndElement ();

                            writer.writeStartElement ("td");
                            writer.writeStartElement ("table");
                            writer.writeStartElement ("tr");
                            writer.writeStartElement ("td");
                            try
                            {
                                int w = 0;
                                valuesE = a.getAll ();
                                while (valuesE.hasMore ())
                                {
                                    // A cell is opened before the loop and each value closes the
                                    // current cell and opens a new one, so every row of values
                                    // starts with an empty cell.
                                    if (w >= maxwidth)
                                    {
                                        writer.writeEndElement ();
                                        writer.writeEndElement ();
                                        writer.writeStartElement ("tr");
                                        writer.writeStartElement ("td");
                                        w = 0;
                                    }
                                    writer.writeEndElement ();
                                    writer.writeStartElement ("td");
                                    writer.writeCharacters (String.valueOf (valuesE.next ()));
                                    w++;
                                }
                            }
                            finally
                            {
                                // Closes value cell, row, nested table, outer cell and outer row
                                // even if reading values throws, so the NamingException shown
                                // below still sits in well-formed markup.
                                writer.writeEndElement (); // value

                                writer.writeEndElement ();
                                writer.writeEndElement (); // table

                                writer.writeEndElement (); // td

                                writer.writeEndElement (); // tr

                            }
                        }
                    }
                }
                catch (NamingException e)
                {
                    writeThrowable (e);
                }
                finally
                {
                    if (attrs != null)
                    {
                        writer.writeEndElement ();
                    }
                }

                // Ends the Attributes cell; the Subordinates cell follows in the same row.
                writer.writeEndElement ();
                writer.writeStartElement ("td");
                writer.writeAttribute ("valign", "top");
                try
                {

                    writer.writeStartElement ("table");
                    // hasMore can throw the error SortedNamingEnumeration held back, so a partial
                    // list may be followed by an error row.
                    if (!enm.hasMore ())
                    {
                        writer.writeStartElement ("tr");
                        writer.writeAttribute ("valign", "top");

                        writer.writeStartElement ("td");
                        writer.writeAttribute ("valign", "top");

                        writer.writeStartElement ("i");
                        writer.writeCharacters ("No subordinates");
                        writer.writeEndElement ();
                        writer.writeEndElement ();
                        writer.writeEndElement ();
                    }
                    while (enm.hasMore ())
                    {
                        NameClassPair nm = (NameClassPair) enm.next ();
                        // Builds the full name to link to; with an empty base the child's own name
                        // is used.
                        Name b = new CompositeName (nm.getName ());
                        // A last component starting with "_" is treated as composite, so the
                        // child's components are appended after it.
                        if (base.size () > 0 && base.get (base.size () - 1).startsWith ("_"))
                        {
                            b = (Name) base.clone ();
                            b.addAll (new CompositeName (nm.getName ()));
                        }
                        else if (base.size () > 0 && base.get (base.size () - 1).length () == 0)
                        {
                            b = base.getPrefix (base.size () - 1).addAll (new CompositeName (nm.getName ()));
                        }
                        else if (base.size () > 0)
                        {
                            // Otherwise the context's own parser decides: a composite result means
                            // the child is appended, while a compound result gets the child's
                            // first component and replaces the last component of base.
                            Name x = ctx.getNameParser ("").parse (base.get (base.size () - 1));
                            if (x instanceof CompositeName)
                            {
                                b = (Name) base.clone ();
                                b.addAll (new CompositeName (nm.getName ()));
                            }
                            else
                            {
                                try
                                {
                                    x.add (new CompositeName (nm.getName ()).get (0));
                                    b = base.getPrefix (base.size () - 1).add (x.toString ());
                                }
                                catch (InvalidNameException e)
                                {
                                    b = (Name) base.clone ();
                                    b.addAll (new CompositeName (nm.getName ()));
                                }
                            }
                        }
                        // The link reaches the child's browse page through the trailing '?'; the
                        // link text is the child's raw name.
                        String p = "/" + b;
                        p = URLCharacterEscaper.CHARACTER_ESCAPER.escape (p) + "?";

                        writer.writeStartElement ("tr");
                        writer.writeStartElement ("td");

                        writer.writeStartElement ("a");
                        writer.writeAttribute ("href", p);
                        writer.writeCharacters (nm.getName ());
                        writer.writeEndElement ();
                        writer.writeEndElement ();

                        writer.writeEndElement ();
                    }
                }
                catch (NamingException e)
                {
                    writer.writeStartElement ("tr");
                    writer.writeStartElement ("td");

                    writeThrowable (e);
                    writer.writeEndElement ();
                    writer.writeEndElement ();
                }
                finally
                {
                    // Closes the subordinates table whether the listing succeeded or failed.
                    writer.writeEndElement ();
                }
                writer.writeEndElement (); // td

                writer.writeEndElement (); // tr

                // Shown only when the link lookup found an object that is not a context; if its
                // toString throws, the stack trace is printed in its place.
                if (bound != null && !(bound instanceof Context))
                {
                    writer.writeStartElement ("tr");

                    writer.writeStartElement ("th");
                    writer.writeAttribute ("colspan", "2");
                    writer.writeCharacters ("Bound Object");
                    writer.writeEndElement ();

                    writer.writeEndElement ();

                    writer.writeStartElement ("tr");
                    writer.writeStartElement ("td");
                    writer.writeAttribute ("colspan", "2");

                    writer.writeStartElement ("pre");
                    try
                    {
                        writer.writeCharacters (bound.toString ());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace (printer);
                        printer.flush ();
                    }
                    writer.writeEndElement ();
                    writer.writeEndElement ();
                    writer.writeEndElement ();
                }

                // Closes the outer table; writeFooter then closes body and html.
                writer.writeEndElement (); // table

                writeFooter ();
            }
            catch (XMLStreamException xs)
            {
                throw new IOException (xs);
            }
        }
    }
}
