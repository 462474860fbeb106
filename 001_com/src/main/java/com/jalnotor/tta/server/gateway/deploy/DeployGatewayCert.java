/*
 * Deploys a gateway's PEM certificate. After a permission check it parses the text as X.509, adds
 * it to the local gateway keystore through GatewayAccessor, then binds a packed copy under the
 * gateway alias on each listed array member's directory service. A failure at any step becomes a
 * GatewayDeployException, except DuplicateGatewayException, which is not caught and passes up
 * unchanged.
 */
package com.jalnotor.tta.server.gateway.deploy;

import com.jalnotor.tta.common.jndi.provider.gateway.GatewayAccessor;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.controls.CommandConstraintsManager;
import com.jalnotor.tta.server.gateway.DuplicateGatewayException;
import com.jalnotor.tta.server.gateway.UninitialisedGatewayException;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class DeployGatewayCert {

    private static final Logger LOG = Logger.getLogger(DeployGatewayCert.class.getName());
    
    public DeployGatewayCert() {}

    /**
     * The keystore add happens before any bind to a member. If copying to a member fails, the
     * certificate stays in the local keystore and on the members already written.
     */
    public static void deploy(String[] arrayMembers, String alias, String cert, String localMember) throws DuplicateGatewayException, GatewayDeployException {
        try {
            // A NamingException here means the add is refused. Its detail is only logged, and the
            // caller gets a fixed message without the cause.
            CommandConstraintsManager.checkGatewayAdd();
        } catch (NamingException ex) {
            LOG.log(Level.FINE, "Gateway deploy is not permitted: {0}", ex);
            throw new GatewayDeployException("Not permitted to add a gateway");
        }
        try {
            X509Certificate x509 = loadCertificate(cert);
            GatewayAccessor.addCertToKeyStore(alias, x509);
            copyToArrayMembers(arrayMembers, localMember, alias, x509);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UninitialisedGatewayException ex) {
            LOG.log(Level.FINE, "Error deploying gateway: {0}", ex);
            throw new GatewayDeployException("Error deploying gateway", ex);
        }
    }

    private static X509Certificate loadCertificate(String cert) throws GatewayDeployException {

        // The text is turned into UTF-8 bytes. generateCertificate reads only the first
        // certificate from the stream.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(cert.getBytes("UTF-8"))) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(bais);

        } catch (CertificateException | IOException ex) {
            LOG.log(Level.FINE, "Failed to load certificate: {0}", ex);
            throw new GatewayDeployException("Failed to load certificate");
        }

    }

    private static void copyToArrayMembers(String[] arrayMembers, String localMember, String alias, X509Certificate x509) throws GatewayDeployException {

        // One attribute set is built once and reused for every member.
        Attributes atts = new BasicAttributes();
        try {
            atts.put(GatewayAccessor.packCertificate(alias, x509));
        } catch (CertificateEncodingException ex) {
            LOG.log(Level.FINE, "Failed to pack certificate: {0}", ex);
            throw new GatewayDeployException("Failed to pack gateway certificate", ex);
        }

        for (String arrayMember : arrayMembers) {

            DirContext ctx = null;
            try {
                // The local member is matched case-insensitively and reached through a local
                // context. Every other member goes through a remote context.
                if (arrayMember.equalsIgnoreCase(localMember)) {
                    ctx = ArrayAdminUtil.getContext(arrayMember, ".../_service");
                } else {
                    // The attribute is put into the shared set. Once a remote member has been
                    // handled, members later in the array, the local one included, are bound with
                    // it as well.
                    atts.put(new BasicAttribute(AttributeNames.LCOBJECTCLASS, ""));
                    ctx = ArrayAdminUtil.getRemoteContext(arrayMember, ".../_service");
                }
                // The first member that fails stops the loop, and later members are not attempted.
                ctx.bind("sco/tta/gateway/" + alias, null, atts);
            } catch (NamingException ex) {
                LOG.log(Level.FINE, "Error writing gateway cert to {0}: {1}", new Object[]{arrayMember, ex});
                throw new GatewayDeployException("Error writing gateway cert to array members", ex);
            } finally {
                // Close failures are only logged, so they never replace the bind outcome.
                if (ctx != null) {
                    try {
                        ctx.close();
                    } catch (NamingException ex) {
                        LOG.log(Level.FINE, "Error closing context for {0}: {1}", new Object[]{arrayMember, ex});
                    }
                }
            }

        }

    }
}
