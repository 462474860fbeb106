package com.jalnotor.tta.admin.common;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.cid.log.LogEventManager;
import com.jalnotor.cid.security.ssl.UntrustedCAException;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.provider.asadpeer.AmbiguousAuthenticationException;
import com.jalnotor.jndi.provider.asadpeer.AmbiguousNotAcceptedException;
import com.jalnotor.jndi.toolkit.utils.NameUtils;
import com.jalnotor.tta.admin.authentication.AdminAuthAgent;
import com.jalnotor.tta.admin.authentication.AuthJNDIOp;
import com.jalnotor.tta.admin.authentication.AuthListenerAdapter;
import com.jalnotor.tta.admin.authentication.IAuthJNDIOp;
import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.common.asadutils.ResourceAssociation;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.server.login.IRoleAuthority;
import com.jalnotor.tta.server.login.LoginInfo;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.net.ssl.SSLHandshakeException;

/**
 * This class contains some useful methods that are used by a number of
 * classes.
 *
 *
 */
public class CCToolkit implements TTAObjectTypes, AttributeNames
{

    /** admin log file property name */
    private static final String ADMIN_LOG_FILE = "com.jalnotor.tta.admin.logfile";
    /** is admin running as superuser? **/
    private static final String IS_PRIVILEGED  = "com.jalnotor.tta.admin.auth.IS_PRIVILEGED";
    private static final String FALSE = "false";
    /**
     * Make this a singleton
     */
    private static volatile ActionMapCache mapCache = null;

    /** only a single instance of the factory is required **/
    private static volatile  IAdminFactory adminFactory = null;

    /** The fully qualified name of the container that contains the special
     * Lorranix objects (root, admin, etc)
     */
    private static volatile  Name specialENSContainer = null;

    /** File name for role authority bean details */
    private static final String ROLE_AUTHORITY_BEAN =
        ".../_service/sco/tta/config/beans/roleauthority.properties";

    // Used to disable SKID support if needed to avoid compatibility problems.
    private static final String USE_SKID = "use.skid";
    /** Access to the CCResources classs **/
    private static volatile CCResource myResources = null;

    private static final Object MAP_CACHE_LOCK = new Object();
    private static final Object CCRESOURCE_LOCK = new Object();
    private static final Object ADMIN_FACTORY_LOCK = new Object();
    private static final Object SPECIAL_ENSCONTAINER_LOCK = new Object();


    /**
     * Get a reference to the global ActionMapCache
     *
     * @return the global ActionMapCache
     */
    public static ActionMapCache getMapCache()
    {
        // All three lazily created singletons take their own lock, so callers of one never wait on
        // another; the field is volatile so the unsynchronized return sees the value set under the
        // lock.
        synchronized(MAP_CACHE_LOCK)
        {
            if (mapCache == null)
            {
                mapCache = ActionMapCache.instance();
            }
        }
        return(mapCache);
    }

    /** Static helper method for the application.
     * Singleton.
     **/
    public static CCResource getCCResource()
    {
        synchronized(CCRESOURCE_LOCK)
        {
            if (myResources == null)
            {
                myResources = CCResource.instance();
            }
        }
        return(myResources);
    }

    /** Static helper method for the application. Singleton */
    public static IAdminFactory getAdminFactory()
    {
        synchronized(ADMIN_FACTORY_LOCK)
        {
            if (adminFactory == null)
            {
                adminFactory = new DefaultAdminFactory();    
            }
        }
        return(adminFactory);
    }

