/*
 * Reads class-definition schema files into a table from lowercased object class name to its
 * Attributes (NAME, NUMERICOID, SUP, MUST, MAY and, when enabled, DESC and X-SOURCE). A
 * token-driven state machine in loadschema handles import lines, which load another file from the
 * same directory and merge its classes, and objectclass entries. After a file is parsed, expand
 * resolves each superior and, when aggregate is set, merges the superior's MUST and MAY lists into
 * the subclass. Results are cached per file in a static map shared by all instances until refresh
 * clears it.
 */
package com.jalnotor.jndi.provider.schema;

import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class ObjectSchemaContext extends SchemaContext
{

	/**
	 * Holds the expanded table for each file, so a file is parsed only once until refresh.
	 */
	private static Map<File, Hashtable> cache = new HashMap();

	/**
	 * These constants name the numeric case labels in loadschema; e.g. 3 (WANTOID) is the state
	 * right after an object class name is read.
	 */
	private static final int NONE = 0;

	private static final int IMPORT = 1;

	private static final int OBJECTCLASS = 2;

	private static final int WANTOID = 3;

	private static final int WANTSUP = 4;

	private static final int WANTALLOWS = 5;

	private static final int WANTALLOWSCOMMA = 6;

	private static final int WANTREQUIRES = 7;

	private static final int WANTREQUIRESCOMMA = 8;

	private static final int OID = 9;

	private static final int SUP = 10;

	private static final int ALLOWS = 11;

	private static final int REQUIRES = 12;

	public ObjectSchemaContext(ObjectSchemaContext ctx)
			throws NamingException
	{
		super(ctx);
	}

	protected ObjectSchemaContext(Hashtable env,
			SimplePartialCompositeContext parent,
			String name, boolean flag)
			throws NamingException
	{
		super(env, parent,
				name, flag);
	}

	protected String getPropertyProtocolName()
	{
		return "classdefinition";
	}

	public void refresh() throws NamingException
	{
		cache.clear();
	}

	protected Hashtable loadschema(Hashtable[] parentSchemas,
			File schema) throws IOException, NamingException
	{
		Hashtable result = cache.get(schema);

		if (result != null) {
			return result;
		}
		result = new Hashtable(10);
		// The parent tables plus this file's own table are passed to imports, so their superiors
		// can be resolved against both.
		Hashtable[] schemas = new Hashtable[parentSchemas.length + 1];

		System.arraycopy(parentSchemas, 0, schemas, 0,
				parentSchemas.length);
		schemas[parentSchemas.length] = result;

		FileReader input = new FileReader(schema);
		BufferedReader in = new BufferedReader(input);
		try {
		StreamTokenizer st = new StreamTokenizer(in);

		// Commas fall outside the word ranges and come back as one-character tokens, control
		// characters and space are whitespace, and '#' starts a comment to the end of the line
		// even though it lies inside a word range.
		st.resetSyntax();
		st.wordChars(33, 43);
		st.wordChars(45, 126);
		st.wordChars(160, 255);
		st.whitespaceChars(0, 32);
		st.commentChar(35);

		// parser state, one of NONE .. REQUIRES
		int state = 0;

		String objectclass = null;
		Attributes attrs = null;
		Attribute list = null;

		// Accepted form: objectclass NAME [oid N] [superior NAME] [requires a, b ...] [allows c, d
		// ...], or import FILE; keywords ignore case, and requires must come before allows, since
		// after an allows list the parser only expects a new entry.
		while (st.nextToken() != -1) {
			String s;
			switch (st.ttype) {
			// A word token keeps its text; any other token, such as a comma, is turned back into
			// its single character.
			case -3:
				s = st.sval;
				break;
			default:
				s = String.valueOf((char) st.ttype);
			}

			String ls = s.toLowerCase();
			switch (state) {
			case 0:
				// An entry is stored only when the first token of the next one arrives, which is
				// why the last entry is saved after the loop.
				if ((attrs != null) && (objectclass != null)) {
					if (list != null) {
						attrs.put(list);
					}
					result.put(objectclass, attrs);
					list = null;
					objectclass = null;
					attrs = null;
				}
				if (ls.equals("import"))
					state = 1;
				else if (ls.equals(ISchemaConstants.LCOBJECTCLASS))
					state = 2;
				else {
					throw new IOException(schema.toString() + ":"
							+ st.lineno() + " Unexpected token '" + s + "'");
				}
				break;
			case 1:
				// Import names resolve against this file's directory; the imported classes are
				// copied into this table, and a later entry with the same name replaces them.
				File newFile = new File(schema.getParent(), s);
				Hashtable importedSchema = loadschema(schemas, newFile);
				Enumeration e = importedSchema.keys();
				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					result.put(key, importedSchema.get(key));
				}
				state = 0;
				break;
			case 2:
				// Class names are lowercased both as keys and in NAME, while oid, superior and
				// attribute names keep their case.
				objectclass = ls;
				attrs = new CISAttributes();
				if (descattr)
					attrs.put("DESC", "Standard ObjectClass");
				if (sourceattr)
					attrs.put("X-SOURCE", schema.getName());
				attrs.put("NAME", objectclass);
				state = 3;
				break;
			// Each absent optional clause falls through to the next check; e.g. "objectclass x
			// allows a" skips oid, superior and requires and enters the allows list, and a token
			// matching none of them is pushed back for state 0 to read.
			case 3:
				if (ls.equals("oid")) {
					state = 9;
					break;
				}
				// fall through: the oid is optional
			case 4:
				if (ls.equals("superior")) {
					state = 10;
					break;
				}
				// fall through: the superior is optional
			case 7:
				if (ls.equals("requires")) {
					state = 12;
					break;
				}
				// fall through: the requires list is optional
			case 5:
				if (ls.equals("allows"))
					state = 11;
				else {
					st.pushBack();
					state = 0;
				}
				break;
			// A comma continues the list; any other token ends it, stores the list and is pushed
			// back, going to state 0 after allows or to state 5 after requires so an allows list
			// can still follow.
			case 6:
				if (s.equals(","))
					state = 11;
				else {
					attrs.put(list);
					list = null;

					st.pushBack();
					state = 0;
				}
				break;
			case 8:
				if (s.equals(","))
					state = 12;
				else {
					attrs.put(list);
					list = null;

					st.pushBack();
					state = 5;
				}
				break;
			case 9:
				attrs.put("NUMERICOID", s);
				state = 4;
				break;
			case 10:
				attrs.put("SUP", s);
				state = 7;
				break;
			case 11:
				// One list collects the names of a clause until the clause ends, then is reset to
				// null for the next clause.
				if (list == null) {
					list = new CISAttribute("MAY");
				}
				list.add(s);
				state = 6;
				break;
			case 12:
				if (list == null) {
					list = new CISAttribute("MUST");
				}
				list.add(s);
				state = 8;
				break;
			default:
				throw new InternalError();
			}

		}
		if ((attrs != null) && (objectclass != null)) {
			if (list != null) {
				attrs.put(list);
			}
			result.put(objectclass, attrs);
			list = null;
			objectclass = null;
			attrs = null;
		}
		} finally {
			in.close();
		}
		// Expansion looks only at the parent tables, and the expanded table is what gets cached;
		// on a parse error nothing is cached and the reader is still closed.
		result = expand(result, parentSchemas);
		cache.put(schema, result);
		return result;
	}

	private Hashtable expand(Hashtable result, Hashtable[] parentSchemas)
			throws IOException,
			NamingException
	{
		Hashtable exp = new Hashtable(result.size() + 1);
		Enumeration e = result.keys();

		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			// Classes already stored by a recursive superior resolution are skipped, so each class
			// is expanded only once.
			if (!exp.containsKey(key)) {
				Attributes attribs = (Attributes) result.get(key);
				exp.put(key, addSup(attribs, result, exp, parentSchemas));
			}
		}
		return exp;
	}

	private Attributes addSup(Attributes attribs, Hashtable result,
			Hashtable exp, Hashtable[] schemas)
			throws IOException, NamingException
	{
		Attribute superior = attribs.get("SUP");

		if (superior == null) {
			return attribs;
		}

		String superiorName = ((String) superior.get()).toLowerCase();
		Attributes superiorAttributes = (Attributes) exp
				.get(superiorName);

		int i = 0;
		// A superior is searched among the classes already expanded here, then in each parent
		// schema in order, and last among this file's unexpanded classes, which are expanded and
		// stored first; a name found nowhere raises IOException.
		while ((superiorAttributes == null) && (i < schemas.length)) {
			superiorAttributes = (Attributes) schemas[i].get(superiorName);

			i++;
		}

		if (superiorAttributes == null) {
			superiorAttributes = (Attributes) result.get(superiorName);

			if (superiorAttributes == null) {
				throw new IOException(
						"Superior not found: " + superiorName
								+ " when processing attributes.");
			}
			superiorAttributes = addSup(superiorAttributes, result, exp,
					schemas);
			exp.put(superiorName, superiorAttributes);
		}

		// The clone leaves the source Attributes unchanged; without aggregate the class keeps only
		// its own lists.
		attribs = (Attributes) attribs.clone();

		if (!this.aggregate) {
			return attribs;
		}
		// The superior is already expanded, so its lists carry its own superiors' names too; e.g.
		// with b superior a, a requires cn and b requires sn, b's MUST holds sn and cn.
		Attribute must = superiorAttributes.get("MUST");
		if (must != null) {
			Attribute m = attribs.get("MUST");
			if (m == null)
				m = new CISAttribute("MUST");
			else {
				m = (Attribute) m.clone();
			}
			NamingEnumeration ne = must.getAll();
			while (ne.hasMore()) {
				m.add(ne.next());
			}
			attribs.put(m);
		}

		Attribute may = superiorAttributes.get("MAY");
		if (may != null) {
			Attribute m = attribs.get("MAY");
			if (m == null)
				m = new CISAttribute("MAY");
			else {
				m = (Attribute) m.clone();
			}
			NamingEnumeration ne = may.getAll();
			while (ne.hasMore()) {
				m.add(ne.next());
			}
			attribs.put(m);
		}

		return attribs;

	}

}
