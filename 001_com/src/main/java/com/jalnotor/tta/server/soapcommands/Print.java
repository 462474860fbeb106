/*
 * Serves SOAP commands over print jobs that are stored as directory entries under each array
 * member's print root: counting, looking up, searching, printing to the client printer, cancelling
 * and opening a job's PPE session. Every command first calls checkSkidStatus for the server policy
 * and validates the client session. It then gets an operation context, which is the shared TFN
 * context for administrators, and runs a one-level search on each array peer through
 * listPrintJobs, gathering attributes and noting peers that do not answer. User commands AND a
 * scottaprintusername term into the filter, while the admin commands check a read permission and
 * use the given filter as is. Admin searches are paged through SearchStore by rerunning the search
 * and skipping file names already returned. beenLoaded must run before any command, since it sets
 * the session model and the TFN context.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.common.HexCharacterEscaper;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.CSHException;
import com.jalnotor.tta.server.csh.CachedSearch;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.csh.GatewayTokenDigestCache;
import com.jalnotor.tta.server.csh.SearchStore;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Every public method except beenLoaded is a SOAP command that returns its reply XML as a string
 * and reports errors as SOAPCallException or NamingException.
 */
public class Print extends SOAPComponentBean implements ISOAPBean {
    private static final long serialVersionUID = 4793596652887181764L;

    /**
     * WebtopSessionModel class singleton.
     */

    private transient IWebtopSessionModel model;
    /**
     * Context given to beenLoaded; getOperationContext uses it in place of the user's context for
     * administrators, and queryPeerServer uses it to create the replication manager when none
     * exists yet.
     */
    private transient DirContext initialTFNContext;

    /**
     * Attribute names that doSearch treats as answerable from search results alone, so objects
     * need not be returned. Lookups use HashSet.contains, which is case-sensitive, and every entry
     * is lower-case, so a mixed-case request counts as non-local.
     */
    private static final Set<String> LOCAL_ATTRIBUTES = new HashSet<>(32);

    static {
        LOCAL_ATTRIBUTES.add("scottaprintt3username");
        LOCAL_ATTRIBUTES.add("scottaprintprintername");
        LOCAL_ATTRIBUTES.add("scottaprintformat");
        LOCAL_ATTRIBUTES.add("scottaprinttimestamp");
        LOCAL_ATTRIBUTES.add("scottaprintsize");
        LOCAL_ATTRIBUTES.add("scottaprintname");
        LOCAL_ATTRIBUTES.add("scottaprintcopies");
        LOCAL_ATTRIBUTES.add("scottaprintfilename");
        LOCAL_ATTRIBUTES.add("scottapeerdnsname");
        LOCAL_ATTRIBUTES.add("objectclass");
        LOCAL_ATTRIBUTES.add("scottaprintserver");
        LOCAL_ATTRIBUTES.add("scottaprintstatus");
        LOCAL_ATTRIBUTES.add("scottaprinttfnname");
        LOCAL_ATTRIBUTES.add("scottaprintusername");
    }

    /**
     ********************************************************************************************************************************************
     * InfoReply to client when a countJobs request is successful.
     *
     * <P><PRE>
     *
     * <B>Counting use:</B>
     * The following Answer will be given back to the client under the SOAP protocol:
     *
     * &lt;total>[Total number of all jobs]&lt;/total>
     *
     ***********************************************************************************
     */
    public String countJobs(WebservicesConnectionInfo wci, String soapSessionID) throws SOAPCallException, NamingException, ConfigException {
        // The policy returned here is passed down to listPrintJobs, which uses it to find the
        // array members and each peer's print root.
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();
        String username;

        SOAPCommandsLogPolicy.POLICY.countJobs(sessionId);

        // For an administrator this is the shared TFN context, so the user filter below is what
        // still limits the count to the session user.
        DirContext ctx = getOperationContext(session, sessionId);
        username = session.getValidUsername(sessionId);

        // Only scottaprintfilename is fetched because the count needs just one entry per job. The
        // filter is the bare user spec, e.g. "(scottaprintusername=bob)". Peers that do not
        // respond are left out of the total and are not reported.
        Collection matches = listPrintJobs(ctx, new String[] { "scottaprintfilename" }, userSearchSpec(username), false, null, serverPolicy);
        WebservicesReply reply = new WebservicesReply();

        reply.startResponse();
        reply.element("total", Integer.toString(matches.size()));
        reply.endResponse();

        return reply.toString();
    }

    /**
     ********************************************************************************************************************************************
     * Cancels all print jobs of the session's user and replies with an empty response.
     ***********************************************************************************
     **/
    public String cancelAllJobs(WebservicesConnectionInfo wci, String soapSessionID) throws SOAPCallException, NamingException, ConfigException {
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();

        SOAPCommandsLogPolicy.POLICY.cancelAllJobs(sessionId);

        // A null name list makes lookupJobIds filter on the user alone, so every job of the user
        // on every responding peer is cancelled.
        return doCancel(session, sessionId, null, serverPolicy);
    }