    /**
     * Used for a certain class of Lorranix objects e.g. penvs / I18N values.
     * The container holding these objects is read from the role authority
     * configuration bean and cached.
     *
     * @return name of container (which may be empty) relative to root of TFN.
     * for these "special" Lorranix objects.
     */
    public static Name getSpecialEnsContainer()
        throws NamingException
    {
        synchronized(SPECIAL_ENSCONTAINER_LOCK)
        {
            if (specialENSContainer == null)
            {
                // Kept so the finally block can report the cause; it stays null if the lookup
                // returned without throwing yet left the container unset.
                Exception lastException = null;
                try
                {                    
                    // Create authentication context
                    final DirContext ctxFinal = CCContextProvider.resolveToContextInTFN("");

                    // The lookup is wrapped in an operation so runAuthenticatedJNDIOp can prompt
                    // for credentials or CA acceptance and rerun it.
                    AuthJNDIOp op = new AuthJNDIOp()
                    {
                        public DirContext getContext()
                        {
                            return ctxFinal;
                        }

                        public void execute() throws Exception
                        {
                            IRoleAuthority roleAuth =
                                (IRoleAuthority)getContext().lookup(ROLE_AUTHORITY_BEAN);
                            setResult(roleAuth.getRoleContainer());
                        }
                    };

                    // Throws on any failure; the finally block then turns that into
                    // AdminApplicationError, so callers never get a null container.
                    runAuthenticatedJNDIOp(op);

                    // Normalize the name- Remove any empty components. This can happen
                    // if the configured container value is badly formed e.g. '/Orgs/'
                    // or even contains nothing. Any code past this just checks to see
                    // if this path is the initial part of another path. It is easier
                    // to do this once and for all here rather than at every particular
                    // use in this file.
                    specialENSContainer = NameUtils.removeEmptyComponents(new CompositeName((String)op.getResult()));

                    AdminMiscLogPolicy.POLICY.specialEnsContainer(specialENSContainer.toString());
                }
                catch (Exception ex)
                {
                    lastException = ex;
                }
                finally
                {
                    // Runs on success too, but only throws when nothing was cached, so a failed
                    // attempt is retried on the next call rather than cached.
                    if (specialENSContainer == null)
                    {
                        AdminMiscLogPolicy.POLICY.failedToGetSpecialProfilesContainer(lastException);
                        throw new AdminApplicationError("Failed to work out container for special Lorranix objects", lastException);
                    }
                }
            }
        }

        return(specialENSContainer);
    }

    /** Should the object be stored in a special container ?
     * @param dn the dn of the object whose status is to be determined
     * @return true if the object resides in a special container
     * @exception NamingException
     */
    public static boolean inSpecialContainer(Name dn)
        throws NamingException
    {
        boolean inSpecialContainer = false;        
        Name specialEns = CCToolkit.getSpecialEnsContainer();
        // An empty container means the special objects sit directly under the root, so only
        // single-component names count; for example "/Orgs/" normalises to one component "Orgs"
        // and goes to the prefix branch instead.
        if (specialEns.size() == 0)
        {
            // The dn refers to an object at the root of the TFT           
            if (dn.size() == 1)
            {
                inSpecialContainer = true;
            }
        }
        else
        {
            // The ens container specified in the configuration bean refers to
            // a sub-container (or the same container) as the dn 
            if (dn.startsWith(specialEns))
            {
                inSpecialContainer = true;
            }
        }
        return inSpecialContainer;                       
    }

    /** Helper method to break tkenise a string and break up based on the whitespaces present.
     * @param txt the return carriage delimited string that must be split up
     * @return the splite contents
     **/
    public static String[] tokenize(String txt)
    {
        String[] els;
        // Null and "" both yield an empty array, never null; a string of only whitespace also
        // yields an empty array because the tokenizer finds no tokens.
        if ((txt != null) && (!txt.equals("")))
        {
            Vector v = new Vector();
            StringTokenizer tok = new StringTokenizer(txt);
            while (tok.hasMoreTokens())
            {
                v.addElement(tok.nextToken());
            }
            els = new String[v.size()];
            for (int i = 0; i < els.length; ++i)
            {
                els[i] = (String)v.elementAt(i);
            }
        }
        else
        {
            els = new String[0];
        }
        return(els);
    }

