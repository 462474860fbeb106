package com.sun.jndi.nis;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Turns an entry of a map into the attributes of its object.
 */
interface NISAttrGetter {
    /**
     * @param nisname the entry's key (null: take the name from the entry)
     * @param entry the entry's value
     * @param attrIDs the attributes wanted (null: all)
     */
    Attributes getAttributesFromEntry(String nisname, String entry, String[] attrIDs)
        throws NamingException;
}
