/*
 * Carries a session that is still being set up: its name, tier 2 host, owning authority and
 * attributes. A caller first checks with isLocal whether this peer is the authority, then hands
 * the session to replication.
 */
package com.jalnotor.tta.server.sessions;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class InitialisingSessionInfo implements Serializable {
    
    Name tfnName;
    
    Name tier2host;
    
    String authority;
    
    Attributes attributes;

    /**
     * Package-private, so only classes in this package can create one. The arguments are stored as
     * given, without copying.
     */
    InitialisingSessionInfo(Name tfnName, Name tier2host, String authority, Attributes attributes) {
        this.tfnName = tfnName;
        this.tier2host = tier2host;
        this.authority = authority;
        this.attributes = attributes;
    }
    
    public boolean isLocal(final IServerPolicy serverPolicy) {
        // The comparison ignores case, so an authority that differs from the peer DNS name only in
        // letter case still counts as local.
        return authority.equalsIgnoreCase(serverPolicy.getPeerDNSName());
    }
    
    public void addInitialisingSession() throws NamingException {
        // Any NamingException from the replication manager reaches the caller unchanged.
        ReplicationManager.getInstance((Hashtable) null).addInitialisingSession(tfnName, tier2host, authority, attributes);
    }
    
}
