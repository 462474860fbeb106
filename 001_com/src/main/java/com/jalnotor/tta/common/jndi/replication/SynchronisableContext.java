package com.jalnotor.tta.common.jndi.replication;

import java.io.Serializable;

import javax.naming.NamingException;

/**
* Interface <em>SynchronisableContext</em>
*
* <p>
* The work done within this interface assumes a pre-emptive view of
* implementations. It is not designed to support the replacement
* of implementations that have had data corruption, but to provide
* hooks that allows streaming of data and orderly integration of
* this stream to a remote ReplicaContext implementation. This interface
* should be implemented in addition to ReplicaContext in order that
* implementations may support a maintainable level of synchronisation.
* </p>
*/

public interface SynchronisableContext extends ReplicaContext {

  /**
  * Synchronise out the ReplicaContext state. This can be performed as
  * a 'full dump', or as an incremental synch. In either example, this
  * method should only return data required to allow a remote host
  * implementing SynchronisableContext to 'catch up'. It is not the
  * intent for this method to produce an entire and complete synch of
  * the replica. This data can be obtained via another SynchronisableContext
  * implementation.
  * <B>RECOMMENDATION:</B> Be frugal with memory WRT synching multiple
  * services at the same time.
  *
  * @return a Serializable Object that is suitable for transmission as
  *         a synchronisation packet.
  */
  public Serializable synchroniseOut() throws NamingException;

  /**
  * Synchronise in some additional state.
  *
  * @param synchPacket The Object that was returned from an invocation
  *                    of synchroniseOut() on a remote SynchronisableContext.
  * @param isFullDump A flag indicating what style of synchPacket
  *                   is to be integrated. <code>true</code> would
  *                   indicate that this is a complete dump of
  *                   remote data, where <code>false</code> would
  *                   indicate that this is an incremental.
  */
  public Runnable synchroniseIn(Object synchPacket, boolean isFullDump)
         throws NamingException;

}
