package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class FileArchiveSynchroniser extends SimpleFileSynchroniser {
    /** Attribute where data is to be found. */
    public static final String ARCHIVE_ATTRIBUTE = "fileArchiveContent";

    // We cache the ids here to speed up calls to getAttributes().
    static final String[] ARCHIVE_IDS = {
        MODTIME_ATTRIBUTE,
        AttributeNames.LCOBJECTCLASS,
        ARCHIVE_ATTRIBUTE
    };

    /**
     * Constructor.
     * @param sourceHost Hostname or IP address
     * @param targetHost LDAP URL, typically ldap://localhost:189
     * @param sourceName Local name DN
     * @param targetName Target DN.
     * @param attrprefix Attribute prefix.
     * @param env JNDI properties 
     */
    public FileArchiveSynchroniser(
        String sourceHost,
        String targetHost, 
        Name sourceName, 
        Name targetName, 
        String attrprefix, 
        Hashtable env)
      throws NamingException
    {
        super(sourceHost, targetHost, sourceName, targetName, attrprefix, env);
    }

    /**
     * Copy file. Override parent with archive attributes.
     */
    protected void copyFile(
        DirContext source, 
        DirContext target, 
        String fname, 
        boolean modtime)
      throws NamingException
    {
        // Only these three attributes are copied; any other attributes on the source entry are
        // dropped.
        Attributes attrs = source.getAttributes(fname, ARCHIVE_IDS);
        if (!modtime)
        {
            // With modtime false the target has no modification time from this copy.
            attrs.remove(MODTIME_ATTRIBUTE);
        }
        // Rebind replaces the whole target entry, bound to a null object with just these
        // attributes.
        target.rebind(fname, null, attrs);
    }

}
