/*
 * Modify request holding an entry name and the ModificationItems to apply, either given directly
 * or built by pairing one operation code with each attribute of an Attributes set.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;

public class ModifyRequest extends Request
{
    private final String name;
    private final ModificationItem[] modItems;

    public ModifyRequest(String name, ModificationItem[] modItems,
                         LdapControl[] reqControls)
    {
        super(Request.Type.MODIFY, reqControls);
        this.name = name;
        this.modItems = modItems;
    }

    /**
     * The array is sized from attrs.size() and filled in enumeration order; for example, two
     * attributes with a replace code give two items that both carry that code.
     */
    public ModifyRequest(String name, int mod_op, Attributes attrs,
                         LdapControl[] reqControls)
        throws NamingException
    {
        super(Request.Type.MODIFY, reqControls);
        this.name = name;
        this.modItems = new ModificationItem[attrs.size()];

        NamingEnumeration<? extends Attribute> attrsEnum = attrs.getAll();
        int i = 0;
        while (attrsEnum.hasMore())
        {
            modItems[i++] =
                new ModificationItem(mod_op, attrsEnum.next());
        }
    }

    public ModificationItem[] getModificationItems()
    {
        return modItems;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Lists each item as ID:operation code with a trailing comma, for example "...
     * [cn:2,mail:2,]"; an empty array gives "[]".
     */
    public String toString()
    {
        StringBuilder bob = new StringBuilder(this.getClass().getName());
        bob.append(" [");
        for (ModificationItem i : modItems)
        {
            bob.append(i.getAttribute().getID());
            bob.append(":");
            bob.append(i.getModificationOp());
            bob.append(",");
        }
        bob.append("]");
        return bob.toString();
    }
}
