/*
 * User model that answers any name with a fixed attribute set: an objectClass attribute built from
 * the configured object classes, plus uid set to the name itself.
 */
package com.jalnotor.tta.server.login.webauth;

import com.jalnotor.tta.common.jndi.provider.customuser.CustomUserModel;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class WebAuthUserModel extends JServerComponentBean implements CustomUserModel {
    private static final long serialVersionUID = 4835740416313669073L;
    private String[] objectclasses = null;
    private Attribute oclass = null;

    public WebAuthUserModel() {
        objectclasses = new String[] {
            "top",
            "person",
        };
    }

    public void setObjectClasses(String[] oclasses) {
        objectclasses = oclasses;
        return;
    }

    public String[] getObjectClasses() {
        return objectclasses;
    }

    /**
     * oclass is built once under the lock and then shared by every result, so setObjectClasses
     * after the first lookup changes nothing. Example: lookup of jdoe with the defaults gives
     * objectClass top and person, and uid jdoe.
     */
    public Attributes lookup(String name) throws NamingException {
        synchronized (this) {
            if (oclass == null) {
                oclass = new BasicAttribute(AttributeNames.LCOBJECTCLASS);
                for (int i = 0; i < objectclasses.length; ++i) {
                    oclass.add(objectclasses[i]);
                }
            }
        }
        Attributes a = new BasicAttributes();
        a.put(oclass);
        a.put("uid", name);
        return a;
    }
}
