package com.sun.sgd.directoryservices.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.MissingControlException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;

/** Directory service utility class
 */
public class DirectoryServiceUtils {

    public static final String CONTEXT_FACTORY = "service.CONTEXT_FACTORY";
    /**
     * The lazy prefix and the anchored group capture the trailing run of dc= components, e.g.
     * "cn=a,dc=ex,dc=com" gives "dc=ex,dc=com".
     */
    public static final Pattern DCS_FROM_DN = Pattern.compile("^.*?((?:dc=.*?,)*(?:dc=.*?))$", Pattern.CASE_INSENSITIVE);

    /** Rectify a Throwable into a DirectoryServiceException that is acceptable
     * for the DirectoryService API
     * @param t Throwable
     * @return DirectoryServiceException
     */
    public static DirectoryServiceException getAPIException(Throwable t) {
        // A DirectoryServiceException is returned unchanged so it is never wrapped twice.
        if (t instanceof DirectoryServiceException)
            return (DirectoryServiceException) t;
        DirectoryServiceException fromMap = fromExceptionMap(t);
        if (fromMap != null)
            return fromMap;
        return new DirectoryServiceException(t.getMessage(), t);
    }

    /**
     * The order is the response's own exception, then the single failure, then each failed
     * response; the first exception found wins, else a generic exception is built from the
     * message.
     */
    public static DirectoryServiceException getAPIException(DirectoryResponse response) {
        Throwable thrown = (Throwable) response.getResultData("response.EXCEPTION");
        if (thrown != null)
            return getAPIException(thrown);
        if (response.hasFailure()) {
            DirectoryResponse failure = response.getFailure();
            if (failure != null) {
                thrown = (Throwable) failure.getResultData("response.EXCEPTION");
                if (thrown != null)
                    return getAPIException(thrown);
            } else {
                for (DirectoryResponse r : response.getFailedResponses()) {
                    thrown = (Throwable) r.getResultData("response.EXCEPTION");
                    if (thrown != null)
                        return getAPIException(thrown);
                }
            }
        }
        return new DirectoryServiceException(response.getMessage(), response);
    }

    /**
     * Returns null when the throwable has no mapped API type, so callers fall back to a generic
     * wrapper.
     */
    public static DirectoryServiceException fromExceptionMap(Throwable t) {
        if (t instanceof javax.naming.NameNotFoundException)
            return new com.sun.directoryservices.service.NameNotFoundException((javax.naming.NameNotFoundException) t);
        return null;
    }

    /** Are the two directory names equal
     * @param name1 String DN of object
     * @param name2 String DN of object
     * @return boolean
     */
    public static boolean namesAreEqual(String name1, String name2) {
        // LdapName equality ignores case and spacing, so "CN=a, DC=x" equals "cn=a,dc=x"; an
        // unparsable name gives false.
        try {
            return new LdapName(name1).equals(new LdapName(name2));
        } catch (NamingException ne) {
            Logger.throwing(DirectoryServiceUtils.class, "Failed check if names \"{0}\" and \"{1}\" are equal : {2}",
                    new Object[]{name1, name2, ne});
            return false;
        }
    }

    public static Name getNameFromString(String name) throws NamingException {
        return new LdapName(name);
    }

    public static Properties getNamingSyntax(DirectoryControls controls) throws NamingException {
        // A missing naming syntax is loaded from defaults and stored in the controls, so later
        // calls reuse it.
        if (!controls.contains("service.NAMING_SYNTAX")) {
            controls.add("service.NAMING_SYNTAX", ResourceManager.loadDefaultNamingSyntax());
        }
        Attribute namingSyntaxAtt = controls.get("service.NAMING_SYNTAX");
        if (namingSyntaxAtt == null)
            throw new MissingControlException("Missing naming syntax",
                    "service.NAMING_SYNTAX");
        return (Properties) namingSyntaxAtt.get();
    }

    /** Does the name contain the specified baseDN
     * @param name DN of object
     * @param baseDN baseDN to look for
     * @return boolean
     */
    public static boolean containsBaseDN(String name, String baseDN) {
        try {
            // LdapName indexes from the rightmost RDN, so startsWith checks that the base forms
            // the tail of the name, e.g. "dc=com" starts "cn=a,dc=com".
            return new LdapName(name).startsWith(new LdapName(baseDN));
        } catch (NamingException ne) {
            Logger.throwing(DirectoryServiceUtils.class, "Failed checking baseDN {0} of {1} : {2} ",
                    new Object[]{baseDN, name, ne});
            return false;
        }
    }

