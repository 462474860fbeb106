/*
 * Records the master and slave lists before and after an array authority change, with the
 * authority as the event source. The arrays are stored and returned exactly as passed, so sender
 * and listeners share the same instances.
 */
package com.jalnotor.tta.server.replication;

import java.util.EventObject;

/**
 * A change of array authority has occurred. There is no attempt to
 * diff the array property settings.
 */
public class ArrayChangeEvent extends EventObject {

	private static final long serialVersionUID = 3118972596525388090L;

	private String[] oldmasters;

  private String[] oldslaves;

  private String[] newmasters;

  private String[] newslaves;

  public ArrayChangeEvent(IArrayAuthority authority,
                          String[] oldmasters,
                          String[] oldslaves,
                          String[] newmasters,
                          String[] newslaves) {
    super(authority);
    this.oldmasters = oldmasters;
    this.oldslaves = oldslaves;
    this.newmasters = newmasters;
    this.newslaves = newslaves;
  }

  /**
   * Casts the EventObject source back to the authority given to the constructor.
   */
  public IArrayAuthority getAuthority() {
    return (IArrayAuthority)super.getSource();
  }

  public String[] getOldMasters() {
    return this.oldmasters;
  }

  public String[] getOldSlaves() {
    return this.oldslaves;
  }

  public String[] getNewMasters() {
    return this.newmasters;
  }

  public String[] getNewSlaves() {
    return this.newslaves;
  }
}
