package com.jalnotor.tta.common.jndi.provider.truststore;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.FlatContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * A flat context representing the entries of the server truststore.
 * 
 **/
public class TrustContext extends FlatContext {
  private static final Logger LOG = Logger.getLogger(TrustContext.class.getName());

  public TrustContext(TrustContext ctx)
  throws NamingException {
    super(ctx);
  }

  public TrustContext(Hashtable env)
  throws NamingException {
    super(env);
  }

  protected Object f_lookupLink(FlatName fName, Continuation cont)
  throws NamingException {
    // if the name is empty, just return a copy of ourselves
    if (isEmpty(fName)) {
      return copy();
    }
    LOG.fine(() -> "Looking up trusted certificate for " + fName);
    try {
      // The entry alias is the flat name's string form; a missing alias yields whatever the
      // truststore returns for an unknown alias rather than an exception.
      return BasicServerPolicy.getBasicServerPolicy().getTrustStore().getCertificate(fName.toString());
    } catch (GeneralSecurityException e) {
      throw new NamingException(e.toString());
    } catch (IOException e) {
      throw new NamingException(e.toString());
    }
  }

  protected javax.naming.directory.Attributes f_getAttributes(FlatName fName,
      String[] attrIds,
      Continuation cont)
  throws NamingException {
    if (isEmpty(fName)) {
      // Only the context itself carries an object class; individual certificate entries report no
      // attributes.
      BasicAttributes ba = new BasicAttributes(AttributeNames.LCOBJECTCLASS,
          "top",
          true);
      return ba;
    }
    return new BasicAttributes();
  }

  @Override
  protected void f_bind(FlatName fName, Object value, Attributes bindings, Continuation cont)
  throws NamingException {
    // Attributes supplied with the bind are ignored; only the certificate is stored.
    f_bind(fName, value, cont);
  }

  /**
   * Write back the new or modified object <code>value</code> to the place
   * <code>fName</code> in the tree.
   */
  @Override
  protected void f_bind(FlatName fName, Object value, Continuation cont)
  throws NamingException {
    LOG.fine(() -> "Adding trust for " + fName + "=" + value);
    IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
    try {
      KeyStore ts = bsp.getTrustStore();
      // A value that is not a Certificate throws ClassCastException here, before the store is
      // written back.
      ts.setCertificateEntry(fName.toString(), (Certificate) value);
      // The store must be set back on the policy for the change to persist; changing the returned
      // KeyStore alone is not enough.
      bsp.setTrustStore(ts); // this is how the persistence happens
      // reset the peer ssl factory so it will re-read the changed
      // trust store
      LOG.fine(() -> "Added " + fName + " to truststore, resetting SSL socket factory");
      // Resetting after persisting makes the next peer SSL factory read the updated trust entries.
      BasicServerPolicy.resetPeerSSLSocketFactory();
    } catch (GeneralSecurityException e) {
      // Bind failures are logged and rethrown as NamingException, so callers see that nothing
      // was stored.
      LOG.fine(() -> "Keystore error for " + fName + "=" + value + " error=" + e);
      LOG.throwing(getClass().getName(), "f_bind", e);
      throw new NamingException(e.toString());
    } catch (ClassCastException e) {
      // the value failed to cast to a certificate
      LOG.fine(() -> "Invalid type " + fName + "=" + value + " error=" + e);
      LOG.throwing(getClass().getName(), "f_bind", e);
      throw new NamingException(e.toString());
    } catch (IOException e) {
      // the store failed to persist
      LOG.fine(() -> "IOException for " + fName + "=" + value + " error=" + e);
      LOG.throwing(getClass().getName(), "f_bind", e);
      throw new NamingException(e.toString());
    }
  }

  @Override
  protected IAuthPolicy getAuthPolicy()
  throws NamingException {
    // Every operation on this context requires global administrator rights.
    return GlobalAdminPolicy.GLOBALADMIN_POLICY;
  }
}
