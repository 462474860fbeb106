/*
 * Turns what a PropertyFileContext finds on disk into what its lookups return. An environment
 * alone gives a new root context. A directory gives a child context named by the first name
 * component, and a NAME.properties file gives a PropertyFile through the propertyFile hook. Any
 * other file is returned as the File itself.
 */
package com.jalnotor.jndi.provider.properties;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Creates PropertyFileContexts: the initial context from an environment alone, a context for
 * each directory and a PropertyFile for each NAME.properties file bound in one.
 */
public class PropertyFileContextFactory extends BaseContextFactory {

    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception {
        if (obj == null && name == null && ctx == null && env != null) {
            return new PropertyFileContext(env, null, null, null);
        }
        // Only a File reached from a property file context under a flat name is handled here; for
        // anything else null says this factory does not handle it.
        if (!(obj instanceof File) || !(ctx instanceof PropertyFileContext) || !(name instanceof FlatName)) {
            return null;
        }
        PropertyFileContext parent = (PropertyFileContext) ctx;
        File file = (File) obj;
        if (name.isEmpty()) {
            // The empty name stands for the parent itself, so a copy of it is returned.
            return parent.copy();
        }
        if (file.isDirectory()) {
            return new PropertyFileContext(env, parent, name.get(0), file);
        }
        if (file.getName().endsWith(PropertyFileContext.SUFFIX)) {
            return propertyFile(parent, env, file, name.get(0));
        }
        return file;
    }

    /** Reads the property file. */
    protected PropertyFile propertyFile(PropertyFileContext parent, Hashtable env, File file, String name)
            throws Exception {
        // Subclasses override this hook to hand out a file read earlier instead of reading it
        // again.
        return parent.newPropertyFile(env, file, name);
    }
}
