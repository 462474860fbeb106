/*
 * File resource context that, after the inherited attribute handling writes a file's attributes,
 * also makes that file publicly accessible through LorranixFile's native permission call.
 */
package com.jalnotor.tta.common.jndi.provider.fileresource;

import com.jalnotor.jndi.provider.fileresource.FileResourceContext;

import java.io.File;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class LorranixFileResourceContext extends FileResourceContext {

    protected LorranixFileResourceContext(Hashtable environment,
                                            LorranixFileResourceContext parentContext,
                                            String myNNS,
                                            File file)
    throws NamingException {
        super(environment, parentContext, myNNS, file);
    }

    public LorranixFileResourceContext(LorranixFileResourceContext other)
    throws NamingException {
        super(other);
    }

    protected boolean setFileAttributes(File file, Attributes attrs)
    throws java.io.IOException, javax.naming.NamingException {

        // The inherited update runs first, so its result is captured and then returned only after
        // the permissions have been applied.
        boolean result = super.setFileAttributes(file, attrs);

        // Apply public permissions to the file
        LorranixFile tf = new LorranixFile(file.getAbsolutePath());
        // Applied whatever result returned; it does nothing when the native library did not load.
        tf.setPublicFilePermissions();

        return result;
    }
}
