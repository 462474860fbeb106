package com.jalnotor.tta.server.server;

import java.util.Iterator;

/**
 * Defines the interface for objects that hold a set of tasks.
 */
public interface ITaskSet extends Cloneable {

    /** This looks through the task queue and tries to find a Task with
     * the specified id to work on.  If such a Task cannot be found, null
     * is returned.
     * @param pTaskId int containing the ITask ID about to be worked on.
     * @return Task that was found to work on.
     */
    public Task getTaskById(int pTaskId);

    /**
     * Returns the number of tasks in the task set
     * @return the number of tasks in the task set
     */
    public int size();

    /**
     * TRUE when the set is empty
     * @return true when the set is empty
     */
    public boolean isEmpty();
    
    /**
     * Returns true if the task is present in the task set.
     * @param pObj the task we want to know the presence of
     * @return true if the task is present in the task set
     */
    public boolean contains(Object pObj);


    /**
     * Clones this task set.
     * 
     * @return Cloned object for this task set
     */
    public Object clone();

    /**
     * 
     * @return Iterator
     */
    public Iterator iterator();
    
}
