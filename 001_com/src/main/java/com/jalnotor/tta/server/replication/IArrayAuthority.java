/*
 * Declares lookups of array members, masters, slaves and the peer name as strings, and a server's
 * role as an int; every method may throw NamingException.
 */
package com.jalnotor.tta.server.replication;

import javax.naming.NamingException;

public interface IArrayAuthority {

    static final int MASTER_ROLE = 1;

    static final int SLAVE_ROLE = 2;

    public String[] getSlaves() throws NamingException;

    public String[] getMasters() throws NamingException;

    public String getPeerName() throws NamingException;

    public String[] getArrayMembers() throws NamingException;

    public void refreshArray() throws NamingException;

    public int getServerRole(String serverName) throws NamingException;

}
