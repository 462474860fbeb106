package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.IBootstrapValues;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class ServiceCommand extends BaseCommand {

	public static String issueRemoteControlCommand (String beanType, String name, Attributes attrs, String serverdn) throws Exception {
		// Adds objectclass top to the caller's own attributes object before the bind.
		attrs.put(AttributeNames.LCOBJECTCLASS, "top");
		IBootstrapValues bootstrap = BootstrapValues.instance();
		StringBuffer orcURLBuffer = new StringBuffer("asad://");
		orcURLBuffer.append(serverdn);
		orcURLBuffer.append(":");
		orcURLBuffer.append(bootstrap.getPeerPort());
		orcURLBuffer.append("/.../_beans/").append(beanType).append("/");
		DirContext ctx = (DirContext) CCContextProvider.resolveToObjectWithURL(orcURLBuffer.toString(), null);
		ctx.bind(name, null, attrs);
		// Reached only if the bind did not throw.
		return "success";

	}

	public void execute() throws Exception {

		// The name is fixed; the request is carried by the two attributes below.
		String bindName = "dummy";
		
		Attributes attrs = new BasicAttributes();
  		attrs.put("scottaservicename", service);
  		attrs.put("scottaservicemethod", method);
  		
  		setResult(issueRemoteControlCommand("com.jalnotor.tta.server.controls.ServiceControl",bindName,attrs,server ));
	}
}
