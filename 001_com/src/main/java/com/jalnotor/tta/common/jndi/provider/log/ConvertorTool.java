package com.jalnotor.tta.common.jndi.provider.log;

import com.jalnotor.cid.common.URLCharacterEscaper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/** Converts attributes of LogFileModel entries to a disk file suitable
 ** for loading into a database or spreadsheet.
 **
 ** It has a main method for command-line use.
 **
 **/

public class ConvertorTool {

    /**
     ** The prefix to be stripped from log field names.
     **/

    static String FIELD_PREFIX = "log-";

    /**
     ** The default field acceptor.
     ** This field acceptor accepts all fields.
     **/

    static FieldAcceptor DEFAULT_ACCEPTOR = new FieldAcceptor() {
        public boolean acceptField(String fieldName) { return true; }
    };

    /**
     ** Selects log field names to be included in the output.
     **/

    public interface FieldAcceptor {

	/**
	 ** Return true iff the field name should be included in the
	 ** output.  The input has been casefolded to lower case.
	 ** @param fieldName field name
	 **/

	public boolean acceptField(String fieldName);
    }

    /**********************************************************************/

    /**
     ** The field names.
     **/

    Vector fields;
    
    /**
     ** The field acceptor.
     **/

    FieldAcceptor acceptor;

    /**
     ** The output writer.
     **/

    PrintWriter writer;

    /**
     ** Creates with a print writer and the DEFAULT_ACCEPTOR.
     ** @param writer print writer
     **/

    public ConvertorTool(PrintWriter writer) {
	this(writer,DEFAULT_ACCEPTOR);
    }

    /**
     ** Creates with a print writer and a specific field acceptor.
     ** @param writer print writer
     ** @param acceptor field acceptor
     **/

    public ConvertorTool(PrintWriter writer,FieldAcceptor acceptor) {
	this.writer = writer;
	this.acceptor = acceptor;
    }

    /**
     ** Writes headings based on the search result.
     ** @param en enumeration of SearchResults
     ** @exception NamingException we had trouble
     ** @exception IOException we had trouble writing
     **/
    
    public void writeHeadings(NamingEnumeration en) 
	throws NamingException, IOException 
    {
    	// Starts a fresh field list on each call, so headings from an earlier search never leak
    	// into this one; writeRows depends on this list and must not run before this method.
    	fields = new Vector();
	while (en.hasMore()) {
	    SearchResult sr = (SearchResult) en.next();
	    Attributes attr = sr.getAttributes();
	    NamingEnumeration ide = attr.getIDs();
	    while (ide.hasMore()) {
		String id = ((String) ide.next()).toLowerCase();
		// Ids are lower-cased first, so "Log-Id" and "log-id" from different entries become one
		// column, and the first entry that shows a field fixes its column position.
		if (fields.contains(id)) continue; // Ignore if already got
		if (!id.startsWith(FIELD_PREFIX)) continue;
		// A null acceptor admits every prefixed field; main can pass null only on the path where
		// it has already called System.exit.
		if ((acceptor != null) && !acceptor.acceptField(id)) continue;
		fields.addElement(id);
	    }
	}
	Enumeration fe = fields.elements();
	while (fe.hasMoreElements()) {
	    String name = (String) fe.nextElement();
	    // Always true, since only prefixed ids are kept above; a heading "log-time" prints as
	    // "time".
	    if (name.startsWith(FIELD_PREFIX))
		name = name.substring(FIELD_PREFIX.length());
	    writer.print(name);
	    // Every heading, the last included, is followed by a comma, so each line ends with an
	    // empty trailing column; rows follow the same pattern, so columns stay aligned.
	    writer.print(",");
	}
	writer.println();
    }

    /**
     ** Writes rows based on the search result.
     ** @param en enumeration of SearchResults
     ** @exception NamingException we had trouble
     ** @exception IOException we had trouble writing
     **/

