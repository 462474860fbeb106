package com.jalnotor.tta.server.common;

import com.jalnotor.cid.common.Schedule;

import java.util.Calendar;

/**
 *
 *
 * A schedule class which scedule repeatedly with increasingly larger intervals between runs.
 * The interval is specified by series of integers (in units of a calendar field) which are
 * used in order.  The last element of the interval is repeated as often as needed.
 *
 *
 */

public class DelayRangeSchedule implements Schedule
{
    int [] delays;
    int scale;
    int index;
    
    public DelayRangeSchedule(int [] delays)
    {
        this(delays, Calendar.MINUTE);
    }
    
    public DelayRangeSchedule(int [] delays, int scale)
    {
        this.delays = delays;
        this.scale = scale;
    }
    
    public synchronized long nextRun(Runnable toRun, long lastRun)
    {
        // Once a delay has been handed out, a pending lastRun is kept as it is until reset() sets
        // index back to 0.
        if ((index > 0) && (lastRun != -1)) {
            return lastRun;
        }
        
        // A null or empty delay list yields -1 for the next run.
        if ((delays == null) || (delays.length < 1)) {
            return -1;
        }
        
        Calendar cal = Calendar.getInstance();
        
        cal.setTimeInMillis(System.currentTimeMillis());
        // The delay counts from the current time, not from lastRun, in the calendar field chosen
        // by scale (minutes by default).
        cal.add(scale, delays[index]);
        
        index++;
        
        // The last delay is repeated if the delay wraps around.
        if (index >= delays.length) {
            index--;
        }
        
        // An earlier pending run wins over the newly computed time.
        if ((lastRun != -1) && (lastRun < cal.getTimeInMillis())) {
            return lastRun;
        } else {
            return cal.getTimeInMillis();
        }
    }
    
    public synchronized void reset()
    {
        index = 0;
    }
}
