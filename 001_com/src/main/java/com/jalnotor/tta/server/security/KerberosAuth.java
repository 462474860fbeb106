/*
 * Authenticates a user to Kerberos through JAAS and keeps the resulting login so later work can
 * run as that user. A public login builds the principal text user@REALM, picks one of three
 * Krb5LoginModule configurations and stores the credentials. It then calls the private login,
 * which logs in with this object answering the name and password callbacks, releases the previous
 * login and records the principal's name and realm. doAs runs actions under the held Subject,
 * renewTGT repeats the private login with the stored credentials, and logout drops the login; they
 * share m_lc, m_strName and m_strRealm.
 */
package com.jalnotor.tta.server.security;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.common.JServerComponentBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Pure Java & JAAS Kerberos authentication.  A client logs in to obtain a TGT
 * for the user; later operations should be done in the context of that login
 * (same java object).
 */

public class KerberosAuth extends JServerComponentBean implements CallbackHandler
{
    private static final long serialVersionUID = 393791485981793329L;

    // Whether the realm is converted to upper case before authentication.
    protected boolean fForceUpperCaseRealm = true;

    /** Warning time threshold (when to start renewing) */
    public static int TIMETOEXPIRETHRESHOLD = 300;

    /**
     * Current login; replaced by each successful private login and set to null by logout,
     * including the logout that runs after a failed attempt.
     */
    protected transient LoginContext m_lc;
    /**
     * Principal text user@REALM and password from the last public login; handle supplies them to
     * the login module and renewTGT reuses them.
     */
    protected String m_strUsername; 
    protected String m_strPassword;
    protected String m_strName;
    protected String m_strRealm;
    /**
     * One-shot request set by setNeedsConfigRefresh; the next public login uses RefreshConfig and
     * clears it.
     */
    protected boolean needsRefresh;
    /**
     * Configuration chosen by the last public login; renewTGT logs in again with the same one.
     */
    protected transient Configuration currentConfig;
    
    public boolean getForceUpperCaseRealm()
    {
      return (fForceUpperCaseRealm);
    }

    public void setForceUpperCaseRealm(boolean fForceUpperCaseRealm)
    {
      this.fForceUpperCaseRealm = fForceUpperCaseRealm;
    }

    /**
     * User alias to realm delimeter == '@'
     *
     */
    public void login(String strUserNameAndRealm, String strPassword) throws NamingException
    {
        String strUserName = strUserNameAndRealm;
        String strRealm = "";
        int iOffset = strUserNameAndRealm.indexOf("@");
        if(iOffset >= 0)
        {
            strRealm = strUserNameAndRealm.substring(iOffset + 1);
            strUserName = strUserNameAndRealm.substring(0, iOffset);
        }
        /* USE THE DEFAULT CONFIG */
        this.login(strUserName, strRealm, strPassword, true);
    }

    /**
     * Logs in with the refresh, default or user configuration.
     */
    public synchronized void login(String strUserName, String strRealm, String strPassword,boolean useDefaultConfig) throws NamingException
    {
		KerberosLogPolicy loggingPolicy = KerberosLogPolicy.POLICY;
		loggingPolicy.attemptingToLogin(strUserName,strRealm);
        // A pending refresh wins over useDefaultConfig, so the two-argument login, which always
        // passes true, can still get RefreshConfig once.
        if (this.needsRefresh)
        {
           this.currentConfig= new RefreshConfig();
           this.needsRefresh=false;
        }
        else
        if (useDefaultConfig)
        {
           this.currentConfig= new DefaultConfig();
        }
        else
        {
           this.currentConfig= new UserConfig();
        }
        // Clear out internal variables for safety
        m_strName = null;
        m_strRealm = null;
        String strTmpUserName = null;
        // A null realm becomes empty, giving a principal such as "alice@".
        String strTmpRealm = (strRealm == null) ? "" : strRealm; // to ensure success
        if (fForceUpperCaseRealm)
        {
          strTmpRealm = strTmpRealm.toUpperCase();
        }

        strTmpUserName = strUserName + "@" + strTmpRealm;
        m_strUsername = strTmpUserName;
        m_strPassword = strPassword;

        // JAAS failures are rethrown as AuthenticationException with the message copied and the
        // root cause set to the JAAS exception's own cause. The expired-account catch must stay
        // first, since Java rejects a subclass catch after its superclass.
        try{
            this.login();
        }
        /* AN ACCOUNT, I.E. THE PRINCIPAL, IS EXPIRED */
        catch(AccountExpiredException expiredException)
        {
			loggingPolicy.failedtoAuthenticate(strUserName);
			loggingPolicy.logVerboseError("Password expired for user: "+strUserName,expiredException);
			AuthenticationException e = new AuthenticationException(expiredException.getMessage());
			e.setRootCause(expiredException.getCause());
			throw e;
        }
        catch(LoginException loginException)
        {
			loggingPolicy.failedtoAuthenticate(strUserName);
			loggingPolicy.logVerboseError("Failed to authenticate user: "+strUserName,loginException);
			AuthenticationException e = new AuthenticationException(loginException.getMessage());
			e.setRootCause(loginException.getCause());
			throw e;
        }
    }

