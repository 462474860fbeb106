package com.jalnotor.jndi.toolkit.utils;

import com.jalnotor.tta.server.directoryservices.ServiceProvider;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * This class will maintain the cache which contains the results of a query based upon group (and search) membership lookups.
 */


class GroupCacheElement {

  private String name;

  // After doLookup, the following attributes will be initialised
  private Hashtable users;
  private Vector searches;
  private Vector groups;
	private boolean donelookup;
	
	/**
	 * Static, so every element shares the provider fetched most recently by the constructor.
	 */
	private static ServiceProvider provider;
		
  public GroupCacheElement(String name) {
		this.name = name;
		provider = ServiceProvider.getServiceProvider();
  }

  /* 
   * This method is used to perform the lookup of the attributes from the
   * backend DS and store the resultant names in a cache.  
   */
  public void doLookup(String[] attrs, String[] userAttr, String[] searchNames, String[] groupNames, LDAPNameMatcher[] excludeGroups, int canonicaliseLevel) throws NamingException {
		// The lookup runs once per element; later calls keep the first results even if the
		// arguments differ.
		if(donelookup == true)
			return;
		
		Attributes entry = provider.lookup(name, attrs);
		
		// Check the users attributes
		users = new Hashtable();
		Attribute attr;
		for(int i=0; i < userAttr.length; i++) {
			attr = entry.get(userAttr[i]);
			if(attr != null) {
				try {
					NamingEnumeration values = attr.getAll();
					while(values.hasMore()) {
						Object o = values.next();
						// Users are stored canonicalised at the given level; the String form of
						// matchUsers therefore expects an already canonical name.
						String user = LDAPNameCanonicaliser.canonicalise(o.toString(), canonicaliseLevel);
												
						// The Hashtable serves as a set; duplicate values collapse.
						users.put(user, user);
					}
				} catch(NamingException ne) {
					// Continue anyway
				}
			}
		}

		// Check the searches attributes
		searches = new Vector();
		for(int i=0; i < searchNames.length; i++) {
			attr = entry.get(searchNames[i]);
			if(attr != null) {
				try {
					NamingEnumeration values = attr.getAll();
					while(values.hasMore()) {
						String search = values.next().toString();
						LDAPSearchMatcher searchM = new LDAPSearchMatcher(search);
						searches.addElement(searchM);
					}
				} catch(NamingException ne) {
					// Continue anyway
				}
			}
		}
		
		// Check inclusive groups
		groups = new Vector();
		NameParser parser = TFNParserHelper.getLDAPParser();		
		for(int i=0; i < groupNames.length; i++) {
			attr = entry.get(groupNames[i]);
			if(attr != null) {
				try {
					NamingEnumeration values = attr.getAll();
					while(values.hasMore()) {
						String value = values.next().toString();
						Name dn;
						try {
							dn = parser.parse(value);
						} catch(NamingException ne) {
							// Skip a value that is not a valid name and carry on with the rest
							continue;
						}
						boolean doAdd = true;
						// The first exclusion pattern that matches decides: a negative one drops
						// the group, a positive one keeps it, and later patterns are not
						// consulted.
						for(int j=0; j < excludeGroups.length; j++) {
							if(excludeGroups[j].match(dn)) {
								if(excludeGroups[j].isNegative())
									doAdd = false;
								break;
							}
						}
						if(doAdd)
							groups.addElement(LDAPNameCanonicaliser.canonicalise(dn));
					}
				} catch(NamingException ne) {
					// Continue anyway
				}
			}
		}
		// Set only after all three collections are built, so a failing provider lookup leaves the
		// element unloaded and a later call retries.
		donelookup = true;
	} 

  /**
   * Before doLookup the user, search and group collections are null, so the match methods need a
   * completed lookup first.
   */
  public boolean matchUsers(Name user) {
		return users.get(LDAPNameCanonicaliser.canonicalise(user)) != null;
  }

  public boolean matchUsers(String user) {
		return users.get(user) != null;
  } 

	public boolean matchSearches(Name dn, String privString, Attributes attrs) {
		for(int i=0; i < searches.size(); i++) {
			if(((LDAPSearchMatcher)searches.elementAt(i)).matchUser(dn, privString, attrs))
				return true;
		}
		return false;
	}

  public boolean matchGroups(LDAPUserCollection c, Name dn, String userPasswd, Attributes attributes, String[] attrs, int canonicaliseLevel) {
		for(int i=0; i < groups.size(); i++) {
			String groupName = (String)groups.elementAt(i);
			// A membership check that throws counts as no match and the next group is tried.
			try {
				if(c.isMember(attributes, dn, userPasswd, groupName, canonicaliseLevel))
					return true;
			} catch(NamingException ne) {
				// Continue anyway
			}
		}
		return false;
  } 
}
