/*
 * Collects one attribute from each level of a directory name, starting at the full name and
 * walking up its prefixes to the stop context. The stop prefix is looked up once, so later queries
 * use names relative to it.
 */
package com.jalnotor.jndi.toolkit.utils;

import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class AccumulateAttributes
{
    public static Vector getAttributeList(Name fqName, Name stopVal, String id,
            DirContext ctx)
        throws NamingException
    {
        if (!fqName.startsWith(stopVal))
            throw new IllegalArgumentException("fqName doesn't start with stopVal");
        if (!stopVal.isEmpty())
        {
            ctx = (DirContext)ctx.lookup(stopVal);
            fqName = fqName.getSuffix(stopVal.size());
        }
        // Prefixes of lengths size down to 0 are all queried, hence size+1; the empty prefix names
        // the stop context itself.
        Vector v = new Vector(fqName.size() + 1);
        // walk from the deepest name up to the stop context
        for (int i = fqName.size(); i >= 0; i--)
        {
            // For fqName o/c/u with stopVal o, this queries c/u, then c, then the stop context, so
            // results are ordered deepest first.
            Attributes as = ctx.getAttributes(fqName.getPrefix(i), new String[] {id});
            Attribute a = as.get(id);
            if (a != null)
                v.addElement(a);
        }
        return v;
    }
}
