package com.jalnotor.tta.server.login.securid;

import com.jalnotor.tta.common.jndi.provider.customuser.CustomUserModel;
import com.jalnotor.tta.server.common.ServerBean;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * The model for a secureiduser object class.
 */
public class SecurIDUserModel extends ServerBean implements CustomUserModel {
    private static final long serialVersionUID = -282015165859795210L;

    /**
     * The uid attribute name can be replaced through setUIDAttibName.
     */
    String uidAttribName = "uid"; //$NON-NLS-1$
    String [] objectClasses = { "top", "secureiduser" }; //$NON-NLS-1$ //$NON-NLS-2$
    Attribute objectClass;

    public SecurIDUserModel() {
        // Builds objectClass from the default classes so lookup works without further setup.
        setObjectClasses(objectClasses);
    }

    /**
     * Returns the name of the uid attribute accepted by this user model.
     * @return
     *     String
     */
    public String getUIDAttribName() {
        return uidAttribName;
    }
    /**
     * Sets the name of the uid attribute accepted by this user model.
     * 
     * @param uidAttribName
     *     String
     */
    public void setUIDAttibName(String uidAttribName) {
        this.uidAttribName = uidAttribName;
    }

    public String[] getObjectClasses() {
        return objectClasses;
    }

    /**
     * Sets the list of object classes to use in the lookup method.
     * 
     * @param objectClasses
     */
    public void setObjectClasses(String[] objectClasses) {
        // The array is stored as passed, so a later change to it is not reflected in objectClass
        // until this method is called again.
        this.objectClasses = objectClasses;

        // create the attribute
        objectClass = new BasicAttribute("objectClass");
        for (int i=0; i<this.objectClasses.length; i++) {
            objectClass.add(this.objectClasses[i]);
        }
    }

    @Override
    public Attributes lookup(String uid) {
        // true makes attribute names case-insensitive.
        Attributes attrs = new BasicAttributes(true);
        // Every result shares the same objectClass attribute instance.
        attrs.put(objectClass);
        attrs.put(uidAttribName, uid);
        return attrs;
    }
}
