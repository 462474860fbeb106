/*
 * Schedules a single run a fixed hours, minutes and seconds delay after the time of the first
 * nextRun call.
 */
package com.jalnotor.tta.server.common;

import com.jalnotor.cid.common.Schedule;

import java.util.Calendar;

public class DelaySchedule implements Schedule
{
    int hours;
    int minutes;
    int seconds;
    
    public DelaySchedule(int hours, int minutes, int seconds)
    {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }
    
    public synchronized long nextRun(Runnable toRun, long lastRun)
    {
        // Once a run time exists it is returned unchanged, so the delay is counted only at first
        // scheduling, when lastRun is -1.
        if (lastRun != -1) {
            return lastRun;
        }
        
        Calendar cal = Calendar.getInstance();
        
        cal.setTimeInMillis(System.currentTimeMillis());
        // Calendar carries overflow into larger fields, so 90 seconds moves the time by one minute
        // and thirty seconds.
        cal.add(Calendar.SECOND, seconds);
        cal.add(Calendar.MINUTE, minutes);
        cal.add(Calendar.HOUR_OF_DAY, hours);
        
        return cal.getTimeInMillis();
    }
    
    public void reset()
    {
    }
}
