/*
 * Reads LDIF text as an Enumeration of LDIFEntry objects, each an add record that creates a
 * subcontext when invoked. JoinedLineReader unfolds continuation lines; readNextEntry skips to a
 * dn: line, collects attribute lines up to a blank line and turns each one into a JNDI Attribute
 * through makeAttribute. hasMoreElements reads one record ahead into nextEntry and nextEntry hands
 * it out, so the two can be called in either order. Values of DN syntax, decided by the optional
 * schema and cached per attribute type, are rewritten as composite-name strings, optionally
 * prefixed by a base name.
 */
package com.jalnotor.jndi.tool;

import com.jalnotor.cid.common.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class LDIFParser implements Enumeration {
	BufferedReader r;

	LDIFEntry nextEntry;

	DirContext schema;

	/**
	 * Maps lowercased attribute type to whether its values are names; "dn" is seeded true so the
	 * record name is treated as a name without any schema lookup.
	 */
	Hashtable dnSyntaxes = new Hashtable();

	NameParser ldapParser = new LdapNameParser();

	/**
	 * Null with the schema-less constructors; a DN value is then wrapped whole as one composite
	 * component.
	 */
	Name basename;

    public LDIFParser(InputStream in) {
        this(new InputStreamReader(in));
    }

    public LDIFParser(Reader in) {
        r = new JoinedLineReader(new BufferedReader(in));
        dnSyntaxes.put("dn", Boolean.TRUE);
    }

    public LDIFParser(InputStream in, DirContext schema, Name basename) throws NamingException {
        this(new InputStreamReader(in), schema, basename);
    }

    public LDIFParser(Reader in, DirContext schema, Name basename) throws NamingException {
        this(in);
        // Only the attribute definitions subtree is kept; makeAttribute looks up each type's
        // SYNTAX there.
        this.schema = (DirContext)schema.lookup("AttributeDefinition");
        this.basename = basename;
    }
    
    @Override
	public Object nextElement() {
		return this.nextEntry();
	}

	/**
	 * Throws NoSuchElementException when no record remains; clearing nextEntry makes the following
	 * call read afresh.
	 */
	public LDIFEntry nextEntry() {
        if (nextEntry == null) {
            nextEntry = readNextEntry();
        }
        if (nextEntry == null) {
            throw new NoSuchElementException();
        }
        LDIFEntry at = nextEntry;
        nextEntry = null;
        return at;
    }

	@Override
	public boolean hasMoreElements() {
		if (nextEntry == null) {
			nextEntry = readNextEntry();
		}
		return nextEntry != null;
	}

	/**
	 * Splits a line of the form type[;options]:[:] value. For "description;lang-en:: <text>", sn
	 * becomes "description", the double colon sets DN, and one space after the colons is dropped.
	 */
	Attribute makeAttribute(String s) {
		boolean DN = false;
		int colon = s.indexOf(':');
		String sn = s.substring(0, colon).toLowerCase();
		colon += 1;
		// a double colon marks a base64 encoded value
		if (colon < s.length() && s.charAt(colon) == ':') {
			DN = true;
			colon += 1;
		}
		if (colon < s.length() && s.charAt(colon) == ' ') {
			colon += 1;
		}

		String attrval = s.substring(colon);

		// Options are dropped so the cache and schema are keyed by the base type.
		int typ = sn.indexOf(';');
		if (typ >= 0) {
			sn = sn.substring(0, typ);
		}

		Boolean isDNO = (Boolean) dnSyntaxes.get(sn);
		// A failed schema lookup leaves FALSE, and that result is cached too, so each type is
		// looked up at most once.
		if (isDNO == null) {
			isDNO = Boolean.FALSE;
			if (schema != null) {
				try {
					// This OID is the LDAP DN syntax; values with it are rewritten as names. A type
					// that takes its syntax from a SUP type has no SYNTAX of its own.
					Attribute syntax = schema.getAttributes(sn).get("SYNTAX");
					if (syntax != null && "1.3.6.1.4.1.1466.115.121.1.12".equals(syntax.get())) {
						isDNO = Boolean.TRUE;
					}
				} catch (NamingException e) {

				}
			}
			dnSyntaxes.put(sn, isDNO);
		}

		if (isDNO.booleanValue()) {
			if (DN) {
				// Base64 names are decoded to UTF-8 text before being parsed as names; base64
				// values of other types stay as bytes below.
				attrval = new String(Base64.decode(attrval), Charset.forName("UTF-8"));
			}

			try {
				// Adding the value to a CompositeName and taking its string escapes characters
				// such as '/', so the whole DN stays one composite component.
				if (basename == null) {
					Name dnn = new CompositeName();
					dnn.add(attrval);
					attrval = dnn.toString();
				} else {
					Name dnn = ldapParser.parse(attrval);
					// The parsed components, each trimmed, are appended to a copy, so basename
					// itself is never changed.
					Name tmp = (Name) basename.clone();
					for (int i = 0; i < dnn.size(); i++) {
						tmp.add(dnn.get(i).trim());
					}
					attrval = tmp.toString();
					if (!(tmp instanceof CompositeName)) {
						Name composite = new CompositeName();
						composite.add(attrval);
						attrval = composite.toString();
					}
				}
			} catch (NamingException ne) {
			}
			return new BasicAttribute(sn, attrval);
		} else {
			if (DN) {
				return new BasicAttribute(sn, Base64.decode(attrval));
			} else {
				return new BasicAttribute(sn, attrval);
			}
		}
	}

	/**
	 * Returns null at end of stream or on any read or naming error, which ends the enumeration; a
	 * dn line with no line after it also yields null.
	 */
	LDIFEntry readNextEntry() {
		String s;
		try {
			do {
				s = r.readLine();
			} while (s != null && !s.toLowerCase().startsWith("dn:"));

			if (s == null) {
				return null;
			}
			Attribute dn = makeAttribute(s);

			// The line after dn is either a changetype, which is dropped, or the first attribute.
			s = r.readLine();

			if (s != null) {
				Attribute changetype = makeAttribute(s);
				// Ids are compared ignoring case, so "CN" and "cn" lines merge into one attribute.
				Attributes attrs = new BasicAttributes(true);
				if (changetype.getID().equalsIgnoreCase("changetype")) {
					// the change type is not evaluated; every entry is added
				} else {
					attrs.put(changetype);
				}

				for (s = r.readLine(); s != null
						&& s.length() > 0; s = r.readLine()) {

					Attribute a = makeAttribute(s);
					// put replaces; the displaced attribute gets the new value appended and is put
					// back, so repeated lines build one multi-valued attribute.
					Attribute old = attrs.put(a);
					if (old != null) {
						old.add(a.get());
						attrs.put(old);
					}
				}
				return (nextEntry = new LDIFAdd(dn.get().toString(),
						attrs));
			}
		} catch (NamingException nex) {
			nextEntry = null;
		} catch (IOException e) {
			nextEntry = null;
		}
		return null;
	}

	abstract class LDIFBaseEntry
			implements
				LDIFEntry {
		String name;

		Attributes attributes;

		public LDIFBaseEntry(String name, Attributes attributes) {
			this.name = name;
			this.attributes = attributes;
		}

		public String name() {
			return name;
		}

		public Attributes attributes() {
			return attributes;
		}

		public String toString() {
			return name + "\n" + attributes;
		}

		/**
		 * Writing is a no-op for parsed entries.
		 */
		@Override
		public void write(PrintWriter out) throws IOException,
				NamingException {
		}
	}

	class LDIFAdd extends LDIFBaseEntry {
		public LDIFAdd(String name, Attributes attributes) {
			super(name, attributes);
		}

		/**
		 * The entry's dn string is used as the name relative to ctx.
		 */
		public void invoke(DirContext ctx) throws NamingException {

			ctx.createSubcontext(name(), attributes());
		}

		public String toString() {
			return "ADD " + super.toString();
		}
	}
}
