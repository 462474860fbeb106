/*
 * Makes sure the global config area holds a host object for this peer's DNS name. It searches for
 * one first. If none is found, it deletes any other host objects and binds a new one built from
 * fixed defaults. Every further lorranix attribute that the schema class definition lists gets an
 * empty value. run only calls checkHostObject. The context comes from the config's own search
 * context, so disk or server access follows that config's choice. Any naming failure is logged as
 * config corruption and rethrown as ApplicationError.
 */
package com.jalnotor.tta.common.config;

import com.jalnotor.cid.common.ApplicationError;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.CompositeName;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

public class JndiServerConfigConstraints implements Runnable {
	IBasicServerPolicy policy;

	JndiServerConfig cfg;

    public JndiServerConfigConstraints(IBasicServerPolicy policy, JndiServerConfig cfg) {
		this.policy = policy;
		this.cfg = cfg;
    }

	public void run() { checkHostObject(); }

	void checkHostObject() {
		DirContext ic = null;
		try {
			String filter = "(&(objectclass=scottaconfighost)({0}={1}))";
			Object[] args = new Object[] { BasicServerPolicy.STANDARD_PROP_HOST, policy.getPeerDNSName() };
			SearchControls controls = null;

			// Opens the global subtree under the search context; the finally block closes this
			// context whenever it was obtained, including the early return.
			ic = (DirContext)cfg.getSearchContext().lookup("global");
            // Placeholders {0} and {1} take the host property name and the peer DNS name; null
            // controls means the default search controls.
            NamingEnumeration found = ic.search("", filter, args, controls);
            try {
                // Any match means this host's object already exists, so nothing is written.
                if (found.hasMore()) return;
            } finally {
                found.close();
            }

			// bind the host object
			ConfigLogPolicy.POLICY.hostObjectMissing();

			// force local only mode and prune any existing host objects
			ic.addToEnvironment("java.naming.forceLocal","true");
			// Runs after forceLocal is set, so the prune and later bind apply in local-only mode;
			// a failed unbind is skipped so the rest still run.
			NamingEnumeration prune = ic.search("", "(objectclass=scottaconfighost)", controls);
			while (prune.hasMore()) {
				try { ic.unbind(((NameClassPair)prune.next()).getName()); } catch (NamingException ignore) { }
			}

			// Case-insensitive IDs let the schema loops below find keys already set here whatever
			// their case, so they are not overwritten with "".
			Attributes atts = new BasicAttributes(true);

			atts.put(new BasicAttribute(AttributeNames.LCOBJECTCLASS, "scottaconfighost"));
			atts.put("lorranix-config-type", "server");
			atts.put("lorranix-config-name", "host");

			atts.put("lorranix-config-host-dns-peer", policy.getPeerDNSName());
			atts.put("lorranix-config-host-master", policy.getPeerDNSName());
			atts.put("lorranix-config-host-localprinting-status", "0");
			atts.put("lorranix-config-host-acceptnewconnections", "enabled");

			// schema check
			Attributes may = ic.getSchema("").getAttributes(new CompositeName().add("ClassDefinition").add("scottaconfighost"));

			// give every lorranix* attribute named by the class definition (MUST and MAY)
			// that is not yet set an empty value

			Attribute attribute = may.get("MUST");
			if (attribute != null) {
				NamingEnumeration enumerator = attribute.getAll();
				while (enumerator.hasMore()) {
					String key = String.valueOf(enumerator.next());
					// Skips keys without a lorranix prefix (case-insensitive) and keys already
					// set.
					if (key.toLowerCase().startsWith("lorranix") && null == atts.get(key)) {
						atts.put(key,"");
					}
				}
			}

			attribute = may.get("MAY");
			if (attribute != null) {
				NamingEnumeration enumerator = attribute.getAll();
				while (enumerator.hasMore()) {
					String key = String.valueOf(enumerator.next());
					if (key.toLowerCase().startsWith("lorranix") && null == atts.get(key)) {
						atts.put(key,"");
					}
				}
			}

        	// Binds no object, only attributes, under the peer DNS name with ".properties"
        	// appended.
        	ic.bind(policy.getPeerDNSName() + ".properties", null, atts);
		}
		catch (NamingException e) {
			// the server cannot continue with a corrupt configuration database
			ConfigLogPolicy.POLICY.configCorrupt();
			throw new ApplicationError("config corrupt", e);
		}
		finally {
			if (ic != null) {
				try { ic.close(); } catch (NamingException ignore) { }
			}
		}
	}
}
