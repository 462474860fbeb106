package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.server.directoryservices.ServiceProvider;
import com.jalnotor.tta.server.login.WebtopSessionDeathEvent;
import com.jalnotor.tta.server.login.WebtopSessionDeathListener;
import com.jalnotor.tta.server.server.rest.OAuthSGDMappings;
import com.jalnotor.tta.server.server.rest.RESTMasterConnectionInfo;
import com.jalnotor.tta.server.server.webservices.WebservicesInfo;
import com.jalnotor.tta.server.websocket.WebsocketConnectionHandler;

public class SgdWebtopSessionDeathListener implements WebtopSessionDeathListener {
	private ClientSessionObject m_cso = null;

	public void setClientSessionObject(ClientSessionObject cso) {
	   m_cso = cso;
	}
	
	public void webtopSessionDied(WebtopSessionDeathEvent wtsd) {
	   // The session object decides whether this death is handled here. If not, none of the
	   // cleanup runs.
	   if( !m_cso.processWebtopSessionDeath() ) return;
	   
	   String newState = wtsd.getWebtopSessionState();
	   String sessionID = m_cso.getLoginCtx().getSessionId();

	   TccChangeHandler.connectionRemoved(sessionID);

	   String cState = null;
	   // The death event goes out before the client devices are closed.
	   sendWebtopSessionDeathEvent(sessionID);
	   if( newState.equals("grabbed") ) {
	      cState = "SessionGrabbed";
	      CSHLogPolicy.POLICY.sessionGrabbed(sessionID);
	   } else {
	     cState = "Logout";
	   }
      
	   // Send a logout event to all client devices associated with this session
	   for ( ClientSessionObject dcso : m_cso.getAllViews().values() ) {
		   // Views that are not TCC connections only lose their outpost mapping, which is looked
		   // up with the view's own cookie.
		   if(!Boolean.parseBoolean(dcso.getConnectionAttribute("tccconnection"))) {
			   WebservicesInfo.removeServerOutpostMapping(dcso.getConnectionCookie());
			   continue;
		   }
		   dcso.closedownClient(sessionID, cState);
	   }
	   m_cso.tidyEventListeners(sessionID);
	   SoapWebtopSessionExpirer.getExpirer().removeSession(sessionID);
	   
	   // Remove from the cache from the list of available sessions for websocket connections.
	   WebsocketConnectionHandler.getHandler().sessionDied(sessionID);
	   
	   // Remove the user mapping held by the ServiceProvider for LDAP cache users.
	   try {
		   String validUsername = m_cso.getValidUsername(sessionID);
		   // Only users from the LDAP cache have a mapping to remove. Any failure here is ignored
		   // so the rest of the cleanup still runs.
		   if (validUsername.startsWith(".../_service/sco/tta/ldapcache/")) {
			   ServiceProvider.getServiceProvider().removeUserMapping(validUsername);
		   }
	   } catch (Exception e) {
		   // Nothing to do
	   }
	   
	   RESTMasterConnectionInfo.removeConnectionInfo(sessionID);
	   
	   OAuthSGDMappings.removeSession(sessionID);
	}

	public String getConnectionName() {
	   return "connectionName";
	}
	
	private void sendWebtopSessionDeathEvent(String sessionID) {
		String eventName = "WebtopSessionChanged";

		String data
		= ChangeHandler.generateData(
				"WebtopSessionChanged", 
				"removed",
				sessionID);
		
		CSHEvent evt = new CSHEvent(sessionID, eventName, data);
   		CSHEventManager.getEventManager().fireEvent(evt);
	}

}