    /** Does the name contain the specified baseDN
     * @param name DN of object
     * @param baseDN baseDN as LdapName, null if a base DN doesn't apply
     * @return boolean
     */
    public static boolean containsBaseDN(String name, LdapName baseDN) {
        name = name.trim();
        // A null base matches only an empty name; the name is trimmed first, so a blank name also
        // matches.
        if (baseDN == null) { // no base dn means name should contain nothing
            return name.length() == 0;
        }
        try {
            return new LdapName(name).startsWith(baseDN);
        } catch (NamingException ne) {
            Logger.throwing(DirectoryServiceUtils.class, "Failed checking baseDN {0} of {1} : {2} ",
                    new Object[]{baseDN, name, ne});
            return false;
        }

    }

    /** Get the relative name of the ldap name to the baseDN
     *
     * @param dn String ldap name
     * @param baseDN String ldap baseDN
     * @return String the relative name to the baseDN
     */
    public static String getRelativeName(String dn, String baseDN) {
        try {
            LdapName dnName = new LdapName(dn);
            LdapName baseName = new LdapName(baseDN);

            if (!dnName.startsWith(baseName))
                return dn;

            // Removes the base RDNs and keeps the rest, e.g. "cn=a,dc=x,dc=com" relative to
            // "dc=x,dc=com" gives "cn=a"; a name outside the base or an unparsable one comes back
            // unchanged.
            return dnName.getSuffix(baseName.size()).toString();
        } catch (NamingException ne) {
            Logger.throwing(DirectoryServiceUtils.class, "Failed to get relative name of {0} to {1} : {2}",
                    new Object[]{dn, baseDN, ne});
            return dn;
        }
    }

    /** Get the relative name of the ldap name to the baseDN
     *
     * @param dn String ldap name
     * @param baseDN LdapName ldap baseDN
     * @return String the relative name to the baseDN
     */
    public static String getRelativeName(String dn, LdapName baseDN) {
        try {
            LdapName dnName = new LdapName(dn);

            // A null base leaves the DN unchanged.
            if (baseDN == null || !dnName.startsWith(baseDN))
                return dn;

            return dnName.getSuffix(baseDN.size()).toString();
        } catch (NamingException ne) {
            Logger.throwing(DirectoryServiceUtils.class, "Failed to get relative name of {0} to {1} : {2}",
                    new Object[]{dn, baseDN, ne});
            return dn;
        }
    }

    /** Create a dn from the given domain name
     * @param domain String domain name
     * @return String dn of domain name
     */
    public static String domainNameToDN(String domain) {

        // Each dot-separated label becomes one dc component, e.g. "ex.com" gives "dc=ex,dc=com".
        StringBuilder dn = new StringBuilder();

        String[] components = domain.split("\\.");
        for (int i = 0; i < components.length; i++) {

            dn.append("dc=");
            dn.append(components[i]);

            if (i + 1 < components.length)
                dn.append(",");
        }

        return dn.toString();
    }

    public static String domainDNfromObjDN(String objectDN) {
        if (objectDN == null)
            return null;

        Matcher matcher = DCS_FROM_DN.matcher(objectDN);
        if (matcher.matches())
            return matcher.group(1);
        return null;
    }

    /**
     * Get the domain name for the given object DN.
     * @param objectDN String dn of object
     * @return String domain name
     * @throws NamingException on naming error
     */
    public static String domainNameFromObjectDN(String objectDN) throws NamingException {

        if (objectDN == null)
            return null;
        String domainDN = domainDNfromObjDN(objectDN);
        if (domainDN == null)
            return null;

        LdapName domainName = new LdapName(domainDN);
        StringBuilder domain = new StringBuilder();

        // LdapName index 0 is the rightmost RDN, so walking down from the top index reads the
        // labels left to right, e.g. "dc=ex,dc=com" gives "ex.com".
        for (int i = domainName.size() - 1; i >= 0; i--) {
            String[] bits = domainName.get(i).split("=");
            domain.append(bits[1].trim());

            if (i > 0) {
                domain.append(".");
            }
        }

        return domain.toString();
    }

    /** Check if the two dn are in the same directory domain
     * @param dn1 String distinguished name
     * @param dn2 String distinguished name
     * @return boolean true if in same domain
     */
    public static boolean isInSameDomain(String dn1, String dn2) {
        String domainDN1 = domainDNfromObjDN(dn1);
        String domainDN2 = domainDNfromObjDN(dn2);

        // Names without any dc components never count as the same domain.
        if (domainDN1 == null || domainDN2 == null)
            return false;
        try {
            return new LdapName(domainDN1).equals(new LdapName(domainDN2));
        } catch (InvalidNameException ine) {
            return false;
        }
    }
}
