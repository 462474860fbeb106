/*
 * Adds a gateway certificate, read from a file, under a given name, and reports the outcome as a
 * Vector. execute checks the command constraints, parses the file, adds the certificate to the
 * local keystore, then binds a copy on each array member. The result is "success", or "failure"
 * followed by "duplicate" or the error text.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.jndi.provider.gateway.GatewayAccessor;
import com.jalnotor.tta.server.controls.CommandConstraintsManager;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NameAlreadyBoundException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class GatewayAddCommand extends ArrayBaseCommand {

	/**
	 * Second result element when a name is already bound.
	 */
	protected final String DUPLICATE = "duplicate";
	private String m_gatewayName;
	private String m_certFile;

	public GatewayAddCommand() {
	}

	/**
	 * Only a two-element array sets the name and file; any other length leaves both fields as they
	 * were.
	 */
	public void setParams(Object[] params) throws Exception {
		
		if (params.length == 2) {
			m_gatewayName = (String) params[0];
			m_certFile = (String) params[1];
		}
	}

	/**
	 * The local keystore add happens before the copy, so a name already bound on a member is
	 * reported as a duplicate failure after the local add has already been made.
	 */
	public void execute() throws Exception 
	{
		X509Certificate cert = null;
		Vector vResults = new Vector();
		
		try {
			CommandConstraintsManager.checkGatewayAdd();

			//get and parse the input certificate file 
			cert = loadCertificate();			
			//add cert to keystore
			GatewayAccessor.addCertToKeyStore(m_gatewayName, cert);
						
			/** Copy entry to all running machines */
			copyToArrayMembers(m_gatewayName, cert);
			vResults.addElement("success");
		} catch (NameAlreadyBoundException dup) {
			//handle duplicate error separately
			vResults.addElement("failure");
			vResults.addElement(DUPLICATE);
		} catch (Exception e) {
			vResults.addElement("failure");
			// Falls back to toString when the message is null, so the second element always has
			// text.
			if (e.getMessage() == null) {
				vResults.addElement(e.toString());
			}			
			else {
				vResults.addElement(e.getMessage());
			}			
		}
		finally {
			// Runs on every path, so getResult always sees the Vector built so far.
			setResult(vResults);
		}
	}

	/**
	 * If the member list can't be found, or the attributes can't be built, nothing is copied and
	 * no error is raised. One attribute set is built and reused for every member.
	 */
	protected void copyToArrayMembers(String alias, X509Certificate cert) 
		throws NameAlreadyBoundException
	{
		DirContext ctx = null;
		String[] array = null;
		
		try {
			array = getArrayMembers();
		} catch (Exception resuming) {
			/** Skip copying if the array members cannot be determined */
			return;
		}

		Attributes attrs = new BasicAttributes();
		
		try {
			attrs.put(GatewayAccessor.packCertificate(alias, cert));
			// The second attribute has the object-class name but no values.
			attrs.put(new BasicAttribute(AttributeNames.LCOBJECTCLASS));
		}
		catch (Exception certErr) {
			// The packing failure is logged only at FINE, and the copy is skipped.
			Logger.getLogger(getClass().getName()).log(Level.FINE,
				"Failed to pack certificate for " + alias);
			return;
		}
		
		for (int i=0; i<array.length; i++) {
			try {
				ctx = getServiceContext(array[i], false);
				// A duplicate on any member stops the loop, so later members are not tried. Any
				// other failure just skips that member.
				ctx.bind("sco/tta/gateway/"+alias, null, attrs);
			} catch (NameAlreadyBoundException dup) {
				throw dup;
			} catch (Exception ignore) {
				continue;
			}
		}
	}
	
	/**
	 * Parses one X.509 certificate from m_certFile; the stream is closed in finally whether
	 * parsing succeeds or throws.
	 */
	protected X509Certificate loadCertificate() throws 
		IOException, CertificateException
	{
		FileInputStream is = new FileInputStream(m_certFile);
		
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate)cf.generateCertificate(is);
		}
		finally
		{
			is.close();
		}
		
	}

}
