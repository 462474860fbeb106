package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.jndi.search.CantRemoteSearchException;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.search.IFilterNode;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
    Looks up emulator application session objects by session id
    and/or peer id.
 */
public class EmulatorSessionsInfoCommand extends BaseCommand {
    
    /**
     * Keywords are matched after lowercasing the argument, so these constants must stay lowercase.
     */
    private static final String SESSID = "sessid";
    private static final String PEID   = "peid";
    
    private Vector peids = new Vector();
    private Vector sessids = new Vector();
    
    /**
     * Replaces the whole id list instead of copying it, so the caller's Vector is shared and later
     * changes to it are seen here.
     */
    protected void setSessids(Vector sessids) {
        this.sessids = sessids;
    }
    
    /**
     * Each keyword takes the next element as its value; a keyword in last position makes args[++i]
     * throw ArrayIndexOutOfBoundsException.
     */
    protected void getCommandLineArgs(String[] args) throws NamingException  {
        for (int i=0;i<args.length;i++) {
            String arg = args[i].toLowerCase();
            if (arg.equals(SESSID)) {
                sessids.addElement(args[++i]);
            } else if (arg.equals(PEID)) {
                peids.addElement(args[++i]);
            }
        }
    }
    
    private String createSearchFilter(Vector filterArgs) throws NamingException  {
        IFilterNode root, or;
        
        root = new Filter("(&({0}={1}))", 
            new Object[] {"objectClass", "scottaapplicationsession"});
        // The node built from -2 collects the id clauses joined under the objectClass clause; with
        // no sessids and no peids it stays empty.
        or   = new Filter(-2);
        root.addLogicalOperand(or);
        
        if (sessids.size() != 0) {
            Enumeration e = sessids.elements();
            while (e.hasMoreElements()) {
                or.addLogicalOperand(new Filter("({0}={1})", 
                    new Object[] {"scottasessionid", e.nextElement()}));
            }
        }
        
        if (peids.size() != 0) {
            Enumeration e = peids.elements();
            while (e.hasMoreElements()) {
                or.addLogicalOperand(new Filter("({0}={1})", 
                    new Object[] {"scottasessionpeid", e.nextElement()}));
            }
        }
        
        // Values are written into filterArgs as positional arguments, not inlined, so ids go
        // through the search API's own argument substitution.
        return root.formatAsRFC2254Search(filterArgs);
    }
    
    /**
     * Returns SearchResults whose names are rewritten to full names under the views root; any
     * naming failure yields an empty or partial Vector rather than an exception.
     */
    private Vector convertToSessionNames() {
        Vector result  = new Vector();
        
        try {
            DirContext baseContext = CCContextProvider.resolveToContextInTFN("");
            // The last flag is true, so links are dereferenced during the search; a null attribute
            // list asks for all attributes.
            SearchControls s = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, true);
            Vector filterArgs    = new Vector();
            String filter        = createSearchFilter(filterArgs);
            Object[] args        = new Object[filterArgs.size()];
            filterArgs.copyInto(args);
            Name baseDN = 
                BasicServerPolicy.getBasicServerPolicy().getTFNGlobalServiceRoot("views");
            NamingEnumeration names = baseContext.search(baseDN, filter, args, s);
            
            //the search returns names relative to the base,
            //so convert to full TFN based names here...
            
            try {
            while (names.hasMore()) {
                SearchResult item = (SearchResult)names.next();
                
                // The base is cloned because addAll changes the Name in place and baseDN is reused
                // for every result.
                Name result1  = (Name)baseDN.clone();
                Name build    = new CompositeName(item.getName());
                result1.addAll(build);
                item.setName(result1.toString());
                result.addElement(item);
            };
            } finally {
                names.close();
            }
        } catch (CantRemoteSearchException e) {} //Ignore these exceptions
        catch (NamingException e) {}
        
        return result;
    }
    
    /**
     * For each id, every result is checked, so one entry is added per id and result pair. Example:
     * 2 sessids and 3 results give 6 entries, a mix of matching SearchResults and the bare id
     * string for non-matches.
     */
    private Vector createReturnResult(Vector names) {
        Vector result = new Vector();
        
        if (sessids.size() != 0) {
            Enumeration e = sessids.elements();
            while (e.hasMoreElements()) {
                String id = (String)e.nextElement();
                Enumeration names_e = names.elements();
                while (names_e.hasMoreElements()) {
                    SearchResult sr = getResult(id, (SearchResult)names_e.nextElement(), "scottasessionid");
                    if (sr == null) {
                        result.addElement(id);
                    } else {
                        result.addElement(sr);
                    }
                }
            }
        }
        
        // A result matching both a sessid and a peid appears twice, once from each loop.
        if (peids.size() != 0) {
            Enumeration e = peids.elements();
            while (e.hasMoreElements()) {
                String id = (String)e.nextElement();
                Enumeration names_e = names.elements();
                while (names_e.hasMoreElements()) {
                    SearchResult sr = getResult(id, (SearchResult)names_e.nextElement(), "scottasessionpeid");
                    if (sr == null) {
                        result.addElement(id);
                    } else {
                        result.addElement(sr);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns sr only when the single value of att_name equals id; a missing attribute makes att
     * null and throws NullPointerException, which is not caught here.
     */
    private SearchResult getResult(String id, SearchResult sr, String att_name) {
        javax.naming.directory.Attributes atts = null;
        Attribute  att =  null;
        
        atts = sr.getAttributes();
        att  = atts.get(att_name);
        try {
            if (!id.equals((String)att.get())) {
                return null;
            }
        } catch (NamingException e) {
            return null;
        }
        return sr;
    }
    
    /**
     * Implementation of <b>Command</b> interface.
     * This method reads in the command line arguments.
     *
     * @param  p_params  The params should be in format:
               [*configlist: new String[] {"sessid", id, "peid", id},]
     * @exception  Exception  on internal error
     */
    @Override
    public void setParams(Object[] p_params) throws Exception {
        // "*configlist" must be followed by a String[]; any other element that is not a String
        // throws ClassCastException.
        for (int i = 0; i < p_params.length; i++) {
            if (((String)p_params[i]).equals("*configlist")) {
                i++;
                getCommandLineArgs((String[])p_params[i]);
            }
        }
    }
    
    /**
     * Implementation of <b>Command</b> interface.
     * This method packages all the necessary results into a Vector that it
     * returns via setResult().  To retrieve those results, calling getResult()
     * should suffice once execute has completed successfully.
     *
     * Result format is a Vector <br>
     *         containing 
     *              sessid name of ttaappsession object or a string if 
     *                     none found.
     *                 <br>
     *                 AND/OR
     *              peid  name of ttaappsession object or a string if 
     *                     none found
     *                 <br>                          <br>
     * @exception  Exception  on internal error
     */
    @Override
    public void execute() throws Exception {
        // Both searching and matching run from the ids set before this call; with none, the filter
        // has an empty id group.
        Vector result    = createReturnResult(convertToSessionNames());
        
        this.setResult(result);
    }
}
