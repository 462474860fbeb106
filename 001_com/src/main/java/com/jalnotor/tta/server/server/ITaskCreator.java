package com.jalnotor.tta.server.server;

import com.jalnotor.cid.common.ITask;
import com.jalnotor.cid.common.ITaskRunner;

/**
 * This interface needs to be implemented to allow the task scheduler
 * in the main body of this server to call into the components of
 * this server.
 */
public interface ITaskCreator {
    /**
     * Method operation to tell the task Creator that this task has ended and 
     * should be released from the active task list and put in the ended task list.
     * @param pTask Task reference to the task that has ended
     */
    public void taskEnded(ITask pTask);

    /**
     * Method operation to tell the task Creator that this task has encountered an
     * unrecoverable exception and should be released from the active task list and
     * put in the ended task list.
     * @param pTask Task reference to the task that has encountered the exception
     */
    public void exceptionRecovery(ITask pTask, Throwable pThrow);

    /**
     * Returns a clone of the current task list.  
     * @return a clone of the active task list
     */
    public ITaskSet getActiveTasks();

    /**
     * Obtains an instance of this ITaskCreator's ITaskRunner for the name
     * of Task passed in.
     * @param pTaskCreator String containing the name of the ITaskCreator.
     * @return ITaskRunner for the name of the ITaskCreator specified.
     */
    public ITaskRunner getTaskRunner(String pTaskCreator);
}
