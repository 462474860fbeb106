/*
 * Supplies server array membership from two text files under the install directory, read once in
 * the constructor into the masters and slaves arrays, with each line becoming one name. The peer
 * host from the bootstrap values is kept as peerName. getMasters and getSlaves return copies with
 * that name removed, getArrayMembers joins both lists, and getServerRole turns list membership
 * into bit flags. refreshArray always throws OperationNotSupportedException, so the lists stay as
 * read at construction.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Disk-based array authority.  Reads the files "primary" and "secondaries" under
 * var/info in the install directory.  "primary" lists the primary (master) server
 * names and "secondaries" lists the secondary (slave) server names, one per line.
 *
 */
public class DiskBasedArrayAuthority implements IArrayAuthority {

    String[] masters;
    String[] slaves;

    String peerName;

    /**
     * Package-private; an IOException from either file propagates and no instance is made.
     */
    DiskBasedArrayAuthority() throws IOException {
        masters = readFromFile("var/info/primary");
        slaves = readFromFile("var/info/secondaries");
        peerName = BootstrapValues.instance().getPeerHost();
    }

    private String[] readFromFile(String fileName) throws IOException {
        File file = new File(BootstrapValues.instance().getInstallDir(), fileName);


        BufferedReader br = new BufferedReader(new FileReader(file));
        String line;
        // Every line is kept as read, including blank ones, and an empty file yields an empty
        // array.
        Vector vector = new Vector();

        do {
            line = br.readLine();
            if ( line != null ) {
                vector.addElement(line);
            }
        } while ( line != null );

        br.close();

        // convert the vector to an array
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Removes only the first entry equal to peerName, matched exactly. For example, the list {a,
     * self, b} is copied as {a} then {b}, giving {a, b}. When the name is absent a full copy is
     * returned, so callers never receive the field arrays themselves.
     */
    private String[] getListExcludingSelf(String[] list) {
        for ( int i = 0 ; i < list.length ; i++ ) {
            if ( list[i].equals(peerName) ) {
                // found self in list, rebuild without it
                if ( list.length == 1 ) {
                    // list contains only me, so return empty list
                    return new String[0];
                }
                String[] newList = new String[list.length - 1];
                System.arraycopy(list, 0, newList, 0, i);
                System.arraycopy(list, i + 1, newList, i, list.length - i - 1);
                return newList;
            }
        }

        // create a copy of list and return copy
        String[] newList = new String[list.length];
        System.arraycopy(list, 0, newList, 0, list.length);
        return newList;
    }

    public String[] getArrayMembers() {
        // Masters come first, followed by slaves, with peerName kept and any name in both lists
        // appearing twice.
        String[] arrayMembers = new String[masters.length + slaves.length];
        System.arraycopy(masters, 0, arrayMembers, 0, masters.length);
        System.arraycopy(slaves, 0, arrayMembers, masters.length, slaves.length);
        return arrayMembers;
    }

    public String[] getMasters() {
        return getListExcludingSelf(masters);
    }

    public String getPeerName() {
        return peerName;
    }

    /**
     * Matching ignores case. A masters match sets bits 2 and 1 (value 3) and a slaves match sets
     * bit 2, so a name in both lists still gives 3, and a name in neither throws
     * NameNotFoundException.
     */
    public int getServerRole( String serverName ) throws NamingException {
        // OR masters and slaves
        int role = 0;

        for ( int j = 0 ; j < masters.length ; j++ ) {           
            if ( masters[j].equalsIgnoreCase(serverName) ) {
                role = role | 2 | 1;
            }
        }
        for ( int j = 0 ; j < slaves.length ; j++ ) {
            if ( slaves[j].equalsIgnoreCase(serverName) ) {
                role = role | 2;
            }
        }
        if ( role == 0 ) {
            throw new NameNotFoundException();
        }
        return role;
    }

    public String[] getSlaves() {
        return getListExcludingSelf(slaves);
    }

    public void refreshArray() throws NamingException {
        throw new OperationNotSupportedException();
    }

}
