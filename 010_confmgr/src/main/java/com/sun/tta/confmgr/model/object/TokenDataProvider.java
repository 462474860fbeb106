package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;
import com.lorranix.tta.webservices.parser.IResponse;

import java.util.Enumeration;
import java.util.LinkedList;

@SuppressWarnings("unchecked")
public class TokenDataProvider extends ObjectListDataProvider {

    public Token getToken(RowKey row) {
        return (Token)getObject(row);
    }

    /**************************************************************************
     * loadTokens
     *
     *  - Get the list of tokens stored against a user
     **************************************************************************/
    public void loadTokens(InterId user) throws java.rmi.RemoteException {
        LinkedList tokens = new LinkedList();

        // Every character except letters, digits and asterisks is escaped with a backslash, so the
        // path is matched literally; asterisks stay as wildcards.
        populateTokenList(user.getLocalPath().replaceAll("([^a-zA-Z0-9\\*])", "\\\\$1"), tokens);

        // If the user is a namespace user - also add the entries
        //  in the ldap cache
        if (user.isInUserTree()) {
            // Namespace users can also have token cache entries under their LDAP cache path, and
            // these are added to the same list.
            String ldapName = (".../_service/sco/tta/ldapcache/" +
                             user.getLdapPath()).replaceAll("([^a-zA-Z0-9\\*])", "\\\\$1");
            populateTokenList(ldapName, tokens);
        }

        clearObjectList();
        setList(tokens);
    }

    /**************************************************************************
     * loadTokens
     *
     * The displayFilter allows us to display specific user/session-IDs.
     * Return false if the display limit was exceeded.
     **************************************************************************/
    public boolean loadTokens(String displayFilter) throws java.rmi.RemoteException {
        String uiFilter = "";
        LinkedList tokens = new LinkedList();

        // An empty or null filter matches every entry.
        if (displayFilter == null || displayFilter.length() == 0)
            displayFilter = ".*";
        else {
            //make it the same as for a local datastore search.
            uiFilter = displayFilter.replaceAll("([^a-zA-Z0-9\\*])", "\\\\$1");

            // After escaping, each asterisk becomes ".*". A filter without an asterisk is wrapped
            // in ".*" on both sides, so "bob" matches any name that contains "bob".
            if (displayFilter.contains("*")) {
                displayFilter = uiFilter.replace("*", ".*");
            } else {
                displayFilter = ".*" + uiFilter + ".*";
            }
        }

        // Do the search
        populateTokenList(displayFilter, tokens);

        clearObjectList();
        setList(tokens);

        // If the limit was exceeded, return false
        if (tokens.size() >= Context.getDisplayLimit() + 1) {
            tokens.removeLast();
            return false;
        }

        return true;
    }//loadTokens()

    private void populateTokenList(String filter, LinkedList tokens) throws java.rmi.RemoteException {

        // The extra slot is how loadTokens(String) detects that the display limit was exceeded.
        int limit = Context.getDisplayLimit() + 1;
        Enumeration results = TTAWebservice.adminSearchDatastore(
                    ".../_service/sco/tta/tokencache",
                    "(objectclass=scottatokencacheentry)",
                    new String[] {"allattributes"},
                    true, limit, filter);

        // Copy the matching token cache entries into the list, up to the limit
        while (limit > tokens.size() && results.hasMoreElements()) {
            IResponse child = (IResponse)results.nextElement();

            // Only datastoreitem elements are turned into tokens; other children in the response
            // are skipped.
            if (child.getElementName().equals("datastoreitem")) {
                // Only the first username value of each entry is used.
                String username  = TTAWebservice.getAttributeIgnoreCase(
                                    child, "scottatokencacheusername")[0];

                // Make Token objects from the results
                tokens.add(new Token(new InterId(username, InterId.Type.IDENTITY, null)));
            }
        }
    }


}//class
