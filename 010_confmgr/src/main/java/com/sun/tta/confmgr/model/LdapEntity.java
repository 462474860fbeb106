package com.sun.tta.confmgr.model;

import com.sun.tta.confmgr.DebugHelper;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.object.ServiceObject;
import com.sun.web.ui.component.Alert;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapEntity extends Entity {
    static private Log log = LogFactory.getLog(LdapEntity.class);

    /**
     * Attributes requested by the five-argument search overload.
     */
    static private final String DEFAULT_ATTRIBUTES[] = {"objectClass", "member", "uniquemember"};

    public static final String LDAP_PREFIX = "ldap://";
    public static final String ROOT_PREFIX = "/";
    public static final String URL_SEPARATOR = "?";
    public static final String URL_ONE_SCOPE = "one";
    public static final String URL_SUBTREE_SCOPE = "sub";
    public static final String LDAP_SEPARATOR = ",";
    
    /**
     * Load specified attributes for the named LDAP entry, including the DN.
     * @param dn
     * @param attrs the attributes to be returned
     * @return The entry, null if it does not exist
     * @throws java.rmi.RemoteException
     * @throws javax.naming.NamingException
     */
    
    public static Attributes loadAttributes(String dn, String[] attrs)
            throws RemoteException, NamingException {
        
        try {
            // Parsing the requested DN first means a malformed DN raises a NamingException before
            // any search is sent.
            LdapName requiredDn = new LdapName(dn);
            Iterator iter = search(dn, SearchControls.OBJECT_SCOPE, "(objectclass=*)",
                    attrs, 1, false);

            if (iter != null && iter.hasNext()) {
                Attributes attributes = (Attributes)iter.next();

                // Check if returned DN is identical to requested DN
                Attribute a = attributes.get("dn");
                LdapName returnedDn = null;

                // An entry is accepted only when it carries a "dn" attribute. Its first value is
                // normalized by TypeConvertor and compared with the request as LdapName objects,
                // so an entry that comes back under a different name yields null.
                if (a != null) {
                    returnedDn = new LdapName(TypeConvertor.normalizeDn(a.get().toString()));
                }

                if (returnedDn != null && returnedDn.equals(requiredDn)) {
                    return attributes;
                }
            }
        } catch (NameNotFoundException e) {
            // A NameNotFoundException from the search is reported as a missing entry; other naming
            // and remote exceptions propagate to the caller.
            return null;
        }

        return null;
    }

    public static Iterator<Attributes> search(String dn, int scope, String filter, int cl,
            boolean bAddPrefix) throws RemoteException, NamingException {

        // Delegates with objectClass, member and uniquemember as the returned attributes.
        return search(dn, scope, filter, DEFAULT_ATTRIBUTES, cl, bAddPrefix);
    }

    public static Iterator<Attributes> search(String dn, int scope, String filter,
            String[] returnedAttributes, int countLimit, boolean addPrefix) 
            throws RemoteException, NamingException {

        String argby = null;

        // Scope values follow SearchControls: 0 object, 1 one level, 2 subtree. Any other value
        // leaves the scope argument null.
        switch (scope) {
            case 0:
                argby = "object";
                break;
            case 1:
                argby = "onelevel";
                break;
            case 2:
                argby = "subtree";
                break;
        }

        StringBuilder attrs = new StringBuilder();

        if (returnedAttributes != null) {

            for (String attrName : returnedAttributes) {

                // Names are joined with single spaces and the trailing space is trimmed when the
                // argument list is built, so {"cn","mail"} becomes "cn mail".
                attrs.append(attrName + " ");
            }
        }

        // The count and time limits sent with every search come from the session context's display
        // limit and LDAP search time limit.
        String cl = Integer.toString(Context.getDisplayLimit());
        String timeLimit = Integer.toString(Context.getLdapSearchTimeLimit());

        IResponse response = null;

        String argv[] = null;

        if (addPrefix) {

            // Append the global LDAP prefix unless the DN already ends with it
            String ldapPrefix = ConfigManagerBean.getBean().getLdapPrefix().toLowerCase();

            // Example: with prefix O=Root the DN ou=users becomes ou=users,o=root. An empty DN, or
            // one already ending in o=root in any letter case, is left as is.
            if (dn.length() > 0 && !dn.toLowerCase().endsWith(ldapPrefix)) {
                dn = (new StringBuilder(dn)).append(LDAP_SEPARATOR).append(ldapPrefix).toString();
            }

            String activeService = Preferences.getPreferences().getActiveService();
            // Without an active service, an error alert is stored in the session under the Alert
            // class name and the search returns null instead of running.
            if (activeService == null) {
                // Create error
                Alert alert = DebugHelper.createAlert("error",
                        "ldapconf_noActiveService_label",
                        "com.sun.tta.confmgr.resource.cm",
                        "ldapconf_noActiveService_detail");
                Context.setSessionAttribute(Alert.class.getName(), alert);
                return null;
            }

            argv = new String[]{
                        "--root", dn,
                        "--filter", filter,
                        "--scope", argby,
                        "--attrs", attrs.toString().trim(),
                        "--countlimit", cl,
                        "--timelimit", timeLimit,
                        "--service-id", activeService
                    };
        } else {

            // Searches without the prefix carry no service id argument.
            argv = new String[]{
                        "--root", dn,
                        "--filter", filter,
                        "--scope", argby,
                        "--attrs", attrs.toString().trim(),
                        "--countlimit", cl,
                        "--timelimit", timeLimit
                    };
        }

        try {
            // A RemoteException is logged and turned into a null result, so callers must handle
            // null as well as an empty iterator.
            response = TTAWebservice.runAdminCmdWithResponse(ServiceObject.SERVICE_COMMAND, ServiceObject.SEARCH_COMMAND, argv);
        } catch (java.rmi.RemoteException e) {
            String sw = DebugHelper.getChainedStackTrace(e);
            log.error("java.rmi.RemoteException \n" + sw);
            return null;
        }

        ArrayList<Attributes> al = new ArrayList<Attributes>();

        Enumeration details = response.getChildren();
        IResponse entryResponse;

        // Each child response is one entry. Every attribute name becomes a BasicAttribute holding
        // all its string values, and entries are collected in response order.
        while (details.hasMoreElements()) {

            BasicAttributes entryAttributes = new BasicAttributes();

            entryResponse = (IResponse) details.nextElement();
            Enumeration attributeNames = entryResponse.getAttributeNames();

            while (attributeNames.hasMoreElements()) {

                String key = (String) attributeNames.nextElement();
                String[] value = entryResponse.getAttribute(key);

                Attribute attr = new BasicAttribute(key);

                for (String item : value) {
                    attr.add(item);
                }

                entryAttributes.put(attr);
            }

            al.add(entryAttributes);
        }

        return ((Iterator) al.iterator());
    }

    /**
     * Check if the entity exists
     * @param dn
     * @return The result: true = exists, false = does not exist
     */
    public static boolean exists(String dn) {
        Iterator iter = null;

        try {
            // Any exception, including a malformed DN, counts as not existing. The empty attribute
            // array sends an empty --attrs value.
            iter = search(dn, SearchControls.OBJECT_SCOPE, "(objectClass=*)", new String[]{}, 1, false);
        } catch (Exception ex) {
        }

        return iter != null && iter.hasNext();
    }
    
    /**
     * Returns the number of nodes in the LDAP prefix.
     * @return
     * @throws java.rmi.RemoteException
     * @throws javax.naming.NamingException
     */
    public static int getLdapPrefixLength() throws RemoteException, NamingException {
        // LdapName.size counts RDNs, so a prefix of ou=a,o=b gives 2.
        LdapName ldapPx = new LdapName(ConfigManagerBean.getBean().getLdapPrefix());
        return ldapPx.size();
    }
    
    /**
     * Decodes an LDAP URL of the form
     * ldap://[hostport]/dn?attrs?scope?filter
     * into the elements {dn, scope, filter}, where scope is "0" (base),
     * "1" (one) or "2" (sub).
     * @param decodeUrl
     * @return The elements, null if the URL is not in the expected form
     */

    public static String[] decodeLdapUrl(String decodeUrl) throws RemoteException {
        int pos;
        String dn = null;
        String[] elements = null;
        String[] searchParams;
        String scope;
        String filter;
        String url;

        try {
            url = decodeUrl.substring(LDAP_PREFIX.length());
            // find position of '/'
            pos = url.indexOf(ROOT_PREFIX);
            // find position of '?'
            int attrsPos = url.indexOf(URL_SEPARATOR);
            // The first '?' must come after the '/' and must not be the last character; otherwise
            // the result stays null.
            if ((pos > -1) && (attrsPos > pos) && (attrsPos < (url.length() - 1))) {
                LdapName ldapDn = new LdapName(url.substring(pos + 1, attrsPos));
                // Parsing through LdapName validates the DN; an invalid DN raises a
                // NamingException that the catch turns into a null result.
                dn = ldapDn.toString();

                // Search details follow
                searchParams = url.substring(attrsPos + 1).split("\\" +
                        URL_SEPARATOR, 3);
                if (searchParams.length > 2) {

                    scope = searchParams[1];
                    if (scope != null) {
                        // Any scope other than one or sub, including an empty one, maps to "0".
                        if (scope.equals(URL_ONE_SCOPE)) {
                            scope = "1";
                        } else if (scope.equals(URL_SUBTREE_SCOPE)) {
                            scope = "2";
                        } else {
                            scope = "0";    // Assume base
                        }
                    } else {
                        scope = "0";    // Assume base
                    }

                    filter = searchParams[2];
                    if (filter == null) {
                        filter = "";
                    }

                    elements = new String[]{dn, scope, filter};
                } else {
                    elements = null;
                }
            }
        } catch (javax.naming.NamingException e) {
        }

        return elements;
    }

    /**
     * Builds a subtree search LDAP URL of the form
     * ldap:///dn??sub?filter
     *
     * @param dn
     * @param filter
     * @return The LDAP URL
     */
    public static String encodeLdapUrl(String dn, String filter) {
        StringBuilder url = new StringBuilder();

        url.append(LDAP_PREFIX);
        url.append(ROOT_PREFIX);
        url.append(dn);
        url.append(URL_SEPARATOR);        // <attributes>?<scope>
        url.append(URL_SEPARATOR);
        url.append(URL_SUBTREE_SCOPE);
        url.append(URL_SEPARATOR);
        url.append(filter);

        return url.toString();
    }
}
