/*
 * Answers an uptime query for one server or for every array member, as an XML reply. beenLoaded
 * keeps the policy and root context and looks up the DNS root. uptime sets arrayAuthority and
 * resolves the server list before calling writeUpTime for each server, and writeUpTime depends on
 * that field having been set. For each server it writes the server's array role. If the server has
 * a role, it looks up the remote status object to report connection status, uptime, and the last
 * start and stop times.
 */
package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.common.ApplicationError;
import com.jalnotor.cid.common.TimeFormat;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.server.IServerStatus;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;

import java.util.Date;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Provides bits to the SOAPCommand interface to a client of the server
 */
public class Query extends SOAPComponentBean implements ISOAPBean {
    /**
     * Serialization UID
     */
    private static final long serialVersionUID = -1828383425433982807L;

    /**
     * Same text as the type written for a server that holds neither role.
     */
    public static final String NOT_IN_ARRAY = "norole";
    private transient DirContext tfnRoot;
    private transient DirContext dnsRoot;
    private transient IBasicServerPolicy pol;
    private String dateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    private IArrayAuthority arrayAuthority;

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String fmt) {
        dateFormat = fmt;
    }

    public void beenLoaded(IServerPolicy p, DirContext r) {
        try {
            pol = p;
            tfnRoot = r;
            dnsRoot = (DirContext) tfnRoot.lookup(".../_dns/");
        } catch (Exception e) {
            SOAPCommandsLogPolicy.POLICY.failedToStartService(getClass().toString(), e);
        }
    }

    //@formatter:off						
	/** 						
	Query the uptime of a server						
						
	@param _svr String name of server to check						
	@return time since the server finished booting						
	@throws NamingException						
	*/						
	public String uptime(WebservicesConnectionInfo conn, final String _svr) throws NamingException, SOAPCallException {
		//@formatter:on						
        checkPrivilegedPeer(conn);
        String server = _svr;
        String servers[] = null;
        WebservicesReply xml = new WebservicesReply(false);
        xml.startElement("tta:queryuptime");
        xml.attribute("xmlns:tta", "http://xml.lorranix.com/2001/soapreply.xsd");
        xml.attribute("time", (new Date()).toString());
        //@formatter:off						
		try {						
			// The authority is fetched on each call and stored for writeUpTime; a failure aborts
			// the call with ApplicationError before any reply is returned.
			this.arrayAuthority = ArrayAuthority.getInstance(pol.getServerConfig().getTFNProperties());						
		} catch (Exception e){						
			throw new ApplicationError("Problem getting TFN environment",e);						
		}						
		//@formatter:on					
        try {
            // "*" reports every array member. A name already under ".../_ens/" is used as
            // given. Any other name is resolved through DNS
            // to its canonical form.
            if (server.equals("*")) {
                // If the authority returns null, the loop below is skipped and the reply holds
                // only the time attribute.
                servers = arrayAuthority.getArrayMembers();
            } else if (!server.startsWith(".../_ens/")) {

                if (server.startsWith(".../_dns/")) {
                    server = server.substring(".../_dns/".length());
                }
                Context dns = (Context) dnsRoot.lookup(server);
                server = dns.getNameInNamespace();
                servers = new String[] { server };
            } else {
                servers = new String[] { server };
            }
        } catch (NamingException ne) {
            // The errorstring holds the name as it stood when the lookup failed, with any
            // ".../_dns/" prefix already stripped.
            xml.element("errorstring", server);
            xml.endElement("tta:queryuptime");
            return xml.toString();
        }

        if (servers != null) {
            for (int i = 0; i < servers.length; i++) {
                writeUpTime(xml, servers[i]);
            }
        }
        xml.endElement("tta:queryuptime");
        return xml.toString();
    }

    /**
     * Writes one server element. Role bit 1 is tested first, so a role value of 3 is reported as
     * primary. A role of 0, including a failed role lookup, writes "norole" and skips the status
     * lookup.
     */
    private void writeUpTime(WebservicesReply xml, String server) throws SOAPCallException {

        xml.startElement("server");
        xml.element("name", server);
        int role = 0;
        try {
            role = arrayAuthority.getServerRole(server);
        } catch (NamingException ne) {
            SOAPCommandsLogPolicy.POLICY.noRoleForServer(server);
        }
        // bit 1: primary, bit 2: secondary
        if (0 != (role & 1)) {
            xml.element("type", "primary");
        } else if (0 != (role & 2)) {
            xml.element("type", "secondary");
        } else {
            xml.element("type", "norole");
            xml.endElement("server");
            return;
        }
        try {
            // The status object sits at the remote service root for "status" with "server"
            // appended.
            Name statusPath = pol.getTFNRemoteServiceRoot(server, "status").add("server");
            IServerStatus ss = (IServerStatus) tfnRoot.lookup(statusPath);
            int isAccepting = ss.isAcceptingSecureConnections();
            // Values 1, 2 and 3 map to standard, SSL, or both; any other value writes no status
            // element.
            if (isAccepting == 1) {
                xml.element("status", "accepting_std");
            } else if (isAccepting == 2) {
                xml.element("status", "accepting_ssl");
            } else if (isAccepting == 3) {
                xml.element("status", "accepting_std_ssl");
            }
            Date uptime = ss.getServerStartTime();
            Date stoptime = ss.getServerStopTime();
            if (uptime != null) {
                // Elapsed milliseconds since start are passed to TimeFormat; for example, a start
                // 90000 ms ago passes 90000.
                xml.element("uptime", TimeFormat.format(new Date().getTime() - uptime.getTime()));
                xml.element("laststart", uptime.toString());
            }
            if (stoptime != null) {
                xml.element("laststop", stoptime.toString());
            }
        } catch (NamingException ne) {
            SOAPCommandsLogPolicy.POLICY.noDataForServer(server);
            // A failed lookup marks the server as not accepting and writes no time elements.
            xml.element("status", "not_accepting");
        }
        xml.endElement("server");
    }
}
