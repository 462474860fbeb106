package com.jalnotor.jndi.provider.schema;

import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * A <em>AttributeSchemaContext</em> is responsible for loading an object's attribute
 * schema as context properties.
 * 
 */
public class AttributeSchemaContext extends SchemaContext {
	
	public static final String DN_BACKLINK_SUFFIX_PROP = "java.naming.schema.backlinksuffix";
	
	/**
	 * Static and shared by every instance; refresh() empties it for all contexts at once.
	 */
	private static Map<File, Hashtable> cache = new HashMap<File, Hashtable>();

	protected String backLinkSuffix;	

	public AttributeSchemaContext(AttributeSchemaContext ctx) throws NamingException { 
		super(ctx);
		this.backLinkSuffix = ctx.backLinkSuffix;
	}
	
	/**
	 * Create a new <var>AttributeSchemaContext</var> object.
	 * 
	 * @param env	Environment used by this context.
	 * @param parent	The parent of this context.
	 * @param myname	The name of this context relative to its parent.
	 * @param joinname	Does this context contain a name joining it to its parent
	 * 
	 * @exception	NamingException if a naming exception occurred.
	 * @see java.util.Hashtable
	 */
	protected AttributeSchemaContext(Hashtable env, SimplePartialCompositeContext parent, String myname, boolean joinname)
			throws NamingException {
		super(env, parent, myname, joinname);
	}

	// Configurable parameters
	protected String getPropertyProtocolName() {
		return "attributedefinition";
	}

   	public void refresh() throws NamingException {
   		cache.clear();
    }
   	
	protected Hashtable loadschema(Hashtable[] props, File file) throws IOException, NamingException {
		return loadAttributeSchema(props, file);
	}
	
	private static final int START = 0;
	private static final int NAME = 1;
	private static final int SYNTAX = 2;
	private static final int IMPORT = 3;
	private static HashMap<String,String> syntaxes = new HashMap<String,String>(6);
	
	static {
		syntaxes.put("dn",  "1.3.6.1.4.1.1466.115.121.1.12"); // X500 DN
		syntaxes.put("cis", "1.3.6.1.4.1.1466.115.121.1.15"); // CIS
		syntaxes.put("ces", "1.3.6.1.4.1.1466.115.121.1.26"); // CES
		syntaxes.put("tel", "1.3.6.1.4.1.1466.115.121.1.50"); // Printable Phone Number
		syntaxes.put("bin", "1.3.6.1.4.1.1466.115.121.1.5");  // Octet String
		syntaxes.put("int", "1.3.6.1.4.1.1466.115.121.1.27"); // Integer
	}
	
	private Hashtable loadAttributeSchema(Hashtable[] props, File file) throws IOException, NamingException {
		Hashtable results;
		
		// A file already parsed returns its previous results, including results reached by import.
		if ((results = cache.get(file)) != null) {
			// Reuse the schema already loaded from this file
			return results;
		}
		
		results  = new Hashtable(10);
		// Read only on a cache miss, and used by add() while this file is being parsed.
		backLinkSuffix = (String)getEnvironment().get(DN_BACKLINK_SUFFIX_PROP);
		
		FileReader fr = new FileReader(file);
		BufferedReader in = new BufferedReader(fr);
		try {
		StreamTokenizer st = new StreamTokenizer(in);
		st.resetSyntax();
		// All printable ASCII counts as word characters, so OIDs and dotted names stay single
		// tokens; only '#' starts a comment.
		st.wordChars('!', '~');
		st.wordChars('\240', '\377');
		st.whitespaceChars(0x00, 0x20);
		st.commentChar('#');
		
		int state = 0;
		String name = null;
		Stack stack = null;
		while (st.nextToken() != StreamTokenizer.TT_EOF) {
			String token = st.sval;
			
			switch(st.ttype) {
				case StreamTokenizer.TT_WORD:
					break;
				default:
					token = String.valueOf((char)st.ttype);
					break;
			}
			
			// Grammar: "import file" or "attribute name tokens...", where the tokens run until the
			// next "attribute" keyword.
			switch(state) {
				case START:
					if (token.equalsIgnoreCase("import"))
						state = IMPORT;
					else if (token.equalsIgnoreCase("attribute"))
						state = NAME;
					else
						throw new IOException(file.toString() + ":" + st.lineno() + " Unexpected token '" + token + "'");
				
					// Each definition is stored when the next keyword starts, because only then is
					// its token list known to be complete.
					if (stack != null && name != null) {
						add(name, stack, results, file);
					}
					break;
				case NAME:
					name = token;
					stack = new java.util.Stack();
					state = SYNTAX;
					break;
				case SYNTAX:
					// The keyword is pushed back so the START state sees it again and closes the
					// current definition.
					if (token.equalsIgnoreCase("attribute")) {
						st.pushBack();
						state = START;
						break;
					}
	
					stack.push(token);
					break;
				case IMPORT:
					// Imports resolve relative to this file's directory; a file that imports
					// itself, directly or indirectly, recurses without end.
					Hashtable incldata = loadAttributeSchema(props, new File(file.getParent(), token));
					Enumeration e = incldata.keys();
					
					while(e.hasMoreElements()) {
						Object key = e.nextElement();
						results.put(key, incldata.get(key));
					}

					state = START;
					break;
				default:
					throw new InternalError();
			}
		}

		// The last definition in the file has no following keyword, so it is flushed here.
		if (stack != null && name != null) {
			add(name, stack, results, file);
		}

		} finally {
			in.close();
		}
		
		// Parse results are cached only after a full parse; a parse failure leaves no cache entry.
		cache.put(file, results);
		
		return results;
	}
	
