/*
 * Remembers a context and the name bound in it, as either a string or a Name, so the binding can
 * be removed later. unbind uses the Name when one was given, and otherwise the string.
 */
package com.jalnotor.tta.common.jndi.provider.tfn;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

class BindingRecord {

    Context ctx;
    String stringName;
    Name name;

    public BindingRecord(Context ctx, String stringName) {
        this.ctx = ctx;
        this.stringName = stringName;
    }

    public BindingRecord(Context ctx, Name name) {
        this.ctx = ctx;
        this.name = name;
    }

    public void unbind() throws NamingException {
        if (name == null) {
            ctx.unbind(stringName);
        } else {
            ctx.unbind(name);
        }
    }
}
