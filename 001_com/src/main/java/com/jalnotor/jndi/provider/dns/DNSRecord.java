package com.jalnotor.jndi.provider.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class DNSRecord
{
    private static final int DEFAULT_CHILD_SIZE = 2;

    Name              name;
    InetAddress[]     addresses;
    Vector            children = new Vector(DEFAULT_CHILD_SIZE);
    String            basename;
    String            fqName;
    Boolean           isNumeric;


    /**
      @see Name
    */
    public
    DNSRecord(Name name, InetAddress[] addrs) {
        this(name, addrs, null);
    }


    /**
      @see Name
    */
    public
    DNSRecord(Name name, InetAddress[] addrs, DNSRecord record) {
        //
        this.name      = name;
        this.addresses = addrs;
        this.children  = new Vector(2);

        if (record != null) {
            this.children.addElement(record);
        }
    }

    public Name
    getName() {
        return name;
    }

    public InetAddress[]
    getInetAddresses() {
        return addresses;
    }

    /**
      Return a vector of the children of this node that are DNSRecords.
    */
    public Vector
    getChildren() {
        return children;
    }

    public String
    getBaseName()
    throws NamingException
    {
        if (basename != null) {
            return basename;
        }

        if (name.size() > 0) {
            basename = name.get(name.size() - 1);
            return basename;
        }

        basename = "";
        return basename;
    }

    boolean
    isNumeric() {
        if (isNumeric != null) {
            return isNumeric.booleanValue();
        }

        String _name = name.toString();
        char   c;

        for (int i = 0; i < _name.length(); i++) {

            c = _name.charAt(i);
            if (! (c == '.' ||
                   Character.isDigit(c))) {
                isNumeric = Boolean.FALSE;
                return false;
            }
        }

        isNumeric = Boolean.TRUE;
        return true;
    }


    public String
    getFQName()
    throws NamingException
    {
        // If we've already worked it out, return the cached FQName.
        //
        if (fqName != null) {
            return fqName;
        }

        // If there's only one component, then return the Host that is associated with the
        // first InetAddress, return only that.  Also if the name has already been determined
        // to be "numeric", then attempt to find the "name"
        //
        if (name.size() == 1 || isNumeric()) {

            // If this node has children, and is therefore a domain then its
            // name is simply its name.
            //
            if (children.size() > 0) {

                fqName = name.toString().toLowerCase();

            } else {

                // Now perform completion heuristic :
                //
                for (int i = 0; i < addresses.length; ++i) {

                    try {
                        byte[] addr = addresses[i].getAddress();
                        StringBuilder sAddr = new StringBuilder();

                        int mod = addr[0] < 0 ? addr[0] + 256 : addr[0];
                        sAddr.append(mod);

                        for (int j = 1; j < addr.length; ++j) {
                            mod = addr[j] < 0 ? addr[j] + 256 : addr[j];
                            sAddr.append('.').append(mod);
                            //
                        }

                        fqName = InetAddress.getByName(sAddr.toString()).getHostName().toLowerCase();

                        // if the HostName matches the most recent addition to the
                        // already constructed shortName DNSRecord then simply return
                        // the shortName for the hostname, otherwise return the
                        // resolved host name.
                        //
                        if (fqName.equals(name.get(name.size() - 1))) {
                            fqName = name.toString().toLowerCase();
                            return fqName;
                        }

                        return fqName;

                    } catch (UnknownHostException uhe) {
                        //
                        // Ignore unknown hosts for the host completion heuristic
                        // and try the next address.
                        //
                    }
                }

                // None of the addresses resolved, so fall back to the name
                // itself if it has more than one component.
                //
                if (name.size() > 1) {

                    fqName = name.toString().toLowerCase();
                    return fqName;
                }

                throw
                    new OperationNotSupportedException("DNS lookup failed.");
            }

            return fqName;
            //
        }

        // Otherwise, make the assumption that the FQName is already complete by the
        // hosts file or the dns service.
        fqName = name.toString().toLowerCase();
        return fqName;
    }

}
