/*
 * Logs out webtop sessions for one or more people by deleting each person's directory session
 * entry. setParams collects the person names. For each person, execute searches
 * views/_user/<person> for an entry with objectClass scottawebtopsession and unbinds the first
 * match. The result Vector alternates each person's Name with a status string: "success",
 * "notfound" or "failure".
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class WebtopSessionLogoutCommand extends BaseCommand {
    /**
     * Grows with each setParams call and is never cleared, so names given in earlier calls are
     * processed again.
     */
    private Vector people = new Vector();

    protected void getCommandLineArgs(String[] args) throws NamingException {
        for (int i = 0; i < args.length; i++) {
            if (args[i].toLowerCase().equals("person")) {
                i++;
                String user = args[i];
                if (user.startsWith("...")) {
                    people.addElement(new CompositeName(user));
                } else {
                    CompositeName person = new CompositeName(".../_ens");
                    person.addAll(new CompositeName(user));
                    people.addElement(person);
                }
            }
        }
    }

    /**
     * Builds views root/_user/person, with the whole person name as one component; returns null on
     * any NamingException.
     */
    protected Name createNameInViewsTable(Name person) {
        try {
            Name result = BasicServerPolicy.getBasicServerPolicy()
                          .getTFNGlobalServiceRoot("views");

            result.add("_user");
            result.add(person.toString());
            return result;
        } catch (NamingException nmx) {
            return null;
        }
    }

    @Override
    public void setParams(Object[] params) throws Exception {
        for (int i = 0; i < params.length; i++) {
            if (((String) params[i]).equals("*configlist")) {
                i++;
                getCommandLineArgs((String[]) params[i]);
            }
        }
    }

    @Override
    public void execute() throws Exception {
        DirContext dctx = CCContextProvider.resolveToContextInTFN("");
        Vector returnValue = new Vector();
        Enumeration e = people.elements();

        while (e.hasMoreElements()) {
            Name person = (Name) e.nextElement();
            // Each person is followed by a single status string, which keeps the result in
            // name/status pairs.
            returnValue.addElement(person);

            Name searchName = createNameInViewsTable(person);
            // A failed base lookup for one person is recorded, and the remaining people are still
            // processed.
            if (searchName == null) {
                returnValue.addElement("failure");
                continue;
            }

            SearchControls subtreeControls = new SearchControls(
                SearchControls.SUBTREE_SCOPE, // subtree scope
                0, // search for all entries
                0, // no time limit
                null, // ALL attributes should be returned
                false, false);

            NamingEnumeration answer = null;
            try {
                Object[] params = { "objectClass", "scottawebtopsession" };
                answer = dctx.search(searchName,
                                                       "(&({0}={1}))", params, subtreeControls);

                // Only the first match is removed; an empty result that reaches the
                // NoSuchElementException handler is reported as "notfound".
                SearchResult sr = (SearchResult) answer.next();
                // The result name is relative to searchName, so it is parsed and appended to form
                // the entry's full name; the added empty component makes the name end in a
                // separator.
                CompositeName sessionComponent = new CompositeName(sr.getName());
                searchName.addAll(sessionComponent);
                searchName.add("");
                dctx.unbind(searchName);
                returnValue.addElement("success");
            } catch (java.util.NoSuchElementException ns) {
                returnValue.addElement("notfound");
            } catch (javax.naming.NameNotFoundException n) {
                returnValue.addElement("notfound");
            } catch (NamingException nmx) {
                returnValue.addElement("failure");
            } finally {
                // answer stays null if the search itself threw, hence the check before closing.
                if (answer != null) {
                    try {
                        answer.close();
                    } catch (NamingException ignore) {
                    }
                }
            }
        }

        setResult(returnValue);
    }
}
