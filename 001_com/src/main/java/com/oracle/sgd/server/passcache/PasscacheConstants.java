/*
 * Holds the passcache type names, the integer sets of valid and serializable scopes and types, and
 * a case-insensitive lookup from type name to type id. Each valid set is the union of its
 * serializable and non-serializable sets.
 */
package com.oracle.sgd.server.passcache;

import java.util.HashSet;
import java.util.Set;

public class PasscacheConstants {
	
	public static final String TYPE_STANDARD = "Standard";
	public static final String TYPE_SSO = "SSO";
	public static final String TYPE_PERSISTENT = "Persistent";
	public static final String TYPE_SECURID = "Securid";
	public static final String TYPE_SMARTCARD = "SmartCard";

    public static final Set<Integer> SERIALIZABLE_SCOPES = new HashSet<Integer>() {
        {
            add(0);
            add(2);
        }};

    public static final Set<Integer> NON_SERIALIZABLE_SCOPES = new HashSet<Integer>() {
        {
            add(1);
        }};

    /**
     * Built by copying the two sets above. Static fields initialise in textual order, so if this
     * were moved above them it would read null and fail. The result is {0, 1, 2}.
     */
    public static final Set<Integer> VALID_SCOPES = new HashSet<Integer>() {
        {
            addAll(SERIALIZABLE_SCOPES);
            addAll(NON_SERIALIZABLE_SCOPES);
        }};

    public static final Set<Integer> SERIALIZABLE_TYPES = new HashSet<Integer>() {
        {
            add(0);
            add(2);
            add(3);
            add(6);
        }};

    public static final Set<Integer> NON_SERIALIZABLE_TYPES = new HashSet<Integer>() {
        {
            add(5);
        }};

    /**
     * The same ordering rule applies; the result is {0, 2, 3, 5, 6}.
     */
    public static final Set<Integer> VALID_TYPES = new HashSet<Integer>() {
        {
            addAll(SERIALIZABLE_TYPES);
            addAll(NON_SERIALIZABLE_TYPES);
        }};
    
    public static final String NOT_SERIALIZABLE = "NOT_SERIALIZABLE";
    
    // Maps a type name, ignoring case, to its numeric type id.
    public static Integer getTypesFromStringInsensitive(String type) 
    		throws ArrayIndexOutOfBoundsException {
    	// For example, "sso" or "SSO" returns 2, and "Securid" returns 5, which is in
    	// NON_SERIALIZABLE_TYPES. Any other name throws ArrayIndexOutOfBoundsException carrying
    	// the given string, and null throws NullPointerException here.
    	String lowerCaseType = type.toLowerCase();
    	if(lowerCaseType.equals(TYPE_STANDARD.toLowerCase())) {
        	return 0;
        } else 	if(lowerCaseType.equals(TYPE_SSO.toLowerCase())) {
        	return 2;
        } else if(lowerCaseType.equals(TYPE_PERSISTENT.toLowerCase())) {
        	return 3;
        } else if(lowerCaseType.equals(TYPE_SECURID.toLowerCase())) {
        	return 5;
        } else if(lowerCaseType.equals(TYPE_SMARTCARD.toLowerCase())) { 
        	return 6;
        }  else {
        		throw new ArrayIndexOutOfBoundsException(type);
        }
    }
}
