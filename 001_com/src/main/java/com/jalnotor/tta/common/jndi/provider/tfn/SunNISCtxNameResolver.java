/*
 * Maps a directory context to a composite name built from its NIS attributes, and falls back to
 * its plain namespace name when those attributes are missing.
 */
package com.jalnotor.tta.common.jndi.provider.tfn;

import com.jalnotor.jndi.extensions.ContextNameResolver;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class SunNISCtxNameResolver implements ContextNameResolver {

    final static String NISMAPNAME = "nisMapName";
    final static String NISMAPCLASS = "nisMap";
    final static String NISOBJCLASS = "nisObject";

    final static String SYSTEM = "system";

    final static String[] attrnames = { AttributeNames.LCOBJECTCLASS, NISMAPNAME };

    public Name getResolvedName(Context ctx) throws NamingException {

        Name cpn = null;

        if (!(ctx instanceof DirContext)) {
            throw new OperationNotSupportedException("ctx is not a DirContext");
        } else {
            DirContext dc = (DirContext) ctx;
            Attributes attrs = dc.getAttributes("", attrnames);

            Attribute objclass = attrs.get(AttributeNames.LCOBJECTCLASS);
            Attribute mapname = attrs.get(NISMAPNAME);

            // If either attribute is missing, the namespace name is returned as a composite name
            // parsed on slashes.
            if (objclass == null || mapname == null) {
                cpn = new CompositeName(ctx.getNameInNamespace());
                return cpn;
            }

            // Map name "hosts" gives system/hosts. For a nisObject whose namespace name is "h1",
            // the result is system/hosts/h1. add keeps the whole namespace name as one component
            // even if it contains slashes.
            cpn = new CompositeName(SYSTEM);
            // Only the first value of nisMapName is used.
            Object s = mapname.get();
            cpn.add((String) s);

            if (objclass.contains(NISOBJCLASS))
                cpn.add(ctx.getNameInNamespace());
            else if (objclass.contains(NISMAPCLASS))
                ;
            else
                throw new OperationNotSupportedException("Context is not a map nor an object: "
                        + objclass);

            return cpn;
        }
    }

}