    public void writeRows(NamingEnumeration en) 
	throws NamingException, IOException 
    {
	// One slot per heading column, reused for every entry; the lookup below assumes fields holds
	// lower-case ids, as writeHeadings stores them.
	String row[] = new String[fields.size()];
	while (en.hasMore()) {
	    SearchResult sr = (SearchResult) en.next();
	    Attributes attr = sr.getAttributes();
	    NamingEnumeration ae = attr.getAll();
	    while (ae.hasMore()) {
		Attribute a = (Attribute) ae.next();
		String id = a.getID().toLowerCase();
		// Attributes missing from the headings, such as the objectclass or anything the acceptor
		// rejected, give -1 and are dropped.
		int index = fields.indexOf(id);
		if (index < 0) continue;
		StringBuffer b = new StringBuffer();
		NamingEnumeration ve = a.getAll();
		while (ve.hasMore()) {
		    // Several values are joined with '&', the same separator LogFileModel splits on, so
		    // values "a" and "b" become "a&b".
		    if (b.length() > 0) b.append("&");
		    b.append(ve.next());
		}
		row[index] = b.toString();
	    }
	    for (int i = 0; i < row.length; i++) {
		if (row[i] != null) {
		    writer.print(URLCharacterEscaper.CHARACTER_ESCAPER.escape
				 (row[i],",=\n\r"));
		}
		writer.print(",");
		// Each slot is cleared after printing, so an entry that lacks a field prints an empty
		// column instead of the previous entry's value.
		row[i] = null;
	    }
	    writer.println();
	}
    }
	
    /**********************************************************************/

    /**
     ** Actually performs a conversion.
     ** @param dc DirContext
     ** @param filter archive navigation filter
     ** @param entryFilter entry acceptance filter/selection filter
     ** @param dir directory
     ** @param suffix file suffix
     ** @param acceptor field acceptor
     ** @exception NamingException we had trouble
     ** @exception IOException we had trouble writing
     **/

    public static void convert(DirContext dc,
			       String filter,
			       String entryFilter,
			       File dir,String suffix,
			       FieldAcceptor acceptor)
	throws NamingException, IOException 
    {
	// Archive search: no attributes are returned, but the bound object is, because each match is
	// opened as a DirContext.
	SearchControls ctrl1 = new SearchControls(SearchControls.ONELEVEL_SCOPE,
						  0L,0,new String[0],
						  true,false);
	// Entry search: all attributes are returned and no object, which is all the row writer needs.
	SearchControls ctrl2 = new SearchControls(SearchControls.ONELEVEL_SCOPE,
						  0L,0,null,
						  false,false);
	NamingEnumeration en1 = dc.search("",filter,ctrl1);
	while (en1.hasMore()) {
	    SearchResult sr1 = (SearchResult) en1.next();
	    DirContext origin = (DirContext) sr1.getObject();
	    // Matches that carry no object are skipped, and no file is created for them.
	    if (origin == null) continue;
	    // Each matched archive gets its own output file, named after the match plus the suffix;
	    // for example, "jserver1.log" with ".csv" gives "jserver1.log.csv".
	    File f = new File(dir,sr1.getName() + suffix);
	    PrintWriter pw =
		new PrintWriter(new BufferedOutputStream
				(new FileOutputStream(f)));
	    ConvertorTool ct = new ConvertorTool(pw,acceptor);
	    NamingEnumeration en2;
	    // Headings and rows each consume a search enumeration, so the same search is run twice;
	    // entries that change in between can give rows with fields missing from the headings.
	    en2 = origin.search("",entryFilter,ctrl2);
	    ct.writeHeadings(en2);
	    en2 = origin.search("",entryFilter,ctrl2);
	    ct.writeRows(en2);
	    // Closing flushes the buffered output; an exception thrown earlier leaves this file
	    // unflushed and unclosed.
	    pw.close();
	}
    }
	
    /**********************************************************************/
    /*                              SDU                                   */
    /**********************************************************************/

    /**
     ** The usage information.
     **/

