package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.security.skid.AuthenticationException;
import com.jalnotor.cid.security.skid.ISKIDServer;
import com.jalnotor.cid.security.skid.SKIDMark;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.array.failover.SubarraySKIDException;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPConnectionInfo;

import java.security.Key;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 This bean provides SOAP methods allowing a remote Lorranix Object Authority (TOA)
 server to authenticate this server.
 */
public class SKID extends JServerComponentBean implements ISOAPBean {

    private transient IServerPolicy pol;

    /**
     serialVersionUID
     */
    private static final long serialVersionUID = 1704165367445868060L;

    /**
     Notify the bean that it has been loaded.
     @param pol	the Server Policy
     @param tfnCtx	the TFN context
     */
    @Override
    public void beenLoaded(IServerPolicy pol, DirContext tfnCtx) {
        this.pol = pol;
    }

    /**
     Return an SKID mark.

     The SKID id must be accepted by this array. The key for the
     id is then taken from the server policy's key store, the
     SKID server of the connection is initialised with it and
     asked for the mark. If the id is not accepted, no key is
     found or the SKID server fails, the call fails.

     @param connection	the SKID Connection Info before
     authentication of TOA
     @param tor	the offered R value
     @param mID	the SKID domain name as a string
     @return		a vector of the mark's R, ID and MAC
     @exception AuthenticationException declared for SKID authentication problems
     @exception SOAPCallException thrown on a problem with the call
     */
    public Vector getBobsSKIDMark(
            SOAPConnectionInfo connection,
            byte[] tor, String mID)
            throws AuthenticationException,
            SOAPCallException {

        // Starts false so that an id check ending in SubarraySKIDException is treated the same as
        // a plain refusal.
        boolean acceptable = false;
        try {

            // check SKID meeting authority
            acceptable = ArrayAdminUtil.acceptSkidId(mID);

        } catch (SubarraySKIDException e) {
            // treated as not accepted
        }

        // inform and throw
        if (!acceptable) {
            // don't know exact reason here
            throw new SOAPCallException("Server.SkidFailed");

        }

        // extract R and construct M
        Key private_key = null;
        // Stays null unless the key is found and the SKID server produces a mark; that null is the
        // single failure test below.
        SKIDMark sm = null;

        // Still here? Then see if the
        // ID is recognized in the key store

        try {
            // The id doubles as the key store alias, and the key is read with a null password.
            private_key = pol.getKeyStore().getKey(mID, null);

            // Do we have the skid server information?

            if (null != private_key) {

                ISKIDServer ks =
                        connection.getSKIDServer();

                // The connection's SKID server must be initialised with this key and id before it
                // can produce Bob's mark.
                ks.initialise(private_key, mID);
                sm = ks.getBobsSKIDMark(tor, mID);

            }
        } catch (Exception e) {
            // Swallow this. We interpret this
            // as a null MAC below
        }

        // No luck?
        if (null == sm) {
            // A missing key and any exception from the key store or SKID server give the same
            // fault string as a refused id, so the caller cannot tell them apart.
            throw new SOAPCallException("Server.SkidFailed");
        }

        // Otherwise...
        Vector temp = new Vector();
        // Order matters to the caller: element 0 is R, 1 is the ID, 2 is the MAC.
        temp.addElement(sm.getR());
        temp.addElement(sm.getID());
        temp.addElement(sm.getMAC());

        // Hand it back to the user
        return temp;
    }

    /**
     Ask the local **SKID server** to authenticate the
     TOA's SKID MAC. The result is set as the connection
     SKID status for the current connection and returned.

     @param mID	The SKID id
     @param connection	the SKID Connection Info before
     authentication of TOA
     @param mac	the TOA's MAC
     @return	<code>true</code> on authentication
     of the MAC, otherwise <code>false</code>
     */
    public Boolean authenticateAlicesMAC(
            String mID,
            SOAPConnectionInfo connection,
            Vector mac) {

        // Try and authenticate
        boolean result = false;
        try {

            ISKIDServer ks = connection.getSKIDServer();
            // The MAC is expected as a byte array in element 0; an empty vector or another type
            // raises an unchecked exception that the catch below does not cover.
            result = ks.authenticateAlicesMAC((byte[]) mac.elementAt(0));

        } catch (AuthenticationException e) {
            // Swallow this and simply
            // interpret it as false
        }

        // and set the global status
        connection.getMaster().setConnectionSkidStatus(mID, result);
        // The status is recorded on the master and on this connection whether authentication
        // succeeded or failed, so a failed attempt clears a previous success.
        connection.setDoneskid(result);

        // Only AuthenticationException is mapped to false; other exceptions escape before the
        // status is recorded.
        return Boolean.valueOf(result);

    }
}
