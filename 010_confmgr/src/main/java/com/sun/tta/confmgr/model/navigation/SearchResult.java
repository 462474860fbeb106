/*
 * Wraps one InterId found by a search as a data table row, exposing its name, location, type and
 * backend as bean properties read from the wrapped id. The do-nothing setters let the table bind
 * those properties while discarding any written value, and each "Order" getter returns the same
 * text as its plain getter as a sort key. The is-methods classify the entry from its type and
 * backend, and SearchResultComparator orders results by a type weight, then by local name and
 * naming attribute.
 */
package com.sun.tta.confmgr.model.navigation;

import com.sun.tta.confmgr.model.InterId;

import java.util.Comparator;

public class SearchResult {
	/**
	 * Stored as passed in; every getter reads through it, so a null id makes them throw
	 * NullPointerException.
	 */
	private InterId  mId = null;
	/**
	 * Text naming what matched the search, shown in the row; empty until setMatches is called.
	 */
	private String   msMatches = "";
	
	///////////////////////////////////
	// Getter/Setter
	///////////////////////////////////
	
	public SearchResult(InterId id) {
		mId = id;
	}
	
	public void changeBackend(InterId.Backend backend) {
		mId.setBackend(backend);
	}
	
	public InterId getInterId() {
		return (mId);
	}

	public void setMatches(String matches) {
		msMatches = matches;
	}
	
	public String getMatches() {
		return (msMatches);
	}
	
	public void setId(String id) {
		// Do nothing
	}
	
	public String getId() {
		return (mId.toString());
	}
	
	public void setName(String name) {
		// Do nothing
	}
	
	public String getName() {
		return (mId.getUiName());
	}

	public void setNameOrder(String nameOrder) {
		// Do nothing
	}
	
	public String getNameOrder() {
		return (mId.getUiName());
	}

	public void setPath(String path) {
		// Do nothing
	}
	
	public String getPath() {
		return (mId.getUiLocation());
	}

	public void setPathOrder(String pathOrder) {
		// Do nothing
	}
	
	public String getPathOrder() {
		return (mId.getUiLocation());
	}

	public void setType(String type) {
		// Do nothing
	}
	
	public String getType() {
		return (mId.getType().getL10nType());
	}

	public void setTypeOrder(String typeOrder) {
		// Do nothing
	}
	
	public String getTypeOrder() {
		return (mId.getType().getL10nType());
	}

	public void setBackend(String backend) {
		// Do nothing
	}
	
	public String getBackend() {
		return (mId.getBackend().getL10nBackend());
	}

	public void setBackendOrder(String backendOrder) {
		// Do nothing
	}

	public String getBackendOrder() {
		return (mId.getBackend().getL10nBackend());
	}

	///////////////////////////////////
	// Compute
	///////////////////////////////////
	
	public boolean getIsOrg() {
		// Fetch the type once and do all the comparisons on it
		InterId.Type type = mId.getType();
		// Organizations, organizational units, domains and directories count; other container
		// types do not.
		if (    type.equals(InterId.Type.ENTITY_ORGANIZATION) 
			 || type.equals(InterId.Type.ENTITY_ORGANIZATIONAL_UNIT)
			 || type.equals(InterId.Type.ENTITY_DOMAIN)
			 || type.equals(InterId.Type.ENTITY_DIRECTORY) ) {
			return (true);
		}
		
		return (false);
	}
	
	public boolean getIsApplication() {
		return (mId.isApplication());
	}

	public boolean getIsLdapContainer() {
		return ( mId.isContainer() && mId.isLdapBackend() );
	}

	/**
	 * Unlike getIsLdapContainer, which requires isLdapBackend, this only excludes ENS, so it holds
	 * for a container on any non-ENS backend.
	 */
	public boolean getIsLdapContainerOnly() {
		return ( mId.isContainer() && !mId.isEnsBackend() );
	}

	public boolean getIsSpecialContainer() {
		return (   mId.getType().equals(InterId.Type.ENTITY_ACTIVE_DIRECTORY_CONTAINER)
			    || mId.getType().equals(InterId.Type.ENTITY_DOMAIN_COMPONENT) );
	}
		
