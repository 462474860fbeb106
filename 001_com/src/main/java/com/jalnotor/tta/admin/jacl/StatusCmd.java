package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.StatusProcedure;
import com.jalnotor.tta.common.config.IStatusResult;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InterruptedNamingException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Status command JACL pseudo-command
 */
public class StatusCmd extends BaseNamingCmd
{

    /**
     * Prefix every canonical host name starts with; canonicalise compares component counts against
     * it and clones it for each result.
     */
    static Name DNS_PREFIX_NAME;
    static
    {
        try
        {
            // The literal is fixed and always parses, so the catch below should never run.
            DNS_PREFIX_NAME = new CompositeName(".../_dns");
        }
        catch (NamingException e)
        {
            throw new RuntimeException();       // unexpected
        }
    }

    public StatusCmd()
    {
        super("statuscommandfailed");
    }

    /**
     * Expects exactly six words: the command name, the argument list, the format, a device or
     * empty string, a verbose or global flag, and a namemap flag.
     */
    public void namingCmdProc(Interp interp, TclObject[] argv)
            throws TclException, NamingException
    {
        if (argv.length != 6)
        {
            // Invalid number of arguments
            interp.setResult("wrongnumberargserror");
            throw new TclException(TCL.ERROR);
        }
        setupArgs(interp, argv[1]);

        try
        {

         // Decode device list and status options
            String format = argv[2].toString();
            java.lang.String[] arrayServers;
            java.lang.String[] appServers = new java.lang.String[0];
            // Argument 4 is read twice, so verbose and global can never both be true.
            boolean verbose = argv[4].toString().equals ("verbose");
            boolean nameMap = argv[5].toString().equals ("namemap");
            boolean global = argv[4].toString().equals ("global");

            // Extract referral information
            StatusProcedure statusProc = new StatusProcedure();
            IStatusResult theStatusResult = null;
            // A failed summary lookup is not fatal; a null result makes the device list come from
            // another authority below.
            try
            {
                theStatusResult = statusProc.
                        getStatusResult((String) null, "summary");
            }
            catch (InterruptedNamingException e)
            {
                // switch the TFN flavour to disconnected operation
                java.lang.String oldvalue =
                    (java.lang.String)System.getProperties()
                    .put( "java.naming.tfn.flavour",
                        new String("disconnected-local-disconnected-remote"));

                // In any case, ignore the catch
            }
            catch (NamingException ne)
            {

                // Unable to reach name map or array authority
            }

            // If devices are specified on first line, use immediately
            if (argv[3].toString().length() > 0)
            {
                // A non-empty device argument is used as a single host name, so it is not split
                // into a list and no application hosts are looked up.
                java.lang.String[] firstLine = new String[1];
                firstLine[0] = argv[3].toString();
                arrayServers = firstLine;
                canonicalise(arrayServers);
            }

            // Otherwise, get a list of all devices in the system
            else
            {

                // Get access to authoritative results
                IArrayAuthority arrayAuthority;
                // Only the summary result knows which devices are available, so it is preferred
                // over the disk-based or TFN authority.
                if (theStatusResult != null)
                {
                    // In this scenario, we also have availability information
                    // for all devices
                    arrayAuthority = theStatusResult.getArrayAuthority();
                }
                else
                {
                    // Here we have no information on array availability
                    try
                    {
                        arrayAuthority = new DiskBasedArrayAuthority();
                    }
                    catch (IOException ioe)
                    {
                        // The environment is cloned so the authority never receives the provider's
                        // own table.
                        arrayAuthority = ArrayAuthority.getInstance( (Hashtable)
                                CCContextProvider.getTFNContextEnvironment().clone());
                    }
                }

                // save it in case we need host list later
                statusProc.setArrayAuthority (arrayAuthority);

                // Get array members for query
                // are we just doing the name map?
                if (nameMap)
                {
                    // A name-map query only needs the master servers, not every array member.
                    arrayServers = arrayAuthority.getMasters();
                }
                else
                {
                    arrayServers = arrayAuthority.getArrayMembers();
                }

                // Canonicalise host names for identification
                canonicalise(arrayServers);

                // Get a list of all application hosts in system
                if (verbose)
                {
                    // Runs after canonicalise, so the array names compared against here are
                    // already in .../_dns/host form.
                    appServers = getTier3Hosts(arrayServers);
                }
            }

            // Run the status procedure
            statusProc.setFormat(format);
            // An empty list is not passed on, so the procedure keeps whatever server list it
            // already holds.
            if (arrayServers.length > 0)
            {
                statusProc.setArrayServers(arrayServers);
            }
            statusProc.setAppServers(appServers);
            statusProc.setVerbose(verbose);
            statusProc.setGlobal(global);
            statusProc.setNameMap(nameMap);
            statusProc.execute();

            // Successfully completed
            interp.setResult("0");
            return;
        }
        catch (TclException e)
        {
            // These rethrows keep the expected exception types intact; the catch blocks further
            // down wrap only checked IO and other exceptions.
            throw e;
        }
        catch (NamingException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            // The IO cause is lost, and only the message "io" reaches the caller.
            throw new NamingException("io");
        }
        catch (Exception e)
        {
            throw new NamingException("other");
        }
    }

