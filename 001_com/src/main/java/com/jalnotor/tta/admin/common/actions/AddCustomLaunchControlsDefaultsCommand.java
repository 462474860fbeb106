package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class AddCustomLaunchControlsDefaultsCommand extends BaseCommand
{
	// The attribute to be treated
	private static final String DEFAULT_CUSTOM_LAUNCH_CONTROLS = "forceauthentication=on";

	// Organizational entry for easy and adequate plain object search/rebinding
    protected static final String m_ens = ".../_ens";

    // Full distinguished name prefix for any _ens Organization
    protected static final String m_ensPrefix = new String( m_ens + "/" );

    // Log and debug files to review successful changes and errors
    private static final String LOG_FILE = "AddCustomLaunchControlsDefaults.log";
    private static final String DEBUG_FILE = "AddCustomLaunchControlsDefaults.dbg";

    // Handles for log and debug files
    protected PrintStream m_logFile = null;
    protected PrintStream m_dbgFile = null;

    /**
     * Streams output to the active log or debug file, opening the file
     * dynamically if one is not present.
     *
     * @param logRecord log entry text (prompt/object name)
     * @param debug     true for debug, false for log
     * @param fileName  name of the log or debug file
     */
    protected void doLog( String logRecord, boolean debug, String fileName ) throws Exception
    {
        // boolean to control first output
        boolean firstPlunk = false;
        // One stream per kind; it is opened once and reused until execute closes it.
        PrintStream lgFile = debug ? m_dbgFile : m_logFile;

        // If no file open yet, open one
        if ( lgFile == null )
        {
            firstPlunk = true;

            // Target directory
            String dirToWriteFilesTo =
                new String(
                        ServerPolicy.getServerPolicy().getLogDirectory()
                        + "/"
                        + fileName );

            // The file handle
            lgFile = new PrintStream(new FileOutputStream(dirToWriteFilesTo, true));

            if ( debug )
                // File handle is stored in object
                m_dbgFile = lgFile;
            else
                // File handle is stored in object
                m_logFile = lgFile;
        }

        // If we were able to get a file, use it
        if ( lgFile != null )
        {
            // Create a segregated block of output whenever the file is
            // first opened
            // This allows us to compartmentalize each run
            if ( firstPlunk )
                lgFile.println(
                        "============================================================================\n\n" + new Date().toString() );

            // Write the record
            lgFile.println( logRecord );
        }
    }

    /**
     * Transparent log
     *
     * @param logRecord log entry to the file
     */
    protected void log( String logRecord ) throws Exception
    {
        doLog( logRecord, false, LOG_FILE );
    }

    /**
     * Transparent debug
     *
     * @param dbgRecord debug entry to the file
     */
    protected void dbg( String dbgRecord ) throws Exception
    {
        doLog( dbgRecord, true, DEBUG_FILE );
    }

    /**
     * Transparent log and debug
     *
     * @param logDbgRecord log and debug entry to the files
     */
    protected void logdbg( String logDbgRecord ) throws Exception
    {
        // Written to the log first, then the debug file; if the log write throws, the debug write
        // is skipped.
        log( logDbgRecord );
        dbg( logDbgRecord );
    }
 
    /**
     * Resolves all Organization objects in the TFN who lack a
     * sgdcustomlaunchcontrols attribute, precompiles their updated attributes
     * with a default sgdcustomlaunchcontrols key/value pair, and batch updates
     * the TFN to persist the changes.
     */
    public void execute() throws Exception
    {
        // Create a map to hold attributes of those missing sgdcustomlaunchcontrols
    	// with keys as the DN
        HashMap needCLCs = new HashMap();

        // Stage one:  Identify which organizations lack a sgdcustomlaunchcontrols
        //             attribute
        try
        {
            // Starting point to search entire subtree with specific filter,
            // because all Organization objects of interest are under _ens
            NamingEnumeration ens =
                CCContextProvider.resolveToContextInTFN( "" ).search(
                        m_ens,
                        new String( "(objectClass=organization)" ),

                        // Return all attributes, update to contain sgdcustomlaunchcontrols,
                        // and dereference all symbolic links
                        new SearchControls(
                                SearchControls.SUBTREE_SCOPE,
                                0,
                                0,
                                null,
                                true,
                                true ) );

            // Iterate and process search results
            while ( ens.hasMore () )
            {
                // An error on one result is logged and the loop moves on to the next organization.
                try
                {
                    // Unwrap the search result
                    SearchResult obj = (SearchResult)ens.next ();

                    // Live reference to object
                    Attributes temp = obj.getAttributes ();

                    // Null check
                    if ( temp == null )
                    {
                        // Should NEVER hit this, but let's be sure...
                        dbg( "No attributes for this search result." );
                    }
                    else
                    {
                        // Clone to venture into uncharted zones...
                        Attributes atts = (Attributes)temp.clone ();

                        // Get the DN for xfer to HashMap
                        String name = (String)atts.get( "dn" ).get();
                        dbg( "Getting attributes of organization: " + name );

                        // Test for the sgdcustomlaunchcontrols in the
                        // attributes map of the Organization
                        if ( atts.get( "sgdcustomlaunchcontrols" ) == null )
                        {
                            // If not found, add it with the BasicAttribute factory method
                            dbg( "Storing new sgdcustomlaunchcontrols for " + name );
                            // Only organizations with no value at all get the default; an existing
                            // value is never overwritten.
                            atts.put( new BasicAttribute( "sgdcustomlaunchcontrols",
                                                          DEFAULT_CUSTOM_LAUNCH_CONTROLS ) );

                            // Store the attributes in our HashMap of milk and honey
                            needCLCs.put( name,
                                         atts );
                            dbg( "Successfully stored new sgdcustomlaunchcontrols for " + name );
                        }
                        else
                        {
                            // If we already have one, skip it
                            logdbg( name + " already has a value set for sgdcustomlaunchcontrols" );
                        }
                    }
                }
                catch ( Exception e )
                {
                    // Trap any unknown problems, report errors in log and debug
                    logdbg ( "### Error determining whether Organization needs a new sgdcustomlaunchcontrols value ### " +
                             e.toString () );
                }
            }
        }
        catch ( Exception e )
        {
            // Trap any unknown problems, report errors in log and debug
            logdbg ( "### Error determining which Organizations lack a sgdcustomlaunchcontrols attribute ### " +
                     e.toString () );
        }

        // Writes begin only after the whole search is done; the first failed rebind stops the
        // remaining updates.
        try
        {
            // If we have any Organizations to update, update them
            if ( !needCLCs.isEmpty () )
            {
                Iterator iterator = needCLCs.keySet().iterator();
                while ( iterator.hasNext() ) {

                    // Key in the hat is the dn
                    String ensTarget = (String)iterator.next();

                    // Attributes to write back
                    Attributes updateAtt = (Attributes)needCLCs.get( ensTarget );

                    // Add prefix to relative Organization DN
                    if ( !ensTarget.startsWith( m_ensPrefix ) )
                        ensTarget = (new String( m_ensPrefix + ensTarget ));

                    // Shout out
                    dbg ( "Setting new attributes on " + ensTarget );

                    // Fresh context for the update
                    DirContext various_context = CCContextProvider.resolveToContextInTFN( "" );

                    // Verify existence before the update attempt
                    various_context.lookup ( ensTarget );

                    // Update attributes
                    various_context.rebind ( ensTarget,
                                             (Object)null,
                                             updateAtt );

                    // Log and debug feedback: updated Organization
                    logdbg ( "Set sgdcustomlaunchcontrols attribute of Organization " +
                             ensTarget + " to: " + DEFAULT_CUSTOM_LAUNCH_CONTROLS );
                }
            }
        }
        catch ( Exception e )
        {
            // Trap any unknown problems, report errors in log and debug
            logdbg ( "### Error adding new sgdcustomlaunchcontrols to Organization ### " +
                     e.toString () );
        }

        // Closing thoughts
        logdbg ( "\n" + new Date().toString () +
                 "\n\n== END =====================================================================" );

        // Wrap it up
        if ( m_logFile != null )
            m_logFile.close ();

        // Wrap it up
        if ( m_dbgFile != null )
            m_dbgFile.close ();
    }
}
