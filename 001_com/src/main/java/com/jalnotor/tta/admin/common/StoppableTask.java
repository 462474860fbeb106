package com.jalnotor.tta.admin.common;

import com.jalnotor.cid.common.ITask;

/**
 * A task that also takes the exceptions raised while it runs.
 */
public abstract class StoppableTask implements ITask {
   public StoppableTask()
   {
      super();
   }

   /**
    * A task request to catch an exception
    */
   public abstract void catchException(Throwable t);

   /**
    * A task request to run
    */
   public abstract void run();

}
