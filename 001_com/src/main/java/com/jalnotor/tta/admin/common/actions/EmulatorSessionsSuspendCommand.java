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

/**
    Suspends emulator sessions by setting their session state.
 */
public class EmulatorSessionsSuspendCommand extends BaseEmulatorSessionsCommand {
    
    public static final String NAMES = "names";
    
    Enumeration  names;
    Vector       sessids = new Vector();
    
    @Override
    protected void getCommandLineArgs(String[] args) throws NamingException  {
        for (int i=0;i<args.length;i++) {
            if (args[i].toLowerCase().equals("sessid")) {
                sessids.addElement(args[++i]);
            }
        }
    }
    
    /**
     * Implementation of <b>Command</b> interface.
     * This method reads in the command line arguments.
     *
     * @param  p_params  The params should be in format:
               [*configlist: new String[] {"sessid", id},]
     * @exception  Exception  on internal error
     */
    @Override
    public void setParams(Object[] p_params) throws Exception {
        for (int i = 0; i < p_params.length; i++) {
            if (((String)p_params[i]).equals("*configlist")) {
                i++;
                getCommandLineArgs((String[])p_params[i]);
            }
            else if (((String)p_params[i]).equals(NAMES)) {
                i++;
                names = (Enumeration)p_params[i];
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
    
        // As in the shadow command, without "names" the sessions are found from the sessids.
        if (names == null)
        {
            EmulatorSessionsInfoCommand cmd = new EmulatorSessionsInfoCommand();
            cmd.setSessids(sessids);
            cmd.execute();
            names = ((Vector)cmd.getResult()).elements();
        }
    
        Vector result    = new Vector();
        DirContext dirContext = CCContextProvider.resolveToContextInTFN("");
        // Slots 0 to 4 are fixed key/value pairs; slot 5 holds the new state and is set for each
        // session.
        Object[] action_args = new Object[6];
        action_args[0] = "com.jalnotor.tta.admin.CONTEXT";
        action_args[1] = dirContext;
        while (names.hasMoreElements()) {
            Name name;
            Object o = names.nextElement();
            if (o instanceof SearchResult) {
                SearchResult item = (SearchResult)o;
                name = new CompositeName(item.getName());
                result.addElement((String)item.getAttributes().get("scottasessionid").get());
            } else if (o instanceof Name) {
                Name item = (Name)o;
                name = item;
                result.addElement(item.toString());
            } else {
                // Entries that are neither a SearchResult nor a Name are ids that matched nothing;
                // they are reported and skipped.
                result.addElement(o);
                result.addElement("doesnotexist");
                continue;
            }
            // Must go into the object
            
            name.add("");
            action_args[2] = "dn";
            action_args[3] = name.toString();
            action_args[4] = "scottasessionstate";
            
            // Already suspended sessions are reported as "suspended" and not modified again; a
            // missing state attribute throws and ends execute.
            String state = (String)dirContext.getAttributes(name).get("scottasessionstate").get();
            if (state.equals("suspended")) {
                result.addElement("suspended");
                continue;
            }
            
            action_args[5] = "suspended";
        
            try {
                // Failures here are caught per session, so later sessions are still processed.
                CCToolkit.getMapCache().getMapForObjectType("").doAction(BaseActionMap.MODIFYATTS, action_args);
                result.addElement("success");
            } catch (Exception e) {
                result.addElement("failed");
            }
        }
    
        this.setResult(result);
    }
}
