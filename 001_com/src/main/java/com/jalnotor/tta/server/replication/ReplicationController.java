/*
 * Holds replication settings as bean properties and turns them into Schedule objects for
 * housekeeping, master and slave atomic synchronisation, resource synchronisation and preferences
 * synchronisation. Each get...Schedule method returns an anonymous subclass whose nextRun checks
 * the matching switch at every call and returns Long.MAX_VALUE while it is off, so flipping a
 * switch also affects schedules already handed out. The resource and preferences switches also
 * need the server policy's search-based synchronisation flag, read through a lazily cached policy
 * reference. initialiseBean adjusts values stored by older versions before handing on to the
 * superclass.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.common.Schedule;
import com.jalnotor.tta.server.common.DelayRangeSchedule;
import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;

public class ReplicationController extends ServerBean implements IReplicationController 
{
    private static final long serialVersionUID = -173524187681733860L;
    /**
     * Transient, so it is not serialized with the bean; policy() fills it on first use and again
     * after deserialization.
     */
    transient IServerPolicy sp;
    /**
     * Returned by each schedule's nextRun in place of a real run time while that schedule's switch
     * is off.
     */
    long infinity = Long.MAX_VALUE;
    boolean housekeeperEnabled = true;
    boolean atomicSynchEnabled = true;
    boolean resourceSynchEnabled = true;
    boolean prefsSynchEnabled = true;
    /**
     * Handed to DelayRangeSchedule by getHousekeepingSchedule; initialiseBean rewrites an old
     * stored default of { 2, 2, 30 } to this one in place.
     */
    int[] housekeepingDelays = { 2, 2, 5 };
    /**
     * Passed to AtomicSynchroniserPolicy by getMasterAtomicSchedule, and the next field by
     * getSlaveAtomicSchedule.
     */
    int[] masterAtomicSynchDelays = { 60, 300, 1800 };
    int[] slaveAtomicSynchDelays = { 60, 300, 1800 };
    int resourceSynchInitialDelay = 1;
    /**
     * -1 by default; getResourceSchedule uses it only on a first start once the recorded resource
     * syncs are complete.
     */
    int resourceSynchDelay = -1;
    int resourceSynchHour = 0;
    int resourceSynchMinute = 0;
    int prefsSynchInitialDelay = 1;
    int prefsSynchDelay = 9;
    int prefsSynchHour = 1;
    int prefsSynchMinute = 0;
    /**
     * 15 * 60 * 1000 = 900000; setTimeoutCountdown rejects zero or negative values, as do the
     * setters for the next two fields.
     */
    long timeoutCountdown = 15 * 60 * 1000;
    long peerMonitorAsadTimeout = 150000;
    int heartBeatInterval = 300;
    static final long defaultWebtopSessionReplicationWindow = 8000;
    /**
     * initialiseBean resets this to the 8000 default for configurations at or before 3.10.504.
     */
    long webtopSessionReplicationWindow = defaultWebtopSessionReplicationWindow;

    /**
     * Returns the cached server policy, fetching it from ServerPolicy.getServerPolicy() and
     * caching it when the field is null.
     */
    private IServerPolicy policy()
    {
        IServerPolicy sp;
        if (this.sp != null) 
        {
            sp = this.sp;
        } 
        else {
            this.sp = sp = ServerPolicy.getServerPolicy();
        }
        return sp;
    }

    public boolean isHousekeeperOn() 
    {
        return housekeeperEnabled;
    }

    public boolean isAtomicSynchOn() 
    {
        return atomicSynchEnabled;
    }

    public boolean isResourceSynchOn() 
    {
        // True only when both the local switch and the server policy's search-based
        // synchronisation flag are set; the policy is consulted on each call.
        return (resourceSynchEnabled) && (policy().isSearchBasedSynchronisationEnabled());
    }

    public boolean isPrefsSynchOn() 
    {
        return (prefsSynchEnabled) && (policy().isSearchBasedSynchronisationEnabled());
    }

    public Schedule getHousekeepingSchedule() 
    {
        return new DelayRangeSchedule(housekeepingDelays) {
            public synchronized long nextRun(Runnable r, long l) 
            {
                // Reads the switch at every call, so toggling housekeeperEnabled after the
                // schedule is created takes effect on the next call to nextRun.
                return isHousekeeperOn() ? super.nextRun(r, l) : ReplicationController.this.infinity;
            }
        };
    }

    public Schedule getMasterAtomicSchedule() 
    {
        // The master and slave schedules differ only in their delay arrays; both are gated by the
        // single atomicSynchEnabled switch.
        return new AtomicSynchroniserPolicy(masterAtomicSynchDelays) {
            public synchronized long nextRun(Runnable r, long l) 
            {
                return isAtomicSynchOn() ? super.nextRun(r, l) : ReplicationController.this.infinity;
            }
        };
    }
    
    public Schedule getSlaveAtomicSchedule() 
    {
        return new AtomicSynchroniserPolicy(slaveAtomicSynchDelays) {
            public synchronized long nextRun(Runnable r, long l) 
            {
                return isAtomicSynchOn() ? super.nextRun(r, l) : ReplicationController.this.infinity;
            }
        };
    }

    public Schedule getResourceSchedule() 
    {
        // Stays -1 when both recorded resource syncs are complete and this is not a first start;
        // e.g. with resource-client incomplete it becomes resourceSynchInitialDelay (1), and on a
        // first start with both complete it becomes resourceSynchDelay (-1 by default).
        int delay = -1;
        if ((!RecordedFileSynchroniser.isComplete("resource-server"))
                || (!RecordedFileSynchroniser.isComplete("resource-client"))) {
            delay = resourceSynchInitialDelay;
        } 
        else {
            if (policy().getFirstStart()) {
                delay = resourceSynchDelay;
            }
        }
        // Delay, hour and minute are passed by value here, so later setter calls need a fresh
        // schedule; only the on/off check inside nextRun stays live.
        return new SearchSynchroniserSchedule(delay, resourceSynchHour, resourceSynchMinute) {
            public synchronized long nextRun(Runnable r, long l) 
            {
                return isResourceSynchOn() ? super.nextRun(r, l) : ReplicationController.this.infinity;
            }
        };
    }

    public Schedule getPrefsSchedule() 
    {
        int delay = -1;
        // Any one of prefs, passcache or tokencache still incomplete selects
        // prefsSynchInitialDelay.
        if ((!RecordedFileSynchroniser.isComplete("prefs")) || (!RecordedFileSynchroniser.isComplete("passcache"))
                || (!RecordedFileSynchroniser.isComplete("tokencache"))) {
            delay = prefsSynchInitialDelay;
        } 
        else 
        {
            // prefsSynchDelay defaults to 9, so unlike the resource case a first start with
            // complete syncs does change the delay from -1.
            if (policy().getFirstStart()) {
                delay = prefsSynchDelay;
            }
        }
        return new SearchSynchroniserSchedule(delay, prefsSynchHour, prefsSynchMinute) {
            public synchronized long nextRun(Runnable r, long l) 
            {
                return isPrefsSynchOn() ? super.nextRun(r, l) : ReplicationController.this.infinity;
            }
        };
    }

    public boolean isHousekeeperEnabled() 
    {
        return housekeeperEnabled;
    }

    public boolean isAtomicSynchEnabled() 
    {
        return atomicSynchEnabled;
    }

    public boolean isResourceSynchEnabled() 
    {
        return resourceSynchEnabled;
    }

    public boolean isPrefsSynchEnabled() 
    {
        return prefsSynchEnabled;
    }

    public void setHousekeeperEnabled(boolean housekeeperEnabled) 
    {
        this.housekeeperEnabled = housekeeperEnabled;
    }

    public void setAtomicSynchEnabled(boolean atomicSynchEnabled) 
    {
        this.atomicSynchEnabled = atomicSynchEnabled;
    }

    public void setResourceSynchEnabled(boolean resourceSynchEnabled) 
    {
        this.resourceSynchEnabled = resourceSynchEnabled;
    }

    public void setPrefsSynchEnabled(boolean prefsSynchEnabled) 
    {
        this.prefsSynchEnabled = prefsSynchEnabled;
    }

    /**
     * Returns the field itself, so a caller that writes into the array changes what later
     * housekeeping schedules receive.
     */
    public int[] getHousekeepingDelays() 
    {
        return housekeepingDelays;
    }

    public void setHousekeepingDelays(int[] housekeepingDelays) 
    {
        // Stores the caller's array by reference; nothing checks its length or values here.
        this.housekeepingDelays = housekeepingDelays;
    }

    public int[] getMasterAtomicSynchDelays() 
    {
        return masterAtomicSynchDelays;
    }

    public void setMasterAtomicSynchDelays(int[] atomicSynchDelays) 
    {
        this.masterAtomicSynchDelays = atomicSynchDelays;
    }

    public int[] getSlaveAtomicSynchDelays() 
    {
        return slaveAtomicSynchDelays;
    }

    public void setSlaveAtomicSynchDelays(int[] atomicSynchDelays) 
    {
        this.slaveAtomicSynchDelays = atomicSynchDelays;
    }

    public int getResourceSynchInitialDelay() 
    {
        return resourceSynchInitialDelay;
    }

    public void setResourceSynchInitialDelay(int resourceSynchInitialDelay) 
    {
        this.resourceSynchInitialDelay = resourceSynchInitialDelay;
    }

    public int getResourceSynchDelay() 
    {
        return resourceSynchDelay;
    }

    public void setResourceSynchDelay(int resourceSynchDelay) 
    {
        this.resourceSynchDelay = resourceSynchDelay;
    }

    public int getResourceSynchHour() 
    {
        return resourceSynchHour;
    }

    public void setResourceSynchHour(int resourceSynchHour) 
    {
        this.resourceSynchHour = resourceSynchHour;
    }

    public int getResourceSynchMinute() 
    {
        return resourceSynchMinute;
    }

    public void setResourceSynchMinute(int resourceSynchMinute) 
    {
        this.resourceSynchMinute = resourceSynchMinute;
    }

    public int getPrefsSynchInitialDelay() 
    {
        return prefsSynchInitialDelay;
    }

    public void setPrefsSynchInitialDelay(int prefsSynchInitialDelay) 
    {
        this.prefsSynchInitialDelay = prefsSynchInitialDelay;
    }

    public int getPrefsSynchDelay() 
    {
        return prefsSynchDelay;
    }

    public void setPrefsSynchDelay(int prefsSynchDelay) 
    {
        this.prefsSynchDelay = prefsSynchDelay;
    }

    public int getPrefsSynchHour() 
    {
        return prefsSynchHour;
    }

    public void setPrefsSynchHour(int prefsSynchHour) 
    {
        this.prefsSynchHour = prefsSynchHour;
    }

    public int getPrefsSynchMinute() 
    {
        return prefsSynchMinute;
    }

    public void setPrefsSynchMinute(int prefsSynchMinute) 
    {
        this.prefsSynchMinute = prefsSynchMinute;
    }

    public long getTimeoutCountdown() 
    {
        return timeoutCountdown;
    }

    public void setTimeoutCountdown(long timeoutCountdown) 
    {
        // Zero or negative is refused with IllegalArgumentException and the previous value stays.
        if (timeoutCountdown <= 0) 
        {
            throw new IllegalArgumentException("Invalid timeout value");
        } 
        else {
            this.timeoutCountdown = timeoutCountdown;
        }
    }

    public long getPeerMonitorAsadTimeout() 
    {
        return peerMonitorAsadTimeout;
    }

    public void setPeerMonitorAsadTimeout(long timeout) 
    {
        if (timeout <= 0) 
        {
            throw new IllegalArgumentException("Invalid asad timeout value");
        } 
        else {
            this.peerMonitorAsadTimeout = timeout;
        }
    }

    public int getHeartBeatInterval() 
    {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(int heartBeatInterval) 
    {
        if (heartBeatInterval <= 0) 
        {
            throw new IllegalArgumentException("Invalid heart beat interval");
        } 
        else {
            this.heartBeatInterval = heartBeatInterval;
        }
    }

    public long getWebtopSessionReplicationWindow() 
    {
        return webtopSessionReplicationWindow;
    }

    public void setWebtopSessionReplicationWindow(long webtopSessionReplicationWindow) 
    {
        // No range check here, unlike the timeout and heart beat setters.
        this.webtopSessionReplicationWindow = webtopSessionReplicationWindow;
    }

    public void initialiseBean(Reference bean, Name name, Context ctx)
                    throws NamingException 
    {
        // Configurations older than 3.01.204 still carrying the old default
        // housekeeping delays { 2, 2, 30 } get the current last delay.
        if (compareVersions(getVersion(), "3.01.204") < 0)
        {
            // Only an exact three-element { 2, 2, 30 } is changed, so other delay settings are
            // left alone; the write goes into the existing array object.
            if ((housekeepingDelays.length == 3)
                && ((housekeepingDelays[0] == 2) && (housekeepingDelays[1] == 2) && (housekeepingDelays[2] == 30))) 
            {
                housekeepingDelays[2] = 5;
            }
        }

        // Uses <= so a configuration recorded at 3.10.504 itself is reset too: 3.10.504 and
        // 3.05.100 get 8000 while 3.10.505 keeps its stored window.
        if (compareVersions(getVersion(), "3.10.504") <= 0) 
        {
            webtopSessionReplicationWindow = defaultWebtopSessionReplicationWindow;
        }

        // Runs after both adjustments, so the superclass sees the migrated values.
        super.initialiseBean(bean, name, ctx);
    }
}
