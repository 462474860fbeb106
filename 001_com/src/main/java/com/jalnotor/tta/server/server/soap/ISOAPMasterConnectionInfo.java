/*
 * Declares a registry of SOAP connection records reachable by several keys: connect strings with
 * session identifiers, tags, connect IDs, SOAP session IDs and server-outpost session IDs. It also
 * declares SKID status flags per session and lookups of long configuration names, global and
 * local.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.security.skid.ISKIDServer;
import com.jalnotor.tta.common.connection.raw.IRawConnectContext;
import com.jalnotor.tta.server.server.ISubmissionToClient;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;

import java.util.List;

public interface ISOAPMasterConnectionInfo {
    public SOAPConnectionInfo getConnectionInfo(String connectString, SessionIdentifier sessionId);
    public WebservicesConnectionInfo	getNamedConnectionInfo(SessionIdentifier serverOutpostSessionId);
    public void	generateConnectionInfo(String tag, boolean hasAdminPerms, int verboseFaults, WebservicesConnectionInfo	connectionInfo);
    public void addDefaultEntry(IRawConnectContext context, ISKIDServer skid, String connectionid);
    public SOAPConnectionInfo getSOConnectionInfo(String tag, ISubmissionToClient client, IRawConnectContext context, String connectID);
    public void setSkidConnectionStatus(SOAPConnectionInfo connectionInfo);
    /**
     * Four removal methods are declared, one per key kind: tag, connect ID, connection ID with
     * server-outpost session ID, and server-outpost session ID alone.
     */
    public void removeConnectionEntry(String tag);
    public void removeSessionEntry(String connectID);
    public void	removeServerOutpostEntry(String connectionId, String serveroutpostSessionId);
    public void	removeServerOutpostSessionEntry(String serveroutpostSessionId);
    public SOAPConnectionInfo getServerOutpostEntry(String serverOutpostSessionId);
    public void addSessionEntry(SOAPConnectionInfo connectionInfo, String SOAPSessionId);
    public String getSessionId(String soapSessionId);
    /**
     * SKID status uses the Boolean wrapper in both directions, so null is a representable value.
     */
    public void setConnectionSkidStatus(String skidSessionId, Boolean status);
    public Boolean getConnectionSkidStatus(String skidSessionId);
    public String getLongName(String name);
    public List<String> getLongGlobalConfigNames();
    public List<String> getLongLocalConfigNames();
    public String	getServerOutpostConnectionId(String connectionId);
}
