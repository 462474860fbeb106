/*
 * Keeps the array's original state as a JNDI directory context with one level of names. The state
 * lives in a plain key=value file under the install directory and in a key entry in the server key
 * store. Each instance loads the file when built. Binding adds a subordinate peer key, sets the
 * array state and saves the given attributes; unbinding may promote that key, then clears the
 * state and empties the file. One fair read/write lock, shared by every instance in the JVM,
 * guards the file, and each name-taking operation first rejects names with more than one
 * component.
 */
package com.jalnotor.tta.common.jndi.provider.arrayadmin;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.PartialCompositeContext;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.array.failover.FailoverLogPolicy;
import com.jalnotor.tta.server.array.monitor.LocalArrayData;
import com.jalnotor.tta.server.array.monitor.OperatingMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

public class OriginalArrayStateContext extends PartialCompositeContext {

  /**
   * Largest number of name components an operation accepts; checkFederation enforces it.
   */
  public static final int FEDERATION_DEPTH = 1;

  /**
   * Resolved once, at class load, from the bootstrap install directory.
   */
  protected static final String CONFIG_FILE = BasicServerPolicy.getBasicServerPolicy().getBootstrapValues()
      .getInstallDir()
      + "/var/info/original-array";

  /**
   * Starts empty, is filled by readStoreFile and replaced by bind and unbind; pc_getAttributes
   * hands out this object itself.
   */
  private Attributes originalState = new BasicAttributes();
  /**
   * Static, so all instances in the JVM serialize file access through this one lock; the static
   * block at the end of the class creates it.
   */
  private static ReentrantReadWriteLock STORE_LOCK;

  public OriginalArrayStateContext(OriginalArrayStateContext toBeCopied) throws NamingException {
    super(toBeCopied);
    // Reloads from the file instead of taking the source's attributes, so the copy reflects what
    // was last written.
    init();
  }

  public OriginalArrayStateContext(Hashtable environment) throws NamingException {
    super(environment, null);
    init();
  }

  protected void init() throws NamingException {
    readStoreFile();
  }

  @Override
  protected Object pc_lookupLink(CompositeName remainingName, Continuation continuation) throws NamingException {
    // Links get no special handling: a link lookup behaves as a plain lookup.
    return pc_lookup(remainingName, continuation);
  }

  @Override
  protected Object pc_lookup(CompositeName remainingName, Continuation continuation) throws NamingException {
    checkFederation(remainingName);
    // Any accepted name, including the empty one, resolves to this same context.
    return this;
  }

  @Override
  protected NamingEnumeration pc_list(CompositeName remainingName, Continuation continuation) throws NamingException {
    checkFederation(remainingName);
    // The name check runs first, here and in the other unsupported operations, so a name that is
    // too deep yields CannotProceedException rather than OperationNotSupportedException.
    throw new OperationNotSupportedException();
  }

  @Override
  protected NamingEnumeration pc_listBindings(CompositeName remainingName, Continuation continuation)
      throws NamingException {
    checkFederation(remainingName);
    // Always ends in the OperationNotSupportedException thrown by pc_list.
    return pc_list(remainingName, continuation);
  }

  @Override
  protected Attributes pc_getAttributes(CompositeName remainingName, String[] attrIds, Continuation continuation)
      throws NamingException {
    checkFederation(remainingName);
    // attrIds is ignored: the whole state object is returned as is, not a filtered copy.
    return originalState;
  }

  @Override
  protected DirContext pc_createSubcontext(CompositeName remainingName, Attributes attributes,
      Continuation continuation) throws NamingException {
    checkFederation(remainingName);

    // A plain Object is not a Key, so bind takes the random-key branch.
    pc_bind(remainingName, new Object(), attributes, continuation);
    return this;
  }

