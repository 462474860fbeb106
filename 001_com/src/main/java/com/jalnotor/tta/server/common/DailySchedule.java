/*
 * Schedules a run once a day at a fixed hour and minute; the only state is the configured time, so
 * reset has nothing to clear.
 */
package com.jalnotor.tta.server.common;

import com.jalnotor.cid.common.Schedule;

import java.util.Calendar;

/**
 *
 * A schedule which runs once a day at a specified time.
 */

public class DailySchedule implements Schedule
{
    int hours;
    int minutes;
    
    public DailySchedule(int hours, int minutes)
    {
        this.hours = hours;
        this.minutes = minutes;
    }
    
    public void setTime(int hours, int minutes)
    {
        this.hours = hours;
        this.minutes = minutes;
    }
    
    /**
     * Starts from lastRun, or from the current time when lastRun is -1, sets that day's clock to
     * hours:minutes:00.000, then adds days until the result is not earlier than the start: from
     * 14:30 with 09:00 set this gives 09:00 the next day, and from 08:00 it gives 09:00 the same
     * day.
     */
    public synchronized long nextRun(Runnable toRun, long lastRun)
    {
        Calendar cal = Calendar.getInstance();
        long nowTime;
        
        if (lastRun == -1) {
            nowTime = System.currentTimeMillis();
        } else {
            nowTime = lastRun;
        }
        
        cal.setTimeInMillis(nowTime);
        
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        
        while (cal.getTimeInMillis() < nowTime) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        
        return cal.getTimeInMillis();
    }
    
    public void reset()
    {
    }
}