    private static final String USAGE[] = {
	"java " + ConvertorTool.class,
	" [-start <name>] [-filefilter <RFC2254-filter>]", 
	" [-entryfilter <RFC2254-filter>] [-exclude|include <field1,field2,...>]",
	" [-suffix <file-suffix>] [-dir <out-directory>] <properties-file>",
	"",
	"NOTE: Can only include or exclude fields (not both).",
	"<name> is the to start at (default is '')",
	"Default filefilter is '(:dn:=jserver*.log)'",
	"Default entryfilter is '(objectclass=*)",
	"Default suffix is '.csv'",
	"Default out-directory is current directory.",
	"Properties file specifies a JNDI service provider to use.",
    };

    /**
     ** Prints usage information on a PrintStream.
     ** @param a PrintStream to print on.
     **/

    static void usage(PrintStream a) {
	for (int i = 0; i < USAGE.length; i++) a.println(USAGE[i]);
    }

    /**
     ** Makes the given conversions.
     ** @param arg command-line arguments
     **/

    public static void main(String[] arg) 
	throws NamingException, IOException 
    {
	DirContext dc = null;
	String filter = "(:dn:=jserver*.log)";
	String entryFilter = "(objectclass=*)";
	File dir = new File(".");
	String suffix = ".csv";
	String start = "";
	final Vector exclude = new Vector();
	final Vector include = new Vector();
	for (int i = 0; i < arg.length; i++) 
	    if (!arg[i].startsWith("-") || arg[i].equals("-ini")) {
		// The system properties act as defaults, so JNDI settings can also be given with -D on the
		// command line.
		Properties properties = new Properties(System.getProperties());
		properties.load(new FileInputStream(arg[i].equals("-ini") ? arg[++i] : arg[i]));
		Context context = new InitialContext(properties);
		dc = (DirContext) context.lookup(start);
		break;
	    } else if (arg[i].equals("-help")) {
		usage(System.err);
		System.exit(1);
	    } else if (arg[i].equals("-start")) {
		// An option given with no following value throws ArrayIndexOutOfBoundsException.
		start = arg[++i];
	    } else if (arg[i].equals("-filefilter")) {
		filter = arg[++i];
	    } else if (arg[i].equals("-entryfilter")) {
		entryFilter = arg[++i];
	    } else if (arg[i].equals("-suffix")) {
		suffix = arg[++i];
	    } else if (arg[i].equals("-dir")) {
		dir = new File(arg[++i]);
	    } else if (arg[i].equals("-exclude")) {
		// Names are lower-cased and given the prefix so they compare equal to the casefolded ids
		// passed to the acceptor; "-exclude Host" becomes "log-host".
		StringTokenizer st = new StringTokenizer(arg[++i].toLowerCase(),",");
		while (st.hasMoreTokens()) exclude.addElement(FIELD_PREFIX +
							      st.nextToken());
	    } else if (arg[i].equals("-include")) {
		StringTokenizer st = new StringTokenizer(arg[++i].toLowerCase(),",");
		while (st.hasMoreTokens()) include.addElement(FIELD_PREFIX +
							      st.nextToken());
	    } else {
		usage(System.err);
		System.exit(1);
	    }
    
	// Reached when no properties file was given.
	if (dc == null) {
	    usage(System.err);
	    System.exit(1);
	}
	FieldAcceptor acceptor = null;
	if (exclude.isEmpty() && include.isEmpty()) 
	    acceptor = new FieldAcceptor() {
		public boolean acceptField(String fieldName) { return true; }
	    };
	else if (exclude.isEmpty())
	    acceptor = new FieldAcceptor() {
		public boolean acceptField(String fieldName) { 
		    return include.contains(fieldName); 
		}
	    };			   
	else if (include.isEmpty())
	    acceptor = new FieldAcceptor() {
		public boolean acceptField(String fieldName) { 
		    return !exclude.contains(fieldName); 
		}
	    };			   
	else {
	    // Giving both include and exclude lists is rejected, as the usage text states.
	    usage(System.err);
	    System.exit(1);
	}
	convert(dc,filter,entryFilter,dir,suffix,acceptor);
    }
	
}