	/**
	 * Tokens are popped from the end: flags, then syntax, then OID, then aliases. For example
	 * "attribute mail 0.9 alias1 cis single" gives SINGLE-VALUE, SYNTAX cis, NUMERICOID 0.9 and
	 * alias alias1.
	 */
	private void add(String name, Stack stack, Hashtable results, File file)
			throws IOException, NamingException {
		Attributes attrs = new CISAttributes();
		String token = "";

		if (sourceattr) {
			attrs.put("X-SOURCE", file.getName());
		}
		
		/*
		 * Tokens are taken from the end of the definition:
		 *  'single' | 'operational' | 'readonly' annotations, then a syntax
		 *  ('dn' | 'cis' | 'ces' | 'tel' | 'bin' | 'int').
		 * What remains is the optional OID followed by the aliases.
		 */
		while(!stack.empty()) {
			token = (String)stack.pop();
			if (token.equalsIgnoreCase("single")) { 
				attrs.put("SINGLE-VALUE", "TRUE");
				continue;
			}                                              
			
			if (token.equalsIgnoreCase("operational")) {
				continue;
			}                                              
			
			if (token.equalsIgnoreCase("readonly")) {
				attrs.put("NO-USER-MODIFICATION", "TRUE");
				continue;
			}
			
			/* Anything else must be a known syntax */
			if ( !syntaxes.containsKey(token) ) {
				// Syntax names are case-sensitive here, unlike the flag keywords, so "CIS" is
				// rejected.
				throw new IOException("Unknown syntax: " + token);
			}

			attrs.put("SYNTAX", syntaxes.get(token));

			if (schemaCache != null)
				schemaCache.setCachedAttributeSyntax(name, syntaxes.get(token));
			
			break;
		}
		
		/* No OID given; derive one from the name */
		if (stack.empty())
			attrs.put("NUMERICOID", name + "-oid");
		else
			attrs.put("NUMERICOID", stack.remove(0));

		while(!stack.empty()) {
			String lname = (String)stack.pop();
            // Each alias gets its own copy so it can carry different NAME and DESC values without
            // changing the main entry.
            Attributes unixdata = (Attributes)attrs.clone();
			if (descattr)
				unixdata.put("DESC", "Standard Attribute, alias for " + name);
			unixdata.put("NAME", lname);
			unixdata.put("ALIAS", name);
			results.put(lname.toLowerCase(), unixdata);
		}

		if (descattr)
			attrs.put("DESC", "Standard Attribute");

		attrs.put("NAME", name);

		results.put(name.toLowerCase(), attrs);
		
		String backlink = null;
		if (backLinkSuffix != null) {
			// token holds the last popped value, which is the syntax only when the loop ended on a
			// syntax word.
			if (token.equalsIgnoreCase("dn")) {
				backlink = name + backLinkSuffix;

				Attributes unixdata = (Attributes)attrs.clone();
				String oid = (String)unixdata.get("NUMERICOID").get();

				unixdata.put("NAME", backlink);
				if (descattr)
					unixdata.put("DESC", "Private Attribute, back link for " + name);
				unixdata.put("LINK", name);
				// The back link entry is multi-valued and its OID is the base OID with the suffix
				// appended.
				unixdata.put("NUMERICOID", oid + backLinkSuffix);
				unixdata.remove("SINGLE-VALUE");

				results.put(backlink.toLowerCase(), unixdata);
			}
		}
	}
}
