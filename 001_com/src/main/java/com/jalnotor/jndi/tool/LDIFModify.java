/*
 * Command-line tool that either exports a directory subtree as LDIF or imports LDIF records into a
 * directory through JNDI. main parses the options and builds a JNDI environment from system
 * properties plus an optional properties file, then picks a mode. With -out it looks up the named
 * context and has LDIFWriter print it and its descendants to standard output. Otherwise it reads
 * LDIF from a file or standard input with LDIFParser and applies each entry by calling invoke
 * against an InitialDirContext.
 */
package com.jalnotor.jndi.tool;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDIFModify {

    private static final String USAGE[] = {
            "",
            "Usage: LDIFModify [-ini <propfile>] [-out <basename>] [-a]",
            "                  [-fixnames] [-debug] [-max <number>]",
            "                  [-help] [<filename>]",
            "",
            "-ini <filename> Sets the properties for the JNDI service",
            "                provider from the file <propfile>. By default",
            "                system properties are used.",
            "-out <basename> Specifies the base name of the top of the tree",
            "                to be exported to standard output.",
            "-a              Ignored. (Provided for ldifmodify",
            "                compatibility.",
            "-fixnames       Specifies that names are converted between LDAP",
            "                format and that of the target naming system.",
            "                Wherever possible, attribute values of DN",
            "                syntax are also converted.",
            "-max <number>   Specifies the maximum number of entries to read",
            "                or write.",
            "-debug          Provides debug information to the standard",
            "                error.",
            "-help           Displays this message.",
            "<filename>      Specifies the name of an LDIF file to read.",
    "" };

    /**
     * Issues a usage statement for invoking the program.
     */
    static void usage() {
        for (int i = 0; i < USAGE.length; i++) {
            System.err.println(USAGE[i]);
        }
    }
    
    public static void main(String[] args) {
        int i;
        // 0 means no limit: count starts at 1, so count == maxentries is never true for 0.
        int maxentries = 0;
        int Debug = 0;
        // A copy, not defaults: the JNDI providers read their environment with get, which skips
        // defaults (among them the LDAP trace stream, com.sun.jndi.ldap.trace.ber).
        Properties props = new Properties();
        props.putAll(System.getProperties());
        // Starts at 1, and -fixnames sets it to 0. At 0, export keeps the context's own name form
        // and import parses with the schema and an empty base name; otherwise export rebuilds the
        // start name as an LDAP name and import parses without a schema.
        int fixnames = 1;
        String start = null;
        InputStream in = System.in;

        /*
         * Parse the command line options.
         */

        for (i = 0; i < args.length; i++) {
            // A prefix test, so -h, -help and any other argument starting with -h show the usage
            // and exit with status 0.
            if (args[i].startsWith("-h")) {
                usage();
                System.exit(0);
            }
            else if (args[i].equals("-ini")) {
                try {
                    InputStream initial = new BufferedInputStream(
                            new FileInputStream(args[++i]));

                    // Loaded over the copy of the system properties, so keys from the file
                    // override system properties of the same name.
                    props.load(initial);
                    initial.close();
                }
                catch (IOException e) {
                    System.err.println("Error reading properties: " + e);
                    return;
                }
            }
            else if (args[i].equals("-out"))
            {
				// Takes the next argument as the start name; a non-null start switches main into
				// export mode.
				i++;
				start = args[i];
            }
            else if (args[i].equals("-a")) {
                continue;
            }
            else if (args[i].equals("-fixnames")) {
                fixnames = 0;
            }
            else if (args[i].equals("-debug")) {
                Debug = 1;
                continue;
            }
            else if (args[i].equals("-max")) {
                try {
                    maxentries = Integer.parseInt(args[++i]);
                }
                catch (NumberFormatException e) {
                    System.err.println("Bad integer " + args[i]);
                    return;
                }
            }
            else if (args[i].startsWith("-")) {
                System.err.println("Option not understood: " + args[i]);
                usage();
                System.exit(0);
            }
            else {
                // The first non-option argument is the input file; the break stops option parsing,
                // so any later arguments are ignored.
                try {
                    in = new BufferedInputStream(new FileInputStream(args[i]));
                    break;
                }
                catch (IOException e) {
                    System.err.println("Error reading input file: " + e);
                    return;
                }
            }
        }
        
        if (start != null) {
			try
			{
				InitialDirContext idc = new InitialDirContext(props);
				// The start name is looked up from the initial context, and the context found
				// becomes the root of the export.
				DirContext ctx = (DirContext)idc.lookup(start);
				Name fixedStart = ctx.getNameParser("").parse(start);
				if (fixnames != 0) {
		            // Copies each component of the provider-parsed name into an empty LDAP-format
		            // name so the dn lines are written in LDAP syntax.
		            Name newstart = new LdapNameParser().parse("");
		            for (Enumeration parts = fixedStart.getAll(); parts.hasMoreElements(); ) {
		                newstart.add((String)parts.nextElement());
		            }
		            fixedStart = newstart;
		        }
 				LDIFWriter w = new LDIFWriter(ctx, fixedStart);
				PrintWriter pw = new PrintWriter(System.out);
				w.write(pw);
				// Needed because a PrintWriter built on System.out this way does not flush
				// automatically.
				pw.flush();				
			}
			catch (Exception e)
			{
				// Any failure during export is printed, and main then returns normally.
				e.printStackTrace(System.err);
			}
        } else {

		    try {
		    	InitialDirContext ctx = new InitialDirContext(props);
		    	// An empty name from the provider's own parser; LDIFParser prefixes it to
		    	// DN-syntax values.
		    	Name basename = fixnames != 0? null: ctx.getNameParser("").parse("");
		    	LDIFParser parser = fixnames != 0? new LDIFParser(in): new LDIFParser(in,
		    			ctx.getSchema(""),
		    			basename);
		    	int count = 1;
		
		    	while (parser.hasMoreElements()) {
		    		LDIFEntry le = parser.nextEntry();
		
		    		// Debug mode prints each parsed entry to standard output instead of applying
		    		// it, so -max has no effect there.
		    		if (Debug != 0) {
		    			System.out.println(le + "\n");
		    		} else {
		    			le.invoke(ctx);
		    			// Checked after invoke, so -max 3 applies exactly three entries and then
		    			// returns.
		    			if (count == maxentries) {
		    				return;
		    			}
		    			// Post-increment: when count is 100 it becomes 101 and count - 1 prints
		    			// 100, so every hundredth applied entry is echoed.
		    			if ((count++ % 100) == 0)
		    			{
		    				System.out.println(String.valueOf(count - 1) + ". " + le + "\n");
		    			}
		    		}
		    	}
		
		    } catch (NamingException e) {
		        e.printStackTrace(System.err);
		    }

        }
    }
}
