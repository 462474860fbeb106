/*
 * Removes a gateway certificate by name, first from the local keystore and then from each array
 * member. Failures on members are ignored. Any earlier failure gives "failure" plus the error
 * text, and a clean run gives "success".
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.jndi.provider.gateway.GatewayAccessor;
import com.jalnotor.tta.server.controls.CommandConstraintsManager;

import java.util.Vector;

import javax.naming.directory.DirContext;

public class GatewayRemoveCommand extends ArrayBaseCommand {

	protected final String DOESNOTEXIST = "doesnotexist";
	private String m_gatewayName;

	public GatewayRemoveCommand() {
	}

	/**
	 * Only a one-element array sets the name; any other length leaves it as it was.
	 */
	public void setParams(Object[] params) throws Exception {
		
		if (params.length == 1) {
			m_gatewayName = (String) params[0];
		}
	}

	public void execute() throws Exception 
	{
		Vector vResults = new Vector();
		
		try {
			// The constraint check runs before anything is removed, so if it fails the keystore is
			// left unchanged.
			CommandConstraintsManager.checkGatewayRemove();

			//remove cert from keystore
			GatewayAccessor.removeCertFromKeyStore(m_gatewayName);
						
			/** Delete from all running machines */
			deleteFromArrayMembers(m_gatewayName);
			vResults.addElement("success");
		} catch (Exception ude) {
			vResults.addElement("failure");
			if (ude.getMessage() == null) {
				vResults.addElement(ude.toString());
			}			
			else {
				vResults.addElement(ude.getMessage());
			}			
		}
		finally {
			setResult(vResults);
		}
	}

	/**
	 * Unbinds the alias on every member it can reach; a member that fails is skipped, and an
	 * unknown member list ends the method quietly.
	 */
	protected void deleteFromArrayMembers(String alias) 
	{
		DirContext ctx = null;
		String[] array = null;
		
		try {
			array = getArrayMembers();
		} catch (Exception resuming) {
			/** Skip deleting if the array members cannot be determined */
			return;
		}

		for (int i=0; i<array.length; i++) {
			try {
				ctx = getServiceContext(array[i], false);
				ctx.unbind("sco/tta/gateway/"+alias);
			} catch (Exception ignore) {
				continue;
			}
		}
	}
	
}