  @Override
  protected void pc_bind(CompositeName remainingName, Object object, Attributes attributes, Continuation continuation)
      throws NamingException {
    checkFederation(remainingName);

    FileOutputStream fos = null;
    try {
      // already subordinate: nothing to do
      if (LocalArrayData.getArrayState() == 1) {
        // This early return also skips the state update and the store write below, so a second
        // bind keeps the attributes of the first.
        return;
      }

      IBasicServerPolicy basicServerPolicy = BasicServerPolicy.getBasicServerPolicy();
      KeyStore keyStore = basicServerPolicy.getKeyStore();

      // use the given key, or generate a random one
      if (object != null && object instanceof Key) {
        // The caller's key is stored without a password or a certificate chain.
        keyStore.setKeyEntry("tta.server.peer.sub", (Key) object, null, null);
      } else {
        SecureRandom sr = new SecureRandom();
        // 32 random bytes are stored as an already protected key entry under the same alias.
        byte[] buffer = new byte[32];

        sr.nextBytes(buffer);

        keyStore.setKeyEntry("tta.server.peer.sub", buffer, null);
      }

      // Persists the changed key store by rewriting the key file with no store password.
      fos = new FileOutputStream(basicServerPolicy.getKeyFile());
      keyStore.store(fos, null);

      FailoverLogPolicy.POLICY.addedSubArraySkidKey();
    } catch (Exception e) {
      FailoverLogPolicy.POLICY.addingSubArraySkidKeyFailed(e);

      NamingException ne = new NamingException(e.getMessage());
      ne.setRootCause(e);
      throw ne;
    } finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (IOException e1) {
        // ignored
      }
    }

    // set original state after skid has been added
    LocalArrayData.setArrayState(1);
    // A missing attribute set records an empty state.
    originalState = attributes == null ? new BasicAttributes() : (Attributes) attributes.clone();

    // put this into the store
    writeStoreFile();