    /**
     ********************************************************************************************************************************************
     * Cancels the named print jobs and replies with an empty response.
     ***********************************************************************************
     **/
    public String cancelJobs(WebservicesConnectionInfo wci, String soapSessionID, String[] printFileName) throws SOAPCallException, NamingException, ConfigException {
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();

        SOAPCommandsLogPolicy.POLICY.cancelJobs(sessionId, printFileName);

        // jobSearchSpec unquotes quoted names in place while doCancel runs, so the caller's
        // printFileName array is changed. Names with no matching job are not reported.
        return doCancel(session, sessionId, printFileName, serverPolicy);
    }

    /**
     ********************************************************************************************************************************************
     * Reply to client when the lookupJobs request is finished.  If there is an error, a SOAPCall exception will be thrown.
     *
     * This will give back the requested information.  These will be returned in TAG pairs of xml SOAP response, such as:
     *
     * &lt;printjob>
     * &lt;attribute1>value&lt;/attribute1>
     * &lt;attribute2>value&lt;/attribute2>
     * .
     * .
     * &lt;attributen>value&lt;/attributen>
     * &lt;/printjob>
     *
     * @return String reply
     * @throws SOAPCallException
     * @throws NamingException
     * @throws ConfigException
     ***********************************************************************************
     */
    public String lookupJobs(WebservicesConnectionInfo wci, String soapSessionID, String[] printFileName, String[] desiredAttributes)
            throws SOAPCallException, NamingException, ConfigException {
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();
        String username = session.getValidUsername(sessionId);
        Iterator iter;

        SOAPCommandsLogPolicy.POLICY.lookupJobs(sessionId, printFileName);

        // An empty name list returns an empty response without any directory search, instead of
        // searching with the empty "(|)" filter that jobSearchSpec would build.
        if (printFileName.length == 0) {
            WebservicesReply reply = new WebservicesReply();
            reply.startResponse();
            reply.endResponse();
            return reply.toString();
        }

        WebservicesReply reply = new WebservicesReply();
        Collection offServers = new ArrayList();
        // This CachedSearch is new, so no key counts as processed; addResults uses it only for the
        // requested attribute names.
        CachedSearch search = new CachedSearch(null, desiredAttributes);

        // The filter ANDs the user spec with an OR of the names. For example, ["\"a.txt\""] with
        // user bob gives "(&(scottaprintusername=bob)(|(scottaprintfilename=a.txt)))". Passing
        // printFileName lets listPrintJobs stop querying peers once every name has been seen.
        iter = this.doSearch(session, sessionId, printFileName, desiredAttributes, this.combineSearchSpecs(this.jobSearchSpec(printFileName, null), username), offServers, serverPolicy);

        reply.startResponse();
        // A limit of 0 means no cap, so every matching job is written.
        addResults(iter, reply, search, 0);
        // Peers that did not answer are listed after the jobs as notresponding elements, which
        // marks a partial result in the reply.
        addUncontactableServers(reply, offServers);
        reply.endResponse();

        return reply.toString();
    }

    /**
     ********************************************************************************************************************************************
     * Sends all print jobs of the session's user to the client printer and replies with an empty response.
     ***********************************************************************************
     **/
    public String printAllJobs(WebservicesConnectionInfo wci, String soapSessionID) throws SOAPCallException, NamingException, ConfigException {
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();

        SOAPCommandsLogPolicy.POLICY.printAllJobs(sessionId);

        return doPrint(session, sessionId, null, serverPolicy);
    }

    /**
     ********************************************************************************************************************************************
     * Sends the named print jobs to the client printer and replies with an empty response.
     ***********************************************************************************
     **/
    public String printJobs(WebservicesConnectionInfo wci, String soapSessionID, String[] printFileName) throws SOAPCallException, NamingException, ConfigException {
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();

        SOAPCommandsLogPolicy.POLICY.printJobs(sessionId, printFileName);

        return doPrint(session, sessionId, printFileName, serverPolicy);
    }

    /**
     ********************************************************************************************************************************************
     * Reply to client when the search request is finished.  If there is an error, a SOAPCall exception will be thrown.
     *
     * This will give back the requested information.  These will be returned in TAG pairs of xml SOAP response, such as:
     *
     * &lt;printjob>
     * &lt;attribute1>value&lt;/attribute1>
     * &lt;attribute2>value&lt;/attribute2>
     * .
     * .
     * &lt;attributen>value&lt;/attributen>
     * &lt;/printjob>
     *
     * @return String reply
     * @throws SOAPCallException
     * @throws NamingException
     * @throws ConfigException
     ***********************************************************************************
     */
    public String search(WebservicesConnectionInfo wci, String soapSessionID, String searchSpec, String[] desiredAttributes)
            throws SOAPCallException, NamingException, ConfigException {
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();
        String username = session.getValidUsername(sessionId);
        Iterator iter;

        SOAPCommandsLogPolicy.POLICY.listJobs(sessionId);

        Collection offServers = new ArrayList();

        // The client's searchSpec is appended without change inside an AND with the user spec.
        // Because no names are passed, there is no early stop and every peer is queried.
        iter = this.doSearch(session, sessionId, null, desiredAttributes, this.combineSearchSpecs(searchSpec, username), offServers, serverPolicy);

        WebservicesReply reply = new WebservicesReply();
        reply.startResponse();
        // The CachedSearch carries the requested attributes for filtering only. It is never
        // stored, so this search cannot be continued.
        addResults(iter, reply, new CachedSearch(searchSpec, desiredAttributes), 0);
        addUncontactableServers(reply, offServers);
        reply.endResponse();
        return reply.toString();
    }