    /**
     * Configuration.setConfiguration changes the JVM-wide JAAS default; the LoginContext is also
     * handed currentConfig directly, with this object as callback handler.
     */
    private synchronized void login() throws LoginException
    {
		KerberosPrincipal principal;
		KerberosLogPolicy loggingPolicy = KerberosLogPolicy.POLICY;

        // Install the selected configuration
        Configuration.setConfiguration(this.currentConfig);
        //Login to KDC and get Principle data
        LoginContext lc = new LoginContext("Lorranix server-client", null, this, this.currentConfig);
        try
        {
            lc.login();
        }
        finally
        {
            // The previous login is released whether or not this one succeeds
            logout();
        }
        // Assigned only after the finally block because logout clears m_lc, name and realm; after
        // a failed attempt all three stay null and doAs returns null.
        m_lc = lc;
        Subject subject = m_lc.getSubject();
        Set principals = subject.getPrincipals(KerberosPrincipal.class);
        Iterator prinIterator = principals.iterator();
        // With several Kerberos principals the last one iterated sets name and realm; with none,
        // both stay null.
        while(prinIterator.hasNext())
        {
            principal = (KerberosPrincipal) prinIterator.next();
            m_strName = principal.getName();
            m_strRealm = principal.getRealm();
        }
        loggingPolicy.authenticationSucceeded(m_strName,m_strRealm);
    }


    /**
     * A failing logout is only logged; context, name and realm are cleared in every case, while
     * the stored username, password and configuration are kept.
     */
    public synchronized void logout()
    {
		KerberosLogPolicy loggingPolicy = KerberosLogPolicy.POLICY;

        try{
            if(m_lc != null)
                m_lc.logout();
        }
        catch(LoginException loginException)
        {
            loggingPolicy.failedtoLogout(m_strName);
			loggingPolicy.logVerboseError("Failed to logout user: "+m_strName,loginException);
        }
        m_lc = null;
        /* reset member variables */
        m_strName = null;
        m_strRealm = null;
    }

    // return the name of the principal
    @Override
    public synchronized String getName()
    {
        // Principal name from the current login; null before any login, after logout or after a
        // failed attempt.
        return this.m_strName;
    }

    public synchronized String getRealm()
    {
        return this.m_strRealm;
    }

	/**
	 * 
	 * Get the default kerberos realm to be used by the system
	 */
	public static String getDefaultKrb5Realm()
	{
        // Searches three krb5.conf locations in order, the installation's JRE copy first. Only the
        // first file that exists is scanned: without a default_realm line the result is "" and
        // later files are not tried. An exception while reading moves on to the next file.
        String bootDir = BasicServerPolicy.getBasicServerPolicy().getBootstrapValues().getInstallDir();
	    String strDefaultRealm = "";
	    File[] files = null;
	    File jreKrb5File = new File(bootDir+"/bin/jre/lib/security/krb5.conf");
	    File etcKrb5File = new File("/etc/krb5.conf");
	    File krb5File = new File("/etc/krb5/krb5.conf");
	    files = new File[] {jreKrb5File,etcKrb5File,krb5File};
        
		for (File file:files)
		{
			FileReader fileReader = null;
			BufferedReader bufferedReader =null;
			try
			{
				if (file.exists())
				{
					fileReader = new FileReader(file);
					bufferedReader = new BufferedReader(fileReader);
					String strLine = bufferedReader.readLine();
					while (strLine != null)
					{
						// Matches a trimmed line starting with default_realm in all lower or all
						// upper case; "default_realm = EXAMPLE.COM" splits on '=' into
						// "EXAMPLE.COM". A matching line without '=' throws, and the catch then
						// tries the next file.
						if ((strLine.trim().startsWith("default_realm")) ||
								(strLine.trim().startsWith("DEFAULT_REALM")))
						{
							String[] strParts = strLine.split("=");
							strDefaultRealm = strParts[1].trim();
							break;
						}
						strLine = bufferedReader.readLine();
					}
					break;
				}
			} 
			catch (Exception e)
			{
				// unreadable or malformed file: try the next one
			} finally
			{
	            try
	            {
	            	// Closing the BufferedReader also closes the FileReader it wraps; the
	            	// FileReader is closed alone only when the BufferedReader was never created.
	            	if(bufferedReader != null)
	            		bufferedReader.close();
	            	else if(fileReader != null)
	            		fileReader.close();
	            }
	            catch (IOException io)
	            {
	            	//do nothing
	            }
			}
		}
		// Empty string when no file gave a realm.
		return strDefaultRealm;
	}
    
    /* the implementation of the callback handler */
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
		KerberosLogPolicy loggingPolicy = KerberosLogPolicy.POLICY;

