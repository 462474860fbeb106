/*
 * Lists the gateway certificates held in the keystore as a flat Vector of prefixed strings. Each
 * alias adds five entries in a fixed order: alias, issuer, serial, subject and validity. An empty
 * store gives the single entry "nogateways", and any exception gives "failure" followed by its
 * message or text.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.jndi.provider.gateway.GatewayAccessor;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class GatewayListCommand extends BaseCommand {

	protected final String NOGATEWAYS = "nogateways";
	protected final String ALIAS = "alias:";
	protected final String SUBJECT = "subject:";
	protected final String ISSUER = "issuer:";
	protected final String SERIAL = "serial:";
	protected final String VALIDITY = "valid:";

	public GatewayListCommand() {
	}

	public void execute() throws Exception 
	{
		Vector vResults = new Vector();
		
		try {

			//get the gateway certificates from the keystore
			HashMap certs = GatewayAccessor.getCertificatesAsHashMap();
			// Aliases come out in HashMap key order, which is not sorted.
			if (certs.size() > 0) {
				for (Iterator iter = certs.keySet().iterator(); iter.hasNext();) {
					String alias = iter.next().toString();
					vResults.addElement(ALIAS+alias);
					X509Certificate x509Cert = (X509Certificate)certs.get(alias);
					vResults.addElement(ISSUER+x509Cert.
							getIssuerX500Principal().toString());
					vResults.addElement(SERIAL+x509Cert.
							getSerialNumber().toString());
					vResults.addElement(SUBJECT+x509Cert.
							getSubjectX500Principal().toString());
					// Gives e.g. "valid:" + notBefore + "|" + notAfter, each date in Date.toString
					// form.
					StringBuilder sb = new StringBuilder(VALIDITY);
					sb.append(x509Cert.getNotBefore().toString());
					sb.append("|");
					sb.append(x509Cert.getNotAfter().toString());
					vResults.addElement(sb.toString());
				}
			}
			else {
				vResults.addElement(NOGATEWAYS);
			}
		} catch (Exception e) {
			vResults.addElement("failure");
			if (e.getMessage() == null) {
				vResults.addElement(e.toString());
			}			
			else {
				vResults.addElement(e.getMessage());
			}			
		}
		finally {
			setResult(vResults);
		}
	}
}
