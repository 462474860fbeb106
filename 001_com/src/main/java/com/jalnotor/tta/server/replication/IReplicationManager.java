/*
 * Combines the array-authority queries and peer connection monitor handling with the wider
 * replication service: registering array change listeners, looking up synchronisers, schedulers
 * and delta queues, starting initialising sessions, handing out connection agents, and reacting to
 * unresponsive or failed peers.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.tta.common.connection.IConnectionInformation;

import java.util.Enumeration;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
* Defines services supplied by the replication controller.
*/
public interface IReplicationManager extends IArrayAuthority, IProxyPeerConnectionMonitors {

      public void addArrayChangeListener(IArrayChangeListener listener);    
      public void removeArrayChangeListener(IArrayChangeListener listener);      
      /**
       * Synchronisers are looked up by source and target strings; the resource variant takes only
       * a source.
       */
      public Synchroniser getSynchroniser(String source, String target);
      public Synchroniser getResourceSynchroniser(String source);
      public Enumeration getSchedulers(Synchroniser synchroniser);
      public DeltaQueue getDeltaQueue(String source, String target);
      /**
       * Both initialising-session methods take source and target as naming Names plus the source
       * host and the session's attributes, and may throw NamingException.
       */
      public void addInitialisingSession(Name source, Name target, String sourceHost, Attributes attrs) throws NamingException;
      public void addInitialisingWebtopSession(Name source, Name target, String sourceHost, Attributes attrs) throws NamingException;
      public IAuthAgent getConnectionAgent(IConnectionInformation conInfo);
      public IAuthAgent getConnectionAgent(IConnectionInformation conInfo, String[] profiles);
      public boolean isAcceptingUserConnections();      
      public boolean peerNotResponding(String peerName);      
      public void peerCommunicationFailed(String to);
      public void startQueuedSchedulers();
	  public void makeSlaveMaster(String hostName);
	  public boolean stopAllSynchronisers();
      public void synchroniseAfterDisconnect();
      public void addSynchResource(String resource, String target) throws NamingException;
      
}
