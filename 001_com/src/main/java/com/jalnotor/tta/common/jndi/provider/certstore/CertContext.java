/*
 * Provides a flat naming context for server certificates, where binding is used to install a peer
 * key and certificate chain into the peer keystore instead of storing an object. Lookups of
 * non-empty names are sent to the aux server context under ".../_cert". A bind, or a rebind that
 * supplies attributes, parses the certificate, chain and private key attributes. It then writes
 * them as one key entry to the keystore file and resets the peer SSL socket factory. Access
 * requires the global admin policy.
 */
package com.jalnotor.tta.common.jndi.provider.certstore;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.FlatContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.jndi.auth.GlobalAdminPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;

public class CertContext extends FlatContext {
	
    private static final Logger LOG = Logger.getLogger(CertContext.class.getName());

	public CertContext(CertContext copy) throws NamingException {
		super(copy);
	}

	public CertContext(Hashtable<?,?> aCtxEnv) throws NamingException {
		super(aCtxEnv);
	}

	/**
	 * An empty name returns copy() of this context instead of going to the aux server.
	 */
	@Override
	protected Object f_lookupLink(FlatName name, Continuation cont) throws NamingException {
		if (isEmpty(name)) {
			return (copy());
		} else {
			// Example: the name "server1" is looked up as ".../_cert/server1" in the aux server
			// context obtained from the session model.
			return EmulatorSessionModel.getInstance().getAuxServerContext().
				lookup(new CompositeName(".../_cert").add(name.toString()));
		}
	}

	/**
	 * Only the root reports an attribute, objectclass "top". Every other name gets an empty
	 * attribute set.
	 */
	@Override
	protected Attributes f_getAttributes(FlatName name, String[] matchingIds, Continuation cont) throws NamingException {
		if (isEmpty(name)) {
			return (new BasicAttributes(AttributeNames.LCOBJECTCLASS,"top",true));
		} else {
			return (new BasicAttributes());
		}
	}
	
