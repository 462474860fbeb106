package com.jalnotor.tta.server.webtop.multi;

import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.common.ServerBean;

import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 *  This class is an App finder for Third Party Apps.
 */
public class ThirdPartyAppFinder extends ServerBean implements IAppFinder {
    private static final long serialVersionUID = 4871346111427962937l;

    /**
     * The first entry names the attribute that holds each application's member search filter, and
     * it is read at index 0 below.
     */
    private String[] attrnames = new String[] {"scottamembersearch"};
    /**
     * The {0} placeholder is filled with attrnames[0], so the search matches every entry that has
     * that attribute.
     */
    private String appfilter = "({0}=*)";

    /**
     *  Gets AppFinder Name
     *
     *  @return Returns the app finder name
     */
    @Override
    public String getName() {
        return "ThirdParty";
    }

    /**
     *  Searches for Apps for a User.
     *
     *  @param ctx           Context searched for applications
     *  @param sid           Session id
     *  @param webtopenv     Webtop environment
     *  @param memberdn      Member dn
     *  @param memberdata    Comma-separated name=value pairs matched against each
     *                       application's member search filter
     *
     *  @return         A Vector of the names of the matching applications
     */
    @Override
    public Vector loggedInWebtop(DirContext ctx,String sid,Attributes webtopenv,String memberdn,String memberdata) throws Exception {
        Vector apps = new Vector();

        Attributes lattrs = new BasicAttributes();

        // Example: "ou=a,ou=b,cn=x" gives attribute ou with values a and b, and attribute cn with
        // value x; a pair without exactly one "=" is skipped.
        String[] ldata = memberdata.split(",");
        for(int si1=0; si1<ldata.length; si1++) {
            String[] tdata = ldata[si1].split("=");
            if (tdata.length == 2) {
                // Repeated names add to a single multi-valued attribute instead of replacing the
                // earlier value.
                Attribute lattr = lattrs.get(tdata[0]);
                if (lattr == null) {
                    lattr = new BasicAttribute(tdata[0]);
                }
                lattr.add(tdata[1]);
                lattrs.put(lattr);
            }
        }

        // Searches the whole subtree with no count or time limit, returning only the filter
        // attribute.
        SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE,0,0,attrnames,false,false);
        // The applications are searched for in the ENS (a user outside it has a context of its own) and named whole.
        ctx = (DirContext) BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext().lookup(".../_ens");
        NamingEnumeration ne = ctx.search("",appfilter,attrnames,sc);
        try {
            while(ne.hasMore()) {
                SearchResult sr  = (SearchResult)ne.next();

                Attributes attrs = sr.getAttributes();
                // Only the first value is used; an entry whose attribute has no value fails here and
                // the exception ends the whole search.
                String     query = attrs.get(attrnames[0]).get().toString();

                EvalFilter appfilter = new EvalFilter(query);
                // The shadowing local EvalFilter hides the appfilter field within this loop.
                boolean result = appfilter.evaluate(new String[0],true,lattrs);
                if (result) {
                    apps.addElement(new CompositeName(ClassicAppFinder.ENS_PREFIX + sr.getName()));
                }
            }
        } finally {
            ne.close();
        }

        return apps;
    }

    /**
     *  Searches for Apps for an Object.
     *
     *  @param ctx           Context searched for applications
     *  @param sid           Session id
     *  @param webtopenv     Webtop environment
     *
     *  @return         Always null
     */
    @Override
    public Vector objectWebtop(DirContext ctx,String sid,Attributes webtopenv) throws Exception {
        // showing apps for objects is not supported for 3rd party applications
        return null;
    }
}