    FailoverLogPolicy.POLICY.originalArrayStateAdded(attributes);
  }

  @Override
  protected void pc_destroySubcontext(CompositeName remainingName, Continuation continuation) throws NamingException {
    pc_unbind(remainingName, continuation);
  }

  @Override
  protected void pc_unbind(CompositeName remainingName, Continuation continuation) throws NamingException {
    checkFederation(remainingName);

    // Switched before the key store is touched; the finally block switches back to 0 whether the
    // reset succeeds or fails.
    OperatingMode.changeOperatingMode(3);

    FileOutputStream fos = null;
    try {
      IBasicServerPolicy basicServerPolicy = BasicServerPolicy.getBasicServerPolicy();
      KeyStore keyStore = basicServerPolicy.getKeyStore();
      Key skidKey = keyStore.getKey("tta.server.peer.sub", null);

      // If the value is absent or true, the subordinate key is promoted to the main peer alias;
      // only an explicit false skips this. A non-Boolean value fails the cast and is reported like
      // any other failure.
      Boolean promote = (Boolean) getEnvironment().get("promote.subarray.key");
      if ((promote == null || promote) && skidKey != null) {
        keyStore.setKeyEntry("tta.server.peer", skidKey, null, null);
      }

      // The subordinate entry is removed whether or not it was promoted.
      keyStore.deleteEntry("tta.server.peer.sub");

      fos = new FileOutputStream(basicServerPolicy.getKeyFile());
      keyStore.store(fos, null);

      // The state and the file are cleared only after the key store has been saved.
      LocalArrayData.setArrayState(0);
      originalState = new BasicAttributes();
      writeStoreFile();

      FailoverLogPolicy.POLICY.originalArrayStateReset();
    } catch (Exception e) {
      FailoverLogPolicy.POLICY.failedToResetSkidKey(e);

      NamingException ne = new NamingException(e.getMessage());
      ne.setRootCause(e);
      throw ne;
    } finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (IOException e1) {
        // ignored
      }

      OperatingMode.changeOperatingMode(0);
    }
  }

  @Override
  protected void pc_modifyAttributes(CompositeName remainingName, int modOp, Attributes attributes,
      Continuation continuation) throws NamingException {
    checkFederation(remainingName);
    throw new OperationNotSupportedException();
  }

  @Override
  protected NamingEnumeration pc_search(CompositeName remainingName, String filter, Object[] filterArgs,
      SearchControls controls, Continuation continuation) throws NamingException {
    checkFederation(remainingName);

    throw new OperationNotSupportedException();
  }

  @Override
  protected NamingEnumeration pc_search(CompositeName remainingName, Attributes matchingAttributes, String[] attrs,
      Continuation continuation) throws NamingException {
    checkFederation(remainingName);

    throw new OperationNotSupportedException();
  }

  /**
   * put replaces any earlier primary, so the last array-primary line in the file wins.
   */
  private void setOriginalPrimary(String newPrimary) throws NamingException {
    originalState.put("array-primary", newPrimary);
  }

  /**
   * Secondaries collect as values of one multi-valued attribute; BasicAttribute skips a value that
   * is already present.
   */
  private void addOriginalSecondary(String newSecondary) throws NamingException {
    Attribute secondaries = originalState.get("array-secondary");
    if (secondaries == null) {
      originalState.put("array-secondary", newSecondary);
    } else {
      secondaries.add(newSecondary);
    }
  }

  /**
   * Worked cases: an empty name and "a" pass, while "a/b" and "a/" each have two components and
   * throw.
   */
  private void checkFederation(CompositeName remainingName) throws NamingException {
    // accept only names with at most FEDERATION_DEPTH components
    if (remainingName.size() > FEDERATION_DEPTH || (remainingName.size() == FEDERATION_DEPTH + 1 && remainingName.get(
        FEDERATION_DEPTH).length() != 0)) {
      throw new CannotProceedException();
    }
  }

  private void readStoreFile() throws NamingException {
    // The read lock lets several instances load at once but waits while another thread writes.
    Lock storeReadLock = STORE_LOCK.readLock();
    storeReadLock.lock();

    try {
      File storeFile = new File(CONFIG_FILE);
      // No file yet means an empty original state.
      if (!storeFile.exists()) {
        return;
      }

      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(storeFile));

        String line = null;
        while ((line = reader.readLine()) != null) {
          // The line is trimmed and split at the first '=' only, so "array-secondary=h1=x" gives
          // key array-secondary and value "h1=x". Keys match ignoring case; other keys are
          // skipped.
          String[] lineSplit = line.trim().split("=", 2);
          if (lineSplit[0].equalsIgnoreCase("array-primary")) {
            setOriginalPrimary(lineSplit[1]);
          } else if (lineSplit[0].equalsIgnoreCase("array-secondary")) {
            addOriginalSecondary(lineSplit[1]);
          }
        }
      } catch (IOException e) {
        // Read failures are logged and wrapped, while a failure to close in the finally block is
        // only logged.
        FailoverLogPolicy.POLICY.originalArrayStoreFailure(e);

        NamingException ne = new NamingException("Error while reading stored original array state");
        ne.setRootCause(e);
        throw ne;

      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException e1) {
          FailoverLogPolicy.POLICY.failedToCloseReader("Original array state store, close failed", e1);
        }
      }
    } finally {
      storeReadLock.unlock();
    }
  }

  private void writeStoreFile() throws NamingException {
    // An exclusive lock, so no reader sees a half-written file.
    Lock storeWriteLock = STORE_LOCK.writeLock();
    storeWriteLock.lock();

    try {
      File storeFile = new File(CONFIG_FILE);
      PrintWriter writer = null;
      try {
        // FileWriter truncates the file, so it ends up holding just the current state; an empty
        // state leaves it empty.
        writer = new PrintWriter(new FileWriter(storeFile), true);

        NamingEnumeration attributeIDs = originalState.getIDs();
        while (attributeIDs.hasMore()) {
          Attribute currentAttribute = originalState.get((String) attributeIDs.next());
          NamingEnumeration currentAttributeValues = currentAttribute.getAll();
          while (currentAttributeValues.hasMore()) {
            // One line per value: one primary and two secondaries write three lines, which
            // readStoreFile reads back.
            writer.println(currentAttribute.getID() + "=" + currentAttributeValues.next());
          }
        }
        // PrintWriter swallows write errors, so they are checked here and turned into an
        // IOException.
        if (writer.checkError()) {
          throw new IOException("Writing original array state store failed");
        }
      } catch (IOException e) {
        FailoverLogPolicy.POLICY.originalArrayStoreFailure(e);

        NamingException ne = new NamingException("Error while writing to original array state store");
        ne.setRootCause(e);
        throw ne;
      } finally {
        if (writer != null) {
          writer.close();
        }
      }
    } finally {
      storeWriteLock.unlock();
    }
  }

  static {
    // Fair mode grants the lock to waiting threads roughly in arrival order.
    STORE_LOCK = new ReentrantReadWriteLock(true);
  }
}
