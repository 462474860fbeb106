/*
 * Wraps one directory search result as a file or directory entry, keeping its attributes, name,
 * modification time and a directory flag taken from the object class. Equality ignores the
 * modification time when this entry is a directory, ordering is by name length, and hashCode
 * always throws.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.schema.AttributeNames;

class Resource
{
    private javax.naming.directory.Attributes attributes;
    private String name;
    private String modtime;
    private boolean directory;

    public boolean equals(Object obj)
    {
        // Compares names, plus modification times only when this entry is not a directory; e.g.
        // two files named a.txt with different times are unequal.
        return (obj instanceof Resource) && ((Resource)obj).name.equals(name) && (directory || ((Resource)obj).modtime.equals(modtime));
    }

    public int hashCode()
    {
        // Because this throws, instances cannot serve as keys in hash-based collections.
        throw new UnsupportedOperationException();
    }

    public int compareTo(Object r2)
    {
        // Shorter names sort first: a name of length 4 against one of length 10 gives -1; equal
        // lengths give 0 whatever the text.
        int length1 = ((Resource)r2).name.length();
        int length2 = name.length();
        return length1 == length2 ? 0 : (length1 > length2 ? -1 : 1);
    }

    public boolean root()
    {
        return name.length() == 0 || name.equals("/");
    }

    public javax.naming.directory.Attributes getAttributes()
    {
        return attributes;
    }

    public String getName()
    {
        return name;
    }

    Resource(javax.naming.directory.SearchResult r) throws javax.naming.NamingException
    {
        attributes = r.getAttributes();
        javax.naming.directory.Attribute modifiedTime = attributes.get("fileModifiedTime");
        if (modifiedTime == null) throw new javax.naming.directory.InvalidAttributesException();

        javax.naming.directory.Attribute objectClass = attributes.get(AttributeNames.LCOBJECTCLASS);
        if (objectClass == null) throw new javax.naming.directory.InvalidAttributesException();

        // Set when the object class holds the value directory; modtime below is the string form of
        // the attribute's first value.
        directory = objectClass.contains("directory");
        name = r.getName();
        modtime = modifiedTime.get().toString();
    }

    public String toString()
    {
        return name;
    }
}
