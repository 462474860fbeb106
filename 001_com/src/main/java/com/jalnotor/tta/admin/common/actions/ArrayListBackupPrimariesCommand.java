/*
 * Lists an array's backup primaries as a vector of strings passed back through setResult. The
 * scope argument picks which ones: "all", "first" or "last". execute reads the matching attributes
 * from the array master's backup-list context. If the master cannot be reached, it falls back to
 * this host's own copy, then orders the entries by the number in their primary-N name. Status and
 * error markers go into the same vector, and execute reads the scope that setParams stores.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * List the backup primaries of the array
 */
public class ArrayListBackupPrimariesCommand extends ArrayBackupPrimaryCommand {
    
    protected static final String INVALID_SCOPE = "invalidscope";
    protected static final String LOCAL_DATA = "localdata";
    protected static final String BAD_LIST = "badlist";

    private String m_scope;

    /**
     * The scope is taken only when exactly one argument is given; any other count leaves m_scope
     * unchanged, and a null scope makes execute return an empty vector.
     */
    public void setParams(Object[] args) throws Exception {
        if (args.length == 1) {
            m_scope = (String)args[0];
        }
    }
    
    public void execute() throws Exception {
        Vector results = new Vector();
        String[] qualifiers = null;
        // rc becomes true only for a recognised scope; an unknown scope yields just INVALID_SCOPE
        // and no directory access.
        boolean rc = false;
        if (m_scope != null) {
            if (m_scope.equalsIgnoreCase("all")) {
                // A null attribute-id array asks getAttributes for every attribute of the context.
                qualifiers = null;
                rc = true;
            } else if (m_scope.equalsIgnoreCase("first")) {
                qualifiers = new String[] {"primary-0"};
                rc = true;
            } else if (m_scope.equalsIgnoreCase("last")) {
                qualifiers = new String[] {"lowest-primary"};
                rc = true;
            } else {
                // invalid scope
                results.addElement(INVALID_SCOPE);
            }
        }
        if (rc) {
            DirContext primaryCtx = null;
            boolean isLocal = false;
            try {
                // Any naming failure reaching the master is treated as the master being down,
                // handled by the null check below.
                primaryCtx = getBackuplistContext(getArrayMaster());
            } catch (NamingException ne) {
                // ignore
                primaryCtx = null;
            }
            try {
                if (primaryCtx == null) {
                    // master is down
                    String me = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
                    // this host is the master, so there is no one else to ask
                    if (me.equals(getArrayMaster())) {
                        // CommunicationException is a NamingException, so it is caught at the end
                        // and reported as "failure" followed by "nocontact:" and this host's name.
                        throw new CommunicationException("nocontact:"+me);
                    }
                    // fall back to this host's own copy of the list
                    try {
                        primaryCtx = getBackuplistContext(BasicServerPolicy.getBasicServerPolicy().getPeerDNSName());
                        isLocal = true;
                    } catch (NamingException ne) {
                        throw new CommunicationException("nocontact:"+me);
                    }
                }
                // read the requested attributes of the backup list
                Attributes srvattrs = primaryCtx.getAttributes("", qualifiers); 
                Map<Integer, String> backuplines = new HashMap<Integer, String>();
                NamingEnumeration qualenum = srvattrs.getAll();
                while (qualenum.hasMore()) {
                    Attribute thisattr = (Attribute)qualenum.next();
                    if (thisattr != null) {
                        Object o = thisattr.get();
                        if (o != null) {
                            String thiskey = thisattr.getID();
                            if (!m_scope.equalsIgnoreCase("last")) {
                                if (thiskey != null) {
                                    // For "all" and "first", only ids of the form primary-N count;
                                    // digits too long for an int fail parseInt and the entry is
                                    // dropped. Ids such as primary-01 and primary-1 share key 1,
                                    // so one overwrites the other.
                                    if (thiskey.matches("primary\\-\\d+")) {
                                        try {
                                            int num = Integer.parseInt(thiskey.replace("primary-", ""));
                                            
                                            String bnum = "";
                                            if (!m_scope.equalsIgnoreCase("first")) {
                                                // Only "all" prefixes the number, so primary-3
                                                // holding hostC becomes "3 - hostC"; "first" returns
                                                // the bare value.
                                                bnum = bnum + num + " - ";
                                            }
                                            
                                            String backup = bnum + o.toString();
                                            backuplines.put(num, backup);
                                        } catch (NumberFormatException nfe) {
                                            // ignore
                                        }
                                    }
                                }
                            } else {
                                if (thiskey != null) {
                                    if (thiskey.equals("lowest-primary")) {
                                        // The "last" scope returns a single unnumbered entry, so
                                        // key 0 only serves to place it in the map.
                                        backuplines.put(0, o.toString());
                                    }
                                }
                            }
                        }
                    }
                }
                
                // The TreeSet orders keys numerically, so primary-2 comes before primary-10, which
                // a string sort would reverse.
                Set<Integer> sortedkeys = new TreeSet<Integer>(backuplines.keySet());
                Iterator<Integer> itr = sortedkeys.iterator();
                // now stick them in the return vector in the proper order
                while (itr.hasNext()) {
                    String sout = backuplines.get(itr.next());
                    results.add(sout);
                }
                // LOCAL_DATA goes after the list so callers can tell the entries came from this
                // host's copy rather than from the master.
                if (isLocal) {
                    // couldn't get in touch with the master
                    results.addElement(LOCAL_DATA);
                }
            } catch (NamingException ne) {
                results.addElement("failure");
                results.addElement(ne.getMessage());
            }
        }
        // return the result to the server
        setResult(results);
    }

}
