package com.jalnotor.tta.admin.common;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public interface IAdminDirObject extends IAdminObject
{
    /** Key under which the JNDI type is held in an attribute string */
    public static final String JNDI_TYPE = "jndiType";

    /** Ascertain if the object is of the required type
     * @param key the type which is tested against
     * @return true if the object is of the type specified.
     */
    public boolean isType(String key) throws NamingException;

    /** Get the DirContext associated with this object
     * @return the DirContext of the object this admin object represents
     */
    public DirContext getDirContext() throws NamingException;

    /** Get the most derived (structural) type associated with this object
     * @return most derived type associated with the object
     */
    public String getMostDerivedStructuralType();

    /** Returns attribute of object
     @param name the attribute to get
     @return the attribute value
     @exception NamingException
     */
    public Attribute getAttribute(String name)
        throws NamingException;

    /**
     * Returns the attributes associated with the object
     @return the attributes associated with the object
     @exception NamingException
     */
    public Attributes getAttributes()
        throws NamingException;

    /** Returns the name of the equivalent object in the directory server
     * @return equivalent name of the object in the directory server
     */
    public Name getDirName();

}
