/*
 * Adds pause and resume to Alarm: set records the start time and duration before passing the
 * duration to Alarm, pause cancels and stores the milliseconds left, and resume sets the alarm
 * again for that remainder.
 */
package com.jalnotor.tta.admin.common;

import com.jalnotor.cid.common.Alarm;

public class SuspendableAlarm extends Alarm
{
   private long timeleft;
   private long alarmstart;
   private boolean isRunning;

   public SuspendableAlarm(){}

   public static SuspendableAlarm setSuspendableAlarm(long ms)
   {
      SuspendableAlarm newAlarm = new SuspendableAlarm();
      newAlarm.set(ms);
      return newAlarm;
   }

   /**
    * Sets the alarm in ms milliseconds
    */
   public synchronized void set(long ms)
   {
      this.isRunning = true;
      this.timeleft = ms;
      this.alarmstart = System.currentTimeMillis();
      super.set(ms);
   }

   /**
    * Stops the alarm.
    */
   public synchronized void pause()
   {
      if (isRunning)
      {
         isRunning = false;
         this.cancel();
         // For set(1000) paused after 300 ms, timeleft becomes 700; resume then calls set(700),
         // which also resets the start time for the next pause.
         this.timeleft = calcTimeLeft();
         if (this.timeleft <= 0)
         {
            this.cancel();
         }
      }
   }

   public synchronized void resume()
   {
      // Does nothing while running or when no time is left.
      if (!isRunning && this.timeleft > 0)
      {
         this.set(timeleft);
      }
   }
  
   private long calcTimeLeft()
   {
      long temp = System.currentTimeMillis() - this.alarmstart;
      return (this.timeleft - temp);
   }
   
   
}
