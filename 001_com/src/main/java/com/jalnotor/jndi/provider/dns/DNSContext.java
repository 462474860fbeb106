package com.jalnotor.jndi.provider.dns;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimpleCompoundContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompoundName;
import javax.naming.ConfigurationException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
  @class DNSContext
  DNSContext is the abstract base class for <i>dns</i> URL protocol
  contexts.
*/
public abstract class DNSContext extends SimpleCompoundContext
{
    public static final String IP_HOST_NUMBER = "ipHostNumber";
    public static final String DOMAIN_COMP    = "domaincomponent";

    private static final Map<String,String> sm_Keys     = new ConcurrentHashMap<String,String>();
    private static final Map<Name,String>   sm_FullNames = new HashMap();

    private final DNSRecord thisRecord;

    private static final Hashtable<String,DNSRecord> _dnsRecords = new Hashtable();

    private static final InetAddress localhost;
    static {
        InetAddress inaddr = null;

        try {

            inaddr = InetAddress.getLocalHost();
            getHost(inaddr.getHostName());

        } catch (InvalidNameException ee) {

            // Ignore

        } catch (UnknownHostException uhe) {

            // Ignore
        }

        localhost = inaddr;
    }


    private static String
    getKey(String name) {
        String key = sm_Keys.get(name);
        if (key == null) {
            key = name.toLowerCase();
            sm_Keys.put(name, key);
        }
        return key;
    }


    /**
      Lookup the DNSRecord for `name', these are cached in a hahstable, so that
      unnecessary calls to getAllByName are not repeatedly made.
    */
    protected DNSRecord
    getHost(Name name)
    throws NamingException,
           InvalidNameException,
           UnknownHostException {

        String fullName;
        synchronized (sm_FullNames) {
            fullName = sm_FullNames.get(name);
        }
        if (fullName == null) {
            fullName = getFullName(name).toString();
            synchronized (sm_FullNames) {
                sm_FullNames.put(name, fullName);
            }
        }
        return getHost(fullName);
    }


    protected static DNSRecord
    getHost(String baseName)
    throws InvalidNameException, UnknownHostException {

        synchronized (_dnsRecords) {
            //
            String key    = getKey(baseName);
            DNSRecord dnsRec = _dnsRecords.get(key);

            if (dnsRec == null) {

                DNSName name = new DNSName(key);
                //
                // InetAddress.getAllByName throws an UnknownHostException
                // when the host isn't found - this is okay, the exception
                // will be propogated back to the client
                //
                _dnsRecords.put(key, dnsRec = new DNSRecord(name, InetAddress.getAllByName(key)));

                // De-compose this hostname down to the first possible name
                //
                DNSRecord child = dnsRec;

                for (int i = name.size()-1; i >= 0; --i) {

                    Name        parentName  = name.getPrefix(i);
                    DNSRecord   parentRec   = new DNSRecord(parentName, null, child);
                    String      parentKey   = getKey(parentName.toString());
                    DNSRecord   found       = _dnsRecords.put(parentKey, parentRec);

                    if (found == null) {

                        child = parentRec;
                        continue;
                    }
                    //
                    // A record for the parent already existed: add the child to
                    // its children and put the existing record back in place of
                    // the freshly created one.
                    //
                    // Adding the child to its sibling list may result in a
                    // concurrent modification, so lock the parent record beforehand.
                    //
                    synchronized (found) {

                        found.getChildren().addElement(child);
                        _dnsRecords.put(parentKey, found);
                    }
                    break;
                }
            }
            return dnsRec;
        }
    }


    public
    DNSContext(Hashtable environment, DNSContext parent, String baseName, DNSRecord record)
    throws NamingException {
        super(environment, parent, baseName);

        if (record == null) {
            //
            try {

                String lookupName = (baseName == null || baseName.length() == 0) ?
                    getLocalName().toString() : baseName;
                thisRecord = getHost(lookupName);

            } catch (UnknownHostException uhe) {

                throw namingException(ConfigurationException.class, "Internal error.", null);
            }

        } else {

            thisRecord = record;
        }
    }

    public
    DNSContext(DNSContext that)
    throws NamingException {
        super(that);
        this.thisRecord = that.thisRecord;
    }