    /**
     ********************************************************************************************************************************************
     * Reply to the administrator when the adminCount request is finished.  If there is an error, a SOAPCall exception will be thrown.
     *
     * This will give back the requested information.  These will be returned in TAG pairs of xml SOAP response, such as:
     *
     * &lt;total>[Total Count]&lt;/total>
     *
     * @return String reply
     * @throws SOAPCallException
     * @throws NamingException
     * @throws ConfigException
     ***********************************************************************************
     */
    public String adminCount(WebservicesConnectionInfo wci, String soapSessionID, String searchSpec) throws SOAPCallException, NamingException, ConfigException {
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();

        // The read permission check runs before any logging or search. No user spec is added to
        // the filter, so the count covers every job visible through the operation context.
        checkPermission(session, sessionId, "", "ens", "read");
        SOAPCommandsLogPolicy.POLICY.countPrintJobs(sessionId);

        // An empty filter is widened to "(objectclass=*)" so that the count covers every entry
        // under each print root.
        if (searchSpec.length() == 0) {
            searchSpec = "(objectclass=*)";
        }
        DirContext ctx = getOperationContext(session, sessionId);

        try {
            Collection matches = listPrintJobs(ctx, new String[] { "scottaprintfilename" }, searchSpec, false, null, serverPolicy);

            WebservicesReply reply = new WebservicesReply();

            reply.startResponse();
            reply.element("total", Integer.toString(matches.size()));
            reply.endResponse();

            return reply.toString();
        }
        catch (NamingException e) {
            // A malformed admin filter becomes a Client.InvalidAttribute fault that carries the
            // filter text. Any other NamingException is rethrown unchanged.
            if (e instanceof InvalidSearchFilterException) {
                throw new SOAPCallException("Client.InvalidAttribute", new String[] { searchSpec });
            }

            throw e;
        }
    }

    /**
     ********************************************************************************************************************************************
     * Initialize the administrative search
     */
    public String adminSearchStart(WebservicesConnectionInfo wci, String soapSessionID, String searchSpec, String[] desiredAttributes, int maxLimit, String type)
            throws NamingException, SOAPCallException, ConfigException {
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();

        checkPermission(session, sessionId, "", "ens", "read");

        try {
            WebservicesReply reply = new WebservicesReply();
            reply.startResponse();

            Collection offServers = new ArrayList();
            // The admin filter is used as given, with no user spec. doSearch decides which
            // attributes come back and whether objects are returned.
            Iterator iter = this.doSearch(session, sessionId, null, desiredAttributes, searchSpec, offServers, serverPolicy);
            CachedSearch search = new CachedSearch(searchSpec, desiredAttributes);

            // At most maxLimit jobs are written, with no cap when the limit is 0 or less. The
            // returned keys are the scottaprintfilename values written on this page.
            List processedKeys = addResults(iter, reply, search, maxLimit);

            String searchId = null;

            // A search is stored only when results remain. With 25 matches and maxLimit 10, the
            // first page writes 10 and stores their keys. With 10 matches and limit 10, the
            // iterator is exhausted, nothing is stored and searchId is empty.
            if (iter.hasNext()) {
                searchId = SearchStore.getStore().addSearch(session, search, "PR", new HashMap(), processedKeys);
            }

            addUncontactableServers(reply, offServers);
            // An empty searchId tells the client that there is nothing more to fetch.
            reply.element("searchId", (searchId == null) ? "" : searchId);
            reply.endResponse();

            return reply.toString();
        }
        catch (CSHException e) {
            throw new SOAPCallException(e.getMessage());
        }
    }

