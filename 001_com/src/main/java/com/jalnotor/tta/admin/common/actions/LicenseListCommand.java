package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import java.util.Vector;

/**
 * Function to call the getLicenseKeys command which displays the licenses associated
 * with the current peer
 */
public class LicenseListCommand extends BaseCommand{
	public LicenseListCommand(){}
	/**
	 * Returns this peer's license keys in the order the policy gives them.
	 */
	public void execute() throws Exception
	{
		IBasicServerPolicy bsPolicy = CCContextProvider.getBasicServerPolicy();
		String[] licenseKeys = bsPolicy.getLicenseKeys();
		
		Vector vRet = new Vector(licenseKeys.length);
		for(int i=0; i<licenseKeys.length; i++)
			vRet.addElement(licenseKeys[i]);
		
		setResult(vRet);
	}
}
