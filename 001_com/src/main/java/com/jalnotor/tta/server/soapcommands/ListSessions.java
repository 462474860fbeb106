/*
 * Lists webtop sessions or application sessions as an XML reply by searching a directory context
 * of session records. The webtop and emulator entry points first check that the caller is a
 * privileged peer. They then turn their arguments into a composite name that narrows the search.
 * doSearch first runs a search that follows links, enumerating it on a pending-work thread and
 * waiting up to SEARCH_TIMEOUT for results, and falls back to a local search that returns all
 * attributes. If neither yields a reply, or building the name fails, a default reply is built
 * instead. beenLoaded must run before any request, since it sets the filters, search controls,
 * date formatter and both directory contexts.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.event.PendingWork;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Provides bits to the SOAPCommand interface to a client of the server
 */
public class ListSessions extends SOAPComponentBean implements ISOAPBean {
    /**
     * Serialization UID
     */
    private static final long serialVersionUID = -5109274508569012012L;

    /**
     * Milliseconds the caller waits for the pending-work thread to finish enumerating a search;
     * 20000 is 20 seconds.
     */
    public static final int SEARCH_TIMEOUT = 20000;

    /**
     * Controls and filter for webtop session searches, built in beenLoaded; the controls name the
     * attributes addWebtopToXml reads.
     */
    private SearchControls wcontrols;
    private String wfilter;
    /**
     * Controls and filter for application session searches, built in beenLoaded; the controls name
     * the attributes addEmulatorToXml reads.
     */
    private SearchControls econtrols;
    private String efilter;
    /**
     * Context that every search runs against, looked up from the global service root named "views"
     * in beenLoaded.
     */
    private transient DirContext viewstable;
    /**
     * DNS root used to turn a peer name into its canonical name before it goes into a search
     * namespace.
     */
    private transient DirContext dnsroot;
    private SimpleDateFormat dateformatter;
    /**
     * Pattern for the formatter; it is read only once, when beenLoaded builds dateformatter.
     */
    private String dateformat = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Controls for the fallback search: all attributes and no link dereferencing.
     */
    private SearchControls localControls;

    public String getDateFormat() {
        return dateformat;
    }

    public void setDateFormat(String format) {
        dateformat = format;
    }

