/*
 * Dumps a directory schema to four text files, one each for class, attribute, syntax and
 * matching-rule definitions. main builds a Properties set from the system properties plus any
 * files named on the command line, and opens a schema DirContext. It then calls run once per
 * definition context, with a file name built from the -out base. run searches that context and
 * writes each entry as a brace-delimited record: the numeric OID first, then the other attributes
 * and their values.
 */
package com.jalnotor.jndi.tool;

import com.jalnotor.cid.common.SlashCharacterEscaper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

public class SchemaTool {

    private static final String[] USAGE = new String[] {
	""
    };

    private SchemaTool() { }

    static void usage()
    {
	for (int ii = 0; ii < USAGE.length; ii++)
	    System.err.println(USAGE[ii]);
    }

    /**
     * Writes the entries of contextName to outFileName. A context that is not found returns before
     * the file is opened, so no file is created for it.
     */
    static void run(DirContext schema, String outFileName, String contextName)
	throws NamingException, IOException
    {
	// A null matching set makes DirContext.search return all objects in the named context.
	Attributes matchAttrs = null;
	NamingEnumeration bindings;
	try {
	    bindings = schema.search(contextName, matchAttrs);
	} catch (NameNotFoundException e) {
	    return;
	}
	File outFile = new File(outFileName);
	PrintWriter out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(outFile)));
	try {
	while (bindings.hasMore()) {
	    SearchResult result = (SearchResult) bindings.next();
	    // Cloned so that removing NUMERICOID below changes only this copy, not the set held by the
	    // search result.
	    Attributes answer = (Attributes) result.getAttributes().clone();
	    // Entries carrying an ALIAS or LINK attribute are skipped and produce no record.
	    if (null != answer.get("ALIAS")) continue;
	    if (null != answer.get("LINK")) continue;
	    // The OID is taken out so it is printed once at the head of the record and not again in
	    // the attribute loop.
	    Attribute definition = answer.remove("NUMERICOID");
	    out.print("{ "); out.print(definition.get()); out.print(" ");
	    for (NamingEnumeration attrs = answer.getAll(); attrs.hasMore(); ) {
		Attribute attr = (Attribute) attrs.next();
		out.print(attr.getID());
		out.print(" ");
		// Multi-valued attributes are wrapped in braces: values a and b of X print as "X { a b  }
		// ", while a single value c prints as "X c ".
		if (attr.size() > 1) out.print("{ ");
		for (int ii = 0; ii < attr.size(); ii++) {
		    boolean quote = false;
		    String attrValue = attr.get(ii).toString();
		    // values containing quotes, whitespace or braces must be quoted
		    for (int jj = "\" \t\n\r{}".length() - 1; jj >= 0 && ! quote; --jj)
			quote |= (0 <= attrValue.indexOf("\" \t\n\r{}".charAt(jj)));
		    // A value such as a b contains a space, so it is written between double quotes after
		    // passing through SlashCharacterEscaper with the quote character as the second
		    // argument.
		    if (quote) {
			out.print("\"");
			out.print(SlashCharacterEscaper.CHARACTER_ESCAPER.escape(attrValue, "\""));
			out.print("\"");
		    } else {
			out.print(attrValue);
		    }
		    out.print(" ");
		}
		if (attr.size() > 1) out.print(" } ");
	    }
	    // A closing brace and then a blank line end each record.
	    out.println(" }");
	    out.println();
	}
	out.flush();
	} finally {
	// Closing happens on every path, so an exception in the loop still releases the file.
	out.close();
	}
    }

    public static void main(String[] args)
    {
	// A copy of the system properties (the JNDI providers read no defaults), so values from -ini
	// or -schema files take precedence.
	Properties props = new Properties();
	props.putAll(System.getProperties());
	DirContext schemaDir = null;
	String outFileName = "schema";
	// Options are handled left to right and each file load overwrites earlier keys, so the later
	// -ini or -schema wins for any key both set. An -ini placed after -schema does not affect a
	// schema context already built.
	for (int ii = 0; ii < args.length; ii++) {
	    // Any argument beginning with -h, such as -help, prints usage and exits with status 0.
	    if (args[ii].startsWith("-h")) {
		usage();
		System.exit(0);
	    } else if (args[ii].equals("-ini")) {
		try {
		    // The option's value is the next argument; ++ii also moves the loop past it.
		    InputStream from = new BufferedInputStream(new FileInputStream(args[++ii]));
		    props.load(from);
		    from.close();
		} catch (IOException e) {
		    System.err.println("Error reading properties: " + e);
		    return;
		}
	    } else if (args[ii].equals("-schema")) {
		try {
		    InputStream from = new BufferedInputStream(new FileInputStream(args[++ii]));
		    props.load(from);
		    from.close();
		    // With -schema, the context built from the loaded properties is itself used as the
		    // schema, without calling getSchema.
		    schemaDir = new InitialDirContext(props);
		} catch (IOException e) {
		    System.err.println("Error reading properties: " + e);
		    return;
		} catch (NamingException e) {
		    // On a naming failure schemaDir stays null, so the default path below is taken
		    // instead.
		    e.printStackTrace(System.err);
		}
	    } else if (args[ii].equals("-out")) {
		outFileName = args[++ii];
	    } else {
		System.err.println("Option not understood: " + args[ii]);
		usage();
		System.exit(0);
	    }
	}
	try {
	    // Without a -schema context, the schema of the initial context's root is fetched.
	    if (schemaDir == null)
		schemaDir = new InitialDirContext(props).getSchema("");
	    // With the default base the files are schema.oc.desc, schema.at.desc, schema.sx.desc and
	    // schema.mr.desc. An exception in one run skips the runs after it.
	    run(schemaDir, outFileName + ".oc.desc", "ClassDefinition");
	    run(schemaDir, outFileName + ".at.desc", "AttributeDefinition");
	    run(schemaDir, outFileName + ".sx.desc", "SyntaxDefinition");
	    run(schemaDir, outFileName + ".mr.desc", "MatchingRule");
	} catch (IOException e) {
	    e.printStackTrace(System.err);
	} catch (NamingException e) {
	    e.printStackTrace(System.err);
	}
    }

}
