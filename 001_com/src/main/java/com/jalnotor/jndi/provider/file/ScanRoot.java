package com.jalnotor.jndi.provider.file;

import java.io.File;
import java.util.Enumeration;

import javax.naming.Name;
import javax.naming.event.NamingListener;

/**
 * This is a class to help manage the naming listeners being acted upon by the scanning
 * process
 */
class ScanRoot {
    NamingListener listener;
    FileContext source;
    String nameSpaceID;
    Name relName;
    File root;
    boolean fire_on_first_scan;

    ScanRoot(NamingListener listener, FileContext source, String nameSpaceID, Name relName, File root, boolean fire_on_first_scan) {
        this.listener = listener;
        this.source = source;
        this.nameSpaceID = nameSpaceID;
        this.relName = relName;
        this.root = root;
        this.fire_on_first_scan = fire_on_first_scan;
    }

    /**
     * Resolves the name below the root and lets the source decide on the
     * last component relative to its parent directory.
     */
    boolean accept(Name name) {
        File tmp = root;
        File dir = root;
        Enumeration en = name.getAll();
        while (en.hasMoreElements()) {
            dir = tmp;
            tmp = new File(dir, (String) en.nextElement());
        }
        return source.accept(dir,tmp.getName());
    }
}