    protected NameParser
    getNameParser()
    throws NamingException {
        return new DNSNameParser();
    }

    public Name
    getEmptyName()
    throws NamingException {
        return new DNSName();
    }

    protected String
    getPropertyProtocolName() {
        return "dns";
    }


    public String
    getNameInNamespace()
    throws NamingException {
        return thisRecord.getFQName();
    }


    protected Object
    f_lookupLink(FlatName name, Continuation cont)
    throws NamingException {

        if (isEmpty(name)) {
            return copy();
        }

        try {

            return getObjectInstance(getHost(name), name);

        } catch (UnknownHostException uhx) {

            throw nameNotFound(name, cont);
        }
    }


    /**
      Returns bindings for all the known child records of this context.
    */
    protected NamingEnumeration
    f_listBindings(Continuation cont)
    throws NamingException
    {
        Vector     childBindings = new Vector();
        Vector     childNodes    = thisRecord.getChildren();

        if (childNodes.size() > 0) {
            //
            synchronized (thisRecord) {

                Enumeration records = childNodes.elements();
                // iterate through all the immediate children of this node.
                while (records.hasMoreElements()) {

                    DNSRecord child = (DNSRecord) records.nextElement();
                    String childName = child.getBaseName();

                    // The factory creates a DNSHostContext if this child has
                    // associated addresses, otherwise a DNSDomainContext.
                    //
                    Name flatName = new FlatName(childName);
                    childBindings.addElement(new Binding(childName, getObjectInstance(child, flatName)));
                }
            }
        }
        //
        // The bound objects are DNSHostContext/DNSDomainContext instances,
        // which carry their records and so need no further lookup with the
        // name service.
        //
        return new SimpleListEnumerator(childBindings);
    }


    /*
      Returns the attributes of the named host or domain; the addresses
      of a host are given as ipHostNumber values.
    */
    protected Attributes
    f_getAttributes(FlatName name, String[] attrIds, Continuation cont)
    throws NamingException {

        if (!(isEmpty(name))) {
            //
            DirContext dctx = (DirContext) f_lookupLink(name, cont);
            return dctx.getAttributes("", attrIds);
        }

        // There are two objectClasses for the two types of DNS nodes we
        // support, domains and hosts.
        String      primaryObjectClass = null;
        BasicAttributes   attrs              = new BasicAttributes();
        BasicAttribute    battr;
        InetAddress[]     addrs            = thisRecord.getInetAddresses();
        //
        // Check the DNSRecord to see if it has InetAddresses associated with
        // the host connected to this node.
        //
        if (addrs == null) {
            // There are no associated addresses, so this node is a domain.
            //
            primaryObjectClass = "domain";
            //
        } else {

            primaryObjectClass = "ipHost";
            //

            battr = new BasicAttribute(IP_HOST_NUMBER);

            for (int i = 0; i < addrs.length; ++i) {

                battr.add(addrs[i].getHostAddress());
            }
            attrs.put(battr);
        }

        attrs.put(simpleObjectclass(primaryObjectClass));
        attrs.put(new BasicAttribute(DOMAIN_COMP, getBaseName()));

        return stripAttributes(attrs, attrIds);
    }


    protected Object
    c_lookupLink(CompoundName name, Continuation cont)
    throws NamingException {
        populateHost(name);
        return super.c_lookupLink(name, cont);
    }


    protected Attributes
    c_getAttributes(CompoundName name, String[] attrIds, Continuation cont)
    throws NamingException {
        populateHost(name);
        return super.c_getAttributes(name, attrIds, cont);
    }


    protected NamingEnumeration
    c_listBindings(CompoundName name, Continuation cont)
    throws NamingException {
        populateHost(name);
        return super.c_listBindings(name, cont);
    }


    protected NamingEnumeration
    c_list(CompoundName name, Continuation cont)
    throws NamingException {
        populateHost(name);
        return super.c_list(name, cont);
    }


    protected void
    populateHost(Name name)
    throws NamingException {
        // Call getHost with the name of interest so that its records are cached.
        try {
            getHost(name);
        } catch (UnknownHostException e) {

            // This is okay, its just a look up, the following call to the superclass will find
            // the true object or throw a NameNotFoundException
        }
    }

}
