/*
 * Deletes cached password entries by unbinding their names from the root context. setParams
 * accepts either a ready enumeration of names under "names" or a "*configlist" argument array.
 * When no names were given, execute rebuilds the same arguments and runs the PASSCACHELIST action
 * to find the entries, then unbinds each one. The result Vector starts with one header element,
 * followed by each name and then "success" or "failure" for that name.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.CCToolkit;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class PasscacheDeleteCommand extends BaseCommand implements PasscacheConstants {
    private Name person;
    private String resource;
    private boolean anon;
    private boolean ldap;
    private Enumeration names;

    protected void getCommandLineArgs(String args[]) throws NamingException {
        for (int i = 0; i < args.length; i++) {
            String argi = args[i].toLowerCase();
            if (argi.equals("person")) {
                // A name already rooted with "..." is used as is; any other name goes under
                // ".../_ens", so "a/b" becomes ".../_ens/a/b".
                String name = trimIllegalSpace(args[++i]);
                if (name.startsWith("...")) {
                    person = new CompositeName(name);
                } else {
                    CompositeName tcn = new CompositeName(".../_ens");
                    tcn.addAll(new CompositeName(name));
                    person = tcn;
                }
            } else if (argi.equals("resource")) {
                resource = args[++i];
            } else if (argi.equals("anon")) {
                anon = true;
            } else if (argi.equals("ldap")) {
                ldap = true;
            }
        }
        if (!ldap) {
            if (resource != null) {
                if (!resource.startsWith("...") && !resource.startsWith(LDAP_PRE) && !resource.startsWith(AD_PRE)) {
                    resource = (resource.startsWith("/")) ? ".../_ens" + resource : ".../_ens/" + resource;
                }
            }
        }
    }


    /**
     * Builds the same argument list for the list command and returns the names it finds; any
     * failure is rethrown as an unchecked exception carrying the cause.
     */
    protected Enumeration getPasswordsToBeRemoved() {
        try {
            Vector configVector = new Vector();
            // Only one of person, anon and ldap is passed on, in that order of priority, so the
            // list selects the same target kind.
            if (person != null) {
                configVector.addElement("person");
                configVector.addElement(person.toString());
            } else if (anon) {
                configVector.addElement("anon");
            } else if (ldap) {
                configVector.addElement("ldap");
            }
            if (resource != null) {
                configVector.addElement("resource");
                configVector.addElement(resource);
            }
            String cr[] = new String[configVector.size()];
            configVector.copyInto(cr);
            Object pm[] = new Object[2];
            pm[0] = "*configlist";
            pm[1] = cr;
            // The list action returns a Vector of SearchResults whose names the list command has
            // already set to full names, so each one can be unbound directly.
            Vector avConstraints = (Vector) CCToolkit.getMapCache()
                    .getMapForObjectType("")
                    .doAction(BaseActionMap.PASSCACHELIST, pm);

            Vector names = new Vector();
            for (
                java.util.Enumeration e = avConstraints.elements();
                e.hasMoreElements();
                ) {
                SearchResult result = (SearchResult) e.nextElement();
                names.addElement(result.getName());
            }
            return names.elements();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void setParams(Object pm[])
            throws Exception {
        for (int i = 0;i < pm.length; i++) {
            // Each recognised key takes the element after it as its value. A non-String element at
            // a key position throws ClassCastException.
            if (((String) pm[i]).equals("*configlist")) {
                getCommandLineArgs((String[]) pm[++i]);
            } else if (((String) pm[i]).equals("names")) {
                names = (Enumeration) pm[++i];
            }
        }
    }

    public void execute() throws Exception {
        DirContext ctx = CCContextProvider.resolveToContextInTFN("");
        if (names == null) {
            if (ldap && resource != null) { }
            names = getPasswordsToBeRemoved();
        }
        Vector results = new Vector();
        // The header element follows this logic. With a person and no resource, it is the person's
        // name. With only a resource, it is that resource. With anon or ldap alone, it is "anon"
        // or ".../_array". When a target kind and a resource are both set, it is "dontprint".
        if (!(person != null || anon || ldap) || resource == null) {
            if (person != null) {
                results.addElement(person.toString());
            } else if (resource != null) {
                results.addElement(resource);
            } else if (anon) {
                results.addElement("anon");
            } else if (ldap) {
                results.addElement(".../_array");
            }
        } else {
            results.addElement("dontprint");
        }
        // A failed lookup has already thrown before this point.
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            results.addElement(name);
            Name cnName = new CompositeName(name);
            try {
                // A NamingException on one name is recorded as "failure" and the loop moves on;
                // any other exception stops execute before setResult runs.
                ctx.unbind(cnName);
                results.addElement("success");
            } catch (NamingException ne) {
                results.addElement("failure");
            }
        }
        setResult(results);
    }
}
