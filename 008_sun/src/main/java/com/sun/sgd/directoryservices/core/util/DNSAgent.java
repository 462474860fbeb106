package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Class for DNS helper methods as necessary for AD.
 * 
 */
public class DNSAgent {

    /**
     * The type for service records.
     */
    public static final String SERVICE_RECORD_TYPE = "SRV";

    /**
     * Key for the DNS prefix used to find global catalogs.
     */
    public static final String GC_PREFIX = "service.dns.GC_PREFIX";

    /**
     * Key for the DNS prefix used to find domain controllers.
     */
    public static final String LDAP_PREFIX = "service.dns.LDAP_PREFIX";
    /**
     * The DNS class to use.
     */
    public static final String QUERY_CLASS = "service.dns.QUERY_CLASS";

    /* The dns root context */
    private static DirContext dnsContext;

    /* The default controls for this class */
    protected DirectoryControls controls;

    /* Prefix strings */
    protected String gcPrefix;

    protected String ldapPrefix;

    protected String queryClass;

    /**
     * @param controls
     * @throws DirectoryServiceException
     */
    public DNSAgent(DirectoryControls controls) throws DirectoryServiceException {
        // The prefixes and query class are read once here, so later changes to the controls do not
        // affect this agent.
        this.controls = controls;
        this.gcPrefix = controls.getStringValue(GC_PREFIX, 0);
        this.ldapPrefix = controls.getStringValue(LDAP_PREFIX, 0);
        this.queryClass = controls.getStringValue(QUERY_CLASS, 0);
    }

    /**
     * Get a list of global catalog servers in the specified forest.
     * 
     * @param forestDNSName
     *            The name of an AD forest in DNS format.
     * @return The list of service records for the GCs in this forest.
     */
    public Attribute getGlobalCatalogs(String forestDNSName) throws DirectoryServiceException {
        // E.g. prefix "_gc._tcp" and forest "example.com" give "_gc._tcp.example.com".
        String prefix = this.gcPrefix + "." + forestDNSName;
        return getRecord(prefix, SERVICE_RECORD_TYPE);
    }

    /**
     * Get a list of domain controllers in the specified domain.
     * 
     * @param domainDNSName
     *            The name of an AD domain in DNS format.
     * @return The list of service records for the domain controllers in this
     *         domain
     */
    public Attribute getDomainControllers(String domainDNSName) throws DirectoryServiceException {
        String prefix = this.ldapPrefix + "." + domainDNSName;
        return getRecord(prefix, SERVICE_RECORD_TYPE);
    }

    /**
     * Get the specified global catalog servers for an AD site in a particular
     * forest.
     * 
     * @param adSiteName
     *            The name of the AD site to get global catalogs from.
     * @param forestDNSName
     *            the forest to look in for the site
     * @return The GCs in the particular site, returns null if there are no
     *         global catalogs
     * @throws DirectoryServiceException
     */
    public Attribute getSiteGlobalCatalogs(String adSiteName, String forestDNSName)
            throws DirectoryServiceException {
        // Unlike the two lookups above, the site lookups use fixed prefixes, not the configured
        // ones.
        String prefix = "_gc._tcp." + adSiteName + "._sites." + forestDNSName;
        return getRecord(prefix, SERVICE_RECORD_TYPE);
    }

    /**
     * Get the specified domain controllers for an AD site.
     * 
     * @param adSiteName
     *            The name of the AD site to get domain controllers from.
     * @param domainDNSName
     *            the domain to look in for the site
     * @return The DC's in the particular site, returns null if there are no
     *         domain controllers
     * @throws DirectoryServiceException
     */
    public Attribute getSiteDomainControllers(String adSiteName, String domainDNSName)
            throws DirectoryServiceException {
        String prefix = "_ldap._tcp." + adSiteName + "._sites.dc._msdcs." + domainDNSName;
        return getRecord(prefix, SERVICE_RECORD_TYPE);
    }

    /**
     * Get all of the DNS records that match the given name.
     * 
     * @param dnsName
     *            The name to lookup
     * @return All attributes for the given name
     * @throws DirectoryServiceException
     *             On DNS lookup failure
     */
    public Attributes getAllRecords(String dnsName) throws DirectoryServiceException {
        /* Lookup the DNS record */
        Logger.FINE.log(this, "DNS lookup for {0} with querytype=ANY", dnsName);

        Attributes records = null;
        try {
            records = getDnsContext().getAttributes(dnsName);
        } catch (NamingException ne) {
            NameNotFoundException nnfe = new NameNotFoundException(
                    "DNS lookup of " + dnsName + " ANY failed", ne, dnsName);
            // Every DNS failure is reported as not-found with response code 409, whatever the
            // underlying cause.
            nnfe.setDirectoryResponse(new DirectoryResponse(Codes.DNS_FAILED, this.controls));
            Logger.throwing(this, "No DNS results for {0} ANY : {1}", new Object[] { dnsName, nnfe });
            throw nnfe;
        }

        return records;
    }

    /**
     * Get the DNS record for a particular DNS name.
     * 
     * @param dnsName
     *            The name to lookup
     * @param recordType
     *            The record type to get
     * @return The requested record.
     * @throws DirectoryServiceException
     *             On DNS lookup failure
     */
    public Attribute getRecord(String dnsName, String recordType) throws DirectoryServiceException {
        /* Lookup the DNS record */
        Logger.FINE.log(this, "DNS lookup for {0} with querytype={1}", new Object[] { dnsName,
                recordType });

        Attribute record = null;
        try {
            // The attribute id passed to JNDI DNS is the class and type, e.g. "IN SRV"; the result
            // is then read by type alone.
            String filter = this.queryClass + " " + recordType;
            // If the name resolves but has no record of this type, get returns null rather than
            // throwing.
            record = getDnsContext().getAttributes(dnsName, new String[] { filter }).get(recordType);
        } catch (NamingException ne) {
            NameNotFoundException nnfe = new NameNotFoundException("DNS lookup of "
                    + dnsName + " " + recordType + " failed", ne, dnsName);
            nnfe.setDirectoryResponse(new DirectoryResponse(Codes.DNS_FAILED, this.controls));
            Logger.throwing(this, "No DNS results for {0} type={1} : {2}", new Object[] { dnsName,
                    recordType, nnfe });
            throw nnfe;
        }

        return record;
    }

    /* Get or create a context to use for dns lookups */
    protected synchronized static DirContext getDnsContext() throws DirectoryServiceException {
        if (DNSAgent.dnsContext == null) {
            try {
                Hashtable<String, Object> env = new Hashtable<String, Object>();
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
                DNSAgent.dnsContext = new InitialDirContext(env);
            } catch (NamingException ne) {
                Logger.throwing(DNSAgent.class, "Failed to get DNS context : {0}", new Object[] { ne});
                throw DirectoryServiceUtils.getAPIException(ne);
            }
        }
        return DNSAgent.dnsContext;
    }
}
