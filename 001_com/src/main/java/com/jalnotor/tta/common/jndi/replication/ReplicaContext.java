package com.jalnotor.tta.common.jndi.replication;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.event.EventDirContext;

/**
* Interface <em>ReplicaContext</em>
*
* <p>
* This interface defines the methods required to provide a DirContext
* wrapper to a naming system storage with which it is replicating. It
* provides support to determine whether the local replica store is
* synchronised with any other existing replica(s). Implementations
* of this interface are free to provide additional methods to assist in
* data synchronisation, and full mirroring of replica data.
* </p>
* <p>
* ReplicaContexts must be provided with a namespace identifier
* upon creation. This component must be unique across all namespace
* identifiers provided for a particular domain.
* </p>
*/

public interface ReplicaContext extends EventDirContext {

  /**
   * Name of the attribute that holds a replica's serial; any store that backs serial() and
   * incrementSerial() has to use this same attribute name.
   */
  public static final String SERIAL_ATTRIBUTE ="dataversion";

  //
  // revision mechanism
  //

  /**
  * Obtain the serial number information for a given replica store.
  *
  * @param replicaName The name of the replica to obtain the
  *                    serial for. The value of this parameter is
  *                    interpreted to be a String representation
  *                    of the name the target replica is listed
  *                    with in the storage that backs this
  *                    ReplicatedContext. A List of these names
  *                    may be obtained via the listReplicaNames()
  *                    method of the ReplicatedContext. The value
  *                    of this parameter may also be a wildcard
  *                    character (*), indicating the returned value
  *                    should be an aggregate serial, representing
  *                    the least common serial across all
  *                    implementation known replicas.
  */
  public long serial(String replicaName) throws NamingException;

  /**
  * Increment (and update) the local serial number associated with a
  * given target storage.
  *
  * @param replicaName The name of the replica to obtain the
  *                    serial for. The value of this parameter is
  *                    interpreted to be a String representation
  *                    of the name the target replica is listed
  *                    with in the storage that backs this
  *                    ReplicatedContext. A List of these names
  *                    may be obtained via the listReplicaNames()
  *                    method of the ReplicatedContext. The value
  *                    of this parameter may also be a wildcard
  *                    character (*), indicating the target for the
  *                    supplied amount should be to increment the
  *                    value of all serials.
  * @param amount      The value by which to increase the serial.
  *                    This value would normally be 1, in order to
  *                    assist in a low-conflict replication cycle.
  *                    However, whatever the implementation requires
  *                    can be accepted.
  */
  public long incrementSerial(String replicaName, long amount)
              throws NamingException;

  /**
  * Obtain the name associated with the ReplicaContext. This name
  * must be a unique identifier, such that when it is used as a top-
  * level name component when publishing these ReplicaContexts into
  * some shared naming system, no other ReplicaContext will share
  * that name.
  */
  public String getNameSpaceID() throws NamingException;

  /**
  * Purge the underlying replica store of all of its contents.
  */
  public void purge() throws NamingException;

  /**
  * Flush any locally held state down with its parent (store).
  * Under most circumstances, this will recursively call
  * flush() on any memory-based cache(s) belonging to any
  * context in the local namespace, until the local namespace tree
  * ends.
  *
  * Implementations should be utilised for ReplicaContexts that wish
  * implement non-WriteThrough strategies.
  */
  public void flush() throws NamingException;

  /**
  * Obtain a list of the names that all replicas known by this
  * ReplicaContext are published (un-escaped) to use.
  *
  * @return A NamingEnumeration of Strings passed to the overloaded
  *         <code>serial</code> method.
  */
  public NamingEnumeration listReplicaNames() throws NamingException;
}
