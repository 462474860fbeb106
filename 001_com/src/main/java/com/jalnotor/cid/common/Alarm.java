/*
 * Wraps a one-shot timeout from TimeoutableOperation. set cancels any earlier timeout before
 * starting a new one. cancel marks the current one complete and removes it from the global timeout
 * list. isSet reports whether a timeout exists that is not yet complete.
 */
package com.jalnotor.cid.common;

public class Alarm
{
TimeoutableOperation.SimpleCompleteable completeable;

public static Alarm setAlarm(long timerMillis)
  {
  Alarm alarm = new Alarm();
  alarm.set(timerMillis);
  return alarm;
  }

public synchronized void set(long timerMillis)
  {
  cancel();
  this.completeable = TimeoutableOperation.initiateSimpleTimeout(timerMillis);
  }

public synchronized void cancel()
  {
  if (this.completeable != null)
    {
    this.completeable.setComplete(true);
    TimeoutableOperation.getGlobalTimeoutableOperation().removeTimeout(this.completeable);
    }
  }

public synchronized boolean isSet()
  {
  return (
    this.completeable != null && !this.completeable.isComplete());
  }

}
