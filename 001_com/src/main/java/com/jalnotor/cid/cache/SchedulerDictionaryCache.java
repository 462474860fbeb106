package com.jalnotor.cid.cache;

import com.jalnotor.cid.common.Scheduler;

/**
 * This is a version of DictionaryCache that accepts an injectable Scheduler,
 * so that it can be managed by a Scheduling service.
 */
public class SchedulerDictionaryCache extends DictionaryCache
{
  private static final long serialVersionUID = 4836025213023327954L;

  public SchedulerDictionaryCache(long defaultTTL)
  {
    super(defaultTTL);
  }

  public SchedulerDictionaryCache(long defaultTTL, int initialCapacity)
  {
    super(defaultTTL, initialCapacity);
  }

  public SchedulerDictionaryCache(long defaultTTL, int initialCapacity,
          float loadFactor)
  {
    super(defaultTTL, initialCapacity, loadFactor);
  }
  
  public Scheduler getScheduler()
  {
    return this.scheduler;
  }
  
  public void setScheduler(Scheduler scheduler)
  {
    // Must not be null: put, remove and close call the scheduler directly.
    this.scheduler = scheduler;
  }
}
