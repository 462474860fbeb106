/*
 * Finds each requested emulator session in the directory, decides whether it may be shadowed, and
 * prints a ttashadow command line to standard output for each session that passes. setParams
 * collects session ids, an optional enumeration of names and the readonly, silent and quiet flags.
 * execute turns ids into search results through EmulatorSessionsInfoCommand when no names were
 * given, then calls shadow for each entry. The result Vector holds pairs: an identifier followed
 * by one status string, "success", "failed", "doesnotexist" or one of the FAILED_ constants.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

/**
    Builds and prints the ttashadow command line for shadowing
    emulator sessions.
 */
public class EmulatorSessionsShadowCommand extends BaseEmulatorSessionsCommand {
    
    /**
     * Install directory read at construction; it is the base both for the ttashadow program path
     * and for the var/tmp directory that holds cookie files.
     */
    protected String m_installdir;
    /**
     * Root context, set by execute before any call to shadow; shadow reads session attributes
     * through it, so shadow relies on execute having run first.
     */
    protected DirContext m_tfn;

    /**
     * setParams key whose following element must be an Enumeration of entries to process, which
     * bypasses the session id lookup.
     */
    public static final String NAMES = "names";
    /**
     * Status strings added by shadow when a session is not an xpeconfig session, is not running,
     * or belongs to this process's own peer and peid.
     */
    public static final String FAILED_EMULATORSESSIONSHADOW_NOTX        = "failed_emulatorsessionshadow_notx";
    public static final String FAILED_EMULATORSESSIONSHADOW_SUSPENDED   = "failed_emulatorsessionshadow_suspended";
    public static final String FAILED_EMULATORSESSIONSHADOW_INCESTUOUS  = "failed_emulatorsessionshadow_incestuous";
    
    /**
     * Entries may be SearchResult, Name or any other object; execute consumes the enumeration
     * once.
     */
    Enumeration  names;
    Vector       sessids = new Vector();
    
    /**
     * Identity of this process, captured at construction and compared with a session's peer DNS
     * name and peid to refuse shadowing one's own session.
     */
    private String m_peerDns;
    private String m_peId;
    
    /**
     * Each flag adds one argument to the printed command: -readonly, -silent, or, when quiet is
     * false, the -sessid pair.
     */
    private boolean m_readOnly;
    private boolean m_silent;
    private boolean m_quiet;
    
    /**
     * If the system property is unset, m_peId is null, so peId.equals(m_peId) is false and the
     * self-shadow check in shadow never matches.
     */
    public EmulatorSessionsShadowCommand() {
        m_installdir = BootstrapValues.instance().getInstallDir();
        m_peerDns = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
        m_peId = System.getProperty("com.jalnotor.tta.admin.peid");
    }
    
