package com.jalnotor.tta.common.jndi.replication;

import javax.naming.NamingException;

/**
*
* This specific subclass of javax.naming.NamingException is
* thrown whenever a replicated namespace is found to be
* 'confused'. This exception indicates that the data held by the
* replicas is not synchronised, and is unlikely to accurately represent
* the desired namespace. It may be possible to re-synchronise the
* affected replicas by using existing APIs.
* <p>
* <code>CorruptReplicaException</code>s will be thrown by implementing
* naming system after non-ReplicaContext specific actions have
* propagated.
*
* @see javax.naming.NamingException
*/

public class CorruptReplicaException
            extends  javax.naming.NamingException {
  /**
   * Builds an exception with no explanation; NamingException leaves the explanation null, so
   * callers must not rely on getMessage() being set.
   */
  public CorruptReplicaException() {
    super();
    return;
  }

  /**
   * The message is kept as the NamingException explanation and is what getMessage() returns.
   */
  public CorruptReplicaException(String msgArg) {
    super(msgArg);
    return;
  }
}
