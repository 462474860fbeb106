package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.common.ApplicationError;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.array.monitor.LocalArrayData;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.server.IServerStatus;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 This SOAP method returns information concerning the status
 of the various servers in the current array.
 <br>
 In addition, when the array state is non-zero, indicating
 that something has failed in a subarray, an array summary
 reply indicating the 'original' data values that an
 array administrator would like to correct can be
 retrieved with the original state methods.
 */
public class Status extends SOAPComponentBean implements ISOAPBean {

    /**
     serialVersionUID
     */
    private static final long serialVersionUID = 414106930133732517L;

    /**
     * Status value reported when the server policy does not have new connections "enabled"; it
     * overrides the socket state.
     */
    public static final String DISABLED =   "accepting_disabled";

    private transient DirContext tfnRoot;
    private transient DirContext viewsTable;
    private transient DirContext dnsRoot;

    private transient IServerPolicy pol;

    // Search filters and controls cached on bean loading
    // for counting webtop and emulator sessions
    private String wFilter;
    /**
     * Built once at load so each session count reuses the same filter and controls; only the
     * attributes counted are returned.
     */
    private SearchControls wControls;

    private String eFilter;
    private SearchControls eControls;


    /**
     Notify the bean that it has been loaded. Keep references
     to the Server Policy and TFN context. Cache the SearchControls
     and Search Filters used by the session search methods below.
     @param pol	the Server Policy
     @param tfnCtx	the TFN context
     */
    @Override
    public void beenLoaded(IServerPolicy pol, DirContext tfnCtx) {

        // Every SOAP method here depends on these fields, so none can run before beenLoaded.
        this.pol = pol;
        this.tfnRoot = tfnCtx;

        // Cache the webtop session search
        wFilter = "(&(objectClass=scottawebtopsession))";

        String[] attrib1 = {"scottasessionsecurity"};
        wControls =
                new SearchControls(SearchControls.SUBTREE_SCOPE,
                        0,
                        0,
                        attrib1,
                        false,
                        false);


        // Cache the emulator session search
        String appSessObjCls = "scottaapplicationsession";
        // The filter is written with lowercase "objectclass", unlike the webtop filter; LDAP-style
        // attribute names match without regard to case.
        eFilter = "(&(objectclass=" + appSessObjCls + "))";

        String[] attrib2 = {"scottapename"};
        eControls = new SearchControls(SearchControls.SUBTREE_SCOPE,
                0,
                0,
                attrib2,
                false,
                false);

        // Force initialisation of WebtopSessionModel
        // so the first-time slowdown is not taken
        // when a SOAP call is being made.
        WebtopSessionModel.getInstance();

        // Get a hold of the necessary Name Contexts
        // in here, once.
        try {
            // init views table context
            viewsTable = (DirContext) tfnCtx.lookup(pol.getTFNGlobalServiceRoot("views"));

            // init DNS server list
            dnsRoot = (DirContext) tfnCtx.lookup(".../_dns/");
        }
        catch (Exception e) {
            // A lookup failure is only logged; viewsTable or dnsRoot stays null, and later calls
            // that use it fail with an unchecked exception.
            SOAPCommandsLogPolicy.POLICY.failedToStartService(getClass().toString(), e);
        }
    }

    /**
     Return an SOAP reply indicating that this Lorranix TFN server
     is running.
     @param connection	ignored
     @return	WebServices reply that contains the
     string "<CODE>true</CODE>" to indicate that the server
     has started
     @throws SOAPCallException the SOAP using the connection
     failed
     */
    public String isUp(WebservicesConnectionInfo connection)
            throws SOAPCallException {

        WebservicesReply reply = new WebservicesReply(false);
        reply.startElement("tta:statusisup");
        reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");
        // The array state goes out with every reply; a non-zero value tells callers that the
        // original-state summary is worth fetching.
        reply.attribute("arraystate", String.valueOf(LocalArrayData.getArrayState()));
        reply.write("true");
        reply.endElement("tta:statusisup");
        return reply.toString();
    }

