/*
 * Resolves a context to its full name in its namespace, parsed by the context's own name parser
 * into a structured Name.
 */
package com.jalnotor.tta.common.jndi.provider.tfn;

import com.jalnotor.jndi.extensions.ContextNameResolver;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class SimpleCtxNameResolver implements ContextNameResolver {

    public final Name getResolvedName(Context ctx) throws NamingException {
        return ctx.getNameParser("").parse(ctx.getNameInNamespace());
    }
}
