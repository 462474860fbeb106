package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.common.Lockable;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * A <code>FileSynchroniser</code> synchronises resources and files from
 * the local JX store to remote replicants. This class performs the low-level
 * functionality of actually replicating, but does not handle encryption,
 * which must be taken care of by subclasses.
 */
public abstract class FileSynchroniser extends Synchroniser
{

    /** Attribute containing the file modification time, in JX format. */
    public static final String MODTIME_ATTRIBUTE = "fileModifiedTime";

    /** Attribute containing the file content, if applicable. */
    public static final String CONTENT_ATTRIBUTE = "fileContent";

    /** Attribute containing the file size, if applicable. */
    public static final String SIZE_ATTRIBUTE = "fileSize";

    // We cache the ids here to speed up calls to getAttributes().
    static final String[] CONTENT_IDS = {
        MODTIME_ATTRIBUTE,
        AttributeNames.LCOBJECTCLASS,
        CONTENT_ATTRIBUTE
    };

    // Private instance fields
    private String sourceHost;
    private String targetHost;
    private Hashtable env;

    /**
     * Constructs a synchroniser with a source and a target URL.
     * The actual directory contexts are only opened during
     * synchronisation.
     *
     * @param src Source host.
     * @param trg The URL for the target replicant directory.
     * @param env JNDI properties 
     */
    public FileSynchroniser(String src, String trg, Hashtable env) 
    {
        // The table is kept by reference, so later changes by the caller reach every new context.
        this.env = env;
        sourceHost = src;
        targetHost = trg;
    }

    /**
     * Returns the host and service name of the source host.
     *
     * @return  The source host and service name.
     */
    public String getSourceHost() 
    {
        return sourceHost;
    }


    /**
     * Returns the host and service name of the target host.
     *
     * @return  The target host and service name.
     */
    public String getTargetHost()
    {
        return targetHost;
    }


    /**
     * Gets the intital dircontext for host.
     * @return Initial dir context created from properties environment.
     * @throws NamingException on error.
     */
    public DirContext getIntialDirContext() 
      throws NamingException
    {
        // A new context is built on each call; the caller owns it and must close it.
        return new InitialDirContext(env);
    }


    /**
     * Get link on lock object.
     * @return Interface to lockable object in actual synchroniser.
     * @throws NamingException on error to find lockable.
     */
    public Lockable getLockable()
      throws NamingException
    {
        // Default is no lock object.
        return null;
    }

    /**
     * Copy file. Override in subclass for other attribute ids.
     */
    protected void copyFile(
        DirContext source, 
        DirContext target, 
        String fname, 
        boolean modtime)
      throws NamingException
    {
        // Only the time, objectclass and content attributes are copied.
        Attributes attrs = source.getAttributes(fname, CONTENT_IDS);
        if (!modtime)
        {
            attrs.remove(MODTIME_ATTRIBUTE);
        }
        // Rebind replaces any existing target entry with a null object and these attributes.
        target.rebind(fname, null, attrs);
    }

}
