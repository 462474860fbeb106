/*
 * Maps schema attribute and object class names to enum constants through a static table filled
 * from every constant when the class initializes. getEnum matches the name exactly, case included,
 * and returns UNDEFINED for a null or unknown name, so callers never get null back.
 */
package com.jalnotor.jndi.provider.schema;

import java.util.HashMap;
import java.util.Map;

public enum ISchemaConstantsEnum {
	UNDEFINED("<undefined>"),
	TOP("top"),
	OBJECTCLASS("objectClass"), LCOBJECTCLASS(ISchemaConstants.LCOBJECTCLASS),
	CN("cn"),
	SN("sn"),
	O("o"),
	OU("ou"),
	MEMBER("member"),
	ROLEOCCUPANT("roleOccupant"), LCROLEOCCUPANT(ISchemaConstants.LCROLEOCCUPANT),
	UID("uid"),
	GIDNUMBER("gidNumber"),
	MAIL("mail"),
	DC("dc"),
	SHADOW_EXPIRE("shadowExpire"),
	SHADOW_LASTCHANGE("shadowLastChange"),
	SHADOW_MAX("shadowMax"),
	SHADOW_WARNING("shadowWarning"),
	SHADOW_PASSWORD("userPassword"),
	SHADOW_OLDPASSWORD("oldPassword"),
	PAM_NEW_AUTH_TOKEN("pam_newAuthToken"),
	PAM_ACCOUNT_EXPIRED("pam_accountExpired"),
	PAM_INFO_MESSAGE("pam_infoMessage"),
	ALIAS("alias"),
	COUNTRY("country"),
	LOCALITY("locality"),
	ORG("organization"),
	ORG_UNIT("organizationalunit"),
	PERSON("person"),
	ORG_PERSON("organizationalperson"),
	ORG_ROLE("organizationalrole"),
	RES_PERSON("residentialperson"),
	APP_PROCESS("applicationprocess"),
	APP_ENTITY("applicationentity"),
	DSA("dsa"),
	DEVICE("device"),
	STRONG_AUTH_USER("strongauthenticationuser"),
	CERT_AUTH("certificationauthority"),
	GROUP_OF_UNIQUE_NAMES("groupofuniquenames"),
	USER_SECURITY_INFO("usersecurityinformation"),
	CERT_AUTH_V2("certificationauthority-v2"),
	CRL_DISTRIB_POINT("crldistributionpoint"),
	DMD("dmd");

	private final String m_Name;

	private static final Map<String, ISchemaConstantsEnum> sm_Map = new HashMap<String, ISchemaConstantsEnum>(88);
	static{
		for(ISchemaConstantsEnum isce : values()){
			// The table is keyed by each constant's name, so if two constants shared a name, the
			// later one in declaration order would own the entry.
			sm_Map.put(isce.m_Name, isce);
		}
	}
	
	private ISchemaConstantsEnum(String name){
		m_Name = name;
	}
	
	public static ISchemaConstantsEnum getEnum(String name){
		ISchemaConstantsEnum _enum = null;
		// A null name skips the lookup, since no constant has a null name; e.g. "Mail" misses
		// "mail" and yields UNDEFINED.
		if(name != null) _enum = sm_Map.get(name);
		return _enum == null ? UNDEFINED : _enum;
	}
}
