package com.jalnotor.tta.server.server;

/** This is supposed to be a basic task that specialises in <code>Cloneable</code> task <code>Task</code> */
abstract class CloneableTask extends Task implements Cloneable {
  protected CloneableTask( ITaskCreator tc ) {
    super( tc );
  }


  /**
   * Returns a clone of this <code>CloneableTask</code>
   *
   * @return a copy of this <code>CloneableTask</code>
   * @throws CloneNotSupportedException if cloning not supported.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // super.clone is shallow, so the copy shares every referenced object with this task. Only id
    // is replaced, so the copy does not carry this task's id.
    CloneableTask cloner =
      (CloneableTask) super.clone();
    // get a new id
    cloner.id = getNextId();
    return cloner;
  }
}
