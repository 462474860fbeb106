package com.sun.tta.confmgr.model.navigation;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.LdapEntity;
import com.sun.tta.confmgr.model.object.EmulatorSessionDataProvider;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

public class SearchResultDataProvider extends ObjectListDataProvider {

	/**
	 * Orders strings by length only, so a TreeSet using it drops any attribute name with the same
	 * length as one already present.
	 */
	class AttributesComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return ( (new Integer ( ((String)o1).length() )).compareTo( new Integer( ((String)o2).length() )));
		}
	}
	
	/**
	 * The result table is keyed case-insensitively, so paths differing only in case are merged
	 * into one entry.
	 */
	class CaseAwareComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return (((String)o1).compareToIgnoreCase( (String)o2 ));
		}
	}

	public void search(String path, String searchString) throws RemoteException, NamingException {
		search(path, searchString, false);
	}
	
	// Search the ENS (unless ensSearchOnly is set, only LDAP is searched)
	// and, from the top-level path, the LDAP directory.
	public void search(String path, String searchString, boolean ensSearchOnly) throws RemoteException, NamingException {
		TreeMap<String, SearchResult> table;
		String                        search;
		String                        matches;
		
		// "matches" is the raw pattern used for LDAP and attribute matching,
		// "search" is the pattern escaped for the TTA filter.
		if ( (searchString == null) || (searchString.length() == 0) ) {
			searchString = "*";
			matches = "*";
			search = "*";
		}
		else {
			boolean auto_wildcard = Context.isAutoWildcardSearchEnabled();
			searchString = searchString.trim();
			// User wildcards are kept as they are. Otherwise, when auto-wildcard is on, "abc"
			// becomes "*abc*".
			if ( searchString.contains("*") ) {
				matches = searchString;
				search = EmulatorSessionDataProvider.escapeKeepingWildcards( searchString );
			}
			else if (auto_wildcard) {
				matches = "*" + searchString + "*";
				search = "*" + TypeConvertor.escapeForTTAFilter( searchString ) + "*";
			}
			else {
				matches = searchString;
				search = TypeConvertor.escapeForTTAFilter( searchString );
			}
		}
		
		table = new TreeMap<String, SearchResult>(new CaseAwareComparator());
		// Note that we need to return 1 more element so that the end of search message appears
		int limit = Context.getDisplayLimit() + 1;

		if ( !ensSearchOnly ) {

			String queryENS;
			queryENS = "(|(dc=" + search + ")(o=" + search + ")(ou=" + search + ")(cn=" + search + ")(uid=" + search + ")(mail=" + search + "))";

			// Search for 'dc', 'o', 'ou', 'cn', 'uid' and 'mail'.
			// From the top-level path, applications and application servers are excluded.
			if (path.equals(".../_ens/")) {
				// Wrapping the query with (&...) adds exclusions. From the root, applications and
				// application servers are left out.
				queryENS = "(&" + queryENS + "(!(dn=*o=applications*))(!(dn=*o=appservers*)))";
			}
			// Exclude paths under Systems Objects, they are handled separately below
			queryENS = "(&" + queryENS + "(!(dn=*o=Lorranix System Objects*)))";

			Enumeration propertyListElements = TTAWebservice.searchDatastore(
					path,	
					queryENS,
					new String[] {"objectclass", "dn"},
					true,
					limit);
			while ((table.size() < limit) && propertyListElements.hasMoreElements()) {
				IResponse response = (IResponse) propertyListElements.nextElement();
				if (response.getElementName().equals("datastoreitem")) {
					InterId.Type type = InterId.getType(response);
					String dn = TTAWebservice.getAttributeIgnoreCase(response, "dn")[0];
					InterId entry = new InterId(dn, type, InterId.Backend.ENS);
					SearchResult searchResult = new SearchResult(entry);
					searchResult.setMatches( Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "searchResults_matchesDirect_label") );
					// Put in sorted order
					table.put(entry.getLocalPath(), searchResult);
				}
			}
	
			if ( (table.size() < limit) && !path.equals(".../_ens/o=appservers") ) {
				String queryApplications;
				
				if (path.equals(".../_ens/o=applications")) {
					// Only look for applications and HTML documents
					queryApplications = "(&(cn=" + search + ")(|(objectclass=scottaapplication)(objectclass=scottahtmldocument)))";
				}
				else {
					queryApplications = "(&(cn=" + search + ")(|(objectclass=scottaauxperson)(objectclass=scottaauxorganizationalrole)))";
				}

				// A second pass over the system objects subtree, which the first query excluded.
				// Existing keys are kept, not replaced.
				propertyListElements = TTAWebservice.searchDatastore(
						".../_ens/o=Lorranix System Objects",	
						queryApplications,
						new String[] {"objectclass", "dn"},
						true,
						limit);
				while ((table.size() < limit) && propertyListElements.hasMoreElements()) {
					IResponse response = (IResponse) propertyListElements.nextElement();
					if (response.getElementName().equals("datastoreitem")) {
						InterId.Type type = InterId.getType(response);
						String dn = TTAWebservice.getAttributeIgnoreCase(response, "dn")[0];
						InterId entry = new InterId(dn, type, InterId.Backend.ENS);
						SearchResult searchResult = new SearchResult(entry);
						searchResult.setMatches( Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "searchResults_matchesDirect_label") );
						if ( !table.containsKey(entry.getLocalPath()) ) {
							// Put in sorted order
							table.put(entry.getLocalPath(), searchResult);
						}
					}
				}
			}
		}
		
		// Also search the LDAP directory from the top-level path
		if (path.equals(".../_ens/") && ConfigManagerBean.getBean().isLdapActive()) {
            String ldapcontainerSearchFilter = Context.getLdapContainerSearchFilter();
            ldapSearch(table, matches, ldapcontainerSearchFilter, limit, InterId.Type.ENTITY_CONTAINER);
            String ldapuserSearchFilter = Context.getLdapUserSearchFilter();
            ldapSearch(table, matches, ldapuserSearchFilter, limit, InterId.Type.ENTITY_USER);
            String ldapgroupSearchFilter = Context.getLdapGroupSearchFilter();
            ldapSearch(table, matches, ldapgroupSearchFilter, limit, InterId.Type.ENTITY_GROUP);
		}
		
		// Sorted in populate
		populate ( table.values() );
	}

	
	private void ldapSearch(TreeMap<String, SearchResult> table, String search, String searchFilter, int limit, InterId.Type type) throws RemoteException, NamingException {
		// Turn the wildcard search string into a regular expression
    	Pattern pattern = Pattern.compile( wildcardToRegex( search.toLowerCase() ) );

    	Iterator entries = LdapEntity.search("", 
    			SearchControls.SUBTREE_SCOPE, 
    			searchFilter.replace("$SEARCH_STRING", escapeLdapFilterValue(search)),
    			null,
    			limit,
    			false);
    	
    	String matches;
    	
    	while (entries != null && entries.hasNext()) {
    		Attributes attrs = (Attributes) entries.next();

			// Should always have a dn
			String dnid = attrs.get("dn").get().toString();
			// should normalise to one RDN per line
			String dn = TypeConvertor.normalizeDn(dnid);
			
			// The lookup uses the ENS form of the LDAP dn to spot an entry already found in the
			// ENS.
			SearchResult searchResult = table.get(InterId.ldap2ens(dn));
    		
    		if (searchResult == null) {
    			// If not, add it
    			if (limit > table.size()) {
    				InterId entry = new InterId(TypeConvertor.normalizeDn(dnid), type, InterId.Backend.LDAP);
    				searchResult = new SearchResult(entry);
	    		
		    		// Put in sorted order
		    		table.put(entry.getLocalPath(), searchResult);
    			}
    		}
    		else {
	    		// The entry was found in the ENS as well as in the directory
	    		searchResult.changeBackend(InterId.Backend.ENSLDAP);
    		}
    		
    		if (searchResult != null) {
    			matches = getMatchingAttributes(attrs, dn, pattern);
	    		searchResult.setMatches(matches);
    		}
    	}
	}
	
	// Quote each part between the '*' wildcards and join them with ".*"
	private static String wildcardToRegex(String value) {
		String[] parts = value.split("\\*", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(".*");
			}
			sb.append(Pattern.quote(parts[i]));
		}
		return sb.toString();
	}

	// Escape an LDAP filter value (RFC 4515), keeping '*' as a wildcard
	private static String escapeLdapFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getMatchingAttributes(Attributes attrs, String dnid, Pattern p) throws NamingException {
		StringBuffer sb = new StringBuffer();
		
		// If DN matched
		LdapName ldapName = new LdapName(dnid);
		// If the last RDN value matches, the hit counts as direct and no attribute list is built.
		// With LdapName, index size()-1 is the leftmost, most specific RDN.
		if ( p.matcher ( InterId.unescapeRdnValue( ldapName.getRdn( ldapName.size() - 1) ).toLowerCase() ).matches() ) {
			sb.append ( Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "searchResults_matchesDirect_label") );
		}
		else {
			// Create full list
	    	NamingEnumeration attrsEnum = attrs.getIDs();
	
	    	TreeSet list = new TreeSet(new AttributesComparator());

	    	while ( attrsEnum.hasMoreElements() ) {
    			String id = (String) attrsEnum.nextElement();
    			if ( id.equalsIgnoreCase("objectclass") ) {
    				// Don't display
    			}
    			else {
					// Add the attribute name once if any of its string values matches
					NamingEnumeration list2 = attrs.get(id).getAll();

					while ( list2.hasMoreElements() ) {
						Object item = list2.nextElement();
						if ( item instanceof String ) {
							if ( p.matcher( ((String) item).toLowerCase() ).matches() ) {
								list.add(id);
								break;
							}
						}
					}
    			}
	    	}
    	
			// The first in the list is the shortest.
			// Display only a limitted number of elements.
			int count = 0;
			Iterator iter = list.iterator();
			// Only the first, shortest attribute name is shown.
			while ( (count < 1) && iter.hasNext() ) {
				// As long as there are some items left
				count++;
				sb.append ( (String) iter.next() );
				sb.append(", ");
			}
			
			// This removes the trailing ", ".
			if (sb.length() > 0) {
				sb.deleteCharAt( sb.length() - 1 );
				sb.deleteCharAt( sb.length() - 1 );
			}
			
			// When more names match, the message shows the first name and how many more there are,
			// list.size() - 1.
			if ( iter.hasNext() ) {
				// There are more
				sb = new StringBuffer( Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "searchResults_matchesManyIndirect_label", sb.toString(), new Integer(list.size() - 1) ) );
			}
		}
		
		return ( sb.toString() );
	}

	public void populate(Iterable<SearchResult> list) {
		LinkedList<SearchResult> linkedList = new LinkedList<SearchResult>();
		for (SearchResult search : list) {
			linkedList.add(search);
		}
		
		populate(linkedList);
	}

	public void populate(LinkedList<SearchResult> linkedList) {
		// Sort the list
		Collections.sort(linkedList, new SearchResult.SearchResultComparator());
		
		clearObjectList();

		// setList receives this same list, and it is trimmed afterwards, so the trim is done on
		// the list that was already set.
		setList(linkedList);
		int limit = Context.getDisplayLimit();
		if ( linkedList.size() > limit ) {
			// Trim to the display limit and tell the user
			while ( linkedList.size() > limit ) {
				linkedList.removeLast();
			}
			ConfigManagerBean.getBean().setLazyAlertBinding("info", "searchResults_info_label", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "searchResults_info_detail", limit));
		}
	}
	
	public SearchResult getResult(RowKey rk) {
		return ((SearchResult) getObject(rk));
	}

}
