/*
 * Builds a table of reference definitions from a schema file parsed by the inherited loader: for
 * each definition with a LINK, the linked target's attributes are cloned, marked with a BACKLINK
 * naming the linking definition, and keyed by the target's lowercased name. Definitions without a
 * LINK are left out. Results are cached per file in this class's own static table until refresh
 * clears it.
 */
package com.jalnotor.jndi.provider.schema;

import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class ReferenceDefinitionContext extends AttributeSchemaContext
{

	private static Hashtable cache = new Hashtable();

	public ReferenceDefinitionContext(
			ReferenceDefinitionContext ctx)
			throws NamingException
	{
		super(ctx);
	}

	protected ReferenceDefinitionContext(Hashtable env,
			SimplePartialCompositeContext parent,
			String name, boolean flag)
			throws NamingException
	{
		super(env, parent,
				name, flag);
	}

	public void refresh() throws NamingException
	{
		cache.clear();
	}

	protected Hashtable loadschema(Hashtable[] parentSchemas,
			File schema)
			throws IOException, NamingException
	{
		Hashtable cached = (Hashtable) cache.get(schema);

		if (cached != null) {
			return cached;
		}
		Hashtable definitions = super.loadschema(parentSchemas,
				schema);
		Hashtable references = new Hashtable(10);
		Enumeration keys = definitions.keys();

		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			Attributes attrs = (Attributes) definitions.get(name);
			Attribute link = attrs.get("LINK");
			if (link != null)
			{
				// The link target is looked up in the same table first, then in the parent
				// schemas; a link whose target is defined nowhere is skipped.
				String target = (String) link.get();
				Attributes found = (Attributes) definitions.get(target.toLowerCase());
				for (int i = 0; found == null && parentSchemas != null
						&& i < parentSchemas.length; i++) {
					if (parentSchemas[i] != null) {
						found = (Attributes) parentSchemas[i].get(target.toLowerCase());
					}
				}
				if (found == null) {
					continue;
				}
				attrs = (Attributes) found.clone();
				// If several definitions link to one target, the last one enumerated replaces the
				// others, and Hashtable enumeration order is not fixed.
				attrs.put("BACKLINK", name);
				references.put(target.toLowerCase(), attrs);
			}
		}
		cache.put(schema, references);
		return references;
	}

}
