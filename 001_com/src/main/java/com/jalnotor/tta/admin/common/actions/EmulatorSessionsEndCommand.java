/*
 * Ends emulator sessions by unbinding their entries from the TFN root and returns a Vector of
 * pairs, an identifier followed by success, failed or doesnotexist. The names to end come either
 * from setParams as an Enumeration or, when none are given, from running
 * EmulatorSessionsInfoCommand with the session ids gathered from *configlist arguments, so
 * setParams must run before execute.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class EmulatorSessionsEndCommand extends BaseEmulatorSessionsCommand {

  // Parameters that can be set
  public static final String NAMES = "names";
  Enumeration names;
  Vector sessids = new Vector();

    /**
     * Each argument equal to sessid in any letter case makes the next argument a session id;
     * "sessid 12 SESSID 14" collects 12 and 14.
     */
    protected void getCommandLineArgs( String args[] )
        throws NamingException
    {
        for(int j = 0; j < args.length; ++j)
        {
            if(args[j].toLowerCase().equals("sessid"))
                sessids.addElement(args[++j]);
        }

    }

  public EmulatorSessionsEndCommand() {
    super();
  }
  
  /**
   * Params come as keyword/value pairs: *configlist is followed by a String array of arguments and
   * names by an Enumeration; any other entry is stepped over one at a time.
   */
  public void setParams( Object params[] ) throws Exception {
    
    for ( int i = 0 ; i < params.length ; i++ ) {
      
      if ( ((String)params[i]).equals("*configlist") ) {
        getCommandLineArgs((String[])params[++i]);
        
      } else if ( ((String)params[i]).equals(EmulatorSessionsEndCommand.NAMES) ) {
        names = (Enumeration)params[++i];
      }
    }
  }
  
    public void execute() throws Exception {
        if(names == null)
        {
            EmulatorSessionsInfoCommand sc = new EmulatorSessionsInfoCommand();
            sc.setSessids(sessids);
            sc.execute();
            names = ((Vector)sc.getResult()).elements();
        }
        Vector result = new Vector();
        DirContext ctx = CCContextProvider.resolveToContextInTFN( "" );
        // A failed unbind is recorded and the loop moves on, so one bad entry doesn't stop the
        // rest.
        do
        {
            if(!names.hasMoreElements())
                break;
            Object nameobj = names.nextElement();
            if(nameobj instanceof SearchResult)
            {
                SearchResult sr = (SearchResult)nameobj;
                // For a search result the reported id is its scottasessionid value, while the name
                // unbound is the result's relative name with an empty trailing component.
                String scottasessionid = (String)sr.getAttributes().get("scottasessionid").get();
                result.addElement(scottasessionid);
                Name realname = new CompositeName(sr.getName());
                realname.add("");
                try
                {
                    ctx.unbind(realname);
                    result.addElement("success");
                }
                catch(NamingException nnfe)
                {
                    result.addElement("failed");
                }
            } else
            if(nameobj instanceof Name)
            {
                // A Name item is reported by its string form before the empty component is
                // appended to that same Name object.
                Name realname = (Name)nameobj;
                result.addElement(realname.toString());
                realname.add("");
                try
                {
                    ctx.unbind(realname);
                    result.addElement("success");
                }
                catch(NamingException nnfe)
                {
                    result.addElement("failed");
                }
            } else
            {
                // Items of any other type are echoed back with doesnotexist and nothing is
                // unbound.
                result.addElement(nameobj);
                result.addElement("doesnotexist");
            }
        } while(true);
        setResult(result);
    }
  
}
