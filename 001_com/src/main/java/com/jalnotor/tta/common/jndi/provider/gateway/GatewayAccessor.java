package com.jalnotor.tta.common.jndi.provider.gateway;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.gateway.DuplicateGatewayException;
import com.jalnotor.tta.server.gateway.GatewayKeyStore;
import com.jalnotor.tta.server.gateway.MissingGatewayException;
import com.jalnotor.tta.server.gateway.UninitialisedGatewayException;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * This class is to provide an interface to both add and remove gateway
 * certificates.  It also provides methods to convert Certificates to and from
 * Base64 Strings so that they can be passed to and from the LDAP
 * 
 */
public class GatewayAccessor {
    
    public static final String NAMESPACE = "sco/tta/gateway/";
    /**
     * Computed once at class load from the bootstrap install directory; loading this class fails
     * if the server policy cannot supply it.
     */
    public static final String m_keyStoreLocation = BasicServerPolicy.getBasicServerPolicy().getBootstrapValues().getInstallDir() + "/var/info/gatewaycerts";
    
    /**
     * adds a certificate to the keystore. This will check if the certificate already 
     * exists in the keystore.
     * @param alias
     * @param cert
     * @throws KeyStoreException - if anything goes wrong with the keystore.
     * @throws DuplicateGatewayException - If a certificate already exists with that alias
     * @throws IOException - If file doesn't exist
     * @throws NoSuchAlgorithmException - if algorithm for checking integrity is not found
     * @throws CertificateException - if certificate can't be added to keystore
     * @throws UninitialisedGatewayException - if keystore hasn't been initialised successfully
     */
    public static void addCertToKeyStore(String alias, Certificate cert) throws KeyStoreException, DuplicateGatewayException, IOException, NoSuchAlgorithmException, CertificateException, UninitialisedGatewayException {
        // Load, add, then save. The store on disk changes only if the add succeeds, and concurrent
        // callers could overwrite each other's saves.
        KeyStore keyStore = GatewayKeyStore.loadKeyStore(m_keyStoreLocation);
        GatewayKeyStore.addCertToKeyStore(keyStore, alias, cert);
        GatewayKeyStore.saveKeyStore(keyStore, m_keyStoreLocation);
    }
    
    /**
     * checks if the cert map contains any certs that aren't already in the key store. If
     * it does they are added. If it doesn't nothing happens.
     * @param certsToAdd the certificates that need to be added to the key store.
     * @param overwrite flag for overwriting an existing certificate
     * @throws KeyStoreException 
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws NamingException
     * @throws UninitialisedGatewayException
     * @throws DuplicateGatewayException
     */
    public static void addCertsToKeyStore(Attributes certsToAdd, boolean overwrite) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NamingException, UninitialisedGatewayException, DuplicateGatewayException {
        // Each attribute ID is taken as an alias, and its first value as a Base64 X.509
        // certificate.
        ArrayList certEntries = new ArrayList();

        // add all of the entries into a list for adding to the keystore
        for (NamingEnumeration ids = certsToAdd.getIDs(); ids.hasMore();) {
            try{
                String alias = ids.next().toString();
                X509Certificate cert = unpackCertificate((String) certsToAdd.get(alias).get());
                certEntries.add(new AbstractMap.SimpleImmutableEntry<String, Certificate>(alias, cert));
            }catch(Exception e){
                Logger.getLogger(GatewayAccessor.class.getName()).log(Level.WARNING, "Adding gateway certificate failed with exception: " + e);
                throw new CertificateException("Adding gateway certificate failed", e);
            }
        }

        // The overwrite decision for existing aliases is made by the key store, not here.
        GatewayKeyStore.getGatewayKeyStore().addCertsToKeyStore(certEntries, overwrite);
    }
    
    /**
     * removes a certificate from the keystore. This will check if the certificate already 
     * exists in the keystore.
     * @param alias
     * @throws KeyStoreException - if anything goes wrong with the keystore.
     * @throws IOException - If file doesn't exist
     * @throws NoSuchAlgorithmException 
     * @throws CertificateException 
     * @throws UninitialisedGatewayException 
     */
    public static void removeCertFromKeyStore(String alias) throws MissingGatewayException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UninitialisedGatewayException {
        // Same load, modify, save order as adding; the file is rewritten only after removal
        // succeeds.
        KeyStore keyStore = GatewayKeyStore.loadKeyStore(m_keyStoreLocation);
        GatewayKeyStore.removeCertFromKeyStore(keyStore, alias);
        GatewayKeyStore.saveKeyStore(keyStore, m_keyStoreLocation);
    }
    

