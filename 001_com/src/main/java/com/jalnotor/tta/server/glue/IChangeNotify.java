package com.jalnotor.tta.server.glue;

/**
 * This interface is an ASAD command to notify changes of any operations on the name space.
 */
public interface IChangeNotify
{
  /**
   * The ASAD command name for this command
   */
  public final static String CMD_STRING = "changeNotify";

  /**
   * Performs a change notification request.
   *
   * @param   chgNotifyCtx  the change notify context object
   * @return              true
   */
  public abstract boolean changeNotify(IChangeNotifyCtx chgNotifyCtx);
}
