package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * This class is used to create <code>RefFileContext</code> instances and to
 * load/deserialize objects from files bound within them.
 *
 */

public class RefFileContextFactory extends BaseContextFactory {

    /**
     * Called to generate an object (or more typically a <code>Context</code> instance)
     * to be returned as the result of a <code>lookup</code> operation
     *
     * @param objectRef details of the object (a <code>File</code> instance) to de-serialise
     * @param name the name relative to the context <code>ctx</code>
     * @param ctx the context this is applied to
     * @param environment the environment associated with this operation
     * @return the built object described by the <code>File</code> in
     *         objectRef (or null if it cannot construct it)
     * @exception Exception for de-serialisation problems, class loading etc.
     */
    @Override
    public Object getObjectInstance(Object objectRef, Name name, Context ctx,
    Hashtable environment) throws Exception {
        if (objectRef == null && (name == null) && (ctx == null) && (environment != null))
            return new RefFileContext(environment, null, null, null);
            // only an environment given: this creates the initial context
        else if (objectRef != null && (objectRef instanceof File) && (ctx != null) && (ctx instanceof RefFileContext) &&
            (name != null) && (name instanceof FlatName)) {
            if (name.isEmpty()) {    // i.e., its the current Context
                RefFileContext fctx = (RefFileContext) ctx;
                return new RefFileContext(fctx);
            } else if (((File)objectRef).isDirectory()) { // We're in a File directory
                RefFileContext fctx = (RefFileContext) ctx;

                return new RefFileContext(
                        environment,
                        fctx,
                        name.get(0),
                        (File)objectRef);
            } else {  // Its a simple file: deserialise it if it carries the
                      // serialised suffix, otherwise return the file itself

                File file = (File)objectRef;
                String nm = file.getName();

                if (nm.endsWith(RefFileContext.SERIALIZED_SUFFIX)) {
                    return loadObject((File)objectRef);
                } else

                return objectRef;
            }
        } else
            return null;
    }

    /**
     * Loads a serialised object from a file
     */
    Object loadObject(File file) throws IOException, ClassNotFoundException{
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            BufferedInputStream bos = new BufferedInputStream(fis);
            ObjectInputStream os = new ObjectInputStream(bos);
            return os.readObject();
        } finally {
            if (fis != null)
                fis.close();
        }
    }
}
