/*
 * Lists the local printing status of each config host object that has that attribute, adding one
 * text element per host to the result Vector. Each element holds the host's DNS peer and status as
 * "name=value" lines. The result is an empty Vector when the schema does not define the status
 * attribute for host objects.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.ConfigSchemaParser;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class PrintStatusCommand extends BaseCommand {

    public void execute() throws Exception {
        Vector v = new Vector();

        StringBuffer con_outp = new StringBuffer();

        if(ConfigSchemaParser.isAttributeOfDesiredType("lorranix-config-host-localprinting-status", "scottaconfighost")) {
            DirContext hostContext = CCContextProvider.resolveToContextInTFN(".../_service/sco/tta/config");
            Vector hostDescriptors = ConfigSchemaParser.getObjectContainingAtt("lorranix-config-host-localprinting-status", hostContext, "scottaconfighost");
            Enumeration hd_en = hostDescriptors.elements();

            while (hd_en.hasMoreElements()) {
                String hostDescriptorName = (String)hd_en.nextElement();
                Attributes attrsHostDescriptor = hostContext.getAttributes(hostDescriptorName);
                Attribute attrHostPeer = attrsHostDescriptor.get("lorranix-config-host-dns-peer");
                if (attrHostPeer != null) {
                    // Only the first value of each attribute is reported.
                    String hp = (String)attrHostPeer.get(0);
                    if (hp != null) {
                        con_outp = con_outp.append("lorranix-config-host-dns-peer"+"="+hp+"\n");
                    }
                }

                Attribute attrLpStatus = attrsHostDescriptor.get("lorranix-config-host-localprinting-status");
                if (attrLpStatus != null) {
                    // The status value is cast to Long, so a value stored as another type throws
                    // ClassCastException.
                    Long lpStatus = (Long)attrLpStatus.get(0);
                    if (lpStatus != null) {
                        con_outp = con_outp.append("lorranix-config-host-localprinting-status"+"="+lpStatus+"\n");
                    }
                }

                // The element is empty when a host has neither attribute; the buffer is then reset
                // so that no text carries over to the next host.
                v.addElement(con_outp.toString());
                con_outp = new StringBuffer();
            }
        }

        setResult(v);
    }
}
