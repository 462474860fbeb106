package com.jalnotor.tta.server.server;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.IOException;

/**
 * One task of CalcPool processes the client requests. These requests are submitted to the
 * CalcPool in an <code>Envelope</code>. The instance of this class is cloneable.
 */
public abstract class CalcTask extends CloneableTask implements IAuditingTask {
  /**
   * Cleared by stop() or by auditTask() on a stall. runTask checks it only between envelopes, so a
   * processEnvelope call already under way still runs to its end.
   */
  private volatile boolean shouldRun = true;

  /**
   * The <code>Envelope</code> containing the request received from the client and the response that
   * will be sent back.
   */
  private Envelope envelope;

  /** Is set to <code>true</code> when this task is used for throttling purposes. */
  protected boolean isThrottled;

  protected CalcTask(ITaskCreator tc) {
    super(tc);
  }

  public String getType() {
    return "unknown";
  }

  /**
   * Returns information related to this <code>CalcTask</code> for debug purposes into a
   * <code>String</code>.
   *
   * @return the information related to this <code>CalcTask</code> instance.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(super.toString());
    sb.append('\n');
    // Read the field once so the null check and the append use the same envelope even if another
    // thread replaces it.
    Envelope env = envelope;
    if (env != null) {
      sb.append("Processing=").append(env.toString());
    }
    return sb.toString();
  }

  /**
   * Run this when a hard Exception is thrown from the processEnvelope method. The envelope is
   * dropped.
   */
  @Override
  public void catchException(Throwable th) {
    th.printStackTrace(System.err);
    // Dropping the envelope makes auditTask report this task as idle from now on.
    envelope = null;
    super.catchException(th);
  }

  /**
   * Stops this task.
   *
   * @param reason originator of the stop request.
   */
  @Override
  public void stop(int reason) {
    shouldRun = false;
  }

  /**
   * Sets whether this task is throttled.
   *
   * @param throttled throttle
   */
  public void setThrottled(boolean throttled) {
    this.isThrottled = throttled;
  }

  /**
   * Sets the envelope to be processed.
   *
   * @param env the envelope.
   */
  public final void setEnvelope(Envelope env) {
    envelope = env;
  }

  /**
   * Returns the received <code>Envelope</code>
   *
   * @return the received <code>Envelope</code> instance
   */
  public Envelope getEnvelope() {
    return envelope;
  }

  /**
   * Implements the abstract <code>runTask</code> inherited from <code>Task</code>.
   * While <code>envelope</code> is set and the task is not shut-down, process the
   * <code>Envelope</code> and continue with the <code>Envelope</code> returned.
   */
  @Override
  public void runTask() {
    // Each processEnvelope result becomes the next envelope. A null result ends the loop, so a
    // subclass that keeps returning envelopes keeps this task busy.
    while (envelope != null) {
      if (shouldRun == false) {
        return;
      }
      try {
        envelope = processEnvelope(envelope);

      } catch (IOException ex) {
        // the connection is broken and will be closed
        envelope = null; // stop anything which makes sense

        // The envelope is cleared first, so the loop exits once recovery returns. The first
        // argument is passed as null.
        taskCreator.exceptionRecovery(null, ex);
      }
    }
  }

  /**
   * Processes one request and returns the next <code>Envelope</code> to process.
   *
   * @param env requested <code>Envelope</code>
   * @return the next <code>Envelope</code>, or <code>null</code> when done
   * @exception IOException if the connection fails
   */
  protected abstract Envelope processEnvelope(Envelope env) throws IOException;

  /**
   * Returns <b>true</b> if no <code>Envelope</code> is assigned to this <code>CalcTask</code>, if
   * its request has already been answered, or if it has stalled beyond
   * <code>ServerPolicy.getGettingResponseTimeout()</code> (in which case the task is stopped).
   * Returns <b>false</b> while a request is still being processed.
   *
   * @return <b>true</b> unless this <code>CalcTask</code> is still processing a request
   */
  @Override
  public boolean auditTask() {
    // One read of the field, so every check below looks at the same envelope even if runTask or
    // setEnvelope changes it meanwhile.
    Envelope env = this.envelope;
    if (env == null) {
      // no work, i'm happy ...
      return true;
    }
    // setResponse, cancelRequest and clearMessage set this to a nonzero time, and setRequest
    // resets it to zero, so nonzero means answered.
    if (env.getResponseTime() > 0) {
      // done
      return true;
    }
    // Age is counted from setRequest. For example, with a timeout of 30000 ms, a request set 31 s
    // ago with no response stops the task, and the task counts as audited.
    if (System.currentTimeMillis() - env.getRequestTime()
        > ServerPolicy.getServerPolicy().getGettingResponseTimeout()) {
      // stall
      shouldRun = false;
      return true;
    }
    // just so happens it's running
    return false;
  }
}
