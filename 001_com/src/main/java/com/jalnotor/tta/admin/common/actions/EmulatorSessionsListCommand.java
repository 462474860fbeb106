package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.jndi.search.CantRemoteSearchException;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.search.IFilterNode;
import com.jalnotor.tta.admin.common.CCContextProvider;

import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

/**
    Lists emulator application sessions, optionally filtered by server
    and by session owner.
 */
public class EmulatorSessionsListCommand extends BaseEmulatorSessionsCommand {
    
    /**
     * Setting the server directly skips the canonicalisation that getCommandLineArgs applies.
     */
    public void setServer(String p_server) {
        server = p_server;
    }
    
    public String getServer() {
        return server;
    }
    
    public static final String ATTRIBUTES = "attributes";
    public static final String LOCAL_DEREF   = "deref";
    private String[] sAttributes;
    private boolean  fDeref;
    
    public void setAttributes(String[] p_sAttributes) {
        sAttributes = p_sAttributes;
    }
    public String[] getAttributes() {
        return sAttributes;
    }
    
    /**
     * The base class parses its own keywords first; this loop only handles "server".
     */
    @Override
    protected void getCommandLineArgs(String[] args) throws NamingException  {
        super.getCommandLineArgs(args);
        
        for (int i=0;i<args.length;i++) {
            if (args[i].toLowerCase().equals("server")) {
                String value = args[++i];
                // Values already in ".../_ens" form are kept as given; anything else is
                // canonicalised and component 2 of the returned name (the host's DNS name) is used.
                if (!value.startsWith(".../_ens")) {
                    CompositeName r = canonicaliseDNSName(value);
                    server = r.get(2);
                } else {
                    server = value;
                }
            }
        }
    }
    
    protected String createFilter(Vector filterArgs) throws NamingException, CantRemoteSearchException  {
        IFilterNode root;

        root = new Filter("(&({0}={1}))", 
            new Object[] {"objectClass", "scottaapplicationsession"});

        // Clauses are ANDed onto the objectClass clause, so each one narrows the result set.
        if (server != null) {
            root.addLogicalOperand(new Filter("({0}={1})", 
                new Object[] {"scottasessionpeerdnsname", server}));
        }

        // if we have a person object then filter by that also
        
        // consider both session owner and session template owner
        if (getPerson() != null) {
            String scottaperson = this.getPerson().toString();
            // Owner and template owner are ORed together, so a session matches if the person owns
            // either one.
            IFilterNode filter = new Filter(-2);

            filter.addLogicalOperand(new Filter("({0}={1})", 
                new Object[] {"scottasessiontemplateowner", 
                scottaperson}));
                
            filter.addLogicalOperand(new Filter("({0}={1})", 
                new Object[] {"scottasessionowner", scottaperson}));

            root.addLogicalOperand(filter);
        }
        
        return root.formatAsRFC2254Search(filterArgs);
    }
    
    /**
     * Implementation of <b>Command</b> interface.
     * This method reads in the command line arguments.
     *
     * @param  p_params  The params should be in format:
               [*configlist: new String[] {...},]
                [attributes : new String[] {...},]
                [deref]
     * @exception  Exception  on internal error
     */
    @Override
    public void setParams(Object[] p_params) throws Exception {
        for (int i = 0; i < p_params.length; i++) {
            if (((String)p_params[i]).equals("*configlist")) {
                i++;
                getCommandLineArgs((String[])p_params[i]);
            } else if (((String)p_params[i]).equals(ATTRIBUTES)) {
                i++;
                sAttributes = (String[])p_params[i];
            }
            else if (p_params[i].toString().equals(LOCAL_DEREF)) {
                fDeref = true;
            }
        }
    }
    
    /**
     * Implementation of <b>Command</b> interface.
     * This method packages all the necessary results into a Vector that it
     * returns via setResult().  To retrieve those results, calling getResult()
     * should suffice once execute has completed successfully.
     *
     * @exception  Exception  on internal error, insufficient permission.
     */
    @Override
    public void execute() throws Exception {
        DirContext baseContext = CCContextProvider.resolveToContextInTFN("");
        Name baseDN = createNameInViewsTable();
        
        // if scottasessionstate has been requested we have to de-ref
        
        if (attributes != null) {
            String[] atts = sAttributes;
            for (int i=0;i<atts.length;i++) {
                if (atts[i].equals("scottasessionstate")) {
                    fDeref = true;
                    break;
                }
            }
        }
        
        if (attributes != null)
        {
        }

        // A null sAttributes returns all attributes; fDeref decides whether links are followed.
        SearchControls s = new SearchControls(
               SearchControls.SUBTREE_SCOPE, 0, 0, sAttributes, false, fDeref);

        Vector filterArgs    = new Vector();
        String filter        = createFilter(filterArgs);
        Object[] args        = new Object[filterArgs.size()];
        filterArgs.copyInto(args); 
        
        NamingEnumeration names = baseContext.search(baseDN, filter, args, s);
        // The result holds the open enumeration followed by baseDN, since the enumeration's names
        // are relative to that base.
        Vector result    = new Vector();
        result.addElement(names);
        result.addElement(baseDN);
        
        
        this.setResult(result);
    }
}