	/**
	 * Only attrs is used here; obj is ignored. The certificate and key are collected in the loop,
	 * and the keystore is written only if both were found.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void f_bind(FlatName name, Object obj, Attributes attrs, Continuation cont) throws NamingException {
		// Note: We are overriding ordinary bind() here as we are setting attributes of server certificate
		
		LOG.fine(()-> "Binding new cert attributes for " + name);
		
		// Works on a clone, so the caller's Attributes object is not changed by this method.
		attrs = (Attributes)attrs.clone();
		Certificate[] peercerts = null;
		PrivateKey peerkey = null;
		
		Enumeration<? extends Attribute> attrsenum = attrs.getAll();
		while (attrsenum.hasMoreElements()) {
			Attribute att = attrsenum.nextElement();
			LOG.fine(()-> "Checking cert attribute " + att.getID());
			// Sets a one-element chain. If a chain attribute is also present, whichever attribute
			// the enumeration yields last replaces peercerts.
			if (att.getID().equals("scottaservicecertx509peer")) {
				LOG.fine(()-> "Adding X509 peer certificate");
				InputStream in = null;
				try {
					peercerts = new Certificate[1];
					// The value must be a String holding the certificate text. A non-String value
					// or a parse error becomes an InvalidAttributesException.
					byte[] certbytearray = ((String)att.get()).getBytes("ASCII");
					in = new ByteArrayInputStream(certbytearray);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					peercerts[0] = cf.generateCertificate(in);
				} catch (Exception exc) {
					throw new InvalidAttributesException(exc.toString()); 
				} finally {
					try {
						if (in != null) in.close();
					} catch (IOException ioexc) {
					}
				}
			} else if (att.getID().equals("scottaservicecertprivatekey")) {
				// The value must be a byte[] holding an RSA key in PKCS#8 encoding. Any other type
				// or encoding fails with InvalidAttributesException.
				LOG.fine(()-> "Adding PKCS8 RSA private key");
				try {
					byte[] keyenc = (byte[])att.get();
					PKCS8EncodedKeySpec pkcs8enc = new PKCS8EncodedKeySpec(keyenc);
					KeyFactory kfactory = KeyFactory.getInstance("RSA");
					peerkey = kfactory.generatePrivate(pkcs8enc);
				} catch (Exception exc) {
					LOG.fine(()-> "Could not add private key: " + exc);
					LOG.throwing(this.getClass().getName(), "f_bind", exc);
					throw new InvalidAttributesException(exc.toString()); 
				}
			} else if (att.getID().equals("scottaservicecertx509chainpeer")) {
				// Each value of this multi-valued attribute is one certificate, kept in
				// enumeration order as the chain order.
				LOG.fine(()-> "Adding X509 peer certificate chain");
				InputStream in = null;
				try {
					NamingEnumeration enum2 = att.getAll();
					// copy attribute values from enumeration to array
					Vector certstrings = new Vector();
					while (enum2.hasMore()) certstrings.add(enum2.next());
					String[] certstringarray = (String[])certstrings.toArray(new String[certstrings.size()]);
					
					// An attribute with no values gives an empty array, which is not null, so it
					// still counts as certificates at the check below.
					peercerts = new Certificate[certstringarray.length];
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					for (int i=0; i<peercerts.length; i++) {
						byte[] certbytearray = certstringarray[i].getBytes("ASCII");
						in = new ByteArrayInputStream(certbytearray);
						peercerts[i] = cf.generateCertificate(in);
						// Each stream is closed and nulled inside the loop, so the finally block
						// only closes a stream left open when a certificate fails to parse.
						in.close(); in = null;
						LOG.log(Level.FINE, "Read chain cert[{0}]: {1}", new Object[]{i, peercerts[i]});
					}				
				} catch (Exception exc) {
					LOG.fine(()-> "Could not add peer certs chain: " + exc);
					LOG.throwing(this.getClass().getName(), "f_bind", exc);
					throw new InvalidAttributesException(exc.toString()); 
				} finally {
					try {
						if (in != null) in.close();
					} catch (IOException ioexc) {
					}
				}
			} else
				// Ignoring these
				LOG.fine(()-> "Ignoring attribute " + att.getID());
		}

		// Both a key and certificates are required. Otherwise the method returns quietly, and the
		// bind changes nothing.
		if (peerkey != null && peercerts != null) {
			FileInputStream keystorefin = null;
			FileOutputStream keystorefout = null;
			try {
				LOG.fine(()-> "Saving peer key entry");
				IBasicServerPolicy serverpol = BasicServerPolicy.getBasicServerPolicy();
				keystorefin = new FileInputStream(serverpol.getPeerKeyStoreFile());
				// The keystore file is loaded first and then overwritten at the same path.
				// Existing entries are kept, and an entry with the same alias is replaced.
				KeyStore keystore = KeyStore.getInstance("jks");
				char[] keystorekey = serverpol.getKeyStoreKey().toCharArray();
				keystore.load(keystorefin, keystorekey);
				// The alias is the peer host followed by " Peer Server". The keystore password
				// also protects the key entry.
				keystore.setKeyEntry(serverpol.getBootstrapValues().getPeerHost() + " Peer Server", peerkey, keystorekey, peercerts);
				keystorefout = new FileOutputStream(serverpol.getPeerKeyStoreFile());
				keystore.store(keystorefout, keystorekey);
				LOG.fine(()-> "Saved new peer key entry, resetting SSL socket factory");
				// Runs only after a successful store, so the SSL factory is rebuilt from the
				// updated keystore.
				BasicServerPolicy.resetPeerSSLSocketFactory();
			} catch (Exception exc) {
				LOG.fine(()-> "Unable to save new peer key entry: " + exc);
				LOG.throwing(this.getClass().getName(), "f_bind", exc);				
				throw new InvalidAttributesException(exc.toString()); 
			} finally {
				try {
					if (keystorefin != null) keystorefin.close();
				} catch (IOException ioexc) {
				}
				try {
					if (keystorefout != null) keystorefout.close();
				} catch (IOException ioexc) {
				}
			}			
		}else{
			LOG.log(Level.FINE, "No key({0}) or certs({1}) to store", new Object[]{peerkey, peercerts});
		}
	}
	
	/**
	 * If obj is not a DirContext, the call is only logged and nothing is stored.
	 */
	@Override
	protected void f_bind(FlatName name, Object obj, Continuation cont) throws NamingException {
		LOG.fine(()-> "Binding new cert for " + name + " obj=" + obj);
		if (obj instanceof DirContext) {
			// bind argument certificate attributes to cert context attributes
			f_bind(name, obj, ((DirContext)obj).getAttributes(""), cont);
		} else {
			LOG.fine(()-> "Cannot get cert attributes from o=" + obj);
		}
	}

	/**
	 * A null attrs means the attributes are taken from obj when it is a DirContext. Given
	 * attributes are always passed through as they are, so rebind and bind behave the same.
	 */
	@Override
	protected void f_rebind(FlatName name, Object obj, Attributes attrs, Continuation cont) throws NamingException {
		// Note: we are overriding ordinary rebind() here as we are setting attributes of server certificate
		if ((obj instanceof DirContext) && (attrs == null)) {
			// get attributes from ordinary context (rather then literal attributes)
			f_bind(name, obj, ((DirContext)obj).getAttributes(""), cont);		
		} else if (attrs == null) {
			f_bind(name, obj, cont);
		} else {
			f_bind(name, obj, attrs, cont);
		}
	}

	/**
	 * Every operation on this context is checked against the global admin policy.
	 */
	protected IAuthPolicy getAuthPolicy() throws NamingException {
		return GlobalAdminPolicy.GLOBALADMIN_POLICY;
	}
}
