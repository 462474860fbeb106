/*
 * Lists webtop session entries from the directory, optionally filtered by person and/or server.
 * setParams must run before execute, because it fills the person and wslServer fields. Those
 * fields build the search base under the "views" service root. execute then runs a subtree search
 * for entries with objectClass scottawebtopsession. The result Vector holds a status ("success"
 * followed by the result Vector, "notfound" or "failure"), then a pair naming the filter that was
 * used.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.WebtopSessionLogPolicy;
import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.LimitExceededException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

public class WebtopSessionListCommand extends BaseCommand {
    /**
     * Placed twice at the end of the result when neither a person nor a server filter was given.
     */
    public final static String ALL = "global";
    /**
     * Set only by getCommandLineArgs; null means no filtering on that dimension.
     */
    private Name person;
    private Name wslServer;

    protected CompositeName canonicaliseDNSName(String nameSpec)
            throws NamingException {
        String stripString;

        stripString = ".../_dns";
        // For example ".../_dns/host" becomes "host"; a name without the prefix is looked up as
        // given.
        if (nameSpec.startsWith(stripString)) {
            // drop the prefix and the separator following it
            nameSpec = nameSpec
                       .substring(stripString.length() + 1);
        }

        // Looks up the _dns context from the root TFN context, then the domain under it; a
        // NamingException from either lookup propagates out through setParams.
        Context _dns = (Context) CCContextProvider
                       .resolveToContextInTFN("").lookup(stripString);
        Context _dnsDomain = (Context)
                             _dns.lookup(nameSpec);
        // Parsing the prefix yields the components "..." and "_dns"; the domain's full name in its
        // namespace is appended as one further component.
        CompositeName domainName = new CompositeName(stripString);
        domainName.add(_dnsDomain.getNameInNamespace());
        WebtopSessionLogPolicy.POLICY
        .logCanonicalisedDNSName(domainName.toString());
        return domainName;
    }

    protected void getCommandLineArgs(String[] args) throws NamingException {
        for (int i = 0; i < args.length; i++) {
            // Keywords match case-insensitively, but each value is kept as typed; every keyword
            // must be followed by a value, which the loop steps over by advancing i.
            String arg = args[i].toLowerCase();
            if (arg.equals("person")) {
                i++;
                String user = args[i];
                // Names starting with "..." are taken as already global; others are placed under
                // ".../_ens", so "user1" becomes ".../_ens/user1".
                if (user.startsWith("...")) {
                    person = new CompositeName(user);
                } else {
                    person = new CompositeName(".../_ens");
                    person.addAll(new CompositeName(user));
                }
            } else if (arg.equals("server")) {
                i++;
                String wslPath = args[i];
                // Server paths outside ".../_ens" are resolved through DNS to a canonical name.
                if (!wslPath.startsWith(".../_ens")) {
                    wslServer = canonicaliseDNSName(wslPath);
                } else {
                    wslServer = new CompositeName(wslPath);
                }
            }
        }
    }

    protected Name createNameInViewsTable() {
        try {
            Name result = BasicServerPolicy.getBasicServerPolicy()
                          .getTFNGlobalServiceRoot("views");

            // Each filter adds a key component and then the whole name string as a single
            // component; with both filters set the order is _user, then _machine.
            if (person != null) {
                result.add("_user");
                result.add(person.toString());
            }

            if (wslServer != null) {
                result.add("_machine");
                result.add(wslServer.toString());
            }
            WebtopSessionLogPolicy.POLICY
            .logCreatedNameinViewsTable(result.toString());
            return result;
        } catch (NamingException nmx) {
            WebtopSessionLogPolicy.POLICY
            .logFailedToCreateNameInViewsTable(nmx);
            return null;
        }
    }

    @Override
    public void setParams(Object[] params) throws Exception {
        // Only the String[] that follows a "*configlist" marker is parsed; every other element
        // must still be a String for the cast to succeed.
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
        Name searchName = createNameInViewsTable();

        SearchControls subtreeControls = new SearchControls(
            SearchControls.SUBTREE_SCOPE, // subtree scope
            0, // search for all entries
            0, // no time limit
            null, // ALL attributes should be returned
            false, false);

        Vector returnValue = new Vector();
        try {
            // Throwing here sends a missing search base to the NamingException handler, so the
            // status becomes "failure".
            if (searchName == null) {
                throw new NamingException("views service root could not be resolved");
            }
            Object[] params = { // do a search
                              "objectClass", "scottawebtopsession"
                                                       // base = searchName
                                                       // filter = (&({0}={1}))
            };
            // JNDI substitutes params into {0} and {1}, which gives a filter of objectClass equal
            // to scottawebtopsession.
            String filter = "(&({0}={1}))";
            WebtopSessionLogPolicy.POLICY
            .logStartingSearchForSessions(filter, params,
                                          subtreeControls);
            NamingEnumeration answer = dctx.search(searchName, filter,
                                                   params, subtreeControls);

            Vector results = new Vector();
            try {
                while (answer.hasMore()) {
                    results.addElement(answer.next());
                }
            } catch (LimitExceededException lee) {
                WebtopSessionLogPolicy.POLICY
                .logLimitExceededException(lee);
            } catch (PartialResultException pre) {
                WebtopSessionLogPolicy.POLICY
                .logPartialResultException(pre);
            } finally {
                try {
                    answer.close();
                } catch (NamingException ignore) {
                }
            }
            // A successful search with zero matches is reported as "notfound", and no result
            // Vector is added.
            if (results.size() == 0) {
                returnValue.addElement("notfound");
            } else {
                returnValue.addElement("success");
                returnValue.addElement(results);
            }
            WebtopSessionLogPolicy.POLICY
            .logNumberOfResultsFound(Integer.valueOf(results.size()));
        } catch (NameNotFoundException x) {
            returnValue.addElement("notfound");
            WebtopSessionLogPolicy.POLICY
            .logNameNotFoundException(searchName.toString(), x);
        } catch (NamingException nmx) {
            returnValue.addElement("failure");
            WebtopSessionLogPolicy.POLICY.logNamingException(nmx);
        }

        // Person takes precedence over server in this pair when both were given, even though the
        // search base used both.
        if (person != null) {
            returnValue.addElement("person");
            returnValue.addElement(person.toString());
        } else if (wslServer != null) {
            returnValue.addElement("server");
            returnValue.addElement(wslServer.toString());
        } else {
            returnValue.addElement(ALL);
            returnValue.addElement(ALL);
        }

        setResult(returnValue);
    }
}
