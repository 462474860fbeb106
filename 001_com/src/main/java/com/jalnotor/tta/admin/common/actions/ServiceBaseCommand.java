/*
 * Shared helpers for the service commands. convertAttributeNames maps short names to their
 * lorranix-config-service- forms, and updateServiceObjectOrderedList keeps the ordered
 * service-name list in the array.properties entry. That list is read fresh, edited in an ordered
 * attribute and written back whole with REPLACE_ATTRIBUTE, in one write per removeEntry or
 * addEntry call. The URL uniqueness and stored-type checks scan the result of getExistingServices.
 */
package com.jalnotor.tta.admin.common.actions;

import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class ServiceBaseCommand extends ArrayBaseCommand {
	protected static final String NAME = "name";
	protected static final String TYPE = "type";
	protected static final String POS = "position";
	protected static final String LDAP = "ldap";
	protected static final String AD = "ad";

	public static final String SERVICES_DIR = "services/";
	public static final String PROPERTIES_SUFFIX = ".properties";	
	public static final String ARRAY = "array";
	
	protected static final String AVAILABLE = "available";
	protected static final String ENABLED = "enabled";	
	protected static final String CONFIG_NAME = "lorranix-config-name";
	protected static final String CONFIG_TYPE = "lorranix-config-type";
	protected static final String CONFIG_PREFIX = "lorranix-config-service-";
	protected static final String CONFIG_AVAIL = "lorranix-config-service-available";
	protected static final String SERVICE_OBJECTS = //array of objects (as values)
		"lorranix-config-service-objects";
	protected static final String URL= "url";
	protected static final String OP_TIMEOUT ="operation-timeout";
	protected static final String CONN_TIMEOUT = "discovery-timeout";
	protected static final String WHITE_LIST = "white-list";
	
	//for file attributes	
	public static final String LONG_URL = "lorranix-config-service-url";
	protected static final String LONG_OP_TIMEOUT = "lorranix-config-service-operation-timeout";
	protected static final String LONG_CONN_TIMEOUT = "lorranix-config-service-discovery-timeout";
	protected static final String LONG_WHITE_LIST = "lorranix-config-service-white-list";
	
	protected final static String OBJECT_NAME = "directoryservice";

	/**
	 * Names without the prefix gain it: "url" becomes LONG_URL, and "enabled" becomes CONFIG_AVAIL
	 * instead. Names already prefixed are kept.
	 */
	protected void convertAttributeNames(Attributes src, BasicAttributes target) throws NamingException {
		for (NamingEnumeration oldEnu = src.getAll(); oldEnu.hasMore();) {
			Attribute oldAttr = (Attribute) oldEnu.next();
			String key = oldAttr.getID();
			if (!key.startsWith(CONFIG_PREFIX)) {
				if (ENABLED.equals(key)) {
					key = CONFIG_AVAIL;
				} else {
					key = CONFIG_PREFIX + key;
				}
			}
			BasicAttribute newAttr = new BasicAttribute(key);
			for (NamingEnumeration oldValues = oldAttr.getAll(); oldValues.hasMore();) {
				String value = (String) oldValues.next();
				String[] urls = null;
				// The test uses the converted key, so every attribute except the URL is split on
				// spaces into separate values: a white list "a b" becomes two values. A URL is
				// kept whole.
				if (! LONG_URL.equals(key)) {
					urls = value.split(" ");
				}
				
				// A value with no space is added as it is.
				if (urls == null || (urls != null && urls.length == 1)) {
					newAttr.add(value);
				} else {
					for (String url : urls) {
						newAttr.add(url);
					}
				}
			}
   
			// put replaces any attribute already in target with the same id, so if both "url" and
			// LONG_URL were supplied only one survives.
			target.put(newAttr);
		}		
		
	}	
	
	protected void updateServiceObjectOrderedList (DirContext ctx, String name, int position) throws NamingException, NumberFormatException {
		updateServiceObjectOrderedList(ctx, new String[] {name}, position);
	}
	
	protected void updateServiceObjectOrderedList (DirContext ctx, String[] names, int position) throws NamingException, NumberFormatException {
		StringBuilder globalConfObject = new StringBuilder(".../_service/sco/tta/config/");
		globalConfObject.append(ARRAY);
		globalConfObject.append(PROPERTIES_SUFFIX);
				
		// The list is read from the entry it is written to: the server policy's copy is the one
		// loaded at the server's start.
		String[] serviceObjects = getServiceObjectsList(ctx, globalConfObject.toString());
		
		if (serviceObjects ==  null) {
			serviceObjects = new String[0];
		}
		// Ordered, so values keep their sequence and can be inserted at an index.
		BasicAttribute arrayServiceObjects = new BasicAttribute(SERVICE_OBJECTS,true);
		for (String obj : serviceObjects) {
			arrayServiceObjects.add(obj);
		}
		// position -1 removes every name, 0 is rejected before any write, and a positive value is
		// a 1-based place for names[0] only.
		boolean removeEntry = position ==-1?true:false;
		if (position == 0) {
			throw new java.lang.NumberFormatException("Invalid position");
		}
		if (removeEntry) {
			for (String name : names) {
				removeEntry(ctx, globalConfObject.toString(), arrayServiceObjects, name);
			}
		} else {
			// A name already in the list is removed and written, then inserted and written again:
			// moving c to position 1 in [a,b,c] gives [a,b], then [c,a,b].
			if (arrayServiceObjects != null && arrayServiceObjects.contains(names[0])) { // existing entry
				String dn = globalConfObject.toString();
				removeEntry(ctx, dn, arrayServiceObjects, names[0]);
				addEntry(ctx, dn, arrayServiceObjects, names[0], position);
			} else {
				addEntry(ctx, globalConfObject.toString(), arrayServiceObjects, names[0], position);
			}
		}
	}
	
	/**
	 * The ordered service list as the array entry dn holds it now; null when it has none.
	 */
	protected String[] getServiceObjectsList(DirContext ctx, String dn) throws NamingException {
		// Only the list attribute is requested; null means the entry has none.
		Attribute list = ctx.getAttributes(dn, new String[] {SERVICE_OBJECTS}).get(SERVICE_OBJECTS);
		if (list == null) {
			return null;
		}
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++) {
			// Values are copied in the attribute's stored order.
			names[i] = list.get(i).toString();
		}
		return names;
	}

	protected void addEntry(DirContext ctx, String dn, Attribute list, String name, int position) throws NamingException {
			BasicAttributes attrsToModify = new BasicAttributes();
			// With an empty list the name becomes its only value, whatever the position.
			if (list == null || list.size() == 0) {
				list = new BasicAttribute(SERVICE_OBJECTS, name, true);
			} else {
				// Converts the 1-based position to an index and clamps past the end to append:
				// size 2 with position 5 gives index 4, clamped to 2.
				int insertPos = position-1;
				if (insertPos > list.size()) {
					insertPos = list.size();
				}
				list.add(insertPos, name);
			}
			attrsToModify.put(list);
			ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrsToModify);
	}
	
	protected void removeEntry(DirContext ctx, String dn, Attribute list, String name) throws NamingException {
			BasicAttributes attrsToModify = new BasicAttributes();
			if (list == null) {
				return;
			}
			// Removing a name that is not present leaves the list unchanged, but it is still
			// written back.
			list.remove(name);
			attrsToModify.put(list);
			// REPLACE writes the whole list; if no values are left, the attribute is deleted from
			// the entry.
			ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrsToModify);
	}	

	protected boolean isUniqueUrl(DirContext ctx, String url) throws NamingException {
		return isUniqueUrl(ctx, url, null);
	}
	
	protected boolean isUniqueUrl(DirContext ctx, String url, String excludedName) throws NamingException {
		String[] attrs = new String[]{LONG_URL};
		Enumeration services = getExistingServices(ctx, attrs);
		while (services.hasMoreElements()) {
			SearchResult service = (SearchResult)services.nextElement();
			String name = service.getName();
			Attributes srvAttrs = service.getAttributes();
			if (url.equals(srvAttrs.get(LONG_URL).get().toString())) {
				// A match on the service named excludedName, with or without .properties, is
				// skipped, so an edit may keep the service's own URL.
				if (excludedName == null || !(name.equals(excludedName+PROPERTIES_SUFFIX) || name.equals(excludedName))) {
					return false;
				}
			}
		}

		return true;
	}
	
	protected boolean isValidType(String type, String url) throws NamingException {
		boolean isLDAP = LDAP.equals(type);
		boolean isAD = AD.equals(type);
		
		if (!isAD && !isLDAP) {
			return false;
		}
		if (isLDAP && !url.startsWith(LDAP)) {
				return false;
		}
		if (isAD && !url.startsWith(AD)) {
			return false;
	    }
		
		return true;
	}
	
	protected String getExistingType(DirContext ctx, String name) throws NamingException {
		String result = null;
		Enumeration<SearchResult> services = getExistingServices(ctx, new String[]{CONFIG_TYPE});
		while(services.hasMoreElements()) {
			SearchResult service = services.nextElement();
			String srvName = service.getName(); // with or without the PROPERTIES_SUFFIX
			// Returns the type of the first matching service; null when none matches.
			if (srvName.equals(name+PROPERTIES_SUFFIX) || srvName.equals(name)) {
				Attributes srvAttrs = service.getAttributes();
				result = srvAttrs.get(CONFIG_TYPE).get().toString();
				break;
			}
		}
		return result;
	}
}
