/*
 * Shared string constants naming directory schema entries: attribute IDs, shadow password
 * attributes, PAM result indicators and object class names, so that referencing code uses one
 * spelling for each name.
 */
package com.jalnotor.jndi.provider.schema;

/**
 * ISchema Naming Constants
 *
 */
public interface ISchemaConstants {
	/* Objects */
	public static final String TOP = "top";

	/* Attributes */
	public static final String OBJECTCLASS = "objectClass";
	/**
	 * Derived when the interface is initialized rather than written literally, so "objectClass"
	 * yields "objectclass"; being a method result it is not a compile-time constant and cannot
	 * serve as a switch case label. The resource bundle uses it as the ID of its object class
	 * attribute.
	 */
	public static final String LCOBJECTCLASS = OBJECTCLASS.toLowerCase();
	public static final String CN = "cn";
	public static final String SN = "sn";
	public static final String O = "o";
	public static final String OU = "ou";
	public static final String MEMBER = "member";
	public static final String ROLEOCCUPANT = "roleOccupant";
	/**
	 * Same lowercase derivation as the object class ID: "roleOccupant" becomes "roleoccupant".
	 */
	public static final String LCROLEOCCUPANT = ROLEOCCUPANT.toLowerCase();
	public static final String UID = "uid";
	public static final String GIDNUMBER = "gidNumber";
	public static final String MAIL = "mail";
	public static final String DC = "dc";
	
	/* Shadow attributes */
	public static final String SHADOW_EXPIRE = "shadowExpire";
	public static final String SHADOW_LASTCHANGE = "shadowLastChange";
	public static final String SHADOW_MAX = "shadowMax";
	public static final String SHADOW_WARNING = "shadowWarning";

	public static final String SHADOW_PASSWORD = "userPassword";
	public static final String SHADOW_OLDPASSWORD = "oldPassword";
	
	/* PAM result indicators */
	public static final String PAM_NEW_AUTH_TOKEN = "pam_newAuthToken";
	public static final String PAM_ACCOUNT_EXPIRED = "pam_accountExpired";
	public static final String PAM_INFO_MESSAGE = "pam_infoMessage";
	public static final String PAM_UNKNOWN_ERROR = "pam_unknownError";
	
	/* Object classes */
	public static final String ALIAS = "alias";
	/**
	 * Object class names below are all written in lowercase, whereas several attribute names above
	 * keep mixed case and have a lowercase form only where an LC constant is declared.
	 */
	public static final String COUNTRY = "country";
	public static final String LOCALITY = "locality";
	public static final String ORG = "organization";
	public static final String ORG_UNIT = "organizationalunit";
	public static final String PERSON = "person";
	public static final String ORG_PERSON = "organizationalperson";
	public static final String ORG_ROLE = "organizationalrole";
	public static final String RES_PERSON = "residentialperson";
	public static final String APP_PROCESS = "applicationprocess";
	public static final String APP_ENTITY = "applicationentity";
	public static final String DSA = "dsa";
	public static final String DEVICE = "device";
	public static final String STRONG_AUTH_USER = "strongauthenticationuser";
	public static final String CERT_AUTH = "certificationauthority";
	public static final String GROUP_OF_UNIQUE_NAMES = "groupofuniquenames";
	public static final String USER_SECURITY_INFO = "usersecurityinformation";
	public static final String CERT_AUTH_V2 = "certificationauthority-v2";
	public static final String CRL_DISTRIB_POINT = "crldistributionpoint";
	public static final String DMD = "dmd";
}