    public String webtop(WebservicesConnectionInfo conn, String uid, String peer) throws SOAPCallException {
        // Privilege is checked before any work, so a rejected peer gets the exception rather than
        // a reply.
        checkPrivilegedPeer(conn);
        Name webtopns;
        String query;
        // Set only when the namespace cannot be built, so the default reply then carries an
        // errorstring with the peer.
        boolean errorSkipped = false;
        try {
            webtopns = buildWebtopSearchNamespace(uid, peer);
            // A null name means the peer could not be resolved in DNS.
            if (webtopns == null) {
                errorSkipped = true;
            } else {
                query = doSearch(webtopns, wcontrols, wfilter, "tta:webtopsessionlist", false);
                // A null result means both the dereferencing and local searches gave nothing, so
                // control falls through to the empty default reply.
                if (query != null) {
                    return query;
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed attribute value, is logged and answered with the
            // default reply without an errorstring.
            SOAPCommandsLogPolicy.POLICY.webtopSessionListFailed(e);
        }
        return buildDefaultResponse("tta:webtopsessionlist", peer, errorSkipped);

    }

    public String emulator(WebservicesConnectionInfo conn, String uid, String peer, String spoofhost, String sessload) throws SOAPCallException {
        // Same flow as webtop, but it uses the emulator namespace, filter and controls and sets
        // the emulator flag so records are written as emulatorsession elements.
        checkPrivilegedPeer(conn);
        boolean errorSkipped = false;
        Name emulatorns;
        String query;
        try {
            emulatorns = buildEmulatorSearchNamespace(uid, peer, spoofhost, sessload);
            if (emulatorns == null) {
                errorSkipped = true;
            } else {
                query = doSearch(emulatorns, econtrols, efilter, "tta:emulatorsessionlist", true);
                if (query != null) {
                    return query;
                }
            }
        } catch (Exception e) {
            SOAPCommandsLogPolicy.POLICY.emulatorSessionListFailed(e);
        }
        return buildDefaultResponse("tta:emulatorsessionlist", peer, errorSkipped);

    }

    /**
     * Builds the name of the subtree to search. A uid other than "*" wins: for example "alice"
     * becomes the pair "_user", ".../_ens/alice". Otherwise a peer other than "*" is resolved
     * through DNS, so "host" becomes the pair "_machine", ".../_dns/" plus its canonical name.
     * When both are "*", the empty name searches the whole table. Any naming failure returns null.
     */
    protected Name buildWebtopSearchNamespace(String uid, String peer) {

        Name emulatorns = new CompositeName();
        try {
            if (!uid.equals("*")) {
                // Only names not already starting with "..." get the ".../_ens/" prefix.
                if (!uid.startsWith("...")) {
                    uid = ".../_ens/" + uid;
                }
                emulatorns.add("_user");
                emulatorns.add(uid);
            } else if (!peer.equals("*")) {
                if (!peer.startsWith(".../_ens/")) {
                    // A ".../_dns/" prefix is stripped so the bare name can be looked up under
                    // dnsroot.
                    if (peer.startsWith(".../_dns/")) {
                        peer = peer.substring(".../_dns/".length());
                    }
                    Context dns = (Context) dnsroot.lookup(peer);
                    // The lookup result's full name replaces the peer, so the namespace holds the
                    // canonical DNS form rather than the form the caller typed.
                    peer = ".../_dns/" + dns.getNameInNamespace();
                }
                emulatorns.add("_machine");
                emulatorns.add(peer);
            }
        } catch (NamingException e) {
            return null;
        }
        return emulatorns;
    }

    /**
     * Appends one pair of components for each argument that is not "*", in the order app,
     * tier-three host, user, machine. For example, app "notepad" with the others "*" gives "_app",
     * ".../_ens/notepad". All four set gives eight components. Names not starting with ".../" are
     * given the ".../_ens/" prefix.
     */
    protected Name buildEmulatorSearchNamespace(String uid, String peer, String spoof, String app) {
        Name emulatorns = new CompositeName();
        try {
            if (!app.equals("*")) {
                if (!app.startsWith(".../")) {
                    app = ".../_ens/" + app;
                }
                emulatorns.add("_app");
                emulatorns.add(app);
            }
            if (!spoof.equals("*")) {
                if (!spoof.startsWith(".../")) {
                    spoof = ".../_ens/" + spoof;
                }
                emulatorns.add("_tier3host");
                emulatorns.add(spoof);
            }
            if (!uid.equals("*")) {
                if (!uid.startsWith(".../")) {
                    uid = ".../_ens/" + uid;
                }
                emulatorns.add("_user");
                emulatorns.add(uid);
            }
            if (!peer.equals("*")) {
                if (!peer.startsWith(".../_ens/")) {
                    if (peer.startsWith(".../_dns/")) {
                        peer = peer.substring(".../_dns/".length());
                    }
                    try {
                        Context dns = (Context) dnsroot.lookup(peer);
                        peer = ".../_dns/" + dns.getNameInNamespace();
                    } catch (NamingException e) {
                        // An unresolvable peer returns null, which emulator reports as an
                        // errorstring carrying the peer.
                        return null;
                    }
                }
                emulatorns.add("_machine");
                emulatorns.add(peer);
            }
        } catch (InvalidNameException e) {
            // If a component cannot be added, the empty name is returned, so the search covers the
            // whole table instead of failing.
            return new CompositeName(); // The empty name
        }
        return emulatorns;
    }

    /**
     * Returns the XML text of the first search that yields a reply, or null if neither does.
     */
    protected String doSearch(Name ns, SearchControls sc, String sf, String tag, boolean emulator) throws NamingException, SOAPCallException {
        WebservicesReply reply = doDerefSearch(ns, sc, sf, tag, emulator);
        if (reply != null) {
            return reply.toString();
        }
        // The fallback always searches with localControls, which return all attributes without
        // following links, whatever controls were passed in.
        reply = doLocalSearch(ns, localControls, sf, tag, emulator);
        if (reply != null) {
            return reply.toString();
        }

        return null;
    }

    /**
     * Starts the search on the calling thread and hands the enumeration to a pending-work task. It
     * returns the closed reply if the task reports results within SEARCH_TIMEOUT. It returns null
     * if the task had no results by then, and it returns an empty closed list if the search itself
     * throws.
     */
    protected WebservicesReply doDerefSearch(Name ns, SearchControls sc, String sf, String tag, final boolean emulator) throws NamingException, SOAPCallException {
        PendingWork pendingWork = ServerPolicy.getServerPolicy().getPendingWork();
        final ListLock lock = new ListLock();
        // The key combines the tag with the string of a fresh object, so this call's queued task
        // can later be removed by the same key.
        String identity = tag + new Object().toString();
        final WebservicesReply xml = new WebservicesReply(false);

        xml.startElement(tag);
        xml.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");
        try {
            final NamingEnumeration ne = viewstable.search(ns, sf, sc);
            pendingWork.addWork(identity, new Runnable() {

                public void run() {
                    try {
                        if (emulator) {
                            addEmulatorToXml(xml, ne);
                        } else {
                            addWebtopToXml(xml, ne);
                        }
                        // Reached only if the whole enumeration was written; an exception while
                        // writing leaves haveResults false, so the caller treats the search as
                        // empty.
                        lock.setHaveResults(true);
                    } catch (Exception e) {
                    } finally {
                        // The enumeration is closed and completion is signalled in finally, so the
                        // waiting caller is woken whether the task succeeded or failed.
                        try {
                            ne.close();
                        } catch (NamingException e) {
                        }
                        synchronized (lock) {
                            lock.setSearchComplete(true);
                            lock.notifyAll();
                        }
                    }
                }
            }, 1);
            synchronized (lock) {
                try {
                    // Completion is checked under the same monitor the task notifies on, so a task
                    // that finished before this point is not waited for.
                    if (!lock.getSearchComplete()) {
                        lock.wait(SEARCH_TIMEOUT);
                    }
                } catch (Exception e) {
                    // on error, just return what we have
                }
            }
            if (lock.getHaveResults()) {
                xml.endElement(tag);
                return xml;
            }
            // No results in time: the task is removed from the queue if no thread has started it
            // yet, and doSearch then tries the local search.
            pendingWork.removeWork(identity); // Dequeue if a thread hasn't
            // picked it up yet
        } catch (NamingException e) {
            // A failed search start yields an empty, closed list rather than the fallback search.
            xml.endElement(tag);
            return xml;
        }
        return null;

    }

    /**
     * Runs synchronously with localControls and returns a closed reply, possibly with no session
     * elements. A failure reading a record propagates, and the enumeration is still closed.
     */
    protected WebservicesReply doLocalSearch(Name ns, SearchControls sc, String sf, String tag, final boolean emulator) throws NamingException, SOAPCallException {
        WebservicesReply local = new WebservicesReply(false);
        local.startElement(tag);
        local.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");
        NamingEnumeration ne = viewstable.search(ns, sf, localControls);
        try {
            if (emulator) {
                addEmulatorToXml(local, ne);
            } else {
                addWebtopToXml(local, ne);
            }
        } finally {
            ne.close();
        }
        local.endElement(tag);
        return local;
    }

    /**
     * Builds an empty list element for the tag; with errorSkipped it contains one errorstring
     * element holding the peer argument as given.
     */
    protected String buildDefaultResponse(String tag, String peer, boolean errorSkipped) throws SOAPCallException {
        WebservicesReply reply = new WebservicesReply(false);
        reply.startElement(tag);
        reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");
        if (errorSkipped) {
            reply.element("errorstring", peer);
        }
        reply.endElement(tag);
        return reply.toString();
    }

    /**
     * Writes one webtopsession element per result. The owner, peer DNS name, security, login time
     * and template owner attributes are read without a null check. The print state and the three
     * IP attributes default to an empty string when absent.
     */
    protected void addWebtopToXml(WebservicesReply xml, NamingEnumeration ne) throws SOAPCallException, NamingException {
        while (ne.hasMore()) {
            SearchResult sr = (SearchResult) ne.next();
            Attributes sa = sr.getAttributes();
            String owner = sa.get("scottasessionowner").get().toString();
            String peer = sa.get("scottasessionpeerdnsname").get().toString();
            String protocol = sa.get("scottasessionsecurity").get().toString();
            // The login time is stored as a string of epoch milliseconds; a non-numeric value
            // throws NumberFormatException and ends the loop.
            long ltime = Long.parseLong((String) sa.get("scottasessionlogintime").get());
            Date logintime = new Date(ltime);
            String printstate = "";
            Attribute printattr = sa.get("scottaclientprintstate");
            if (printattr != null) {
                printstate = printattr.get().toString();
            }
            String clientIP = "";
            Attribute clientIPAttr = sa.get("scottasessionclientip");
            if (clientIPAttr != null) {
                clientIP = clientIPAttr.get().toString();
            }
            String proxyIP = "";
            Attribute proxyAttr = sa.get("sgdsessionxforwardclientip");
            if (proxyAttr != null) {
                proxyIP = proxyAttr.get().toString();
            }
            String tccIP = "";
            Attribute tccAttr = sa.get("sgdsessiontccclientip");
            if (tccAttr != null) {
                tccIP = tccAttr.get().toString();
            }
            String profile = sa.get("scottasessiontemplateowner").get().toString();
            xml.startElement("webtopsession");
            xml.element("user", owner);
            xml.element("secondtier", peer);
            xml.element("clientip", clientIP);
            xml.element("forwardedip", proxyIP);
            xml.element("tccip", tccIP);
            xml.element("logintime", formatDate(logintime));
            xml.element("connection", protocol);
            xml.element("printstate", printstate);
            xml.element("profile", profile);
            xml.endElement("webtopsession");

        }
    }

    /**
     * Writes one emulatorsession element per result. The session id, owner, names, hosts,
     * resumable flag, id value and launch time are read without a null check. The three IP
     * attributes and the state default to an empty string when absent.
     */
    protected void addEmulatorToXml(WebservicesReply xml, NamingEnumeration ne) throws SOAPCallException, NamingException {
        while (ne.hasMore()) {
            SearchResult sr = (SearchResult) ne.next();
            Attributes sa = sr.getAttributes();
            String sid = sa.get("scottasessionid").get().toString();
            String owner = sa.get("scottasessionowner").get().toString();
            String secondTier = sa.get("scottasessionpeerdnsname").get().toString();
            String user = sa.get("scottasessionusername").get().toString();
            String thirdTier = sa.get("scottasessionlaunchhostens").get().toString();
            String applicationName = sa.get("scottasessionappname").get().toString();
            String lhostname = sa.get("scottasessionlaunchhostname").get().toString();
            String resumable = sa.get("scottasessionresumable").get().toString();
            String peid = sa.get("scottasessionpeid").get().toString();
            // The launch time is epoch milliseconds held as a string, parsed the same way as the
            // webtop login time.
            long ltime = Long.parseLong((String) sa.get("scottasessionlaunchtime").get());
            Date starttime = new Date(ltime);
            String clientIP = "";
            Attribute clientIPAttr = sa.get("scottasessionclientip");
            if (clientIPAttr != null) {
                clientIP = clientIPAttr.get().toString();
            }
            String proxyIP = "";
            Attribute proxyAttr = sa.get("sgdsessionxforwardclientip");
            if (proxyAttr != null) {
                proxyIP = proxyAttr.get().toString();
            }
            String tccIP = "";
            Attribute tccAttr = sa.get("sgdsessiontccclientip");
            if (tccAttr != null) {
                tccIP = tccAttr.get().toString();
            }
            String status = "";
            Attribute statAttr = sa.get("scottasessionstate");
            if (statAttr != null) {
                status = statAttr.get().toString();
            }
            xml.startElement("emulatorsession");
            xml.element("sessionid", sid);
            xml.element("user", owner);
            xml.element("appuser", user);
            xml.element("secondtier", secondTier);
            xml.element("thirdtier", thirdTier);
            xml.element("thirdtierdns", lhostname);
            xml.element("application", applicationName);
            xml.element("clientip", clientIP);
            xml.element("forwardedip", proxyIP);
            xml.element("tccip", tccIP);
            xml.element("starttime", formatDate(starttime));
            xml.element("status", status);
            xml.element("resumable", resumable);
            xml.element("peid", peid);
            xml.endElement("emulatorsession");
        }
    }

    private String formatDate(Date date) {
        // Both the pending-work thread and request threads format dates through this one instance.
        synchronized (dateformatter) {
            return dateformatter.format(date);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.jalnotor.tta.server.server.soap.ISOAPBean#beenLoaded(com.jalnotor.tta.server.config.IServerPolicy,
     * javax.naming.directory.DirContext)
     */
    @Override
    public void beenLoaded(IServerPolicy p, DirContext r) {
        WebtopSessionModel.getInstance();
        // The filter matches all webtop session objects; the namespace built per request limits
        // where the search runs.
        wfilter = "(&(objectClass=scottawebtopsession))";
        // Subtree scope with a count limit and time limit of 0, meaning no limit. Only the listed
        // attributes are returned, objects are not returned, and links are dereferenced.
        wcontrols = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[] { "scottasessionowner", "scottasessionpeerdnsname", "scottasessionclientip", "sgdsessionxforwardclientip", "sgdsessiontccclientip",
                "scottasessionsecurity", "scottasessionlogintime", "scottaclientprintstate", "scottasessiontemplateowner" }, false, true);

        efilter = "(&(objectclass=scottaapplicationsession))";
        econtrols = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[] { "scottasessionid", "scottasessionowner", "scottasessionpeerdnsname", "scottasessionclientip", "sgdsessionxforwardclientip",
                "sgdsessiontccclientip", "scottasessionusername", "scottasessionlaunchhostens", "scottasessionappname", "scottasessionresumable", "scottasessionstate", "scottasessionpeid", "scottasessionlaunchtime",
                "scottasessionlaunchhostname" }, false, true);

        // A null attribute list returns every attribute, and false turns off link dereferencing
        // for the fallback search.
        localControls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);

        // The pattern is read once here, so setDateFormat only takes effect before loading.
        // SimpleDateFormat is not thread-safe, so this shared instance is only used under its own monitor.
        dateformatter = new SimpleDateFormat(dateformat);
        try {
            // If either lookup fails the error is logged and the context field stays unset, so
            // later requests fail inside their try block and get the default reply.
            viewstable = (DirContext) r.lookup(p.getTFNGlobalServiceRoot("views"));
            dnsroot = (DirContext) r.lookup(".../_dns/");
        } catch (Exception e) {
            SOAPCommandsLogPolicy.POLICY.failedToStartService(getClass().toString(), e);
        }
    }

    /**
     * Shares the state of one dereferencing search between the caller and the pending-work task.
     * searchComplete is set and read inside blocks synchronized on this object, and haveResults
     * goes through synchronized accessors.
     */
    static class ListLock {
        private boolean searchComplete;
        private boolean haveResults;

        public void setSearchComplete(boolean complete) {
            searchComplete = complete;
        }

        public boolean getSearchComplete() {
            return searchComplete;
        }

        public synchronized void setHaveResults(boolean results) {
            haveResults = results;
        }

        public synchronized boolean getHaveResults() {
            return haveResults;
        }
    }
}
