package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.IPeerConnectionChecker;
import com.jalnotor.tta.common.connection.IPeerConnectionCheckerFactory;
import com.jalnotor.tta.server.config.ServerPolicy;

import javax.naming.NamingException;

public class ConnectionCheckerFactory implements IPeerConnectionCheckerFactory
{
    private IReplicationManager repMan;

    /**
     * Static and written without synchronization, so every factory instance sees one startup flag.
     */
    static boolean replicationManagerStarted = false;

    /**
     * This method should be called when the replication manager
     * has completed starting
     */
    public static void setReplicationManagerStarted()
    {
        replicationManagerStarted = true;
    }

    /**
     * Acquire the peer connection checker for the given peer name
     * @param peerName peer name
     * @return peer connection checker, null if not running in a peered server
     */
    public IPeerConnectionChecker getPeerConnectionChecker(String peerName)
    {
        // this will be true for some of the startup phase of the JOSI server.
        if (!replicationManagerStarted)
        {
            // Before startup every peer is reported as unchecked, not as unreachable.
            return null;
        }

        // paranoia check
        if (peerName == null)
        {
            return null;
        }

        // lazy init the replication manager
        if (repMan == null)
        {
            try
            {
                // The cached manager is used first; the server policy context is only the
                // fallback.
                repMan = ReplicationManager.getInstance();

                // if that fails, try the server policy initial context
                if (repMan == null) {
                   repMan =
                      ReplicationManager.getInstance(
                         ServerPolicy.getServerPolicy().getInitialTFNContext());
                }
            }
            catch (ConfigException e)
            {
                // A failed lookup leaves repMan null, and the lookup is tried again on the next
                // call.
                ;
            } 
            catch (NamingException e)
            {
                ;
            }
        }
        
        if (null == repMan)
        {
            // not running in a peered server
            return null;
        }

        String localPeerName = null;
        try
        {
            localPeerName = repMan.getPeerName();
        }
        catch (NamingException ne)
        {
            localPeerName = null;
        }
        // Compared ignoring case; when the local name is unknown every peer is checked.
        if (null != localPeerName
            && peerName.equalsIgnoreCase(localPeerName))
        {
            // this is the local peer, do not check local connection
            return null;
        }
        
        return repMan.getPeerConnectionMonitor(peerName);
    }
}
