/*
 * Declares get, update and remove operations on peer connection monitors looked up by name, with
 * separate calls for existing monitors and for removing a secondary monitor.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;

import java.util.Enumeration;

public interface IProxyPeerConnectionMonitors {
	  public IPeerConnectionMonitor getPeerConnectionMonitor(String name);
	  public void updatePeerConnectionMonitor(IPeerConnectionMonitor pcm);
	  public void removePeerConnectionMonitor(IPeerConnectionMonitor pcm);
	  public void removePeerConnectionMonitor(IPeerConnectionMonitor pcm, int index);
	  public IPeerConnectionMonitor getExistingPeerConnectionMonitor(String name);
	  /**
	   * Raw Enumeration, so each name arrives as Object and needs a cast.
	   */
	  public Enumeration getExistingPeerConnectionMonitorNames();
	  public void removeSecondaryPeerConnectionMonitor(IPeerConnectionMonitor pcm);
}
