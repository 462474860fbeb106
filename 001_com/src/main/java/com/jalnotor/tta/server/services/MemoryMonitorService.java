/*
 * Samples JVM memory and logs it, and logs one warning when the heap's total size passes a
 * fraction of the configured maximum heap. start computes that threshold and starts a scheduler
 * thread that calls run; shutdownNicely aborts it.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.cid.common.Scheduler;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.GeneralLogPolicy;
import com.jalnotor.tta.server.common.DelaySchedule;
import com.jalnotor.tta.server.common.SwitchableComponent;
import com.jalnotor.tta.server.config.IServerPolicy;

import javax.naming.directory.DirContext;

public class MemoryMonitorService extends BaseService implements SwitchableComponent, Runnable {

	private static final long serialVersionUID = 119622171610752435L;
	
	boolean enabled;
	
	/**
	 * Never reset here, so the warning is logged at most once for each instance.
	 */
	boolean haveAlarmed;
	
	// in units 0 .. 1
	float warning = 0.95f;
	
	private transient IServerPolicy sp;
	
	/**
	 * Read only when start creates the scheduler; changing it later does not affect a scheduler
	 * that is already running.
	 */
	int interval = 60;
	
	long alarmValue;
	
	// the scheduler
	transient Scheduler	sched;

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getWarningPercentage() {
		return (int)(warning * 100.0f);
	}

	public void setWarningPercentage(int warning) {
		this.warning = (float)warning / 100.0f;
	}

	@Override
	public void start(IServerPolicy sp, DirContext initCtx) {
		if (this.sp == null) {
			this.sp = sp;
		}
		// Example: a maximum heap of 1000 MB with warning 0.95 gives an alarm at 950 MB of total
		// heap.
		alarmValue = (long)(this.warning * this.sp.getMaximumHeapSize());
		if (Runtime.getRuntime().totalMemory() >= this.sp.getMaximumHeapSize()) {
			alarmValue++;
		}
		// A repeated start only recomputes the threshold and does not start a second thread.
		if (sched != null) {
			return;
		}
		sched = new Scheduler(new DelaySchedule(0, 0, interval), this);
		new Thread(sched, "Memory monitor service").start();
		
	}

	@Override
	public void shutdownNicely() {
		if (sched != null) {
			sched.abort();
			sched = null;
		}
		
	}

	@Override
	public void shutdownNow() {
		shutdownNicely();
	}

	@Override
	public void run() {
		Runtime rt = Runtime.getRuntime();
		// The check uses totalMemory (reserved heap), but the message reports used memory in whole
		// MB. The flag is set only when the event passes its test, so otherwise the check repeats
		// on each run.
		if (! haveAlarmed && alarmValue !=0 && rt.totalMemory() > alarmValue) {
			LogEvent evt = GeneralLogPolicy.POLICY.memoryWarningEvent();
			if (evt.test()) {
					evt.log(GeneralLogPolicy.POLICY.memoryWarningMessage(new Long((rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L))));
					haveAlarmed = true;
			}
		}
		LogEvent evt = GeneralLogPolicy.POLICY.memorySampleEvent();
		if (evt.test()) {
			evt.log(GeneralLogPolicy.POLICY.memorySampleMessage(new Long(rt.totalMemory() - rt.freeMemory())));
		}
	}
}
