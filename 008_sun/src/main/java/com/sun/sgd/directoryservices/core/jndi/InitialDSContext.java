package com.sun.sgd.directoryservices.core.jndi;

import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

/**
 * The starting context of the directory services, in the manner of an InitialDirContext:
 * it stands for all the configured directory services at once and offers the LDAP
 * operations on string names, each returning the DirectoryResponse of the services.
 */
public abstract class InitialDSContext extends InitialDirContext {

    protected InitialDSContext() throws NamingException {
        super();
    }

    public abstract DirectoryResponse disconnect() throws NamingException;

    public abstract String[] getBaseDNs();

    public abstract DirectoryResponse lookup(String name, String[] attrs) throws NamingException;

    public abstract DirectorySearchResults search(String baseDN, int scope, String filter, String[] attrs) throws NamingException;

    public abstract DirectoryResponse modify(String name, int mod_op, Attributes attrs) throws NamingException;

    public abstract DirectoryResponse modify(String name, ModificationItem[] mods) throws NamingException;

    public abstract DirectoryResponse add(String name, Attributes attrs) throws NamingException;

    public abstract DirectoryResponse delete(String name) throws NamingException;
}
