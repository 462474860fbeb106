/*
 * On start, builds a ServerStatusImpl from the modification times of the started and stopped
 * marker files. It adds the secure connection mode from this host's config entry and the array
 * members, then binds the status as "server" under the local status service root. A naming
 * listener on the global config root refreshes the secure mode and array members when matching
 * entries change. isAcceptingSecureConnections reads sp and initialTFNContext, which start stores,
 * so start must run first.
 */
package com.jalnotor.tta.server.server;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.services.BaseService;
import com.jalnotor.tta.server.services.ServiceException;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

public class ServerStatusService extends BaseService implements SwitchedComponent {
		
	private static final long serialVersionUID = -2810335715854322697L;
	private static final Logger LOG = Logger.getLogger(ServerStatusService.class.getName());
	/**
	 * Both paths are resolved against the install directory; only each file's last modified time
	 * is used, and a missing file leaves the matching date null.
	 */
	String  startTimeFilename = "var/info/started";
	String  stopTimeFilename = "var/info/stopped";
	private transient IServerPolicy sp;
	private transient DirContext initialTFNContext;
	
	public String getStartTimeFilename() {
		return startTimeFilename;
	}


	public void setStartTimeFilename(String startTimeFilename) {
		this.startTimeFilename = startTimeFilename;
	}


	public String getStopTimeFilename() {
		return stopTimeFilename;
	}


	public void setStopTimeFilename(String stopTimeFilename) {
		this.stopTimeFilename = stopTimeFilename;
	}


	public void start(IServerPolicy sp, DirContext initialTFNContext) throws ServiceException {
		this.sp = sp;
		this.initialTFNContext = initialTFNContext;
		try {
			File siteRootDir = new File(this.sp.getBootstrapValues().getInstallDir());
			// Final so the anonymous listener can update this same instance later.
			final ServerStatusImpl status = new ServerStatusImpl();

			File f = new File(siteRootDir, startTimeFilename);
			if (f.exists()) {
				status.serverStartTime = new Date(f.lastModified());
			}
			f = new File(siteRootDir, stopTimeFilename);
			if (f.exists()) {
				status.serverStopTime = new Date(f.lastModified());
			}
			// The looked-up config root is cast to EventDirContext, and a failed cast ends start
			// with a ServiceException.
			Name name = this.sp.getTFNGlobalServiceRoot("config");
	        SearchControls cons;
	        cons = new SearchControls();
			// On a naming exception the listener registers itself again.
			final EventDirContext evtctx = (EventDirContext) this.initialTFNContext.lookup(name);
			// Fills the filter (&({0}={1})) so only config entries whose peer DNS attribute equals
			// this host's peer DNS name trigger the listener.
			final Object[] filterArgs =
			    {"lorranix-config-host-dns-peer", this.sp.getPeerDNSName()};
	        evtctx.addNamingListener("", "(&({0}={1}))", filterArgs, cons, new ObjectChangeListener() {
	                public void namingExceptionThrown(NamingExceptionEvent evt) {
	                    try {
	                    	// A listener that receives a naming exception is no longer registered,
	                    	// so it adds itself again with the same filter before refreshing.
	                    	evtctx.addNamingListener("", "(&({0}={1}))", filterArgs, cons, this);
	                		status.isAcceptingSecureConnections = isAcceptingSecureConnections();
	                		status.arrayMembers = arrayMembers();
	                	} catch (Exception e) {
	                		LOG.log(Level.SEVERE, "Could not register the config listener again or refresh the server status", e);
	                	}
	                }
	                public void objectChanged(NamingEvent evt) {
	                	// Need to update status with correct values!
	                	try {
	                		// Failures are logged and the status keeps its previous values.
	                		status.isAcceptingSecureConnections = isAcceptingSecureConnections();
	                		status.arrayMembers = arrayMembers();
	                	} catch (Exception e) {
	                		LOG.log(Level.WARNING, "Could not refresh the server status after a config change", e);
	                	}
	                }
	        });
	        // Populate status with an initial snapshot.
    		status.isAcceptingSecureConnections = isAcceptingSecureConnections();
    		status.arrayMembers = arrayMembers();
			Name localservicename = this.sp.getTFNLocalServiceRoot("status");
			initialTFNContext.bind(localservicename.add("server"), status);
		} catch (Exception ex) {
			// Any failure above, including the initial refresh, surfaces as a ServiceException
			// carrying only the original message.
			throw new ServiceException(ex.getMessage());
		}
	}
	
	/**
	 * Uses ServerPolicy.getServerPolicy rather than the sp saved by start, so it does not depend
	 * on start having run.
	 */
	protected String[] arrayMembers() throws NamingException, ConfigException {
		String[] nodes = null;
		IServerPolicy ps = ServerPolicy.getServerPolicy();
		com.jalnotor.tta.server.replication.IArrayAuthority aa = ArrayAuthority.getInstance(ps.getServerConfig().getTFNProperties());
		nodes = aa.getArrayMembers();
		return nodes;
	}
	
	public int isAcceptingSecureConnections() throws NamingException, ConfigException {
        // 1 = std, 2 = ssl, 3 = both
        SearchControls cons;
        cons = new SearchControls();
        // The {2}=* term requires the security-active attribute to be present, so hosts without it
        // do not match.
        String filter = "(&({0}={1})({2}=*))";
        Object[] filterArgs =
          {"lorranix-config-host-dns-peer", this.sp.getPeerDNSName(), "lorranix-config-host-security-active"};
        Name name = this.sp.getTFNGlobalServiceRoot("config");
        NamingEnumeration en = initialTFNContext.search(name, filter, filterArgs, cons);
        try {
        SearchResult sr = (SearchResult)en.next();
        Attributes attrs = sr.getAttributes();
        Attribute secureattrs = attrs.get("lorranix-config-host-security-active");
        String secocstring = (String) secureattrs.get();
        secocstring = secocstring.toLowerCase();
        int secoc = 0;
        // Case-insensitive substring test: e.g. "SSL,std" lowercases to "ssl,std", giving 1 + 2 =
        // 3, and a value containing neither gives 0.
        if (secocstring.indexOf("std") != -1) {
               secoc = secoc + 1;
        }
        if (secocstring.indexOf("ssl") != -1) {
               secoc = secoc + 2;
        }
		return secoc;
        } finally {
            // The enumeration is closed even when reading the entry fails.
            en.close();
        }
	}
	
	public boolean isEnabled() {
		return true;
	}

}