    /**
     Return a summary showing the status of all servers
     in this 'array', and where we can locate webtop and
     emulator sessions hosted in those servers.

     @param connection	the WebServices connection
     provides the caller's SKID MAC
     @param serverName	"*" for 'all servers', "originalstate"
     for the original state, or a specific server name
     @return	WebServices reply string
     @throws NamingException TFN access failed
     @throws SOAPCallException the SOAP method access
     by the 'caller' was not all OK
     */
    public String summary(WebservicesConnectionInfo connection, String serverName)
            throws NamingException, SOAPCallException {

        boolean original = false; // : if true, return original state
        // Done first so an unprivileged caller is rejected before any directory access.
        checkPrivilegedPeer(connection);


        // the server list
        String[] hostlist = null;
        // Empty rather than null so the comparisons below never see null; in the original-state
        // branch it takes the value of the "array-primary" attribute.
        String primaryName = "";

        // for quick lookup on MTS
        Name webtopLoc = new CompositeName();
        // Both stay empty unless a single server is named, so an empty name makes the session
        // searches cover the whole views table.
        Name emulatorLoc = new CompositeName();

        // the array authority
        IArrayAuthority arrayAuthority = null;
        try {
            arrayAuthority = ArrayAuthority.getInstance(
                    pol.getServerConfig().getTFNProperties());

        } catch (Exception e) {
            throw new ApplicationError("Problem getting TFN environment", e);
        }

        // now check for all
        if (serverName.equals("*")) {

            // Get the hosts
            try {

                // Unlike the other branches, a directory failure here reaches the caller instead
                // of producing an errorstring reply.
                hostlist = arrayAuthority.getArrayMembers();

            } catch (NamingException e) {
                // Throw the exception on upwards
                throw e;
            }

        }

        // or the original state list
        else if (serverName.equals("originalstate")) {
            original = true;

            try {

                // get the original state context
                DirContext stateContext =
                        (DirContext) tfnRoot.lookup(".../_arrayadmin/originalstate/");

                // Every attribute value of the original-state entry counts as a host, whatever the
                // attribute id, so a host listed under two ids appears twice.
                NamingEnumeration el = stateContext.getAttributes("").getAll();

                // get the hostnames
                ArrayList hosts = new ArrayList();
                while (el.hasMore()) {

                    Attribute attrib = (Attribute) el.next();

                    // get the names of the servers in this attribute
                    if (attrib != null) {
                        NamingEnumeration e = attrib.getAll();
                        while (e.hasMore()) {
                            Object o = e.next();
                            if (o != null) {
                                // Hosts keep the order of the attribute enumeration, and that
                                // order sets the order of the server elements.
                                hosts.add(o.toString());

                                // and record the 'primary' server
                                if (attrib.getID().equalsIgnoreCase("array-primary")) {
                                    primaryName = o.toString();
                                }
                            }
                        }

                    }
                }
                // set the array into the proper form
                hostlist = (String[]) hosts.toArray(new String[0]);

            } catch (NamingException ne) {
                // do nothing leaving hostlist null
            }
        }

        // or just the specified server
        else {

            // get the specific host
            try {

                // ENS names are used as given, so hostlist stays null and an "_ens" request
                // reports zero servers, though sessions are still searched under that name.
                if (!serverName.startsWith(".../_ens/")) {
                    if (serverName.startsWith(".../_dns/")) {
                        serverName = serverName.substring(".../_dns/".length());
                    }

                    // The DNS name is replaced by its canonical namespace name, so "host" and
                    // ".../_dns/host" resolve to the same server entry.
                    serverName = ((Context) dnsRoot.lookup(serverName)).getNameInNamespace();
                    hostlist = new String[]{serverName};
                    // The session lookups need the full ".../_dns/" form while hostlist keeps the
                    // bare name.
                    serverName = ".../_dns/" + serverName;

                }

                // set the lookup names although these could
                // be wrong if the machine being looked up
                // has been removed from the array in between
                // the call above and the time when the
                // Directory is used.
                webtopLoc.add("_machine");
                webtopLoc.add(serverName);
                emulatorLoc.add("_machine");
                emulatorLoc.add(serverName);

            } catch (final NamingException ne) {

                // logging
                WebservicesReply reply = new WebservicesReply(false);
                SOAPCommandsLogPolicy.POLICY.failedToGetStatus(serverName);

                reply.startElement("tta:statussummary");
                reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");

                reply.element("errorstring", serverName);
                reply.endElement("tta:statussummary");
                return reply.toString();

            }

        }

        // Got my list of servers. Now go get my statuses
        WebservicesReply reply = new WebservicesReply(false);
        // The root element differs between the two modes, and the closing tag at the end must
        // match it.
        if (original == false)
            reply.startElement("tta:statussummary");
        else
            reply.startElement("tta:originalstatesummary");

        // We have a list of servers
        if (hostlist == null) {
            // Or maybe not? Use an empty one then
            hostlist = new String[0];
        }
        reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");
        // The size attribute is written before the loop and counts hosts, not sessions.
        reply.attribute("size", "" + hostlist.length);
        HashMap serverStatuses = null;

        // If the "original" data is not wanted, then collect
        // information from a currently running server
        if (original == false) {

            LookupStatus lookupStatus = new LookupStatus();
            // Statuses are read in one pass for all hosts before the loop, which only looks them
            // up by host name.
            serverStatuses = lookupStatus.getServersStatus(pol, hostlist, tfnRoot);

        }

        // Map of server -> current time
        HashMap hm = new HashMap(hostlist.length);

        // Now, iterate around my hosts checking status
        for (int i = 0; i < hostlist.length; i++) {

            // First up, write the name
            reply.startElement("server");
            reply.element("name", hostlist[i]);

            // Now write the server ARRAY TYPE---Primary or else
            // (role bit 1 is primary, 2 is secondary)
            int arrayType = 0;

            // A role lookup failure counts as secondary (2), so that server can never become the
            // primary used for the clock skew check.
            if (original == false) {

                try {

                    arrayType = arrayAuthority.getServerRole(hostlist[i]);

                } catch (NamingException namex) {
                    SOAPCommandsLogPolicy.POLICY.noRoleForServer(hostlist[i]);
                    // The fallback role 2 has bit 1 clear, so the failed server is written as
                    // secondary.
                    arrayType = 2;
                }

            }
            // do the original state
            else {

                // In original-state mode the role comes only from comparing with the recorded
                // primary name, ignoring case.
                if (primaryName.equalsIgnoreCase(hostlist[i])) {
                    arrayType = 1;
                } else {
                    arrayType = 2;
                }
            }

            // Write the type of server
            if ((arrayType & 1) != 0) {
                // The primary name is overwritten with the exact host string so the clock skew
                // lookup uses the same key as the time map.
                reply.element("type", "primary");
                // Reset the primary name
                primaryName = hostlist[i];
            } else {
                reply.element("type", "secondary");
            }

            // write the status of the currently running server
            if (original == false && serverStatuses != null) {

                IServerStatus status = (IServerStatus) serverStatuses.get(hostlist[i]);

                // call it not running
                if (status == null) {

                    SOAPCommandsLogPolicy.POLICY.noDataForServer(hostlist[i]);
                    reply.element("status", "not_accepting");
                }

                // call it as advertised
                else {

                    int isAccepting = status.isAcceptingSecureConnections();    // get the status

                    // The administrative setting is checked before the socket state, so an
                    // off-hours server reads as disabled even while its sockets accept.
                    if (!ServerPolicy.getServerPolicy().getAcceptNewConnections(hostlist[i]).equals("enabled")) {

                        // server is not accepting connection - this
                        // takes priority as if the server is off-hours then
                        // isAcceptingConnection will be returning true
                        // but we clearly don't want connections
                        reply.element("status", DISABLED);

                    } else if (isAccepting == 1) {
                        // 1 means standard only, 2 SSL only, 3 both; any other value is reported
                        // as not accepting.
                        reply.element("status", "accepting_std");
                    } else if (isAccepting == 2) {
                        reply.element("status", "accepting_ssl");
                    } else if (isAccepting == 3) {
                        reply.element("status", "accepting_std_ssl");
                    } else {
                        // no data available for this server
                        // so this server is not accepting connections
                        SOAPCommandsLogPolicy.POLICY.noDataForServer(hostlist[i]);

                        reply.element("status", "not_accepting");
                    }

                    // Record the server time
                    long serverStartTime = status.getCurrentTime();
                    String strStartTime = Long.toString(serverStartTime);
                    // Times are stored as strings and parsed back for the skew check; only servers
                    // that returned status are recorded.
                    hm.put(hostlist[i], strStartTime);

                }

            }

            reply.endElement("server");

        }

        // Now for the web and emulator sessions
        if (original == false) {
            try {

                writeWebtopSessions(reply, webtopLoc);

            } catch (NamingException ne) {
                SOAPCommandsLogPolicy.POLICY.webtopSessionListFailed(ne);

                // A failed session search still writes an element of size 0, so the reply keeps
                // the same structure.
                reply.startElement("webtopsessions");
                reply.attribute("size", "" + 0);
                reply.endElement("webtopsessions");
            }

            try {

                writeEmulatorSessions(reply, emulatorLoc);

            } catch (NamingException ne) {
                SOAPCommandsLogPolicy.POLICY.emulatorSessionListFailed(ne);

                reply.startElement("emulatorsessions");
                reply.attribute("size", "" + 0);
                reply.endElement("emulatorsessions");
            }

            // Work out some rough and ready clock skew info.
            // This is inaccurate, as we don't know what delays
            // exist across the network; servers whose time differs
            // from the primary's by 30 seconds or more are reported.

            if (hm.size() > 1) {
                // Second iteration to compare to primary
                reply.startElement("clockskew");
                // The primary is removed so it is not compared with itself; if it has no recorded
                // time, the clockskew element is written empty.
                String pri = (String) hm.remove(primaryName);

                // Only bother if there is a primary
                if (pri != null) {

                    long primaryStartTime = Long.parseLong(pri);
                    Iterator iter = hm.keySet().iterator();
                    while (iter.hasNext()) {
                        String v = (String) iter.next();

                        // Now compare the time diffs
                        long diff = primaryStartTime - Long.parseLong((String) hm.get(v));
                        long absDiff = Math.abs(diff);

                        // skew threshold in milliseconds
                        long threshold = 30000;
                        // For example, a primary at 100000 ms and a server at 65000 ms differ by
                        // 35000, so that server is listed; a 29999 ms difference is not.
                        if (absDiff >= threshold) {

                            reply.startElement("skewedserver");
                            reply.attribute("name", v);
                            reply.endElement("skewedserver");
                        }
                    }

                }

                reply.endElement("clockskew");
            }

        }


        // Finally end the summary element for original or 'normal' statii
        if (original == false)
            reply.endElement("tta:statussummary");
        else
            reply.endElement("tta:originalstatesummary");

        return reply.toString();
    }

