/*
 * Writes a directory context and every context bound beneath it as LDIF records, depth first.
 * write prints the dn line and each attribute value of the context, ends the record with a blank
 * line, then recurses into each binding with a child LDIFWriter whose name extends this one by the
 * binding's first name component. Byte values are base64 encoded, and values of DN syntax are
 * rewritten as LDAP names.
 */
package com.jalnotor.jndi.tool;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.jndi.extensions.AttributeWithSyntax;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class LDIFWriter implements LDIFEntry {

    /**
     * One parser shared by every writer in the recursion; here it only makes empty LDAP names.
     */
    static LdapNameParser ldapParser = new LdapNameParser();

    DirContext ctx;

    Name name;

    public LDIFWriter(DirContext ctx, Name n) {
        this.ctx = ctx;
        this.name = n;
    }

    @Override
	public void invoke(DirContext ctx) throws NamingException {
        // A writer only exports, so applying it to a context is not supported.
        throw new OperationNotSupportedException();
    }

    @Override
    public void write(PrintWriter out) throws IOException, NamingException
    {
        Attributes as = ctx.getAttributes("");
        String name = this.name.toString();
        out.print("dn: ");
        out.println(name);
        for (NamingEnumeration ae = as.getAll(); ae.hasMore();)
        {
            Attribute a = (Attribute)ae.next();
            boolean dn = false;
            if (a instanceof AttributeWithSyntax)
            {
                // The same DN syntax OID that LDIFParser checks; only attributes that carry their
                // syntax can be detected.
                if ("1.3.6.1.4.1.1466.115.121.1.12".equals(((AttributeWithSyntax)a).getSyntaxOID()))
                {
                    dn = true;
                }
            }

            for (NamingEnumeration e = a.getAll(); e.hasMore();)
            {
                Object o = e.next();
                out.print(a.getID());
                if (o instanceof byte[])
                {
                    o = Base64.encode((byte[])o);
                    // Together with the ": " printed below, this gives the "type:: base64" form
                    // that LDIFParser decodes.
                    out.print(":");
                }
                else if (dn)
                {
                    // Parsed with the context's own parser, then copied component by component
                    // into an empty LDAP name.
                    Name n = ctx.getNameParser("").parse(o.toString());
                    Name l = ldapParser.parse("");
                    for (Enumeration parts = n.getAll(); parts.hasMoreElements();)
                    {
                        l.add((String)parts.nextElement());
                    }
                    o = l;
                }
                out.print(": ");
                out.println(o.toString());
            }
        }

        out.println();
        NamingEnumeration b = ctx.listBindings("");
        try
        {
            while (b.hasMore())
            {
                Binding bi = (Binding)b.next();
                // Every bound object must be a DirContext; anything else raises
                // ClassCastException.
                DirContext c = (DirContext)bi.getObject();
                try
                {
                    Name n = (Name)this.name.clone();
                    // Only the first component of the binding name is appended to this writer's
                    // name.
                    n.add(new CompositeName(bi.getName()).get(0));
                    new LDIFWriter(c, n).write(out);
                }
                finally
                {
                    // The child context is closed even if writing it fails; the enumeration is
                    // closed in the outer finally.
                    c.close();
                }
            }
        }
        finally
        {
            b.close();
        }
    }

}
