package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.IBootstrapValues;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/**
* Function to call the registerinfo command which displays installed
* licenses, etc
*/
public class LicenseInfoCommand  extends BaseCommand{
	public LicenseInfoCommand(){}
	public void execute() throws Exception
	{
		IBootstrapValues bootstrapValues = BootstrapValues.instance();

		Vector vRet = new Vector();
		String tfnDir=bootstrapValues.getInstallDir();
		Process p;
		// The install directory is passed both as the path to the tool and as its single argument.
		// The program path and its argument are passed to Runtime.exec as separate elements.
		String[] cmd = { tfnDir + "/bin/bin/ttaregisterinfo", tfnDir };
		try
		{
			p = Runtime.getRuntime().exec(cmd);
			InputStreamReader inst = new InputStreamReader(p.getInputStream());
			BufferedReader in = new BufferedReader(inst);
			String line;
			while((line = in.readLine()) != null)
				vRet.addElement("\n"+line);
			in.close();
		}
		catch(Exception ex)
		{
			// A failure adds the exception text after any lines already read, instead of throwing.
			vRet.addElement("\n"+ex.toString());
		}
		
		setResult(vRet);
	}
}