    @Override
    protected void getCommandLineArgs(String[] args) throws NamingException  {
        // Only "sessid" is recognised, in any case, and the next argument is taken as its value; a
        // trailing "sessid" with nothing after it throws ArrayIndexOutOfBoundsException.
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
        // Every parameter is cast to String and compared exactly; "*configlist" and NAMES consume
        // the following element, while the three flags stand alone.
        for (int i = 0; i < p_params.length; i++) {
            if (((String)p_params[i]).equals("*configlist")) {
                i++;
                getCommandLineArgs((String[])p_params[i]);
            }
            else if (((String)p_params[i]).equals(NAMES)) {
                i++;
                names = (Enumeration)p_params[i];
            }
            else if (((String)p_params[i]).equals("readonly")) {
                m_readOnly = true;
            }
            else if (((String)p_params[i]).equals("silent")) {
                m_silent = true;
            }
            else if (((String)p_params[i]).equals("quiet")) {
                m_quiet = true;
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
    
        // The info command is given only the session ids; its result mixes SearchResults for
        // matches with plain id Strings for each id and result pair that did not match.
        if (names == null)
        {
            EmulatorSessionsInfoCommand cmd = new EmulatorSessionsInfoCommand();
            cmd.setSessids(sessids);
            cmd.execute();
            names = ((Vector)cmd.getResult()).elements();
        }
    
        Vector result    = new Vector();
        // With nothing to process, the first session id, or "<null>" when none was given, is
        // reported as not existing.
        if (!names.hasMoreElements())
        {
            result.addElement(sessids.size() > 0 ? sessids.elementAt(0) : "<null>");
            result.addElement("doesnotexist");
        }
        // Assigned here because shadow reads attributes through m_tfn.
        m_tfn = CCContextProvider.resolveToContextInTFN("");
        while (names.hasMoreElements()) {
            Object o = names.nextElement();
            // For a search result the reported identifier is its scottasessionid attribute, and
            // its name is wrapped in a CompositeName before shadowing.
            if (o instanceof SearchResult) {
                SearchResult item = (SearchResult)o;
                result.addElement((String)item.getAttributes().get("scottasessionid").get());
                shadow(new CompositeName(item.getName()), result);
            } else if (o instanceof Name) {
                Name item = (Name)o;
                result.addElement(item.toString());
                shadow(item, result);
            } else {
                result.addElement(o);
                result.addElement("doesnotexist");
            }
        }
        this.setResult(result);
    }

    /**
     * Appends exactly one status to result per call; every exception, including a missing
     * attribute or an unwritable cookie file, is caught and becomes "failed".
     */
    protected void shadow(Name name, Vector result) throws Exception
    {
        String appName, owner, environment, peName, state, peId, peerDnsName, xauthCookie, sessionId;
            
        // Appends an empty trailing component, which changes the caller's Name in place; the
        // attribute read below uses this extended name.
        name.add("");
        try
        {
            // find the config obj for the local peer and see which log filter it uses
            
            String peRes = ".../_dns/" + BasicServerPolicy.getBasicServerPolicy().getPeerDNSName() +
                           "/_service/sco/tta/config/";
            // Resolves the config area of the local peer so the xpeconfig object's log filter
            // attribute can be read.
            DirContext richContext = CCContextProvider.resolveToContextInTFN(peRes);
            // so get the emulator 'value' here!
            Attribute a = richContext.getAttributes(ArrayBaseCommand.getConfigObject("xpeconfig", richContext)).get("lorranix-config-xpeconfig-logfilter");
            // Joins all values of the multivalued attribute with commas, for example values "a"
            // and "b" give "a,b"; the loop stops at a null value or when get(i) runs past the end.
            String logfilter = null;
            if (a != null)
            {
                // we need to loop here as our attributes stored in the LDAP
                // are multivalued
                int i = 0;
                String s = null;
                do
                {
                    try
                    {
                        // no "get each" list function provided in JNDI
                        // so we have to loop
                        s = (String)a.get(i);
                        if (s != null)
                        {
                            if (logfilter == null)
                            {
                                logfilter = s;
                            }
                            else
                            {
                                logfilter += ",";
                                logfilter += s;
                            }
                        }
                        else
                        {
                            break;
                        }
                        
                        i++;
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        break;
                    }
                } 
                    while (true);
            }

            // ok, do we allow this shadow operation - is this an xpe node session?
            Attributes atts = m_tfn.getAttributes(name);
            // Each get() on a missing attribute throws NullPointerException, which the catch below
            // turns into "failed".
            appName     = (String)atts.get("scottasessionappname").get();
            owner       = (String)atts.get("scottasessionowner").get();
            environment = (String)atts.get("scottaenvironment").get();
            peName      = (String)atts.get("scottapename").get();
            state       = (String)atts.get("scottasessionstate").get();
            peId        = (String)atts.get("scottasessionpeid").get();
            peerDnsName = (String)atts.get("scottasessionpeerdnsname").get();

            xauthCookie = (String)atts.get("scottasessionxauthcookie").get();
            sessionId = (String)atts.get("scottasessionid").get();
            
            if (xauthCookie.length() > 0) {
            }

            // Checks run in this order and the first failing one decides the status: not an
            // xpeconfig session, not running, then same peid and peer as this process.
            if (!peName.equalsIgnoreCase("xpeconfig"))
            {
                // only xpeconfig sessions can be shadowed
                result.addElement(FAILED_EMULATORSESSIONSHADOW_NOTX);
            }
            else if (!state.equalsIgnoreCase("running"))
            {
                // suspended session...
                result.addElement(FAILED_EMULATORSESSIONSHADOW_SUSPENDED);
            }
            else if (peId.equals(m_peId) && peerDnsName.equalsIgnoreCase(m_peerDns))
            {
                // trying to shadow ourselves - we dont allow this
                result.addElement(FAILED_EMULATORSESSIONSHADOW_INCESTUOUS);
            }
            else
            {
                // look at the DISPLAY tag and see if it is localhost
                String prefixedEnvironment = "," + environment;
                
                // grab the last instance of DISPLAY
                int iDisplay = prefixedEnvironment.lastIndexOf(",DISPLAY=");
                int iIndex = -1;
                if (iDisplay != -1)
                {
                    iDisplay += ",DISPLAY=".length();
                    iIndex = prefixedEnvironment.indexOf(",", iDisplay);
                    String display;
                    if (iIndex == -1)
                        display = prefixedEnvironment.substring(iDisplay);
                    else
                        display = prefixedEnvironment.substring(iDisplay, iIndex);
                    
                    if (display.startsWith("127.0.0.1:"))
                    {
                        display = "unix:" + display.substring("127.0.0.1:".length());
                    }

                
                    // a local display on another peer has to be reached
                    // via that peer's name or the ALTDISPLAY
                    if ((display.toLowerCase().startsWith("unix", 0)||
                         display.startsWith("127.0.0.1", 0)) &&
                        (!peerDnsName.equalsIgnoreCase(m_peerDns)))
                     
                    {
                       // get the actual external dns name
                       // in case this is mapped 
                      Attribute aExternalDNS = 
                         atts.get("scottasessionexternaldnsname");
                      String externalDNS = null;
                      if (aExternalDNS != null)
                      {
                         externalDNS = (String)aExternalDNS.get();
                      }
                      // When the session has a non-empty external DNS name, its host part replaces
                      // everything before the last colon, so "unix:3" with external name "hostA"
                      // becomes "hostA:3".
                      if (externalDNS != null && externalDNS.length() > 0) 
                      {
                         int iColon = display.lastIndexOf(':');
                         if (iColon != -1)
                         {
                           display = externalDNS + display.substring(iColon);
                         }
                      }
                      else
                      {
                        // check if altdisplay
                        iDisplay = prefixedEnvironment.lastIndexOf(",ALTDISPLAY=");
                        // Otherwise the whole ALTDISPLAY value, found the same way as DISPLAY,
                        // replaces the display; with no ALTDISPLAY the local display is kept.
                        if (iDisplay != -1)
                        {
                            iDisplay += ",ALTDISPLAY=".length();
                            iIndex = prefixedEnvironment.indexOf(",", iDisplay);
                            if (iIndex == -1)
                                display = prefixedEnvironment.substring(iDisplay);
                            else
                                display = prefixedEnvironment.substring(iDisplay, iIndex);
                        }
                      }
                    }
                    
                    // count the arguments first, then build the list
                    int count = 8;
                    // The base count of 8 covers the program, -display and its value, -user and
                    // owner, -session and name, and the final display; for example a log filter,
                    // readonly, not quiet and a cookie give 8+2+1+2+2 = 15.
                    if (logfilter != null)
                    {
                        count += 2;
                    }
                    if (m_readOnly)
                    {
                        count ++;
                    }
                    if (m_silent)
                    {
                        count++;
                    }
                    if (!m_quiet)
                    {
                        count += 2;
                    }
                    if (xauthCookie.length() > 0)
                    {
                        // -cookiefile file
                        count += 2;
                    }
                    
                    String[] cmdArgs = new String[count];
                    int i = 0;

                    // This process's own DISPLAY variable, not the session's; if unset, the
                    // printed line shows "null".
                    String DISPLAYEnv = System.getenv("DISPLAY");
                    
                    cmdArgs[i++] = m_installdir + "/bin/bin/ttashadow";
                    cmdArgs[i++] = "-display";
                    cmdArgs[i++] = DISPLAYEnv;
                    cmdArgs[i++] = "-user";
                    // Owner, session name, log filter and session id are wrapped in double quotes
                    // in the printed line.
                    cmdArgs[i++] = "\"" + owner + "\"";
                    cmdArgs[i++] = "-session";
                    cmdArgs[i++] = "\"" + appName + "\"";
                    if (logfilter != null)
                    {
                        cmdArgs[i++] = "-logfilter";
                        cmdArgs[i++] = "\"" + logfilter + "\"";
                    }
                    if (m_readOnly)
                    {
                        cmdArgs[i++] = "-readonly";
                    }
                    if (m_silent)
                    {
                        cmdArgs[i++] = "-silent";
                    }
                    if (!m_quiet)
                    {
                        cmdArgs[i++] = "-sessid";
                        cmdArgs[i++] = "\"" + sessionId + "\"";
                    }
                    if (xauthCookie.length() > 0)
                    {
                        // add the -cookiefile flag
                        cmdArgs[i++] = "-cookiefile";
                        // create a tempfile
                        File f = File.createTempFile("shadow_cookie", ".data", new File(m_installdir + "/var/tmp"));
                        // restrict the file to its owner
                        if (!(f.setReadable(false, false) && f.setReadable(true, true)
                              && f.setWritable(false, false) && f.setWritable(true, true)))
                        {
                            f.delete();
                            throw new IOException("cannot restrict access to " + f);
                        }
                        // now put in the cookie data
                        PrintWriter pw = new PrintWriter(new FileWriter(f));
                        pw.print(xauthCookie);
                        pw.close();
                        // now add file param
                        cmdArgs[i++] = f.toString();
                    }
                    // The display is always the last argument, filling the final slot of count.
                    cmdArgs[i++] = display;
                    
                    // Arguments are printed space-separated on one line, with a trailing space
                    // before the newline.
                    for (i=0; i < count;i++)
                    {
                        System.out.print(cmdArgs[i]);
                        System.out.print(" ");
                    };
                    System.out.println();
                }
                
                // Recorded whenever the checks pass, including when the environment had no DISPLAY
                // entry and nothing was printed.
                result.addElement("success");
            }
        }
        catch (Exception e)
        {
            StackTraceElement[] st = e.getStackTrace();
            for (int i=0;i<st.length;i++);
            result.addElement("failed");
        }
    }
}
