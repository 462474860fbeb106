/*
 * Recomputes one user's passcache scope and writes it onto each of that user's passcache entries.
 * The constructor fetches the initial naming context once. run then gets the scope from
 * determineScope, which falls back to the server default if the lookup fails. It searches the
 * entries under the user's passcache name and rebinds each one with the new scope attribute.
 */
package com.oracle.sgd.server.passcache;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheLogPolicy;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class PasscacheRefresh implements Runnable {
    private String fqName;
    private DirContext ctx;
    private IServerPolicy sp;

    public PasscacheRefresh(String userFQDN) {
        fqName = userFQDN;
        sp = ServerPolicy.getServerPolicy();
        try {
            ctx = sp.getInitialTFNContext();
        } catch (NamingException ex) {
            PasscacheLogPolicy.POLICY.logPasscacheException(ex);
        } catch (ConfigException ex) {
            PasscacheLogPolicy.POLICY.logPasscacheException(ex);
        }
    }// public PasscacheRefresh

    @Override
    public void run() {

        int scope = PasscacheLifecycleHandler.determineScope(fqName);

        try {
            Name uidSearchNameCompositeName = new CompositeName(".../_service/sco/tta/passcache");
            uidSearchNameCompositeName.add(fqName);

            // ctx is null when the constructor's context lookup failed, and the run then leaves
            // every entry alone.
            if (ctx != null) {

                // Search for all passcache entries for this user:
                NamingEnumeration<SearchResult> scopeSearch = ctx.search(uidSearchNameCompositeName, null);
                try {

                while (scopeSearch.hasMore()) {
                    SearchResult sr = scopeSearch.next();
                    Attributes attrs = sr.getAttributes();
                    // A scope of 1 means no entry is rebound.
                    if (scope != 1) {
                        // update the scope attribute:
                        attrs.remove("scottapasscachescope");
                        attrs.put("scottapasscachescope", scope);
                        String compositeAttrIndexValue = sr.getName();
                        // A name that starts with a double quote loses its first and last
                        // characters, so "abc" becomes abc, before it is added as a single name
                        // component.
                        if (compositeAttrIndexValue.startsWith("\"")) {
                            compositeAttrIndexValue =
                            compositeAttrIndexValue.substring(1, compositeAttrIndexValue.length() - 1);
                        }
                        // Cloning keeps the user's base name unchanged across iterations; adding
                        // to it directly would stack every entry's name onto it.
                        Name theNameDoesNotReallyMatter = (Name) uidSearchNameCompositeName.clone();

                        theNameDoesNotReallyMatter.add(compositeAttrIndexValue);
                        ctx.rebind(theNameDoesNotReallyMatter, null, attrs);
                    } // entries are left as they are when the scope is 1
                }// while(scopeSearch.hasMore())
                } finally {
                    // Closing in finally releases the search results even when a rebind throws.
                    scopeSearch.close();
                }
            }// if (ctx!=null)

        } catch (NamingException e) {
            PasscacheLogPolicy.POLICY.logPasscacheException(e);
        }
    }// public void run()
}
