package com.jalnotor.jndi.provider.properties;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * A PropertyFileContextFactory that keeps each property file it has read in a table and hands the
 * same object out again until the file changes on disk.
 */
public class RefPropertyFileContextFactory extends PropertyFileContextFactory {

    private static final HashMap<File, PropertyFile> files = new HashMap<File, PropertyFile>();

    /** The table of property files read so far, by file. */
    protected HashMap<File, PropertyFile> getFileTable() {
        return files;
    }

    protected PropertyFile propertyFile(PropertyFileContext parent, Hashtable env, File file, String name)
            throws Exception {
        HashMap<File, PropertyFile> table = getFileTable();
        synchronized (table) {
            PropertyFile known = table.get(file);
            if (known == null || known.modified()) {
                known = super.propertyFile(parent, env, file, name);
                table.put(file, known);
            }
            return known;
        }
    }
}
