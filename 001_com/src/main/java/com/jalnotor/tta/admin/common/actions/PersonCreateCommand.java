package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.ObjectResourceBundle;

import java.util.MissingResourceException;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;

public class PersonCreateCommand extends CreateCommand {
    public void execute() throws Exception {
        makeAttributes();
        removeEmptyAtts();
        attributes.put(setObjectClassAttribute(scottaobjecttype));
        setDefaults();
        setPrefix(scottaobjecttype);
        
        // When the display name is set to be the same as the template name,
        // the display name (the leaf name component) will contain both the sn and the rdn. Removes sn.
        String sn = "";
        Attribute attSn = attributes.get("sn");
        if(attSn!= null){
            NamingEnumeration ne = attSn.getAll();
            if(ne.hasMore()){
                sn = (String)ne.next();
            }
        }
        ObjectResourceBundle orb = null;
        if(scottaobjecttype!=null)
            orb = CCToolkit.getCCResource().getTTAObjectBundle(scottaobjecttype);
        try{
            // to compare with the displayed string as displayed in ResourceBundle file.
            if(orb != null){
                if(sn.equals(orb.getString("sn"))){
                    // split the rdn at the first space and store the rest as the sn.
                    String rdn = dn.get(dn.size()-1);
                    int sIndex = rdn.indexOf(' ');
                    if(sIndex>0){
                        attSn.set(0,rdn.substring(sIndex+1,rdn.length()));
                    }
                }
            }
        }catch(MissingResourceException mre){
        }
        ctx.createSubcontext(dn, attributes);
    }
}
