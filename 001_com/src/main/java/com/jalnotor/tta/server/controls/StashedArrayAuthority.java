package com.jalnotor.tta.server.controls;

import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.io.Serializable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.DirContext;

/**
 * A snapshot of an array authority which can be sent as an object result.
 * The instance state is initialized from a remote IArrayAuthority by
 * extracting information just once. The object instances are serializable.
 *
 */
public class StashedArrayAuthority implements IArrayAuthority, Serializable {
    private String[] arrayMembers;
    private String[] masters;
    private String peerName;
    private int[] serverRoles;
    private String[] slaves;

    /** Create a new instance for serialization. */
    public StashedArrayAuthority() {}

    /**
     * Create a new instance with data extracted from the array authority.
     *
     * @param srvctx
     * @throws NamingException
     */
    public StashedArrayAuthority(final DirContext srvctx) throws NamingException {
        // All state is read from the remote authority here, once, so later reads never go back to
        // it.
        final IArrayAuthority auth = ReplicationManager.getInstance(srvctx); // A remote IArrayAuthority

        // extract the state of the remote authority
        arrayMembers = auth.getArrayMembers();
        masters = auth.getMasters();
        peerName = auth.getPeerName();
        slaves = auth.getSlaves();
        // Roles are stored in a parallel array, indexed the same as arrayMembers.
        serverRoles = new int[arrayMembers.length];
        for (int i = 0; i < arrayMembers.length; ++i) {
            serverRoles[i] = auth.getServerRole(arrayMembers[i]);
        }
    }

    @Override
    public void refreshArray() throws NamingException {
        // A snapshot cannot be refreshed; build a new instance instead.
        throw new OperationNotSupportedException();
    }

    @Override
    public String[] getArrayMembers() {
        // Copies are returned so callers cannot change the stored arrays.
        return cloneStringArray(arrayMembers);
    }

    @Override
    public String[] getMasters() {
        return cloneStringArray(masters);
    }

    @Override
    public String getPeerName() {
        return peerName;
    }

    @Override
    public String[] getSlaves() {
        return cloneStringArray(slaves);
    }

    /**
     * Makes a shallow copy; a null array throws NullPointerException, as on an instance made with
     * the no-argument constructor.
     */
    String[] cloneStringArray( String[] old ) {
        String[] ret = new String[ old.length ];
        for ( int i = 0; i < old.length; ++i ) {
            ret[i] = old[i];
        }
        return ret;
    }

    @Override
    public int getServerRole( final String serverName ) throws NamingException {
        for (int i = 0; i < arrayMembers.length; ++i) {
            // Server names are matched ignoring case; a name that is not a member throws
            // NameNotFoundException.
            if (serverName.equalsIgnoreCase(arrayMembers[i])) {
                return serverRoles[i];
            }
        }
        throw new NameNotFoundException();
    }
}
