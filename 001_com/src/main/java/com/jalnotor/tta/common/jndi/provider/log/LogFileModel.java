package com.jalnotor.tta.common.jndi.provider.log;

import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.cid.common.URLCharacterEscaper;
import com.jalnotor.jndi.provider.file.StreamedFlatFileArchiveModel;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.Attributisable;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/** Models a log file.  Each line is a log entry, stored in the object.<P>
 ** The form of the line is comma-separated attribute=value, where
 ** attributes are given the log- prefix in the model.
 ** Values are unescaped with the URL character escaper; a value holding
 ** '&' is split into multiple values.  Empty lines and lines starting
 ** with '#' are skipped, as are lines without an id field.
 **/

public class LogFileModel extends StreamedFlatFileArchiveModel {
  
    /**********************************************************************/
    /*                              CONST                                 */
    /**********************************************************************/

    /**
     ** The serialVersionUID.
     **/
    
    private static final long serialVersionUID = -6570542373527479979L;

    /**
     ** The encoding used by log files.
     **/
    
    static final String ENC_UTF8 = "UTF8";

    /**
     ** The field prefix.
     **/

    static final String FIELD_PREFIX = "log-";

    /**
     ** The log identifier field.
     **/

    static final String NAME_FIELD = "log-id";

    /**
     ** The objectclass.
     **/

    static final String LOGENTRY_VALUE = "logEntry";

    /**********************************************************************/
    /*                       INSTANCE VARIABLES                           */
    /**********************************************************************/

    transient DirContext schema;

    /**********************************************************************/
    /*                        CREATION/MAINTENANCE                        */
    /**********************************************************************/

    /**
     ** Standard creation method.
     ** 
     ** @param assoc associated file
     **/

    public LogFileModel(File assoc) {
	super(assoc);
    }

    /**
     ** Sets the schema DirContext used to build the entry attributes.
     **
     ** @param dc DirContext.
     **/
    
    public void setSchema(DirContext dc) {
	schema = dc;
    }

    /**********************************************************************/
    /*                               CORE                                 */
    /**********************************************************************/

    /**
     ** Enumeration of a log file entries.
     **/

    class EntryEnumeration extends StreamedEnumeration {

	/**
	 ** The underlying stream as a reader.
	 **/

	LineNumberReader reader;

	/**
	 ** Creates a file slurp enumeration.
	 **/
    
	public EntryEnumeration() throws IOException {
	    BufferedInputStream is = new BufferedInputStream(new FileInputStream(getAssociatedFile()));
	    // Log files are always read as UTF-8, whatever the platform default encoding is.
	    reader = new LineNumberReader(new InputStreamReader(is,ENC_UTF8));
	}
    
	public AttributeBinding read() throws NamingException {
	    try {
		while (true) {
		    String line = null;
		    // Blank lines and lines whose first character is '#' are skipped; an indented '#' line
		    // is still parsed as an entry.
		    do
			if (null == (line = reader.readLine())) return null;
		    while ((line.length() == 0) || (line.charAt(0) == '#'));
		    // A final copy of the raw line is kept so the anonymous origin can return it from
		    // toString.
		    final String finalString = line;
		    final Attributes attr;
		    // With no schema set, attribute ids are case-insensitive.
		    if (schema == null)
			attr = new BasicAttributes(true);
		    else 
			attr = new SchemaBasedAttributes(schema);
		    attr.put(LogFileContext.simpleObjectclass(LOGENTRY_VALUE));
		    StringTokenizer st = new StringSplitter(line,",");
		    String name = null;
		    while (st.hasMoreTokens()) {
			String x = st.nextToken();
			int equals = x.indexOf('=');
			// Tokens with no '=' are ignored, while "k=" gives an empty value; only the first '='
			// splits, so "a=b=c" gives the value "b=c".
			if (equals < 0) continue;
			String t = FIELD_PREFIX + x.substring(0,equals);
			String vs = x.substring(equals + 1);
			// Any '&' makes the attribute multi-valued; each part is unescaped on its own, so an
			// escaped '&' inside a value survives.
			if (0 <= vs.indexOf('&')) {
			    Attribute mva = new BasicAttribute(t,true);
			    StringTokenizer vt = new StringSplitter(vs,"&");
			    while (vt.hasMoreTokens()) {
				String v = vt.nextToken();
				mva.add(URLCharacterEscaper.CHARACTER_ESCAPER.unescape(v));
			    }
			    attr.put(mva);
			} else {
			    String v = URLCharacterEscaper.CHARACTER_ESCAPER.unescape(vs);
			    attr.put(t,v);
			    // Only a single-valued id names the entry; an id holding '&' leaves the name null
			    // and the line is skipped. If the id appears twice, the later one wins.
			    if (t.equalsIgnoreCase(NAME_FIELD)) name = v;
			}
		    }
		    // Entries without an id are skipped
		    if (name == null) continue;
		    // The binding exposes the parsed attributes read-only; building an entry from
		    // attributes is not supported.
		    Attributisable origin = new Attributisable() {
			    public final Attributes toAttributes(String[] atrs) 
				throws NamingException 
			    {
				return attr;
			    }
			    public final Attributisable fromAttributes(Attributes attr) 
				throws NamingException 
			    {
				throw new OperationNotSupportedException();
			    }
			    public final String toString() {
				return finalString;
			    }
			};
		    return new AttributeBinding(name,origin,attr);
		}
	    } catch (EOFException e) {
		return null;
	    } catch (RuntimeException e) {
		throw e;
	    } catch (Exception e) {
		NamingException n = new NamingException();
		n.setRootCause(e);
		throw n;
	    }
	}

	public void close() {
	    try {
		reader.close();
	    } catch (IOException e) {
	    }
	}
    }

    /**
     ** Gets the enumeration of objects addressed by any directory element.
     ** An empty name gives the enumeration of the log file entries.
     **/

    public synchronized NamingEnumeration getAll(String name) 
	throws IOException 
    {
	// A non-empty name goes to the superclass, and only the empty name yields this file's entries.
	// A null name throws NullPointerException.
	if (name.length() > 0) return super.getAll(name);
	return new EntryEnumeration();
    }

    /**********************************************************************/
    /*                            SERIALIZATION                           */
    /**********************************************************************/

    /**
     ** Set up for default deserialization.
     **/
    
    private void readObject(ObjectInputStream in) 
 	throws IOException, ClassNotFoundException 
    {
	in.defaultReadObject();
    }

}
