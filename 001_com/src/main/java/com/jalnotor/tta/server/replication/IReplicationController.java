/*
 * Read-only source of replication settings: on/off switches for housekeeping and three kinds of
 * synchronisation, a Schedule per job, and timeout and interval values.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.common.Schedule;

public interface IReplicationController {
	  public boolean isHousekeeperOn();
	  public boolean isAtomicSynchOn();
	  public boolean isResourceSynchOn();
	  public boolean isPrefsSynchOn();	  
	  public Schedule getHousekeepingSchedule();
	  /**
	   * Atomic synchronisation keeps separate schedules for the master and slave roles.
	   */
	  public Schedule getMasterAtomicSchedule();
	  public Schedule getSlaveAtomicSchedule();
	  public Schedule getResourceSchedule();
	  public Schedule getPrefsSchedule();	  
	  public long getTimeoutCountdown();	  
	  public long getPeerMonitorAsadTimeout();
	  public int getHeartBeatInterval();	  
	  public long getWebtopSessionReplicationWindow();
}
