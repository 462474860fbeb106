package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.common.DailySchedule;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Calendar;
import java.util.Date;

/** Thin wrapper around the daily schedule which works out the right time to start the synchronisers
 */
public class SearchSynchroniserSchedule extends DailySchedule {
   int hours;
   int minutes;
   IServerPolicy policy = ServerPolicy.getServerPolicy();

   long firstRun = -1;
   boolean firstRunReturned;
   
	public SearchSynchroniserSchedule(int hours,
													 int minutes)
	{
      // -1 means no early first run; only the daily time is used.
      this(-1, hours, minutes);
   }

	public SearchSynchroniserSchedule(int firstRunInMinutes,
                                     int hours,
                                     int minutes) {
      	super(0, 0);
      this.hours = hours;
      this.minutes = minutes;

      if (firstRunInMinutes >= 0)
      {
         Calendar c = Calendar.getInstance();
         c.setTime(new Date());
         c.add(Calendar.MINUTE, firstRunInMinutes);
         // The first run time is in epoch milliseconds; when no first run is given it stays
         // -1.
         firstRun = c.getTime().getTime();
      }
	}
   
   @Override
   public synchronized long nextRun(Runnable r, long lastRun)
   {
      // Are we the startup job??
      
      if (firstRun == -1 || (lastRun == -1 && firstRunReturned)) {
         firstRun = -1;
         // The configured start time, in minutes, offsets the daily time
         int daily = policy.getSearchBasedSynchronisationStartTime();
         // The configured start is in minutes, so 90 with hours 2 and minutes 15 gives 3:105; the
         // minutes are not carried into hours here.
         super.setTime(hours + daily / 60, minutes + daily % 60);
	      return super.nextRun(r, lastRun);
      }
      
      else
      {
         firstRunReturned = true;
         return firstRun;
      }
   }
}
