/*
 * Returns the supplied profile entry unchanged as its password-equivalent principal, and keeps a
 * list of required attributes that starts as the single object class attribute. When the bean is
 * initialised and compareVersions reports its version as below 3.30.405, an empty list is reset to
 * that default. Configuration can change the list through the setter at any other time.
 */
package com.jalnotor.tta.server.login.ens;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class SimplePasswordEquivalentAuthority extends ServerBean implements IPasswordEquivalentAuthority {

    private static final long serialVersionUID = -5307391021541043892L; // update whenever the serialising attributes change

    /**
     * The getter hands out this same array and the setter stores the caller's array as given, so
     * anyone holding either reference shares it with the bean.
     */
    String[] requiredAttributes = new String[] { AttributeNames.LCOBJECTCLASS };

    /**
     * Returns the name of the ENS entry for the supplied profile, which is the
     * profile entry itself.
     */
    public String getPrincipal(DirContext serverContext, String profileEntry, String profileData,
                               Attributes profileAttributes, IConnectionInformation connInfo) {
        return profileEntry;
    }

    public java.lang.String toString() {
        return getClass().getName();
    }

    public java.lang.String[] getRequiredAttributes() {
        return requiredAttributes;
    }

    public void setRequiredAttributes(java.lang.String[] newRequiredAttributes) {
        requiredAttributes = newRequiredAttributes;
    }

    @Override
    public void initialiseBean(Reference r, Name serviceLocation, Context ctx)
        throws NamingException {
        // older beans without required attributes get the object class attribute
        String version = getVersion();
        // The list is only touched when compareVersions gives a negative result against 3.30.405;
        // for any other version an empty list stays empty.
        if (compareVersions(version, "3.30.405") < 0) {
            // The length is read directly, so the list must not be null at this point; a non-empty
            // configured list is left as it is.
            if (getRequiredAttributes().length == 0) {
                String[] a = new String[] { AttributeNames.LCOBJECTCLASS };
                setRequiredAttributes(a);
            }
        }
    }
}