	public boolean getIsLocalUserProfile() {
		return ( mId.isEnsBackend() && 
				 ( mId.getType().equals(InterId.Type.ENTITY_USER) || mId.getType().equals(InterId.Type.ENTITY_PROFILE)) );
	}
	
	public boolean getIsLdapUserProfile() {
		return ( mId.isLdapBackend() && 
				 ( mId.getType().equals(InterId.Type.ENTITY_USER) || mId.getType().equals(InterId.Type.ENTITY_PROFILE)) );
	}

	public boolean getIsAppServer() {
		return (   mId.getType().equals(InterId.Type.ENTITY_APPSERVER)
			    || mId.getType().equals(InterId.Type.ENTITY_VIRTUALAPPSERVER)
                || mId.getType().equals(InterId.Type.ENTITY_OVMAPPSERVER)
				|| mId.getType().equals(InterId.Type.ENTITY_VBOXAPPSERVER));
	}
	
	///////////////////////////////////
	// Rendering
	///////////////////////////////////
	
	public void setLeaf(boolean isLeaf) {
		// Do nothing
	}
	
	public boolean isLeaf() {
		return(mId.isLeaf());
	}
	
	
	///////////////////////////////////
	// Testing
	///////////////////////////////////
	
	public boolean isLdapOnly() {
		return ( !mId.isEnsBackend() );
	}

	public boolean isSystem() {
		// Tested by prefix of the local path, so the system objects entry and everything below it
		// count.
		return ( mId.getLocalPath().startsWith(".../_ens/o=Lorranix System Objects") );
	}
	
	///////////////////////////////////
	// Compare
	///////////////////////////////////
	
	private static int getWeight(SearchResult sr) {
		// Weight 1 for container-like types, 2 for roles, groups, profiles, users, the two listed
		// app server types, documents and the listed application types; any other type gets 3.
		switch ( sr.getInterId().getType() ) {
		case ENTITY_CONTAINER:
		case ENTITY_ORGANIZATION:
		case ENTITY_ORGANIZATIONAL_UNIT:
		case ENTITY_DOMAIN:
		case ENTITY_DIRECTORY:
		case ENTITY_ACTIVE_DIRECTORY_CONTAINER:
		case ENTITY_DOMAIN_COMPONENT:
		case ENTITY_SYSTEM_OBJECTS:
			return (1);
		case ENTITY_ROLE:
		case ENTITY_GROUP:
		case ENTITY_PROFILE:
		case ENTITY_USER:
		case ENTITY_APPSERVER:
		case ENTITY_VIRTUALAPPSERVER:
		case ENTITY_DOCUMENT:
		case ENTITY_X_APPLICATION:
		case ENTITY_CHAR_APPLICATION:
		case ENTITY_X5250_APPLICATION:
		case ENTITY_X3270_APPLICATION:
		case ENTITY_WIN_APPLICATION:
		    return (2);
		}
		return (3);
	}

	public static class NameComparator {
		public int compare(InterId id1, InterId id2) {
			// Sort by name
			int compare = id1.getLocalName(false).compareToIgnoreCase( id2.getLocalName(false) );
			// Ties on the local name are broken by the naming attribute, e.g. cn=Smith against
			// uid=Smith compares "cn" with "uid". NameComparator itself does not implement
			// Comparator.
			if (compare == 0) {
				// Sort by naming attribute type
				compare = id1.getNamingAttribute().compareToIgnoreCase( id2.getNamingAttribute() );
			}
			
			return (compare);
		}
	}
	
	public static class SearchResultComparator extends NameComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			// Lower weight first (1=container, 2=entity or application, 3=other), then by name
			int w1 = SearchResult.getWeight((SearchResult) o1);
			int w2 = SearchResult.getWeight((SearchResult) o2);
			// Weight decides first, so a container named Z still sorts before a user named A.
			if (w1 < w2) return (-1);
			if (w1 > w2) return (1);
			
			return ( compare ( ((SearchResult) o1).getInterId(), ((SearchResult) o2).getInterId() ) );
		}
	}
	
}
