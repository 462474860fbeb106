package com.jalnotor.jndi.provider.fileresource;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * This class is used instantiate a <code>FileResourceContext</code> instance on
 * behalf of the <code>provider</code> package community.
 *
 */

public class FileResourceContextFactory extends BaseContextFactory {

    /**
     * Called to generate an object (or more typically a Context instance)
     * to be returned as the result of a lookup operation
     *
     * <hr>
     * <p>Directories become <code>FileResourceContext</code> instances, plain files
     * become <code>FileResource</code> instances, and <code>FileResource</code>
     * objects are returned as they are.
     *
     * @param objectRef A <code>File</code> or <code>FileResource</code> instance (or null)
     * @param name the name relative to the context <code>ctx</code>
     * @param ctx the context this is applied to
     * @param environment the environment associated with this operation
     * @return the object instance represented by <code>objectRef</code>, or null
     * @exception Exception for de-serialisation problems, class loading etc.
     */
    @Override
    public Object getObjectInstance(Object objectRef, Name name, Context ctx,
    Hashtable environment) throws Exception {
        if (objectRef == null && (name == null) && (ctx == null) && (environment != null))
            return new FileResourceContext(environment, null, null, null);
        else
        if (objectRef != null && (objectRef instanceof File) && (ctx != null) && (ctx instanceof FileResourceContext) &&
            (name != null) && (name instanceof FlatName)) {
            if (name.isEmpty()) {    // i.e., its the current Context
                FileResourceContext fctx = (FileResourceContext) ctx;
                return new FileResourceContext(fctx);
            } else if (((File)objectRef).isDirectory()) { // We're in a File directory
                FileResourceContext fctx = (FileResourceContext) ctx;

                return new FileResourceContext(
                        environment,
                        fctx,
                        name.get(0),
                        (File)objectRef);
            } else {  // Its a simple file, wrap it as a resource
                return new FileResource((File)objectRef);
            }
        } else
        if (objectRef != null && (objectRef instanceof FileResource) && (ctx != null) && (ctx instanceof FileResourceContext) &&
            (name != null) && (name instanceof FlatName)) {
                return objectRef;
        } else
            return null;
    }
}
