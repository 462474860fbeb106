/*
 * Server control that refills the groups cache, acting only when the name given to getProcedure is
 * "ldapgroups". The group list is collected by searching two directory subtrees under the server's
 * initial context and merging each named attribute's values, with duplicates dropped. Like other
 * controls, getProcedure stores the name on the instance, so execute must follow it on the same
 * object.
 */
package com.jalnotor.tta.server.controls;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.exec.ServerControl;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Populate implements ServerControl {

    public static final String LDAPGROUPS = "ldapgroups";

    private String cachename;

    public Populate() {
    }

    public Procedure getProcedure(String name, Attributes environment, Hashtable resultParameters) throws Exception {
        // Instance state read by execute; a null name makes execute throw a NullPointerException.
        cachename = name;
        return this;
    }

    @Override
    public Object execute() throws Exception {
        BasicAttributes result = new BasicAttributes();
        BasicAttribute attr = new BasicAttribute("populated");

        synchronized (Populate.class) {
            // Any other name leaves the "populated" attribute empty, and it is still returned.
            if (cachename.equals(LDAPGROUPS)) {
                ServiceProvider svcProvider = ServiceProvider.getServiceProvider();
                svcProvider.populateGroupsCache(attr, generateGroupsList());
            }
        }

        result.put(attr);
        return result;
    }

    private String[] generateGroupsList() throws NamingException, ConfigException {
        ArrayList<String> groupList = new ArrayList<>();

        DirContext tfncontext = ServerPolicy.getServerPolicy().getInitialTFNContext();

        // An empty ignore prefix keeps every value; the second search passes "(" so that values
        // starting with it end the scan of that entry's values.
        searchForGroups(groupList, tfncontext, ".../_ens/o=applications", "scottamembergroups", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        searchForGroups(groupList, tfncontext, ".../_ens/o=appservers", "sgdusersearch", "("); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        return groupList.toArray(new String[groupList.size()]);
    }

    private void searchForGroups(ArrayList<String> groupsList, DirContext tfnContext, String tfnPath, String cmAttr, String ignore)
            throws NamingException {
        Enumeration appsGroups = null;
        // A failed lookup or search throws NamingException out of the whole populate call, with no
        // partial list returned.
        DirContext smApplications = (DirContext) tfnContext.lookup(tfnPath);

        // Subtree scope with count and time limits of 0, meaning no limit, returning only cmAttr
        // and not the bound objects.
        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, new String[] { cmAttr }, false, false);

        appsGroups = smApplications.search("", "(objectclass=*)", controls); //$NON-NLS-1$ //$NON-NLS-2$
        while (appsGroups.hasMoreElements()) {
            SearchResult searchResult = (SearchResult) appsGroups.nextElement();
            Attributes attributes = searchResult.getAttributes();
            Attribute attributeGroups = attributes.get(cmAttr);

            // skip entries that do not carry the attribute
            if (attributeGroups == null) {
                continue;
            }

            NamingEnumeration groups = attributeGroups.getAll();

            while (groups.hasMore()) {
                String value = (String) groups.next();

                // This breaks rather than skips, so for one entry with values a, (b and c, only a
                // is collected.
                if (ignore.length() > 0 && value.startsWith(ignore)) {
                    break;
                }

                // add unique values
                if (!groupsList.contains(value)) {
                    groupsList.add(value);
                }
            }
        }
    }
}