    /** To print out the array of objects.
     * <B>Note</B> assumes that the array only includes objects
     * with override of toString()
     */
    public static String arrayToSimpleString(Object[] arr)
    {
        // A null array gives the text "null"; an empty array gives "", and {a, b} gives "a, b".
        String str = "null";
        if (arr != null)
        {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < arr.length; i++)
            {
                if (i > 0)
                {
                    buf.append(", ");
                }
                buf.append(arr[i]);
            }
            str = buf.toString();
        }
        return str;
    }

    /** To run an operation that has an AuthJNDIOp associated with it.
     * This is done to ensure that any authentication exceptions
     * can be caught and handled by the utility
     * @param op IAuthJNDIOp that offers the relevant JNDI operation
     * @exception Exception
     */
    public static void runAuthenticatedJNDIOp(IAuthJNDIOp op)
        throws Exception
    {
        boolean repeat = false;
        // The keystore is attached once before the loop; each retry reuses the same context
        // environment.
        addAuthenticationKey(op);
        do
        {
            try
            {
                op.execute();
                repeat = false;
            }
            catch (NamingSecurityException ne)
            {
                // Only exceptions that name a resource can be answered by asking the user for a
                // credential; any other security failure goes straight to the caller.
                if (ne instanceof ResourceAssociation)
                {
                    boolean ambiguous = false;
                    String errorMsg = null;
                    if (ne instanceof AmbiguousAuthenticationException)
                    {
                        ambiguous = true;
                        Hashtable parms = ((AmbiguousAuthenticationException)ne).getFeatures();
                        if (parms != null)
                        {
                            try
                            {
                                ResourceBundle resBundle = ResourceBundle.getBundle(CCToolkit.class.getName()+"Resources");
                                // The SecurID message is only set when the server flags
                                // "dontcachecred"; otherwise errorMsg stays null and the prompt
                                // shows no extra text.
                                if (parms.containsKey("dontcachecred"))
                                {
                                    errorMsg = resBundle.getString("securIDError");
                                }
                            }
                            catch(MissingResourceException mre)
                            {
                                errorMsg = "<html>SecureID error. Login to your web top to resolve.</html>";
                            }
                        }
                    }
                    if (ne instanceof AmbiguousNotAcceptedException)
                    {
                        ambiguous = true;
                    }
                    String resourceID = ((ResourceAssociation)ne).getResourceID();
                    Hashtable env = op.getContext().getEnvironment();
                    IAuthAgent authAgent = (IAuthAgent)env.get("java.naming.auth.agent");
                    String authenticationPromptPolicy = (String)env.get("com.jalnotor.tta.admin.authentication.prompt");
                    // With prompt policy "never", or with no AdminAuthAgent to ask, the original
                    // exception is rethrown, so no UI is ever shown.
                    if ((authenticationPromptPolicy != null && authenticationPromptPolicy.equalsIgnoreCase("never"))
                        || !(authAgent instanceof AdminAuthAgent))
                    {
                        // do not prompt for credential if we can't.
                        throw (ne);
                    }
                    ((AdminAuthAgent)authAgent).storeCredentialFromUser(resourceID,ambiguous,errorMsg);
                    // The operation is rerun with the newly stored credential; the loop only ends
                    // when execute succeeds or something is thrown.
                    repeat = true;
                }
                else
                {
                    throw(ne);
                }
            }
            catch (javax.naming.CommunicationException cex)
            {
                // Only the chain CommunicationException -> SSLHandshakeException ->
                // UntrustedCAException leads to a CA prompt; any other cause is rethrown
                // unchanged.
                Throwable t = cex.getCause();
                if ((t != null) && (t instanceof SSLHandshakeException))
                {
                    t = t.getCause();
                    if ((t != null) && (t instanceof UntrustedCAException))
                    {
                        UntrustedCAException untrusted = (UntrustedCAException)t;
                        t = t.getCause();
                        if ((t != null) && (t instanceof CertificateNotYetValidException))
                        {
                            // we cannot trust a certificate at the moment (not
                            // valid yet). It may be valid at a later time though.
                            throw(cex);
                        }

                        try
                        {
                            X509Certificate[] chain = untrusted.getCertificateChain();

                            
                            for (int i = 0; i < chain.length; i++)
                            {
                            }

                            Hashtable env = op.getContext().getEnvironment();
                            IAuthAgent authAgent = (IAuthAgent)env.get("java.naming.auth.agent");
                            String authenticationPromptPolicy = (String)env.get("com.jalnotor.tta.admin.authentication.prompt");
                            if ((authenticationPromptPolicy != null && authenticationPromptPolicy.equalsIgnoreCase("never"))
                                || !(authAgent instanceof AdminAuthAgent))
                            {
                                // do not prompt for credential if we can't, just throw the
                                // relevant exception.
                                throw (cex);
                            }

                            if (((AdminAuthAgent)authAgent).promptForCAAcceptance(chain))
                            {
                                // The peer socket factory is rebuilt so the retry uses the newly
                                // accepted CA rather than the old trust settings.
                                BasicServerPolicy.resetPeerSSLSocketFactory();
                                repeat = true;
                            }
                            else
                            {
                                // not going to trust peer. Return to caller
                                throw(cex);
                            }
                        }
                        catch (Exception e)
                        {
                            throw(e);
                        }
                    }
                    else
                    {
                        throw(cex);
                    }
                }
                else
                {
                    throw(cex);
                }
            }
            catch (Exception ex)
            {
                throw (ex);
            }
        } while (repeat);
    }

    /**
     * Insert the skid into hashtable representing environment information
     */
    public static void addAuthenticationKey(IAuthJNDIOp op)
    {
        // To Disable SKID as a method of peer-to-peer addAuthentication, define
        // the System parameter USE_SKID to false.
        String exclude = (String)System.getProperties().get(USE_SKID);
        // Only the exact value "false" turns SKID off; any other value, or none, leaves it on.
        if (exclude != null && exclude.equals("false")) return;

        // Declared outside the try so the finally block can close it whichever branch opened it.
        FileInputStream fis = null;

        try
        {
            if (op.getContext() != null)
            {
                KeyStore ks = null;

                if ( BasicServerPolicy.isConfigLoaded() )
                {
                    ks = BasicServerPolicy.getBasicServerPolicy().getKeyStore();
                }

                if ( ks == null )
                {
                    // Fall back to loading the keystore from the install directory.

                    BootstrapValues bootVals = BootstrapValues.instance();

                    // The configured policy keystore is preferred; the server.keys file is read
                    // only when no config is loaded or it has no keystore.
                    ks = KeyStore.getInstance("fks", "Lorranix");
                    fis = new FileInputStream(bootVals.getInstallDir()+File.separator+"var"+File.separator+"info"+File.separator+"server.keys");
                    ks.load(fis, null);
                }

                // Failures anywhere above are swallowed, so the operation then runs without a
                // keystore in its environment instead of failing here.
                op.getContext().addToEnvironment("java.naming.asad.keystore",ks);
            }
        }
        catch (GeneralSecurityException gse)
        {
            // ignore
        }
        catch (java.io.IOException ioe)
        {
            // ignore
        }
        catch (NamingException ne)
        {
            // ignore
        }
        catch (NullPointerException ne)
        {
            // ignore
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }

    /** To construct an admin directory object
     * @param name the name of the object that the admin object represents
     * @param ctx DirContext relating to object that the admin object represents
     * @param attrs object's attributes
     * @return IAdminDirObject directory object
     * @exception NamingException
     * @exception IllegalArgumentException
     */
    public static IAdminDirObject makeDirObject(Name name,DirContext ctx, Attributes attrs)
        throws NamingException, IllegalArgumentException
    {
        // A null context is replaced by the default context, so the factory always gets a non-null
        // context.
        if (ctx == null)
        {
            ctx = CCContextProvider.getDefaultContext();
        }
        return(CCToolkit.getAdminFactory().makeAdminDirObject(name,ctx,attrs));
    }

    /**
     * Returns a shut down routine to shut application down gracefully when exiting.
     * Client objects can attach the routine to their process.
     *
     * @return Runnable runnable shutdown routine.
     */
    public static Runnable getShutDownRoutine()
    {
        return(new ShutDownRoutine());
    }

    /**
     * To get the name of the admin log file
     * @return String the name of the admin log file
     */
    public static String getAdminLogFileName()
    {
        return(System.getProperty(ADMIN_LOG_FILE));
    }

    /**
     * Returns true if the admin tool is running as a privileged user (i.e. superuser).
     * @return true/false
     */
    public static boolean isPrivilegedUser()
    {
        boolean privileged = false;
        // Throws NullPointerException if the property is unset; only the exact value "1" counts as
        // privileged.
        if (System.getProperty(IS_PRIVILEGED).equals("1"))
        {
            privileged = true;
        }

        return(privileged);
    }

    /**
     * Check to see if the asad that the admin console ties up with is running
     * @return true if the asad is running
     */
    public static boolean isServerRunning()
    {
        boolean isRunning = false;
        try
        {
            // The easiest way to test is just to try to contact it and resolve
            // something simple.  Obviously, this relies on the fact that
            // the basic bootstrap information is correct.
            BootstrapValues bootVals = BootstrapValues.instance();
            // Resolving the empty name on the peer host and port is enough to show the server
            // answers; only a CommunicationException is taken as "not running", and other naming
            // errors become AdminApplicationError.
            CCContextProvider.resolveToObjectWithURL(new URLParser("asad",
                                                                   bootVals.getPeerHost(),
                                                                   bootVals.getPeerPort(),
                                                                   "").toString(), null);
            isRunning = true;
        }
        catch (javax.naming.CommunicationException ce)
        {
            // Could not contact the server
            AdminMiscLogPolicy.POLICY.serverNotRunning();
        }
        catch (NamingException ne)
        {
            throw new AdminApplicationError("Problem testing if server running", ne);
        }
        return isRunning;
    }

    public static LoginInfo getLoginInfo()
        throws Exception
    {
        return(LoginInfo.instance(CCContextProvider.getBasicServerPolicy()));
    }

    /** Get the error handler for the principal block
     *  @return IErrorHandler the error handler of the principal block
     */
    public static IErrorHandler getErrorHandler()
    {
        return(AdminErrorHandler.instance());
    }

    /** To generate a string dump of a resource bundle
     *  @param bundle the resource bundle whose contents are to be dumped
     *  @result dump of the contents of the bundle as a string
     */
    public static String bundleToString(ResourceBundle bundle)
    {
        Enumeration enumeration = bundle.getKeys();
        Vector sortedKeys = new Vector();
        String lineSeparator = System.getProperty("line.separator", "\n");
        while (enumeration.hasMoreElements())
        {
            sortedKeys.addElement(enumeration.nextElement());
        }

        // Sort the keys
        for (int i = sortedKeys.size() - 2; i >= 0; i--)
            for (int j = 0; j <= i; j++)
            {
                String currentKey = sortedKeys.elementAt(j).toString();
                String nextKey = sortedKeys.elementAt(j + 1).toString();
                if (currentKey.compareTo(nextKey) > 0)
                {
                    sortedKeys.setElementAt(nextKey, j);
                    sortedKeys.setElementAt(currentKey, j + 1);
                }
            }
        Enumeration e = sortedKeys.elements();
        StringBuffer buffer = new StringBuffer();
        Object value = null;
        try
        {
            while (e.hasMoreElements())
            {
                String key = e.nextElement().toString();
                value = bundle.getObject(key);
                buffer.append(key).append(": ").append(value).append(lineSeparator);
            }
        }
        catch (MissingResourceException mre)
        {
            // A missing key stops the dump; entries already appended are kept and the error text
            // is added at the end.
            buffer.append("<<error processing bundle :" + mre + ">>");
        }
        return buffer.toString();
    }
    
    private static volatile SuspendableAlarm alarm = null;

    /** Set up an alarm for a fixed time interval
     * @param milli numer of milliseconds
     */
    public static void startAlarm(long milli)
    {
        // Double-checked creation: the listener is registered and the alarm built only once, while
        // later calls just reset the interval.
        if (alarm == null)
        {
            synchronized(CCToolkit.class)
            {
                if (alarm == null)
                {
                    IAuthAgent authAgent = (IAuthAgent)System.getProperties().get("java.naming.auth.agent");
                    // The listener pauses the alarm during authentication prompts, so time spent
                    // entering credentials does not trigger it.
                    if (authAgent instanceof AdminAuthAgent)
                    {
                        ((AdminAuthAgent)authAgent).addAuthListener(new AuthListenerAdapter()
                        {
                            /**
                             * Actions to be performed at the start of an
                             * authentication transaction
                             */
                            public void startGetAuth()
                            {
                                // ensure that Alarm doesn't interfere with authentication
                                if ( CCToolkit.getAlarm() != null)
                                {
                                    CCToolkit.getAlarm().pause();
                                }
                            }

                            /**
                             * Actions to be performed at the end of an
                             * authentication transaction
                             */
                            public void endGetAuth()
                            {
                                if ( CCToolkit.getAlarm() != null)
                                {
                                    CCToolkit.getAlarm().resume();
                                }
                            }
                        });
                    }
                    alarm = SuspendableAlarm.setSuspendableAlarm(milli);
                }
                else
                {
                    alarm.set(milli);
                }
            }
        }
        else
        {
            alarm.set(milli);
        }
    }

    public static SuspendableAlarm getAlarm()
    {
        return(alarm);
    }

    /** Cancel the current alarm */
    public static void stopAlarm()
    {
        if (getAlarm() != null)
        {
            getAlarm().cancel();
        }
    }

    /**
     * Class which provides the shutdown routine for the overall client
     * application.
     */
    static class ShutDownRoutine implements Runnable
    {
        /**
         * Must provide a no-argument constructor to enable creation via
         * factory method
         */
        public ShutDownRoutine()
        {
        }

        /**
         * The shutdown routine for the application
         * Saves the state of designated objects/components
         */
        public void run()
        {
            try
            {
                // Save the state of the objects
                StateManager.instance().saveAllState();
            }
            catch (NamingException ne1)
            {
                // Not much user can do about this, so simply continuing
                // with the shutdown operation
            }

            // take care of any unwritten messages.
            LogEventManager.getEventManager().flushAllLogs();

            String adminLogFileName = CCToolkit.getAdminLogFileName();
            if (adminLogFileName != null && !adminLogFileName.equals(""))
            {
            }
            // Ends the whole JVM, so this must run last and nothing after a call to run()
            // executes.
            System.exit(0);	
        }
    }
}