    /**
     ********************************************************************************************************************************************
     * Advance an already started administrative search
     */
    public String adminSearchNext(WebservicesConnectionInfo wci, String soapSessionID, String searchID, int maxLimit) throws NamingException, SOAPCallException, ConfigException {
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();

        checkPermission(session, sessionId, "", "ens", "read");

        try {
            WebservicesReply reply = new WebservicesReply();
            reply.startResponse();

            Collection offServers = new ArrayList();
            // Stored admin searches use the "PR" type here, matching the tag used when the search
            // was added and when it is ended.
            CachedSearch search = SearchStore.getStore().getSearch(searchID, "PR");

            // An unknown or already ended id is reported as a NamingException rather than as a
            // SOAP fault.
            if (search == null) {
                throw new NamingException("Search '" + searchID + "' Not Found");
            }

            // Each page reruns the full search on all peers with the stored filter and attributes.
            // addResults then skips keys recorded by earlier pages, so on page two of 25 matches
            // with limit 10, the first 10 keys are skipped and the next 10 are written.
            Iterator iter = this.doSearch(session, sessionId, null, search.getDesiredAttributes(), search.getSearchSpec(), offServers, serverPolicy);
            List processedKeys = addResults(iter, reply, search, maxLimit);

            // When results remain, this page's keys join the stored search. Otherwise the search
            // is ended and the reply's searchId is empty; for example, page three of 25 matches
            // writes 5 and ends the search.
            if (iter.hasNext()) {
                search.addProcessedKeys(processedKeys);
            }
            else {
                SearchStore.getStore().endSearch(searchID, "PR");

                searchID = null;
            }

            addUncontactableServers(reply, offServers);
            reply.element("searchId", (searchID == null) ? "" : searchID);
            reply.endResponse();

            return reply.toString();
        }
        catch (CSHException e) {
            throw new SOAPCallException(e.getMessage());
        }
    }

    /**
     ********************************************************************************************************************************************
     * End an already started administrative search
     */
    public String adminSearchEnd(WebservicesConnectionInfo wci, String soapSessionID, String searchID) throws NamingException, SOAPCallException {
        // The returned policy is not kept, since ending a search does no directory work.
        checkSkidStatus(wci);

        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();

        checkPermission(session, sessionId, "", "ens", "read");

        try {
            WebservicesReply reply = new WebservicesReply();
            reply.startResponse();

            // The stored search for this id is removed, and any CSHException from the store
            // becomes a SOAP fault with its message.
            SearchStore.getStore().endSearch(searchID, "PR");

            reply.endResponse();

            return reply.toString();
        }
        catch (CSHException e) {
            throw new SOAPCallException(e.getMessage());
        }
    }

    /**
     ********************************************************************************************************************************************
     * InfoReply to client when the openPPE request is done.  If there is an error, a SOAPCall exception will be thrown.
     *
     * @return String reply
     * @throws SOAPCallException
     * @throws NamingException
     * @throws InvalidNameException
     * @throws ConfigException
     ***********************************************************************************
     */

    public String openPPE(WebservicesConnectionInfo wci, String soapSessionID, String jobName)
            throws SOAPCallException, NamingException, InvalidNameException, ConfigException {
        IServerPolicy serverPolicy = checkSkidStatus(wci);
        SessionIdentifier id = wci.getSessionIdentifier();
        ClientSessionObject session = this.validateClientSessionObject(this.model, id);
        String sessionId = id.getSessionId();
        String username = session.getValidUsername(sessionId);
        List matches;
        int count;
        boolean found = false;
        DirContext ctx = getOperationContext(session, sessionId);

        /*
         * Make sure the named object exists
         */
        matches = listPrintJobs(ctx, new String[] { "scottaprintfilename", "scottaprinttfnname" }, combineSearchSpecs("", username), false, null, serverPolicy);

        /*
         * Match the job by its file name or TFN name; the TFN name is used from here on
         */
        for (count = 0; count < matches.size(); count++) {
            // Both attributes were requested in the listing, so each one is read directly. The
            // match is case-insensitive against either the file name or the TFN name.
            Attributes attribs = (Attributes) matches.get(count);
            String printFileName = attribs.get("scottaprintfilename").get().toString();
            String tfnPrintFileName = attribs.get("scottaprinttfnname").get().toString();

            if (jobName.equalsIgnoreCase(printFileName) || jobName.equalsIgnoreCase(tfnPrintFileName)) {
                found = true;
                // From here on the job is named by its scottaprinttfnname. For example, a request
                // for "Report.txt" that matches file name "report.txt" continues with that entry's
                // TFN name.
                jobName = tfnPrintFileName;
                break;
            }
        }

        // The message shows the name as the client gave it, because jobName is replaced only when
        // a match is found.
        if (!found) {
            throw new SOAPCallException("No print job with the name \"" + jobName + "\" exists for " + username, "Client.InvalidData");
        }

        SOAPCommandsLogPolicy.POLICY.openPPE(sessionId);

        // The session id, peer name, external name, port, security and cookie are read from these
        // attributes as required values. The scottaprintpe* attributes and sgdgatewaytokenhost are
        // optional.
        Attributes atts = session.openPPEProcess(jobName, id, username);

        WebservicesReply reply = new WebservicesReply();
        reply.startResponse();
        reply.element("scottasessionid", atts.get("scottasessionid").get().toString());
        reply.element("scottasessionpeerdnsname", atts.get("scottasessionpeerdnsname").get().toString());
        reply.element("scottasessionowner", username);
        reply.element("jobname", jobName);

        // The session's own external name is written unchanged even for H5C clients; only
        // scottaprintpeextdnsname below can carry an override.
        String extdnsname = atts.get("scottasessionexternaldnsname").get().toString();

        reply.element("scottasessionexternaldnsname", extdnsname);

        Integer port = Integer.valueOf(atts.get("scottasessionport").get().toString());
        String sec = atts.get("scottasessionsecurity").get().toString();
        String added_extdnsname = extdnsname;

        // For H5C clients, the PPE external name, port and security are each taken from their
        // scottaprintpe* attribute when it is present, and the session value stays otherwise.
        // Other clients always get the session values.
        if (session.getClientConnection().isH5C()) {
            Attribute attr = atts.get("scottaprintpeextdnsname");

            if (attr != null) {
                added_extdnsname = attr.get().toString();
            }

            attr = atts.get("scottaprintpeport");

            if (attr != null) {
                port = Integer.valueOf(attr.get().toString());
            }

            attr = atts.get("scottaprintpesecurity");

            if (attr != null) {
                sec = attr.get().toString();
            }
        }

        reply.element("scottasessionport", port);
        reply.element("scottasessionsecurity", sec);
        reply.element("scottaprintpeextdnsname", added_extdnsname);

        // The gateway token is bound to sgdgatewaytokenhost when the session gives one, and
        // otherwise to the session's own external name, never to the H5C override.
        String tokenHost = extdnsname;
        Attribute gatewayAttribute = atts.get("sgdgatewaytokenhost");

        if (gatewayAttribute != null) {
            tokenHost = gatewayAttribute.get().toString();
        }

        // add gateway token
        String cookie = atts.get("scottasessioncookie").get().toString();

        // The cookie is sent twice: scottaprintcookie holds it as returned, and
        // scottasessioncookie holds it with the gateway token for this session id added.
        reply.element("scottaprintcookie", cookie);
        reply.element("scottasessioncookie", session.addGatewayTokenToCookie(GatewayTokenDigestCache.generateMapping(sessionId, "DEVC"), cookie, tokenHost));
        reply.endResponse();
        return reply.toString();
    }

