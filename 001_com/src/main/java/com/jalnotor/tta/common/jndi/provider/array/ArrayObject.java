/*
 * A node in the array tree, holding a name, directory attributes and an optional list of children.
 * The unnamed form is the root and carries only object class "top". The named form adds "host" and
 * fills ipHostNumber with every address the name resolves to. add creates the child list on first
 * use, so a null list marks a leaf.
 */
package com.jalnotor.tta.common.jndi.provider.array;

import com.jalnotor.tta.server.schema.AttributeNames;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

class ArrayObject {
    String name;
    Attributes attributes;
    /**
     * Null until the first add; ArrayContextFactory uses that to choose between slave and master
     * contexts.
     */
    List<ArrayObject> children;

    ArrayObject() {
        Attribute ocat = new BasicAttribute(AttributeNames.LCOBJECTCLASS);

        ocat.add("top");

        attributes = new BasicAttributes();

        attributes.put(ocat);
    }

    ArrayObject(String name) {
        this.name = name;

        Attribute ocat = new BasicAttribute(AttributeNames.LCOBJECTCLASS);

        ocat.add("top");
        ocat.add("host");

        attributes = new BasicAttributes();

        attributes.put(ocat);

        try {
            // Resolves the name when the node is created; an unresolvable name leaves the node
            // without ipHostNumber.
            InetAddress addrs[] = InetAddress.getAllByName(name);

            Attribute addr = new BasicAttribute("ipHostNumber");

            for (int n = 0; n < addrs.length; ++ n) {
                addr.add(addrs[n].getHostAddress());
            }

            attributes.put(addr);
        } catch (UnknownHostException ex) {
        }
    }

    void add(ArrayObject child) {
        if (children == null) {
            children = new ArrayList<ArrayObject>();
        }

        children.add(child);
    }
}
