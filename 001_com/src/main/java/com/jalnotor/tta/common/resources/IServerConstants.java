/*
 * Shared string constants for directory lookups: the organization-level roots of the directory
 * trees that are searched, object class names, a group back-link attribute name, and LDAP search
 * filters.
 */
package com.jalnotor.tta.common.resources;

public interface IServerConstants {    	
	//The following fields identify the roots of Directory Trees
	public static final String APP_TREE_ROOT        = "o=applications";
	public static final String HOST_TREE_ROOT       = "o=appservers";
	public static final String TTA_SYSOBJS_ROOT		= "o=Lorranix System Objects";
	
	//Miscellaneous
	public static final String ORG_UNIT  			= "organizationalunit";
	public static final String DOMAIN_COMPONENT     = "domain";
	public static final String ENS_GROUP            = "scottagroupofnames";
	public static final String GROUP           	    = "groupofnames";
	public static final String MEMBER_OF_GROUP	    = "member-internalbacklink";

	//LDAP search filters
	public static final String WILDCARD_CLASS_FILTER  				= "(objectclass=*)";
	public static final String BASIC_APPLICATION_SESSION_FILTER 	= "(objectclass=scottaapplicationsession)";
	public static final String BASIC_SESSION_FILTER					= "(objectclass=scottasession)";
	public static final String BASIC_WEBTOP_SESSION_FILTER			= "(objectclass=scottawebtopsession)";
}
