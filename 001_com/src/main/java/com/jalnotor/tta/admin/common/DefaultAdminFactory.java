package com.jalnotor.tta.admin.common;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class DefaultAdminFactory extends BaseAdminFactory
{

    /** Constructor to initialize the factory.
     */
    public DefaultAdminFactory()
    {
    }

    /** Create an Admin Dir Object. Does not put any commands associated with
     * the object.
     * @param name the name of the object that the admin object represents
     * @param context the Context associated with the admin object
     * @param attrs the attributes of the object in the context
     * @return the admin directory object, reused if one is already held for the name.
     */
    public IAdminDirObject makeAdminDirObject(Name name, DirContext context, Attributes attrs)
        throws NamingException
    {
        // One admin object is kept per name; a later call with the same name returns the held
        // object and ignores the context and attributes passed in.
        IAdminDirObject dirObject = getAdminDirObject(name);
        if (dirObject == null)
        {
            dirObject = new AdminDirObject(name,context,attrs,null);
            putAdminDirObject(name,dirObject);
        }
        return dirObject;
    }

} // end DefaultAdminFactory