    /**
     Return information concerning the status of the servers
     in this array, in a by-server organisation.
     @param connection	the WebServices connection
     provides the caller's SKID MAC
     @param serverName	"*" for 'all servers' or specific
     server name
     @return	WebServices reply string
     @throws NamingException TFN access failed
     @throws SOAPCallException the SOAP method access
     by the 'caller' was not all OK
     */
    public String byServer(WebservicesConnectionInfo connection, String serverName)
            throws NamingException, SOAPCallException {

        // Done first so an unprivileged caller is rejected before any directory access.
        checkPrivilegedPeer(connection);


        // the server list
        String[] hostlist = null;

        // the array authority
        IArrayAuthority arrayAuthority = null;
        try {

            arrayAuthority = ArrayAuthority.getInstance(
                    pol.getServerConfig().getTFNProperties());

        } catch (Exception e) {
            throw new ApplicationError("Problem getting TFN environment", e);
        }

        // now check for all
        if (serverName.equals("*")) {

            // Get the hosts
            try {

                // Unlike the single-server branch, a directory failure here reaches the caller
                // instead of producing an errorstring reply.
                hostlist = arrayAuthority.getArrayMembers();

            } catch (NamingException e) {
                // Throw the exception on upwards
                throw e;
            }

        }

        // or just the specified server
        else {

            // get the specific host
            try {

                // ENS names leave hostlist null, so the reply then lists no servers.
                if (!serverName.startsWith(".../_ens/")) {
                    if (serverName.startsWith(".../_dns/")) {
                        serverName = serverName.substring(".../_dns/".length());
                    }

                    // Unlike summary, the name is not given back the ".../_dns/" prefix; each loop
                    // step adds it when building session names.
                    serverName = ((Context) dnsRoot.lookup(serverName)).getNameInNamespace();
                    hostlist = new String[]{serverName};

                }

            } catch (final NamingException ne) {

                // logging
                WebservicesReply reply = new WebservicesReply(false);
                SOAPCommandsLogPolicy.POLICY.failedToGetStatus(serverName);

                reply.startElement("tta:statusbyserver");
                reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");

                reply.element("errorstring", serverName);
                reply.endElement("tta:statusbyserver");
                return reply.toString();

            }

        }

        // Got my list of servers. Now go get my statuses
        // and lay the start elements done
        WebservicesReply reply = new WebservicesReply(false);
        reply.startElement("tta:statusbyserver");
        reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");

        // We have a list of servers
        if (hostlist == null) {
            // Or maybe not? Use an empty one then
            hostlist = new String[0];
        }
        reply.attribute("size", "" + hostlist.length);

        // Now, iterate around my hosts checking status
        for (int i = 0; i < hostlist.length; i++) {

            // First up, write the name
            reply.startElement("server");
            reply.element("name", hostlist[i]);

            // Now write the server ARRAY TYPE---primary or secondary
            // (role bit 1 is primary, 2 is secondary)
            int type = 0;

            try {

                // A role lookup failure counts as secondary (2), in the same way as summary.
                type = arrayAuthority.getServerRole(hostlist[i]);

            } catch (NamingException namex) {
                SOAPCommandsLogPolicy.POLICY.noRoleForServer(hostlist[i]);
                type = 2;
            }

            // now set the type
            if ((type & 1) != 0) {
                reply.element("type", "primary");
            } else {
                reply.element("type", "secondary");
            }

            // now for the server status
            IServerStatus status = null;

            try {

                // Need a JNDI-esque name to call the remote part of the system
                Name fullName = pol.getTFNRemoteServiceRoot(hostlist[i], "status");

                // Call the remote server
                status = (IServerStatus) tfnRoot.lookup(fullName.add("server"));

                // Now we've got his status, set the result on the reply
                // If we can't connect for some reason, then this server
                // isn't up (or can't connect!)
                int isAccepting = status.isAcceptingSecureConnections(); // get the socket status

                // Policy wins over socket state; a state other than 1 to 3 writes no status
                // element for that server.
                if (!ServerPolicy.getServerPolicy().getAcceptNewConnections(hostlist[i]).equals("enabled")) {

                    // server is not accepting connection - this
                    // takes priority as if the server is off-hours then
                    // isAcceptingConnection will be returning true
                    // but we clearly don't want connections
                    reply.element("status", DISABLED);

                } else if (isAccepting == 1) {
                    reply.element("status", "accepting_std");
                } else if (isAccepting == 2) {
                    reply.element("status", "accepting_ssl");
                } else if (isAccepting == 3) {
                    reply.element("status", "accepting_std_ssl");
                }

                // And the server start time
                Date firedTime = status.getServerStartTime();
                // Start time is optional; a null date simply omits the element.
                if (firedTime != null) {
                    reply.element("starttime", firedTime.toString());
                }

            } catch (NamingException ne) {
                SOAPCommandsLogPolicy.POLICY.noDataForServer(hostlist[i]);

                // Only directory errors are caught here; status stays null, so the server's time
                // block is skipped.
                reply.element("status", "not_accepting");
            }

            // Now, the webtop sessions, if any
            // need a name to search from in MTS
            try {
                Name serverName2 = new CompositeName();

                // write the name of the machine location here
                serverName2.add("_machine");
                serverName2.add(
                        new StringBuffer(".../_dns/").append(hostlist[i]).toString());

                // A missing machine entry is an expected empty case and is not logged, unlike
                // other directory errors.
                writeWebtopSessions(reply, serverName2);

            } catch (NameNotFoundException nfe) {

                reply.startElement("webtopsessions");
                reply.attribute("size", "" + 0);
                reply.endElement("webtopsessions");

            } catch (NamingException ne) {
                SOAPCommandsLogPolicy.POLICY.webtopSessionListFailed(ne);

                reply.startElement("webtopsessions");
                reply.attribute("size", "" + 0);
                reply.endElement("webtopsessions");

            }

            // And the emulator sessions
            try {

                Name serverName1 = new CompositeName();

                // write the name to be used as emulator record locations here
                serverName1.add("_machine");
                serverName1.add(
                        new StringBuffer(".../_dns/").append(hostlist[i]).toString());

                writeEmulatorSessions(reply, serverName1);

            } catch (NameNotFoundException nfe) {

                reply.startElement("emulatorsessions");
                reply.attribute("size", "" + 0);
                reply.endElement("emulatorsessions");

            } catch (NamingException ne) {
                SOAPCommandsLogPolicy.POLICY.emulatorSessionListFailed(ne);

                reply.startElement("emulatorsessions");
                reply.attribute("size", "" + 0);
                reply.endElement("emulatorsessions");
            }


            // Write out the server time
            if (status != null) {

                // Despite the element name, this writes the server's own current time and makes no
                // comparison with the primary.
                long serverStartTime = status.getCurrentTime();

                // Turn the milliseconds into a date
                Date d = new Date(serverStartTime);

                reply.startElement("clockskew");
                reply.startElement("skewedserver");
                // writing as a date string
                reply.attribute("time", d.toString());
                reply.endElement("skewedserver");
                reply.endElement("clockskew");
            }

            // close this server
            reply.endElement("server");
        }

        // and, finally close the report
        reply.endElement("tta:statusbyserver");

        return reply.toString();
    }

