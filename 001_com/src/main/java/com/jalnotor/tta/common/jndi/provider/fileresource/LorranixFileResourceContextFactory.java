/*
 * Creates Lorranix file resource contexts: a root context from an environment alone, a copy for an
 * empty name, or a child context for a directory. Everything else goes to the inherited factory.
 */
package com.jalnotor.tta.common.jndi.provider.fileresource;

import com.jalnotor.jndi.provider.fileresource.FileResourceContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class LorranixFileResourceContextFactory extends FileResourceContextFactory {

    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                    Hashtable environment)
    throws Exception {

        // A root context has no parent, no name and no file yet.
        if (obj == null && name == null && nameCtx == null && environment != null) {

            // Called with null args to create the root context
            return new LorranixFileResourceContext(environment,
                    null, // Context has no parent
                    null, // NNS is empty
                    null); // file is null for now
        }

        // The branch applies only when a File is resolved relative to a
        // LorranixFileResourceContext with a FlatName.
        if (obj != null && obj instanceof File && nameCtx != null &&
                nameCtx instanceof LorranixFileResourceContext &&
                name != null && name instanceof FlatName) {

            // An empty name refers to nameCtx itself, so a copy of it is returned.
            if (name.isEmpty()) {
                // ie. nameCtx.createSubcontext("") or nameCtx.lookup("")

                return new LorranixFileResourceContext((LorranixFileResourceContext)nameCtx);

            } else if (((File)obj).isDirectory()) {

                // A directory becomes a child context named by the first name component, with
                // nameCtx as parent.
                return new LorranixFileResourceContext(environment,
                        (LorranixFileResourceContext)nameCtx,
                        name.get(0), // index=0
                        (File)obj);
            }
        }

        // Non-directory files and all other argument combinations are left to
        // FileResourceContextFactory.
        return super.getObjectInstance(obj, name, nameCtx, environment);
    }
}
