/*
 * Creates a role entry at dn. The "resource" attribute is checked and stored as sgdpermissions,
 * fixed object classes are added, each "member" value is looked up and stored under roleOccupant,
 * and the subcontext is then created with these attributes.
 */
package com.jalnotor.tta.admin.common.actions;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidAttributeValueException;

public class RoleNewCommand extends BaseCommand {
	private static final String RESOURCE = "resource";
	private static final String MEMBER = "member";
	
	public void execute() throws Exception {
		
		makeAttributes();
		BasicAttributes roleAttrs = new BasicAttributes();	
		
		// On success validateResources has already put sgdpermissions into roleAttrs; on failure
		// nothing is created.
		if (!validateResources(attributes.get(RESOURCE), roleAttrs)) {
			throw new InvalidAttributeValueException("Invalid resources supplied");
		}
		
		BasicAttribute objectClass = new BasicAttribute(OBJECTCLASS);
		objectClass.add("organizationalRole");
		objectClass.add("scottaauxorganizationalrole");
		objectClass.add("top");
		roleAttrs.put(objectClass);
		
		BasicAttribute members = new BasicAttribute("roleOccupant");
		Attribute member = attributes.get(MEMBER); 
		if (member != null) {
			for (NamingEnumeration users = member.getAll(); users.hasMore();) {
				String user = (String) users.next();
				// A member name that does not resolve throws here, before createSubcontext, so no
				// role is created.
				ctx.lookup(user);
				members.add(user);
			}
			// roleOccupant is added only when a member attribute was supplied.
			roleAttrs.put(members);
		}
		
		ctx.createSubcontext(dn, roleAttrs);
	}

	private boolean validateResources(Attribute resource, Attributes roleAttrs) throws NamingException {
		BasicAttribute sgdPermissions = new BasicAttribute("sgdpermissions");
		String value = (String) resource.get();
		// Expects comma-separated scope:access pairs: "ens:read,session:read-write" passes, while
		// "ens:write" or a bare "ens" fails.
		String[] values = value.split(",");

		for(String attr : values) {
			String[] pair = attr.split(":");
			if (pair.length != 2) {
				return false;
			}
			
			switch (pair[0]) {
				case "all":
				case "ens":
				case "session":
				case "config":
					break;
				default:
					return false;
			}
			
			switch (pair[1]) {
				case "read":
				case "read-write":
					break;
				default:
					return false;
			}
		}
		// The whole original string is stored as one value, not split into its pairs.
		sgdPermissions.add(value);
		roleAttrs.put(sgdPermissions);
		return true;
	}
}