    /**
     Return information concerning the status of servers in this array,
     hosting Tier3 hosts of the given name.
     @param connection	the WebServices connection
     provides the caller's SKID MAC
     @param tier3Name	"*" for 'all servers' or Tier 3 ids
     @param serverName	"*" for 'all servers' or specific
     server name
     @return	WebServices reply string
     @throws SOAPCallException the SOAP method access
     by the 'caller' was not all OK
     */
    public String tier3(WebservicesConnectionInfo connection, String tier3Name, String serverName)
            throws SOAPCallException {

        // Rejects unprivileged callers before any lookup.
        checkPrivilegedPeer(connection);

        WebservicesReply reply = new WebservicesReply(false);

        // Get the specific host
        try {

            // "*" and ENS names skip DNS resolution; the resolved name is given the ".../_dns/"
            // prefix for use under "_machine" below.
            if (!serverName.equals("*") && !serverName.startsWith(".../_ens/")) {
                if (serverName.startsWith(".../_dns/")) {
                    serverName = serverName.substring(".../_dns/".length());
                }
                serverName = ((Context) dnsRoot.lookup(serverName)).getNameInNamespace();
                serverName = ".../_dns/" + serverName;
            }

        } catch (final NamingException ne) {

            // logging
            SOAPCommandsLogPolicy.POLICY.failedToGetStatus(serverName);

            reply.startElement("tta:statusbyserver");
            reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");

            // The error reply carries the tier 3 name even though it was the server name that
            // failed to resolve.
            reply.element("errorstring", tier3Name);
            reply.endElement("tta:statusbyserver");

            return reply.toString();

        }

        // Now, see if we have a tier 3 host context that we can list.
        // If not, just return an empty reply
        try {

            DirContext ctx = null;
            try {
                ctx = (DirContext)
                        viewsTable.lookup("_tier3host");
            } catch (NameNotFoundException e) {
                // With no tier 3 host context the reply is empty but still well formed, instead of
                // an error.
                reply.startElement("tta:statustier3");
                reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");
                reply.endElement("tta:statustier3");
                return reply.toString();
            }

            NamingEnumeration en = ctx.list("");

            // Ensure the names are tidy
            if (!tier3Name.equals("*") && !tier3Name.startsWith(".../")) {
                // Bare names get the ENS prefix so they can match the last name component, e.g.
                // "hostA" becomes ".../_ens/hostA".
                tier3Name =
                        new StringBuffer(".../")
                                .append("_ens")
                                .append("/")
                                .append(tier3Name)
                                .toString();
            }

            // OK, sort then out
            reply.startElement("tta:statustier3");
            reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");

            while (en.hasMore()) {

                NameClassPair namePair = (NameClassPair) en.next();

                // Take the last component of the name as the tier 3 host
                CompositeName cn = new CompositeName(namePair.getName());
                // The last component is taken as the host, e.g. "a/b/c" gives "c".
                int sizeOfCN = cn.size() - 1;
                String tier3Host = cn.get(sizeOfCN);

                if (tier3Name.equals("*") == false &&
                        tier3Name.equals(tier3Host) == false) {
                    // Entries whose name does not match the requested tier 3 host exactly are
                    // skipped.
                    continue;
                }

                reply.startElement("tier3server");
                reply.element("name", tier3Host);

                Name rn = new CompositeName();
                rn.add("_tier3host");
                rn.add(tier3Host);


                // if we ARENT doing all, then we must be doing one
                if (serverName.equals("*") == false) {
                    // Narrows the session search to one machine under this tier 3 host; without
                    // it, sessions on all machines are counted.
                    rn.add("_machine");
                    rn.add(serverName);
                }

                // write the emulator sessions under this tier 3 host
                try {

                    writeEmulatorSessions(reply, rn);

                } catch (NamingException ne) {
                    SOAPCommandsLogPolicy.POLICY.emulatorSessionListFailed(ne);


                    reply.startElement("emulatorsessions");
                    reply.attribute("size", "" + 0);
                    reply.endElement("emulatorsessions");
                }
                reply.endElement("tier3server");
            }

            // get out of here
            reply.endElement("tta:statustier3");
            return reply.toString();

        } catch (final NamingException ne) {

            // logging
            // and return the reply with an errorstring
            SOAPCommandsLogPolicy.POLICY.failedToGetStatus(tier3Name);

            reply = new WebservicesReply(false);
            // A listing failure discards any partial reply and returns a statusbyserver error
            // element, not statustier3.
            reply.startElement("tta:statusbyserver");
            reply.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");

            reply.element("errorstring", tier3Name);
            reply.endElement("tta:statusbyserver");

            return reply.toString();

        }
    }