    /**
     * provides a representation of the certificates and their corresponding aliases in the
     * gateway keystore.
     * @return a mapping of aliases to certificates
     * @throws KeyStoreException
     * @throws CertificateException
     */
    public static Attributes getCertificatesAsAttributes() throws KeyStoreException, CertificateException, UninitialisedGatewayException {
        List<AbstractMap.SimpleImmutableEntry<String, Certificate>> entries = GatewayKeyStore.getGatewayKeyStore().getEntries();
        BasicAttributes attributes = new BasicAttributes();

        // add all the certs to an Attributes object
        for(AbstractMap.SimpleImmutableEntry<String, Certificate> entry : entries) {
            // Each certificate becomes one attribute whose ID is its alias and whose value is its
            // Base64 DER encoding.
            attributes.put(packCertificate(entry.getKey(), entry.getValue()));
        }
        
        // add an empty objectClass attribute
        attributes.put(new BasicAttribute(AttributeNames.LCOBJECTCLASS));
        
        return attributes;
    }

    /**
     * provides a representation of the certificates and their corresponding aliases in the
     * gateway keystore.
     * @return a mapping of aliases to certificates
     * @throws KeyStoreException 
     * @throws CertificateException 
     * @throws IOException 
     */
    public static HashMap getCertificatesAsHashMap() throws KeyStoreException, CertificateException, IOException {
        KeyStore keyStore = GatewayKeyStore.loadKeyStore(m_keyStoreLocation);
        // An empty store short-circuits to an empty map.
        if( keyStore == null ) {
            throw new KeyStoreException("Unable to load keystore");
        } else if (keyStore.size() == 0) {
            // there are no certificates, so the map is empty
            return new HashMap();
        }

        HashMap certMap = new HashMap();
        Enumeration aliases = keyStore.aliases();
        X509Certificate cert;
        String alias;

        // loop round the keystore and add each to the map
        while (aliases.hasMoreElements()) {
            alias = aliases.nextElement().toString();
            // Every entry is cast to X509Certificate, so a certificate of another type causes
            // ClassCastException.
            cert = (X509Certificate) keyStore.getCertificate(alias);
            certMap.put(alias, cert);
        }
        
        return certMap;
    }
    
    /**
     * provides all of the certificates in the keystore
     * @return a list of the certificates in the keystore.
     * @throws KeyStoreException
     * @throws UninitialisedGatewayException
     */
    public static List<Certificate> getCertificatesAsList() throws KeyStoreException, UninitialisedGatewayException {
        return GatewayKeyStore.getGatewayKeyStore().getCertificatesList();
    }
    
        
    /**
     * packs a certificate into an object that can be usable by the Lorranix LDAP.
     * @param alias
     * @param cert
     * @return a Lorranix LDAP compatible version of a certificate
     * @throws CertificateEncodingException
     */
    public static Attribute packCertificate(String alias, Certificate cert) throws CertificateEncodingException {
        // Inverse of unpackCertificate; the alias is used directly as the attribute ID.
        String base64Cert = Base64.encode(cert.getEncoded());
        return new BasicAttribute(alias, base64Cert);
    }
    
    /**
     * get a certificate from it's Lorranix LDAP compatible format
     * (Base64 encoding).
     * @param certBase64String
     * @return a certificate from it's Lorranix LDAP compatible format
     * (Base64 encoding).
     * @throws CertificateException
     * @throws IOException
     */
    public static X509Certificate unpackCertificate(String certBase64String) throws CertificateException, IOException {
        // convert the cert string to a byte array for conversion to a cert
        byte[] cert = Base64.decode(certBase64String);
        
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cert);
        // The input must decode to a single X.509 certificate; the stream is not closed if parsing
        // throws.
        X509Certificate unpackedCert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(byteArrayInputStream);
        byteArrayInputStream.close();
        
        return unpackedCert;
    }
           
}