        // Callbacks are answered in array order; the first exception thrown stops the remaining
        // ones.
        for (int i = 0; i < callbacks.length; i++)
        {
            if (callbacks[i] instanceof TextOutputCallback)
            {
                // display the message according to the specified type
                TextOutputCallback toc = (TextOutputCallback)callbacks[i];
                switch (toc.getMessageType())
                {
                    case TextOutputCallback.INFORMATION:
						loggingPolicy.callbackInformation(toc.getMessage());
                        break;
                    case TextOutputCallback.WARNING:
						loggingPolicy.callbackWarning(toc.getMessage());
                        break;
                    case TextOutputCallback.ERROR:
						loggingPolicy.callbackError(toc.getMessage());
                        break;
                    default:
                        throw new IOException("Unsupported message type: " + toc.getMessageType());
                }
            }
            else
            if (callbacks[i] instanceof NameCallback)
            {
                NameCallback nc = (NameCallback)callbacks[i];
                // The module receives the combined user@REALM text built by the public login.
                nc.setName(m_strUsername);
            }
            else
            if (callbacks[i] instanceof PasswordCallback)
            {
                PasswordCallback pc = (PasswordCallback)callbacks[i];
                // Copied into a fresh char array so the module gets its own buffer; a null stored
                // password throws NullPointerException here.
                char chTemp[]= new char[this.m_strPassword.length()];
                this.m_strPassword.getChars(0, chTemp.length, chTemp, 0);
                pc.setPassword(chTemp);
            }
            else
            {
                throw new UnsupportedCallbackException(callbacks[i],"Unrecognized Callback");
            }
        }
    }

    /* User configuration: client option only */
    protected static class UserConfig extends Configuration
    {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name)
        {
            // Same single REQUIRED Krb5LoginModule entry whatever application name is asked for;
            // null is returned if the entry cannot be built.
            AppConfigurationEntry[] entries = new AppConfigurationEntry[1];
            Map options = new Hashtable();
            options.put("client", "true");
            try
            {
                entries[0] = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                                                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                        options);
            }
            catch(Exception e)
            {
                entries = null;
            }
            return entries;
        }

        // Nothing to reload
        @Override
        public void refresh() {}
    }

    /** Default configuration: client option only, without the ticket cache **/
    protected static class DefaultConfig extends Configuration
    {

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name)
        {
            AppConfigurationEntry[] entries = new AppConfigurationEntry[1];
            Map options = new Hashtable();
            options.put("client", "true");
            // The ticket cache is not used, so the supplied password is always checked.
            options.put("useTicketCache", "false");
            // Also turns off the module's own TGT renewal; renewTGT renews by logging in again
            // instead.
            options.put("renewTGT", "false");
            try
            {
                entries[0] = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                                                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                        options);
            }
            catch(Exception e)
            {
                entries = null;
            }
            return entries;
        }

        // Nothing to reload
        @Override
        public void refresh() {}
    }

    
    /** Default configuration that also reloads the krb5 configuration **/
    protected static class RefreshConfig extends Configuration
    {

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name)
        {
            AppConfigurationEntry[] entries = new AppConfigurationEntry[1];
            Map options = new Hashtable();
            options.put("client", "true");
            options.put("useTicketCache", "false");
            options.put("renewTGT", "false");
            // The one option added to the DefaultConfig set; used for a single login after
            // setNeedsConfigRefresh(true).
            options.put("refreshKrb5Config", "true");
            try
            {
                entries[0] = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                                                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                        options);
            }
            catch(Exception e)
            {
                entries = null;
            }
            return entries;
        }

        // Nothing to reload
        @Override
        public void refresh() {}
    }

  
	
	/**
	 * Only the next public login reads this flag; renewTGT keeps the current configuration.
	 */
	public void setNeedsConfigRefresh(boolean needsRefresh)
	{
		this.needsRefresh=needsRefresh;
	}
    
    /**
     * Runs the action as the logged-in Subject; with no current login it returns null without
     * running it, the same result as an action returning null.
     */
    public Object doAs(PrivilegedAction pa)
    {
        Object o = null;
        if (m_lc != null)
        {
           Subject subject  = m_lc.getSubject();
           o = Subject.doAs(subject,pa);
        }
        return o;
    }




   /**
     * Allows seamless renewal of the login context prior to ticket expiry.  Applies
     *   to TGTs.
     * @return true if the renewal was successful, false if not.
     */
   public boolean renewTGT()
   {
       // Repeats the private login with the stored principal, password and configuration. The old
       // context is released even when this fails, so false leaves no login, with m_lc, name and
       // realm null.
       boolean fStatus = true;
       KerberosLogPolicy loggingPolicy = KerberosLogPolicy.POLICY;
	   loggingPolicy.renewingTGT(m_strUsername,m_strRealm);
       try
       {
           this.login();
       }
       catch(Exception loginException)
       {
          loggingPolicy.renewingTGTFailed(m_strUsername,m_strRealm,"Re-authentication failed ["+loginException.getMessage()+"]" );
          loggingPolicy.logVerboseError("Re-authentication for TGT failed",loginException);
          fStatus = false;
       }
       if (fStatus)
       {
    	  loggingPolicy.renewedTGT(m_strUsername,m_strRealm);
       }
       return(fStatus);
   }
}
