package com.sun.tta.confmgr;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public abstract class TypeConvertor {

	public static boolean getBooleanValue(String s) {
		return s != null && (s.equals("1") || s.equals("on") || s.equals("true") || s.equals("enabled"));
	}
	
	public static String getStringValue(boolean b) {
		return b ? "1" : "0";
	}
	
    /**
     * @param s The text string to be escaped.
     * @return A new String, with all that TTA string filters need to be
     * escaped.
     */
    public static String escapeForTTAFilter(String s) {
        // Backslash must be replaced first, otherwise the backslashes added by the later
        // replacements would be escaped again. Example: "a(b" becomes "a\28b".
        String escaped = new String(s);
        // Escape '\' (single backslash)
        escaped = escaped.replace("\\", "\\5c");
        // Escape '('
        escaped = escaped.replace("(", "\\28");
        // Escape ')'
        escaped = escaped.replace(")", "\\29");
        // Escape '*'
        escaped = escaped.replace("*", "\\2a");

        return escaped;
    }
    
    /**
     * Remove whitespace from all RDNs of the dn.
     */
    public static String normalizeDn(String dn) {
		StringBuffer sb = new StringBuffer();
		
		try {
			// LdapName indexes RDNs from the right, so the loop runs downward to produce
			// left-to-right order. Example: "cn = x, o = y" becomes "cn=x,o=y".
			LdapName name = new LdapName(dn);

			// Start from left
			for (int i = name.size()-1; i >= 0; i--) {
				if (i != name.size()-1) {
					sb.append(",");
				}   
				Rdn rdn = name.getRdn(i);
				sb.append(rdn.toString());
			}
		}
		catch (InvalidNameException ine) {
			// An invalid dn cannot be normalized
			throw new IllegalArgumentException("Invalid dn: " + dn, ine);
		}
		return sb.toString();
    }
    
}