    /**
     Write the number of webtop sessions on the given server.

     <P> The search is retried, up to three attempts in all,
     when it meets a concurrent modification; after the last
     attempt the counts found so far are written.

     @param reply    the SOAP reply
     @param name the name of the webtop sessions
     @exception NamingException catastrophic error on the search
     @exception SOAPCallException	error writing the reply
     */
    private void writeWebtopSessions(WebservicesReply reply, Name name)
            throws NamingException, SOAPCallException {

        int stdcount = 0;
        int sslcount = 0;

        // Three attempts in all: the first failure and the second each use up one count, and the
        // third failure stops the loop.
        int maxCount = 3;
        while (true) {

            // Reset on every attempt so an interrupted pass does not add its counts to the next
            // one.
            stdcount = 0;
            sslcount = 0;

            // wrapper catches concurrent mod exception here
            try {

                // Do the search to get all the webtop sessions on this server
                NamingEnumeration scopeServers =
                        viewsTable.search(name, wFilter, null, wControls);

                // Now check for sessions
                while (scopeServers.hasMore()) {

                    // Get the next SearchResult
                    SearchResult sr =
                            (SearchResult) scopeServers.next();

                    // Figure out how many SSL connections
                    // we currently have?
                    String webtopType = sr.getAttributes().get("scottasessionsecurity").get().toString();
                    // Any security value other than exactly "STD" is counted as SSL.
                    if (webtopType.equals("STD") == true) {
                        stdcount++;
                    } else {
                        sslcount++;
                    }
                }

                break;

            } catch (ConcurrentModificationException cme) {

                try {
                    // A brief pause lets the concurrent change settle; interruption is ignored and
                    // the retry goes ahead.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }

                // decrement and see whether we get out!
                if (--maxCount <= 0) {
                    // After the last failure the counts from that partial pass are written as if
                    // complete.
                    break;
                }
            }
        }

        // and write out the column of webtop sessions
        reply.startElement("webtopsessions");
        // Size is the total, and type elements appear only for non-zero counts, so a zero size has
        // no children.
        reply.attribute("size", "" + (stdcount + sslcount));
        if (stdcount > 0) {
            reply.startElement("sessions");
            reply.attribute("type", "STD");
            reply.write("" + stdcount);
            reply.endElement("sessions");
        }
        if (sslcount > 0) {
            reply.startElement("sessions");
            reply.attribute("type", "SSL");
            reply.write("" + sslcount);
            reply.endElement("sessions");
        }
        reply.endElement("webtopsessions");

    }

    /**
     Write the number of emulator sessions on the given server.

     <P> The search is retried, up to three attempts in all,
     when it meets a concurrent modification; after the last
     attempt the counts found so far are written.

     @param reply	the SOAP reply
     @param name the name of the machine with the emulator
     sessions
     @exception NamingException catastrophic error on the search
     @exception SOAPCallException	error writing the reply
     */
    private void writeEmulatorSessions(WebservicesReply reply, Name name)
            throws NamingException, SOAPCallException {

        int maxCount = 3;

        int xpe = 0;
        int tce = 0;
        int none = 0;
        int count = 0;

        // Loop retries on concurrent modification exception
        while (true) {

            try {

                // search for the application sessions
                NamingEnumeration info =
                        viewsTable.search(name, eFilter, null, eControls);


                // clean up from a re-loop
                count = 0;
                // Reset only after the search returns, so counts from an interrupted pass remain
                // if the search itself then fails.
                xpe = tce = none = 0;

                while (info.hasMore()) {

                    SearchResult sr = (SearchResult) info.next();
                    String clientName = sr.getAttributes().get("scottapename").get().toString();

                    // just count the cases
                    if (clientName.equals("xpeconfig") == true) {
                        xpe++;
                    } else if (clientName.equals("tpeconfig") == true) {
                        tce++;
                    } else {
                        // Any other emulator name counts here and is written with an empty type.
                        none++;
                    }
                    // whatever happens, increment
                    count++;
                }

                break;

            } catch (ConcurrentModificationException cme) {

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }

                // decrement the trusty count
                if (--maxCount <= 0) {
                    // On the third failure the partial counts are written.
                    break;
                }
            }
        }

        reply.startElement("emulatorsessions");
        // Count always equals xpe + tce + none.
        reply.attribute("size", "" + count);

        // Now, write the XPE information
        if (xpe > 0) {
            reply.startElement("sessions");
            reply.attribute("type", "xpeconfig");
            reply.write("" + xpe);
            reply.endElement("sessions");
        }

        // write the TCE information
        if (tce > 0) {
            reply.startElement("sessions");
            reply.attribute("type", "tpeconfig");
            reply.write("" + tce);
            reply.endElement("sessions");
        }

        // sessions of any other emulator
        if (none > 0) {
            reply.startElement("sessions");
            reply.attribute("type", "");
            reply.write("" + none);
            reply.endElement("sessions");
        }

        // And close this server up
        reply.endElement("emulatorsessions");
    }

}