    /*
     * Called when this bean is loaded.
     */
    @Override
    public void beenLoaded(IServerPolicy serverPolicy, DirContext propertiesCtx) {
        // Sets the shared session model that every command uses to validate its client session.
        this.model = WebtopSessionModel.getInstance();
        // The properties context becomes the administrators' operation context and the fallback
        // for the replication manager. The policy argument is not stored, because each command
        // gets its own from checkSkidStatus.
        this.initialTFNContext = propertiesCtx;
    }

    private Enumeration searchPrintNamespace(DirContext ctx, String starting, String[] desiredAttributes, String searchSpec, boolean returnObjects) throws NamingException {
        // Runs a one-level search directly under the peer's print root. It sets no count limit and
        // a time limit of 0, which JNDI treats as no limit, turns off link dereferencing, and
        // passes the given attributes (null returns all of them).
        SearchControls controls = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, desiredAttributes, returnObjects, false);

        return ctx.search(starting, searchSpec, controls);
    }

    /**
     ********************************************************************************************************************************************
     * Lookup a collection of jobIDs for the given fileNames
     */
    private List<String> lookupJobIds(DirContext ctx, String username, String[] jobNames, Collection<String> notFound, IServerPolicy serverPolicy) throws SOAPCallException, NamingException {
        // jobSearchSpec runs during argument evaluation, before listPrintJobs starts. By then it
        // has unquoted jobNames in place and filled notFound with the unquoted names, so
        // listPrintJobs sees the same cleaned array for its early stop. With null jobNames the
        // filter is the user spec alone.
        List jobList = listPrintJobs(ctx, new String[] { "scottaprintfilename", "scottaprinttfnname" }, combineSearchSpecs(jobSearchSpec(jobNames, notFound), username),
                false, jobNames, serverPolicy);
        List<String> jobIds = new ArrayList<>();

        for (int i = 0; i < jobList.size(); i++) {
            Attributes attribs = (Attributes) jobList.get(i);
            String printFileName = attribs.get("scottaprintfilename").get().toString();
            String tfnName = attribs.get("scottaprinttfnname").get().toString();

            // Jobs are identified by TFN name, which is what doPrint queues and doCancel unbinds.
            jobIds.add(tfnName);

            // notFound holds names as the client gave them, either a file name or a "..." TFN
            // name. The TFN name is tried first, and the file name only when that removed nothing.
            if (!notFound.remove(tfnName)) {
                notFound.remove(printFileName);
            }
        }

        return jobIds;
    }

    private String doPrint(ClientSessionObject session, String sessionId, String[] printFileName, IServerPolicy serverPolicy) throws SOAPCallException, NamingException, ConfigException {
        // A session whose clientprintqueue equals "noclientprinter", in any case, is refused
        // before any directory work.
        if (session.getApplicationAttribute("clientprintqueue").equalsIgnoreCase("noclientprinter")) {
            SOAPCommandsLogPolicy.POLICY.noClientPrinter(sessionId, printFileName);
            throw new SOAPCallException("Client.NoClientPrinter");
        }

        DirContext operCtx = getOperationContext(session, sessionId);
        String username = session.getValidUsername(sessionId);
        Collection notFound = new ArrayList();
        Iterator iter = lookupJobIds(operCtx, username, printFileName, notFound, serverPolicy).iterator();

        // Found jobs are queued on the session before missing names are checked. A request that
        // only partly matches therefore still prints the found jobs and then fails with
        // Client.JobsNotFound.
        while (iter.hasNext()) {
            String printJobName = (String) iter.next();

            session.addPrintJob(printJobName);
        }

        if (notFound.size() != 0) {
            jobsMissingError(notFound);
        }

        WebservicesReply reply = new WebservicesReply();

        reply.startResponse();
        reply.endResponse();

        return reply.toString();
    }

    /**
     ********************************************************************************************************************************************
     * Search (or get) the file
     */
    private Iterator<Attributes> doSearch(ClientSessionObject session, String sessionId, String[] printFileName, String[] desiredAttributes, String searchSpec, Collection offServers,
                                          IServerPolicy serverPolicy) throws SOAPCallException, NamingException, ConfigException {

        // The context is fetched here so that the administrator choice and the peer timeout apply
        // to this search.
        DirContext operCtx = getOperationContext(session, sessionId);
        // check desired attributes if it's local or everything
        boolean searchLocal = true;
        boolean returnObj = true;

        // If "localattributes" appears anywhere, all attributes are returned and no objects.
        // Otherwise, any name outside LOCAL_ATTRIBUTES makes objects be returned. For example,
        // {"scottaprintname","scottaprintsize"} searches with returnObj false, and
        // {"scottaprintname","other"} with returnObj true.
        for (int i = 0; i < desiredAttributes.length; i++) {
            if (desiredAttributes[i].equalsIgnoreCase("localattributes")) {
                returnObj = false;
                desiredAttributes = null;
                break;
            }
            else {
                if (!LOCAL_ATTRIBUTES.contains(desiredAttributes[i])) {
                    // we may not be able to answer this query with only local information
                    searchLocal = false;
                }
            }
        }

        // Objects are returned only when some requested name is not local; when every name is
        // local, the attribute values alone answer the query.
        if (searchLocal) {
            returnObj = false;
        }

        // printFileName is passed only for the early stop in listPrintJobs; the filter itself must
        // already limit the search to those names.
        return listPrintJobs(operCtx, desiredAttributes, searchSpec, returnObj, printFileName, offServers, serverPolicy).iterator();
    }

    /**
     ********************************************************************************************************************************************
     * Cancel jobs indicated in names, if not names then cancel them all
     */
    private String doCancel(ClientSessionObject session, String sessionId, String[] printFileName, IServerPolicy serverPolicy) throws SOAPCallException, NamingException, ConfigException {
        DirContext operCtx = getOperationContext(session, sessionId);
        // The not-found list is discarded, so names with no job are ignored here, while doPrint
        // reports them.
        Collection matchingJobs = lookupJobIds(operCtx, session.getValidUsername(sessionId), printFileName, new ArrayList(), serverPolicy);

        try {
            Iterator iter = matchingJobs.iterator();

            while (iter.hasNext()) {
                String jobID = (String) iter.next();

                // The entry is unbound from the directory before the session is told. A
                // NoPermissionException on any job stops the loop and leaves the earlier jobs
                // already cancelled.
                operCtx.unbind(jobID);

                session.cancelPrintJob(jobID);
            }
        }
        catch (NoPermissionException npe) {
            throw new SOAPCallException("Client.PermissionDenied");
        }

        WebservicesReply reply = new WebservicesReply();
        reply.startResponse();
        reply.endResponse();

        return reply.toString();
    }

    /**
     * Builds "(scottaprintusername=<escaped name>)", escaping the characters *, ( and ) in the
     * name. For example, "bob" gives "(scottaprintusername=bob)".
     */
    private String userSearchSpec(String username) {
        StringBuilder sb = new StringBuilder("(");

        sb.append("scottaprintusername" + "=");
        sb.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(username, "*()"));
        sb.append(")");

        return sb.toString();
    }

    /**
     * Builds an OR filter with one term per name. When l is given, each unquoted name is also
     * recorded there so the caller can track names not found. Null names give "", so the caller's
     * AND matches on the user alone.
     */
    private String jobSearchSpec(String[] printFileName, Collection<String> l) {
        if (printFileName == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder("(|");

        for (int count = 0; count < printFileName.length; count++) {
            // A leading quote strips both the first and the last character, and the array element
            // itself is overwritten.
            if (printFileName[count].startsWith("\"")) {
                printFileName[count] = printFileName[count].substring(1, printFileName[count].length() - 1);
            }

            sb.append("(");

            // Names starting with "..." are matched as TFN names, and all others as file names.
            // For example, {"\"a.txt\"", "...x"} gives
            // "(|(scottaprintfilename=a.txt)(scottaprinttfnname=...x))" when no character needs
            // escaping.
            if (printFileName[count].startsWith("...")) {
                sb.append("scottaprinttfnname");
            }
            else {
                sb.append("scottaprintfilename");
            }

            sb.append("=");
            sb.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(printFileName[count], "*()"));
            sb.append(")");

            if (l != null) {
                l.add(printFileName[count]);
            }
        }

        sb.append(")");
        return sb.toString();
    }

    /*
     * Add results to the reply
     */
    private List<String> addResults(Iterator<Attributes> iter, WebservicesReply reply, CachedSearch search, int maxLimit) throws NamingException, SOAPCallException {
        // Writes one printjob element per new job and returns the file names written, which stored
        // admin searches use as page keys.
        List processedKeys = new ArrayList();
        Collection desiredNames = null;

        // Only the first requested name is checked for "localattributes". When it matches, every
        // attribute of each entry is written; otherwise only the listed names are.
        if (!search.getDesiredAttributes()[0].equalsIgnoreCase("localattributes")) {
            desiredNames = new ArrayList();
            desiredNames.addAll(Arrays.asList(search.getDesiredAttributes()));
        }

        // A maxLimit of 0 or less means no cap. Otherwise the loop stops once maxLimit new keys
        // are written, leaving later results in the iterator so callers can test hasNext.
        while ((iter.hasNext()) && ((maxLimit <= 0) || (processedKeys.size() < maxLimit))) {
            Attributes atts = iter.next();
            String key = atts.get("scottaprintfilename").get().toString();

            // Keys from earlier pages are skipped and do not count toward the limit.
            if (search.isProcessed(key)) {
                continue;
            }

            boolean first = true;

            for (NamingEnumeration attribs = atts.getAll(); attribs.hasMore();) {
                Attribute attrib = (Attribute) attribs.next();
                // Attribute IDs are lowercased before the lookup, but desiredNames keep the
                // client's case, so only lower-case requested names match.
                String name = attrib.getID().toLowerCase();

                if ((desiredNames != null) && (!desiredNames.contains(name))) {
                    continue;
                }

                // The printjob element opens at the first wanted attribute. An entry with none of
                // the wanted attributes writes nothing, but its key still counts toward the limit.
                if (first) {
                    reply.startElement("printjob");
                    first = false;
                }

                // A multi-valued attribute is written as one element per value, all with the same
                // name.
                for (int valueIndex = 0; valueIndex < attrib.size(); valueIndex++) {
                    reply.element(name, attrib.get(valueIndex).toString());
                }
            }

            if (!first) {
                reply.endElement("printjob");
            }

            processedKeys.add(key);
        }

        return processedKeys;
    }

    /**
     ********************************************************************************************************************************************
     * Throw an exception to indicate that the specified jobs (jobNames) could not be found.  The jobNames parameter will be set to contain the
     * print file names of jobs that could not be found (for example: "file1.txt" instead of "\"file1.txt\"").
     **/
    private void jobsMissingError(Collection<String> jobNames) throws SOAPCallException {
        // The missing names are wrapped as objectname elements inside objectnames, and that XML
        // becomes the exception message under the Client.JobsNotFound code.
        WebservicesReply reply = new WebservicesReply();

        reply.startElement("objectnames");

        Iterator iter = jobNames.iterator();

        while (iter.hasNext()) {
            reply.element("objectname", (String) iter.next());
        }

        reply.endElement("objectnames");

        throw new SOAPCallException(reply.toString(), "Client.JobsNotFound");
    }

    /**
     ********************************************************************************************************************************************
     * List the print jobs
     */
    private List<Attributes> listPrintJobs(DirContext ctx, String[] desiredAttributes, String searchSpec, boolean returnObjects, String[] jobNames, IServerPolicy serverPolicy)
            throws SOAPCallException, NamingException {
        // Callers of this overload never learn which peers failed, because the not-responding list
        // is created here and then dropped.
        return listPrintJobs(ctx, desiredAttributes, searchSpec, returnObjects, jobNames, new ArrayList(), serverPolicy);
    }

    /**
     ********************************************************************************************************************************************
     * List the print jobs
     */
    private List<Attributes> listPrintJobs(DirContext ctx, String[] desiredAttributes, String searchSpec, boolean returnObjects, String[] jobNames, Collection<String> notResponding,
                                           IServerPolicy serverPolicy) throws SOAPCallException, NamingException {

        Enumeration results = null;
        IArrayAuthority authority;

        try {
            // Any failure to get the array authority becomes a single SOAP fault that does not
            // carry the cause.
            authority = ArrayAuthority.getInstance(serverPolicy.getServerConfig().getTFNProperties());
        }
        catch (Exception e) {
            throw new SOAPCallException("Unable to ascertain array members");
        }

        List<String> notFound = null;

        // When job names are given, they are copied into notFound so that the peer loop can stop
        // once each name has appeared as a scottaprintfilename.
        if (jobNames != null) {
            notFound = new ArrayList<>();

            for (int i = 0; i < jobNames.length; i++) {
                notFound.add(jobNames[i]);
            }
        }

        List<Attributes> result = new ArrayList<>();
        // Peers are queried in array order, and their results are appended in that order.
        String[] peers = authority.getArrayMembers();

        for (int arrayIndex = 0; arrayIndex < peers.length; arrayIndex++) {
            results = queryPeerServer(peers[arrayIndex], ctx, desiredAttributes, searchSpec, returnObjects, serverPolicy);

            // A null result means either that the replication manager marked the peer as not
            // responding or that the search hit an interrupt or communication error. The peer is
            // noted, and the remaining peers are still queried.
            if (results == null) {
                // the server is not responding
                notResponding.add(peers[arrayIndex]);
                continue;
            }

            // Every entry from this peer is kept, even after all named jobs were found; the early
            // stop only skips the peers that remain.
            while (results.hasMoreElements()) {
                SearchResult sr = (SearchResult) results.nextElement();
                Attributes atts = sr.getAttributes();

                result.add(atts);

                String printFileName = atts.get("scottaprintfilename").get().toString();

                if (notFound != null) {
                    notFound.remove(printFileName);
                }
            }

            // For names {"a.txt"} found on the first of three peers, the other two are not
            // queried. A name that matches only through scottaprinttfnname is never removed here,
            // so such a request queries every peer.
            if ((notFound != null) && (notFound.size() == 0)) {
                break;
            }
        } // end for

        return result;
    }

    private String combineSearchSpecs(String searchSpec, String username) throws NamingException {
        // Wraps the user spec and the given filter in an AND, e.g.
        // "(&(scottaprintusername=bob)(scottaprintsize=1))". An empty filter gives
        // "(&(scottaprintusername=bob))", which matches all of that user's jobs.
        StringBuilder allSpecs = new StringBuilder("(&");
        String userSpec = userSearchSpec(username);

        allSpecs.append(userSpec);
        allSpecs.append(searchSpec);
        allSpecs.append(")");

        return allSpecs.toString();
    }

    /**
     ********************************************************************************************************************************************
     * Get an operational context for this user.  The context returned may not necessarily be one that the user has explicitly bound; instead,
     * an operational context may be returned.  Our convention is that if the user is an administrator, then the TFN's initialDirContext will be
     * returned.  This approach permits administrators to access all print files for all users.
     */
    private DirContext getOperationContext(ClientSessionObject session, String sessionId) throws NamingException, SOAPCallException, InvalidNameException, ConfigException {
        // The session's own context is fetched first, both for the administrator test and as the
        // result for other users.
        DirContext ctx = session.getValidUserContext(sessionId);

        // Administrators get the shared TFN context, so their searches are not limited to their
        // own bound context. The peer timeout is then added to whichever context is returned.
        if (isAdministrator(ctx)) {
            ctx = this.initialTFNContext;
        }

        // add the peer timeout and return
        addPeerTimeout(ctx);

        return ctx;
    }

    private Enumeration queryPeerServer(String machineName, DirContext ctx, String[] desiredAttributes, String searchSpec, boolean returnObjects, IServerPolicy serverPolicy)
            throws NamingException {
        try {
            // A failure to reach the replication manager is swallowed and the search is still
            // tried, so a peer is skipped without a query only when the manager reports it as not
            // responding.
            IReplicationManager rm = ReplicationManager.getInstance();

            // When no manager instance exists yet, one is created from the TFN context set in
            // beenLoaded.
            if (rm == null) {
                rm = ReplicationManager.getInstance(this.initialTFNContext);
            }

            if (rm.peerNotResponding(machineName)) {
                return null;
            }
        }
        catch (Exception e) {
            // we do nothing since we can't be certain about the peer
        }

        try {
            // The peer's print root comes from the policy. Interrupt and communication errors
            // count as not responding and return null. Other naming errors, such as an invalid
            // filter, reach the caller, and adminCount relies on this.
            return searchPrintNamespace(ctx, serverPolicy.getTFNRemoteServiceRoot(machineName, "print").toString(), desiredAttributes, searchSpec, returnObjects);
        }
        catch (InterruptedNamingException e) {
            // the server is not responding
            return null;
        }
        catch (CommunicationException e) {
            // the server is not responding
            return null;
        }
    }

    /**
     * Appends one notresponding element per peer, in list order; an empty list adds nothing.
     */
    private void addUncontactableServers(WebservicesReply reply, Collection<String> notResponding) throws SOAPCallException {
        Iterator iter = notResponding.iterator();

        while (iter.hasNext()) {
            reply.element("notresponding", (String) iter.next());
        }
    }
}