    /**
     * Converts the given host names, in place, to canonical
     * .../_dns/hostname form
     */

    void canonicalise(String[] arrayServers)
            throws NamingException
    {

        Context dnsContext = null;

        try
        {
        // Loop over all array members
        for (int i = 0; i< arrayServers.length; i++)
        {

            Name rawAddressName = null;

            // Extract DNS name
            if (arrayServers[i].startsWith(".../_dns"))
            {
                // Only names of the form .../_dns/somehost are accepted
                rawAddressName = new CompositeName(arrayServers[i]);
                // For example, .../_dns/hostA has one component more than the prefix, but
                // .../_dns/a/b has two more and is rejected.
                if (rawAddressName.size() != DNS_PREFIX_NAME.size() + 1)
                {
                    throw new InvalidNameException(arrayServers[i]);
                }
                rawAddressName = rawAddressName.getSuffix(DNS_PREFIX_NAME.size());
            }
            else if (arrayServers[i].startsWith("..."))
            {
                // Ignore bindings not to be found in DNS
                continue;
            }
            else
            {
                // Use the string as the DNS name exactly
                CompositeName compName = new CompositeName();
                rawAddressName = compName.add(arrayServers[i]);
            }

            // Resolve DNS name to host, creating DNS name context
            // on first use
            if (dnsContext == null)
            {
                // The system properties are copied so that setting the factory does not change
                // global JNDI settings.
                java.util.Hashtable dnsEnv = (java.util.Hashtable)
                    System.getProperties().clone();
                dnsEnv.put("java.naming.factory.initial", "com.jalnotor.jndi.provider.dns.DNSContextFactory");
                // The DNS context is built lazily, so a list with no DNS names never creates one.
                dnsContext = new InitialDirContext( dnsEnv);
            }

            Context hostContext = (Context) dnsContext.lookup(rawAddressName);
            Name resultName = (Name) DNS_PREFIX_NAME.clone();
            // The resolved name in the namespace becomes the canonical host component.
            try
            {
                resultName.add(hostContext.getNameInNamespace());
            }
            finally
            {
                hostContext.close();
            }

            arrayServers[i] = resultName.toString();
        }
        }
        finally
        {
            if (dnsContext != null)
            {
                dnsContext.close();
            }
        }
    }

    /**
     *  Get a list of all Tier 3 hosts in the system
     */
    String[] getTier3Hosts(String[] arrayServers)
            throws NamingException
    {
        // Returns the hosts registered under _tier3host that are not already in arrayServers. Any
        // naming failure gives an empty array, not an exception.
        DirContext tfnContext =
            CCContextProvider.resolveToContextInTFN("");
        CompositeName serviceName = new CompositeName (
            ".../_service/sco/tta/views/_tier3host");

        try {
            // locate the _tier3host directory
            NamingEnumeration hostList = tfnContext.list(serviceName);

            // and enumerate all entries there
            Vector hostNames = new Vector();
            tier3loop: while (hostList.hasMore())
            {
                NameClassPair current = (NameClassPair) hostList.next();
                Name currentName = new CompositeName( current.getName());
                // Only the last component of each entry is used as the host name.
                String component = currentName.get(currentName.size()-1);

                // Skip hosts already in the array list
                for (int i=0; i<arrayServers.length; i++)
                 if (component.equalsIgnoreCase(
                         arrayServers[i].substring(arrayServers[i].lastIndexOf('/') + 1)))
                  // Host already on array list, don't duplicate
                  continue tier3loop;
                hostNames.addElement(component);
            }
            String[] results = new String[hostNames.size()];
            hostNames.copyInto( results);
            return results;
        }
        catch(NamingException ne)
        {
            // failed to get the tier 3 list - not an error
            return new String[0];
        }
    }
}
