package com.sun.tta.confmgr.model;

import com.sun.tta.confmgr.DebugHelper;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.faces.Context;
import com.lorranix.tta.webservices.parser.IResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The intermediate ID class helps to abstract and
 * convert different representation forms of an ID string to a canonical inter form.
 *
 * The inter ID wraps a ID string with type and shortcut information for easy access in the
 * UI and other application logic.
 *
 */
public class InterId {

    /**
     * Shared logger for path conversion failures; ens2ldap and ldap2ens log instead of throwing.
     */
    private static Log log = LogFactory.getLog(InterId.class);

    // public constants
    public static final String LOCAL_PATH_SEPARATOR = "/";

    // private ens/ldap path constants
    private static final String LDAP_PATH_SEPARATOR = ",";
    /**
     * Separates the attribute name from its value in both forms, e.g. "cn=x". The path splitting
     * below keys on the last occurrence of this character.
     */
    private static final String ATTRNAME_SEPARATOR = "=";	// applies to ldap and ens
    /**
     * Joins path, type and backend in toString(); the string constructor splits on the last two
     * occurrences.
     */
    private static final String CONCAT_SEPARATOR = ";";	// applies to ldap and ens

    // private UI constants
    private static final String UI_PATH_SEPARATOR = " / ";
    private static final String UI_ANONYMOUS_SEPARATOR = " : ";
    private static final String UI_TRUNCATE_MARKER = ".....";
    /**
     * With a value of 2, a truncated UI location shows the marker and then the last two location
     * pieces before the name.
     */
    private static final int UI_TRUNCATE_SIZE = 2; // truncate the first n names to ..../

    // sso ens path constants
    public static final String ENS_PREFIX = ".../_ens/";
    /**
     * ENS_PREFIX splits on "/" into "..." and "_ens", so local path pieces from index 2 onward are
     * the real path elements.
     */
    public static final int ENS_PREFIX_SIZE = 2; // number of path pieces the ens prefix splits into
    public static final String APP_ROOT_ENS = "o=applications";
    public static final String APPSERVER_ROOT_ENS = "o=appservers";
    public static final String SYSTEM_ROOT_ENS = "o=Lorranix System Objects";

    /**
     * Roots of the application, application server and system trees. The isRoot() and
     * isIn...Tree() checks compare local paths against these.
     */
    public static final String APP_ROOT_PATH = ENS_PREFIX + APP_ROOT_ENS;
    public static final String APPSERVER_ROOT_PATH = ENS_PREFIX + APPSERVER_ROOT_ENS;
    public static final String SYSTEM_ROOT_PATH = ENS_PREFIX + SYSTEM_ROOT_ENS;
    public static final String USER_ROOT_NAME = "userTree_label";
    public static final String APP_ROOT_NAME = "appTree_label";
    public static final String APPSERVER_ROOT_NAME = "appServerTree_label";
    public static final String SYSTEM_ROOT_NAME = "systemTree_label";

    public static final String LDAP_PROFILE_NAME = "LDAP Profile";
    public static final String LDAP_PROFILE_ENS = "cn=" + LDAP_PROFILE_NAME;
    /**
     * Local path of the LDAP profile under the system objects root, ending in "/cn=LDAP Profile".
     */
    public static final String SYSTEM_LDAP_PROFILE = SYSTEM_ROOT_PATH + LOCAL_PATH_SEPARATOR + LDAP_PROFILE_ENS;
    
    public static final String SGDSERVERS_LABEL = "array_array_objType";

    // private UI localized identifier
    private static final String UI_LDAP_IDENTITY = "identity_ldap_suffix";
    private static final String UI_ENS_IDENTITY = "identity_ens_suffix";
    private static final String UI_UNIX_IDENTITY = "identity_unix_suffix";
    private static final String UI_NT_IDENTITY = "identity_nt_suffix";
    private static final String UI_ANONYMOUS_IDENTITY = "identity_anon_suffix";
    private static final String UI_SECURID_IDENTITY = "identity_securid_suffix";
    private static final String UI_THIRDPARTY_IDENTITY = "identity_thirdparty_suffix";
    private static final String UI_WINDOM_APPSERVER = "arrayServers_windom_suffix";
    private static final String UI_DNS_APPSERVER = "arrayServers_dns_suffix";
    private static final String UI_LOCAL_APPSERVER = "arrayServers_local_suffix";

    // sso identity path constants
    private static final String LDAPCACHE_PREFIX = ".../_service/sco/tta/ldapcache/";
    private static final String THIRD_PREFIX = ".../_service/sco/tta/thirdparty/";
    private static final String USER_PREFIX = ".../_user/";
    private static final String ARRAY_PREFIX = ".../_array"; // without subfolder
    /**
     * Shared by anonymous identities and DNS application servers. setMembers tells the two apart
     * only by the type that was passed in.
     */
    private static final String DNS_PREFIX = ".../_dns/";
    private static final String WINDOM_PREFIX = ".../_wns/";
    private static final String NT_PREFIX = ".../_service/sco/tta/ntauth/";
    private static final String SECID_PREFIX = ".../_service/sco/tta/securid/";
    private static final String ANON_MIDFIX = "/_anon/";

    // inter ID members
    private String msLocalPath = "";
    private String msLdapPath = "";
    private Type mType;
    private Backend mBackend;
    /**
     * Cached by getUiPathPieces() on first use and never recomputed for this instance.
     */
    private String[] mUiPathPieces;

    // represents the different backend types
    public enum Backend {
        UNKNOWN (""),
        ENS ("ensBackend_label"),
        LDAP ("ldapBackend_label"),
        ENSLDAP ("ensLdapBackend_label"),
        LDAPINVALID ("invalidLdapBackend_label");
        private final String l10nKey;
        Backend(String key) {
            this.l10nKey = key;
        }
        public String getL10nBackend() {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", l10nKey);
        }        
    }

    // represents the different entity types
    public enum Type {
        UNKNOWN (""),
        ENTITY (""),
        ENTITY_CONTAINER ("container_objType"),
        ENTITY_ORGANIZATION ("container_objType"),
        ENTITY_ORGANIZATIONAL_UNIT ("container_objType"),
        ENTITY_DOMAIN ("container_objType"),
        ENTITY_DIRECTORY ("container_objType"),
        ENTITY_ACTIVE_DIRECTORY_CONTAINER ("containerLight_objType"),
        ENTITY_DOMAIN_COMPONENT ("containerLight_objType"),
		ENTITY_SYSTEM_OBJECTS ("container_objType"),
        ENTITY_USER ("user_user_objType"),
        ENTITY_GROUP ("group_group_objType"),
        ENTITY_ROLE ("role_objType"),
        ENTITY_PROFILE ("user_profile_objType"),
        ENTITY_APPSERVER ("applicationserver_server_objType"),
        ENTITY_VIRTUALAPPSERVER ("applicationserver_virtual_objType"),
        ENTITY_OVMAPPSERVER ("applicationserver_ovm_objType"),
        ENTITY_VBOXAPPSERVER ("applicationserver_vbox_objType"),
        ENTITY_DOCUMENT ("application_document_objType"),
        ENTITY_X_APPLICATION ("application_xApp_objType"),
        ENTITY_CHAR_APPLICATION ("application_charApp_objType"),
        ENTITY_X5250_APPLICATION ("5250App_objType"),
        ENTITY_X3270_APPLICATION ("3270App_objType"),
        ENTITY_WIN_APPLICATION("application_winApp_objType"),
        ENTITY_VIRTUAL_APPLICATION ("application_virtualApp_objType"),
        IDENTITY ("identities_identity_objType"), // unspecified identity
        IDENTITY_LDAP ("identities_identity_objType"), // ldap specific identity
        IDENTITY_ENS ("identities_identity_objType"), // ens specific identity
        IDENTITY_UNIX ("identities_identity_objType"), // unix specific identity
        IDENTITY_ANONYMOUS ("identities_identity_objType"), // anonymous specific identity
        IDENTITY_NT ("identities_identity_objType"), // nt specific identity
        IDENTITY_SECURID ("identities_identity_objType"), // securid specific identity
        IDENTITY_THIRDPARTY ("identities_identity_objType"), // thirdparty specific identity
        APPSERVER ("applicationserver_server_objType"), // combined appserver identity
        APPSERVER_WINDOM ("applicationserver_server_objType"), // windom specific appserver
        APPSERVER_DNS ("applicationserver_server_objType"), // dns specific appserver
        APPSERVER_LOCAL ("applicationserver_server_objType"), // local specific appserver
        SERVICEOBJECT ("serviceobject_objType"),
        SGDSERVER (""),
        SGDSERVER_PRIMARY ("primaryServer_objType"),
        SGDSERVER_SECONDARY ("secondaryServer_objType"),
        ARRAY ("array_array_objType");

        private final String l10nKey;
        Type(String key) {
            this.l10nKey = key;
        }

        public String getL10nType() {
        	return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", l10nKey);
        }
    }

    /**
     * Creates an intermediate ID instance from the string format. This string
     * should be compatible with the toString() method.
     * @param string  the string value representing the intermediate ID to be converted
     * 				  into an ID object
     */
    public InterId(String string)  {
    	// decode first
    	try {
    		// The input is expected in toString() form, which is URL-encoded. UTF-8 is always
    		// supported, so the catch is never reached in practice.
    		string = URLDecoder.decode(string, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// ignore existing decode string
    	}
    	
        // Splitting on the last two separators lets the path itself contain ";". The input needs
        // at least two separators, otherwise pos2 is -1 and substring throws. Type and backend
        // must be exact enum names, or valueOf throws.
        int pos = string.lastIndexOf(CONCAT_SEPARATOR);
        int pos2 = string.lastIndexOf(CONCAT_SEPARATOR, pos-1);

        this.setMembers(string.substring(0, pos2),
                Type.valueOf(string.substring(pos2 + 1, pos)),
                Backend.valueOf(string.substring(pos + 1))
        );
    }

	/**
	 * Creates an intermediate ID instance from its members.
	 */
	public InterId(String localPath, Type type, Backend backend) {
		this.setMembers(localPath, type, backend);
	}
   
    /**
     * Normalizes the members. Null arguments become "" or UNKNOWN. Generic IDENTITY and APPSERVER
     * types are refined from the path prefix. Depending on the backend, the path is stored as the
     * local form, the LDAP form, or both.
     */
    private void setMembers(String localPath, Type type, Backend backend) {
    	// prepare for null
    	if (localPath == null) localPath = "";
    	if (type == null) type = Type.UNKNOWN;
    	if (backend == null) backend = Backend.UNKNOWN;
    	
    	// valid path whatever type (ens ID, string)
        if (type.equals(Type.SGDSERVER) || type.equals(Type.SGDSERVER_PRIMARY) ||
            type.equals(Type.SGDSERVER_SECONDARY)) {
            this.msLocalPath = localPath;
            this.mType = type;
            // Server entries never keep a backend, whatever was passed.
            this.mBackend = Backend.UNKNOWN;
        } else if (type.equals(Type.IDENTITY)) {
            // correct identity in any case (unknown backend)
            this.msLocalPath = localPath;
            // A generic identity loses its backend. Its concrete type comes from the first
            // matching prefix, so the order of these checks matters.
            this.mBackend = Backend.UNKNOWN;
            if (localPath.startsWith(LDAPCACHE_PREFIX)) {
                // ldap specific
                this.mType = Type.IDENTITY_LDAP;
                // An LDAP cache identity keeps both forms: the local path with the prefix and the
                // LDAP DN without it.
                this.msLdapPath = localPath.substring(LDAPCACHE_PREFIX.length());
            } else if (localPath.startsWith(ENS_PREFIX)) {
                // ens specific
                this.mType = Type.IDENTITY_ENS;
            } else if (localPath.startsWith(USER_PREFIX)) {
                // unix specific
                this.mType = Type.IDENTITY_UNIX;
            } else if (localPath.startsWith(DNS_PREFIX)) {
                // anonymous specific
                this.mType = Type.IDENTITY_ANONYMOUS;
            } else if (localPath.startsWith(NT_PREFIX)) {
                // nt specific
                this.mType = Type.IDENTITY_NT;
            } else if (localPath.startsWith(SECID_PREFIX)) {
                // securid specific
                this.mType = Type.IDENTITY_SECURID;
            } else if (localPath.startsWith(THIRD_PREFIX)) {
                // thirdparty specific
                this.mType = Type.IDENTITY_THIRDPARTY;
            } else {
                // remember passed info as fall back
            	this.mType = type;
            }
        } else if (type.equals(Type.IDENTITY_LDAP)) {
	        // set ldap ID infos
            this.mType = Type.IDENTITY_LDAP;
            this.mBackend = backend;
            this.msLocalPath = localPath;
            if (localPath.startsWith(LDAPCACHE_PREFIX)) {
                this.msLdapPath = localPath.substring(LDAPCACHE_PREFIX.length());
            }
        } else if (type.equals(Type.APPSERVER)) {
            // correct applicationserver in any case
        	this.msLocalPath = localPath;
            // Any path that is neither a windom nor a DNS path is treated as a local application
            // server.
            this.mBackend = backend;
            if (localPath.startsWith(WINDOM_PREFIX)) {
                // windom specific
                this.mType = Type.APPSERVER_WINDOM;
            } else if (localPath.startsWith(DNS_PREFIX)) {
                // dns specific
                this.mType = Type.APPSERVER_DNS;
            } else {
                // default to local
                this.mType = Type.APPSERVER_LOCAL;
            }
        } else if (type.equals(Type.ARRAY)) {
            // correct ID in any case
        	this.msLocalPath = localPath;
            this.mBackend = backend;
            this.mType = type;
        } else {
	        // set the infos as passed
            this.mType = type;
            this.mBackend = backend;
	        // decode string to determine local/ldap path
	        switch (mBackend) {
	        case ENS:
            case ENSLDAP:
                // local path must start with prefix
                if (localPath.startsWith(ENS_PREFIX)) {
                    this.msLocalPath = localPath;
                } else  {
                    // An ENS path given without the prefix gets it added, e.g. "o=applications"
                    // becomes ".../_ens/o=applications".
                    this.msLocalPath = ENS_PREFIX + localPath;
                }
                break;
            case LDAP:
            case LDAPINVALID:
                // ldap path must not start with prefix, otherwise an ENS ID was passed
                if (localPath.startsWith(ENS_PREFIX)) {
                    this.msLocalPath = localPath;
                } else {
                    // For LDAP backends a DN is stored as the LDAP path. A value that already
                    // starts with ENS_PREFIX is kept as the local path, and the DN is derived on
                    // demand.
                    this.msLdapPath = localPath;
                }
                break;
            default:
                // local path is unknown
                this.msLocalPath = localPath;
	        }
        }
    }

    /**
     * Returns a URL-encoded string representation of this ID.
     */
    public String toString() {
    	// Produces e.g. ".../_ens/o=applications;ENTITY_ORGANIZATION;ENS", then URL-encoded. LDAP
    	// backends write the DN in place of the local path. The string constructor reverses this.
    	StringBuffer buffer = new StringBuffer();
    	
        // [ID][;][type][;][backend]
    	if (mBackend.equals(Backend.LDAP) || mBackend.equals(Backend.LDAPINVALID)) {
    		buffer.append(this.getLdapPath());
    	} else {
    		buffer.append(this.getLocalPath());
    	}
        buffer.append(CONCAT_SEPARATOR);
        buffer.append(mType.toString());
        buffer.append(CONCAT_SEPARATOR);
        buffer.append(mBackend.toString());
        String str = buffer.toString();
    	// encode
    	try {
    		str = URLEncoder.encode(str, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// ignore existing encode string
    	}

        return str;
    }

    /**
     * Returns a hash code for this ID.
     */
    public int hashCode() {
        // use the attribute string
    	if (mBackend.equals(Backend.LDAP) || mBackend.equals(Backend.LDAPINVALID)) {
    		// Uses the same path form that equalsPath() compares for this backend.
    		return caseInsensitiveHash(this.getLdapPath());
    	} else {
    		return caseInsensitiveHash(this.getLocalPath());
    	}
    }

    // hash over case-folded characters, matching the equalsIgnoreCase comparison in equalsPath()
    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    /**
     * Determines wether this ID equals the argument object.
     * @param obj  the object to check against
     * @return  true, if equal; false, if different
     */
    public boolean equals(Object obj) {
        // Equal means same backend, same type and same path. The path check ignores case.
        return (obj instanceof InterId) && (mBackend.equals(((InterId) obj).mBackend)) &&
        			this.equalsPathAndType((InterId) obj);
    }

    /**
     * Determines whether this ID equals the ID passed in the argument.
     * The check includes the resource type.
     * @param inter  the ID to check against
     * @return  true, if equal; false, if different
     */
    public boolean equalsPathAndType(InterId inter) {
        return (inter != null) && (this.mType.equals(inter.mType)) &&
        			this.equalsPath(inter);
    }

    /**
     * Determines whether this ID equals the ID passed in the argument.
     * The check is without the resource type.
     * @param inter  the ID to check against
     * @return  true, if equal; false, if different
     */
    public boolean equalsPath(InterId inter) {
        if (inter != null) {
        	// compare on ldap path for ldap backends, on local path otherwise
        	if (mBackend.equals(Backend.LDAP) || mBackend.equals(Backend.LDAPINVALID)) {
        		// consider lenght zero values equal
        		return ((this.getLdapPath().length() == 0) && (inter.getLdapPath().length() == 0)) ||
        			this.getLdapPath().equalsIgnoreCase(inter.getLdapPath());
        	} else {
        		return ((this.getLocalPath().length() == 0) && (inter.getLocalPath().length() == 0)) ||
        			this.getLocalPath().equalsIgnoreCase(inter.getLocalPath());
        	}
        }
        return false;
    }
    
    /**
     * Gets the inter ID as string
     * @return  the string value
     */
    public String getStringValue() {
        return this.toString();
    }

    /**
     * Sets the inter ID for string format
     * @param string  the string value representing the inter ID to be converted
     * 				  into an ID object
     */
    public void setStringValue(String string) {
        // not supported
    }

    /**
     * Gets the path identifier considering the ID in LDAP format.
     */
    public String getLdapPath() {
        // if needed, decode ens path to attribute strings
        if ((msLdapPath.length() == 0) && (msLocalPath.length() != 0)) {
        	// Converts on first call and caches the result. Later changes to msLocalPath are not
        	// reflected once msLdapPath is set.
        	msLdapPath = ens2ldap(msLocalPath);
        }

        return msLdapPath;
    }

    /**
     * Gets the path identifier considering the ID in ENS format.
     */
    public String getLocalPath() {
        // if needed, decode ldap path to ens attribute strings
        if ((msLocalPath.length() == 0) && (msLdapPath.length() != 0)) {
            // The reverse lazy conversion, e.g. "ou=Sales,o=Example" becomes
            // ".../_ens/o=Example/ou=Sales".
            msLocalPath = ldap2ens(msLdapPath);
        }

        return msLocalPath;
    }

    /**
     * Extracts the local location string from ID and returns it.
     * @return the local location; empty string if root is reached
     */
    public String getLocalLocation() {
        // Uses the last separator before the last "=", so a quoted value containing "/" stays part
        // of the name.
        int pos = getLastLocalSeparatorPos(this.getLocalPath());
        if (pos >= 0) {
            return this.getLocalPath().substring(0, pos);
        } else {
        	return "";
        }
    }

    /**
     * Extracts the local name string from ID and returns it.
     * @param raw  true, if the attributes name should get included
     * @return the local name; empty string if no separator is found.
     */
    public String getLocalName(boolean raw) {
    	String result = "";
        int pos = getLastLocalSeparatorPos(this.getLocalPath());
        if (pos >= 0) {
            result = this.getLocalPath().substring(pos + 1);
        	// strip quote if present
            if (result.startsWith("\"") && result.endsWith("\"")) {
	        	// Removes the surrounding quotes that extendEnsPath adds around values containing
	        	// "/".
	        	result = result.substring(1, result.length() - 1);
	        }
        	// strip attrname if not expected (assuming: [name] = first "=")
        	if (!raw) {
            	// When there is no "=", indexOf returns -1 and the whole piece is kept.
            	result = result.substring(result.indexOf(ATTRNAME_SEPARATOR) + 1);
            }
        }
        return result;
    }
    
    /**
     * Gets the naming attribut name (e.g. "cn", "ou", ..).
     */
    public String getNamingAttribute() {
    	return getNamingAttribute(this.getLocalPath());
    }
    
    /**
     * Gets the naming attribut applicable to a local path (e.g. "cn", "ou", ..).
     */
	static public String getNamingAttribute(String localpath) {
		// With no separator, start is 0 and the first attribute name in the string is returned.
		// Returns "" when there is no "=" after start.
		int start = getLastLocalSeparatorPos(localpath) + 1;
		int end = localpath.indexOf(ATTRNAME_SEPARATOR, start > -1 ? start : 0);
		if ((start >= 0) && (end >= 0) && (start < end)) {
			String result = localpath.substring(start, end);
			// strip quote if present
            if (result.startsWith("\"")) {
	        	result = result.substring(1);
	        }
			return result;
		}
		return "";
	}

	/**
     * Gets the resource type.
     * @return the resource type
     */
    public Type getType() {
        return mType;
    }

    /**
     * Sets the resource type.
     * @return the new resource type
     */
    public Type setType(Type type) {
        mType = type;
        return type;
    }

    /**
     * Gets the corresponding data backend.
     * @return the data backend
     */
    public Backend getBackend() {
        return mBackend;
    }

    /**
     * Sets the data backend.
     * @return the new data backend
     */
    public Backend setBackend(Backend type) {
        mBackend = type;
        return type;
    }

    /**
     * Gets the identifier considering the ID in backend format without any prefix.
     */
	public String getIdentifierWithoutPrefix() {
		// Strips the type-specific prefix from the local path. This assumes the path really starts
		// with that prefix, since only its length is used.
		String result;
        switch (mType) {
        case IDENTITY_LDAP:
        	result = this.getLocalPath().substring(LDAPCACHE_PREFIX.length());
        	break;
	    case IDENTITY_ENS:
	    	result = this.getLocalPath().substring(ENS_PREFIX.length());
	    	break;
	    case IDENTITY_UNIX:
	    	result = this.getLocalPath().substring(USER_PREFIX.length());
	    	break;
	    case IDENTITY_ANONYMOUS:
	    	result = this.getLocalPath().substring(DNS_PREFIX.length());
	    	break;
	    case IDENTITY_NT:
	    	result = this.getLocalPath().substring(NT_PREFIX.length());
	    	break;
	    case IDENTITY_SECURID:
	    	result = this.getLocalPath().substring(SECID_PREFIX.length());
	    	break;
	    case IDENTITY_THIRDPARTY:
	    	result = this.getLocalPath().substring(THIRD_PREFIX.length());
	    	break;
	    case ARRAY:
	    	// ARRAY_PREFIX has no trailing "/", so the result keeps the leading separator.
	    	result = this.getLocalPath().substring(ARRAY_PREFIX.length());
	    	break;
	    case APPSERVER_WINDOM:
	    	result = this.getLocalPath().substring(WINDOM_PREFIX.length());
	    	break;
	    case APPSERVER_DNS:
	    	result = this.getLocalPath().substring(DNS_PREFIX.length());
	    	break;
	    default:
	    	switch (mBackend) {
	    	case ENS:
	    	case ENSLDAP:
	    		result = this.getLocalPath().substring(ENS_PREFIX.length());
	    		break;
	    	default:
	    		// LDAP and unknown backends return the DN, which never carries a prefix.
	    		result = this.getLdapPath();
	    	}
        }
        return result;
    }

    /**
     * Returns the corresponding parent ID for this ID (null if not applicable).
     */
    public InterId getParent() throws RemoteException {
    	InterId parent = null;
    	
    	// process deeper default
    	if (!this.isRoot()) {
        	switch(mBackend) {
        	case ENS:
        	    // build new ens parent ID
    	        int pos = this.getLastLocalSeparatorPos(this.getLocalPath());
    	        // The parent of ".../_ens/o=X" is ".../_ens". The following check turns that into
    	        // ENS_PREFIX, the user tree root.
    	        String localParentPath = this.getLocalPath().substring(0, pos);
    	        // the ens root without trailing separator becomes the ens prefix
    	        if (localParentPath.equals(ENS_PREFIX.substring(0, ENS_PREFIX.length() - 1))) {
    	        	// allow ENS_PREFIX as base
    	        	localParentPath = ENS_PREFIX;
    	        }
    	        // need (new) type via data request
    			IResponse ent = Entity.loadLocalType(localParentPath);
    			Type parentType = getType(ent);
    			parent = new InterId(localParentPath, parentType, Backend.ENS);
    			break;
        	case ENSLDAP:
        	    // build new ens parent ID
    	        pos = this.getLastLocalSeparatorPos(this.getLocalPath());
    	        localParentPath = this.getLocalPath().substring(0, pos);
    	        // the ens root without trailing separator becomes the ens prefix
    	        if (localParentPath.equals(ENS_PREFIX.substring(0, ENS_PREFIX.length() - 1))) {
    	        	// allow ENS_PREFIX as base
    	        	localParentPath = ENS_PREFIX;
    	        }
    	        // need (new) type via data request
    			ent = Entity.loadLocalType(localParentPath);
    			parentType = getType(ent);
    			parent = new InterId(localParentPath, parentType, Backend.ENSLDAP);
    			break;
        	case LDAP:
                // build new ldap parent ID
            	try {
            		StringBuffer localParentPath2 = new StringBuffer();
    	        	// In LdapName the highest index is the leftmost RDN. Removing it gives the
    	        	// parent, e.g. "ou=Sales,o=Example" becomes "o=Example".
    	        	LdapName last = new LdapName(this.getLdapPath());
    	        	last.remove(last.size() - 1);
    	        	parent = new InterId(last.toString(), Type.ENTITY_CONTAINER, Backend.LDAP);
    	        	// refine needed to get ad domains etc as well
    	        	parent.refineContainerType();
            	} catch (InvalidNameException ex) {
            	    // ignore and return null
            	}
    	        break;
        	default:
        		parent = null;
        	}
    	}
    	
    	return parent;
    }
    
    /**
     * Returns the corresponding parent ID for this ID (null if not applicable).
     * Treat second level root childs as well.
     */
    public InterId getParent4RootChildDescendants() throws RemoteException {
    	InterId parent = null;
    	
    	// process deeper default
    	// only minimal difference: process descendants of root children
    	//                          by using isParentRoot instead of isRoot
    	if (!this.isParentRoot()) {
        	switch(mBackend) {
        	case ENS:
        	    // build new ens parent ID
    	        int pos = this.getLastLocalSeparatorPos(this.getLocalPath());
    	        String localParentPath = this.getLocalPath().substring(0, pos);
    	        // need (new) type via data request
    			IResponse ent = Entity.loadLocalType(localParentPath);
    			Type parentType = getType(ent);
    			parent = new InterId(localParentPath, parentType, Backend.ENS);
    			break;
        	case ENSLDAP:
        	    // build new ens parent ID
    	        pos = this.getLastLocalSeparatorPos(this.getLocalPath());
    	        localParentPath = this.getLocalPath().substring(0, pos);
    	        // need (new) type via data request
    			ent = Entity.loadLocalType(localParentPath);
    			parentType = getType(ent);
    			parent = new InterId(localParentPath, parentType, Backend.ENSLDAP);
    			break;
        	case LDAP:
                // build new ldap parent ID
            	try {
            		StringBuffer localParentPath2 = new StringBuffer();
    	        	LdapName last = new LdapName(this.getLdapPath());
    	        	last.remove(last.size() - 1);
    	        	parent = new InterId(last.toString(), Type.ENTITY_CONTAINER, Backend.LDAP);
    	        	// refine needed to get ad domains etc as well
    	        	parent.refineContainerType();
            	} catch (InvalidNameException ex) {
            	    // ignore and return null
            	}
    	        break;
        	default:
        		parent = null;
        	}
    	}
    	
    	return parent;
    }

    /**
     * Gets the path identifier considering the ID in UI format.
     */
    public String getUiPath(boolean truncate) {
        // The location and the name are joined with " / ". The separator is omitted when the
        // location is empty.
        String path = getUiLocation(truncate);

        // add separator if needed
        if (path.length() > 0) {
            path += UI_PATH_SEPARATOR;
        }
        path += getUiName();

        return path;
    }

    /**
     * Gets the path identifier considering the ID in UI format.
     */
    public String getUiPath() {
        return getUiPath(false);
    }

    /**
     * Gets the UI location considering the ID in UI format without the name part.
     * @param truncate  true, if truncation of the path is requested
     */
    public String getUiLocation(boolean truncate) {
        StringBuffer sb = new StringBuffer();
        switch (mType) {
        case IDENTITY_UNIX:
        case IDENTITY_ANONYMOUS:
        case IDENTITY_NT:
        case IDENTITY_SECURID:
        case IDENTITY_THIRDPARTY:
        case ARRAY:
        case APPSERVER_WINDOM:
        case APPSERVER_DNS:
            // no localized location (use full paths for normal display)
            break;
        case SERVICEOBJECT:
            // special names
            sb.append(mType.getL10nType());
            break;
        default:
            // get path pieces for local path
            String[] parts = this.getUiPathPieces();
            if (parts != null && parts.length > 0) {
                // truncate on demand and size
                int start = 0;
                // Example with 5 pieces: start is 2, so the marker is followed by pieces 2 and 3,
                // and piece 4 (the name) is added by getUiName().
                if (truncate && parts.length > UI_TRUNCATE_SIZE) {
                    start = parts.length - UI_TRUNCATE_SIZE - 1;
                    sb.append(UI_TRUNCATE_MARKER);
                } else if (this.isInUserTree()) {
                    // name need to be visible => use user root name
                    if (truncate && parts.length == UI_TRUNCATE_SIZE) {
                        // truncate mark replaces the user name
                        sb.append(UI_TRUNCATE_MARKER);
                    } else {
                        // text has more parts left => append user name
                        sb.append(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", USER_ROOT_NAME));
                    }
                } else if (this.isInApplicationTree() &&
                        parts[0].equals(InterId.SYSTEM_ROOT_ENS)) {
                    // name need to be visible => use application root name
                    sb.append(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", APP_ROOT_NAME));
                }
                // append path elements
                for (int i = start; i < parts.length - 1; i++) {
                    if (sb.length() > 0) {
                        sb.append(UI_PATH_SEPARATOR);
                    }
                    // use optional prefixes based on user preferences
                    boolean pref = (this.isInUserTree() || mType.equals(Type.IDENTITY_ENS) ||
                    		mType.equals(Type.IDENTITY_LDAP)) &&
                            Preferences.getPreferences().getShowPrefixes();
                    sb.append(InterId.getUiParticle(parts[i], pref));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Gets the UI location considering the ID in UI format without the name part.
     */
    public String getUiLocation() {
        return getUiLocation(false);
    }

    /**
     * Gets the UI name considering the ID in UI format.
     */
    public String getUiName() {
        // special case for types without name support
        switch (mType) {
        case ARRAY:
            return getType().getL10nType();
        case SERVICEOBJECT:
        case SGDSERVER:
        case SGDSERVER_PRIMARY:
        case SGDSERVER_SECONDARY:
        case UNKNOWN:
            return this.getLocalPath();
        }
        // check for special values based on context
        // => first check whether we deal with the user tree root
        if (this.getLocalPath().equals(InterId.ENS_PREFIX) && 
                this.mType.equals(Type.ENTITY_ORGANIZATION)) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", USER_ROOT_NAME);
        }
        // => check whether we deal with the array root
        if (this.getLocalPath().equals(InterId.ARRAY_PREFIX) && 
                this.mType.equals(Type.IDENTITY)) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", SGDSERVERS_LABEL);
        }
        // get name info
        String name = "";
        String[] parts = this.getUiPathPieces();
        if (parts != null && parts.length > 0) {
            boolean pref = (this.isInUserTree() || mType.equals(Type.IDENTITY_ENS) ||
            		mType.equals(Type.IDENTITY_LDAP)) &&
                    Preferences.getPreferences().getShowPrefixes();
            // The last piece is the name. Attribute prefixes are shown only for the user tree and
            // ENS/LDAP identities, and only when the user preference allows.
            name = InterId.getUiParticle(parts[parts.length - 1], pref);
        } else {
            // use root label if user tree (and other non array types)
            if (!this.isRuntime()) {
                name = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", USER_ROOT_NAME);
            }
        }

        // append type human readable information
        String suffix = "";
        switch (mType) {
        case IDENTITY_LDAP:
            suffix = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", UI_LDAP_IDENTITY);
            break;
        case IDENTITY_ENS:
            suffix = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", UI_ENS_IDENTITY);
            break;
        case IDENTITY_UNIX:
            suffix = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", UI_UNIX_IDENTITY);
            break;
        case IDENTITY_ANONYMOUS:
            // use local path with the anonymous mid fix replaced
            name = this.getLocalPath().substring(DNS_PREFIX.length());
            name = name.replaceFirst(ANON_MIDFIX, UI_ANONYMOUS_SEPARATOR);
            suffix = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", UI_ANONYMOUS_IDENTITY);
            break;
        case IDENTITY_NT:
            suffix = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", UI_NT_IDENTITY);
            break;
        case IDENTITY_SECURID:
            suffix = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", UI_SECURID_IDENTITY);
            break;
        case IDENTITY_THIRDPARTY:
            suffix = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", UI_THIRDPARTY_IDENTITY);
            break;
        case APPSERVER_WINDOM:
            suffix = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", UI_WINDOM_APPSERVER);
            break;
        case APPSERVER_DNS:
            suffix = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", UI_DNS_APPSERVER);
            break;
        case APPSERVER_LOCAL:
            suffix = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", UI_LOCAL_APPSERVER);
            break;
        default:
            // no suffix for other types
            return name;
        }
        name += " " + suffix;
        return name;
    }

    /**
     * Helper to get the UI path piece for a given path part.
     * @param part      the particle to show localized
     * @param withattr  boolean to indicate whether torender the particle with attribute name
     * @return  the UI rendered particle
     */
    static private String getUiParticle(String part, boolean withattr) {
		String particle;
		// localize special names
        if (part.equals(InterId.APP_ROOT_ENS)) {
            particle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", InterId.APP_ROOT_NAME);
        } else if (part.equals(InterId.APPSERVER_ROOT_ENS)) {
            particle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", InterId.APPSERVER_ROOT_NAME);
        } else if (part.equals(InterId.SYSTEM_ROOT_ENS)) {
            particle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", InterId.SYSTEM_ROOT_NAME);
        } else {
        	if (!withattr) {
        		// Drops "attr=" from the piece. When there is no "=", the piece is kept whole.
        		particle = part.substring(part.indexOf(InterId.ATTRNAME_SEPARATOR) + InterId.ATTRNAME_SEPARATOR.length());
            } else {
            	particle = part;
            }
        }
		return particle;
    }

    /**
     * Gets the resource type in UI format.
     */
    public String getUiType() {
        return mType.getL10nType();
    }

    /**
     * Gets the resource backend in UI format.
     */
    public String getUiBackend() {
        return mBackend.getL10nBackend();
    }

    /**
     * Adjust the ID type if last member of a container type is a
     * domain component of a microsoft active directory entity.
     */
    public void refineContainerType() {
        if (this.mType.equals(Type.ENTITY_CONTAINER)) {
            // The LDAP path starts with the leftmost RDN, so this checks the naming attribute of
            // the entry itself.
            if (getLdapPath().startsWith("dc=")) {
                this.mType = InterId.Type.ENTITY_DOMAIN_COMPONENT;
            } else if (getLdapPath().startsWith("cn=")) {
                this.mType = InterId.Type.ENTITY_ACTIVE_DIRECTORY_CONTAINER;
            }
        }
    }

    /**
     * Returns true, if an entity is the ID's resource.
     */
    public boolean isEntity() {
        return this.isLeaf() || this.isContainer() || mType.equals(Type.ENTITY);
    }

    /**
     * Returns true, if a container build the ID's resource.
     */
    public boolean isContainer() {
        switch (mType) {
        case ENTITY_CONTAINER:
        case ENTITY_ORGANIZATION:
        case ENTITY_ORGANIZATIONAL_UNIT:
        case ENTITY_DOMAIN:
        case ENTITY_DIRECTORY:
        case ENTITY_ACTIVE_DIRECTORY_CONTAINER:
        case ENTITY_DOMAIN_COMPONENT:
        case ENTITY_SYSTEM_OBJECTS:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * Returns true, if a leaf entity build the ID's resource.
     */
    public boolean isLeaf() {
        if (this.isApplication() || this.isVirtualApplication()) {
            return true;
        }
        switch (mType) {
        case ENTITY_DOCUMENT:
        case ENTITY_GROUP:
        case ENTITY_APPSERVER:
        case ENTITY_VIRTUALAPPSERVER:
        case ENTITY_OVMAPPSERVER:
        case ENTITY_VBOXAPPSERVER:
        case ENTITY_ROLE:
        case ENTITY_USER:
        case ENTITY_PROFILE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Test if application.
     * @return true if application
     */
    public boolean isApplication() {
        switch (mType) {
        case ENTITY_CHAR_APPLICATION:
        case ENTITY_X3270_APPLICATION:
        case ENTITY_X5250_APPLICATION:
        case ENTITY_X_APPLICATION:
        case ENTITY_WIN_APPLICATION:
            return true;
        default:
        }

        return false;
    }

    /**
     * Test if virtual application.
     * @return true if virtual application
     */
    public boolean isVirtualApplication() {
        return mType == Type.ENTITY_VIRTUAL_APPLICATION;
    }
    
    /**
     * Test if Windows application.
     * @return true if Windows application
     */
    public boolean isWindowsApplication() {
    	return mType == Type.ENTITY_WIN_APPLICATION;
    }
    
    /**
     * Returns true, if a user identity build the ID's resource.
     */
    public boolean isUserIdentity() {
        switch (mType) {
        case IDENTITY_LDAP:
        case IDENTITY_ENS:
        case IDENTITY_UNIX:
        case IDENTITY_ANONYMOUS:
        case IDENTITY_NT:
        case IDENTITY_SECURID:
        case IDENTITY_THIRDPARTY:
        case IDENTITY: // neutral default
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns true, if an appserver identity build the ID's resource.
     */
    public boolean isAppserverIdentity() {
        switch (mType) {
        case APPSERVER_WINDOM:
        case APPSERVER_DNS:
        case APPSERVER_LOCAL:
        case APPSERVER: // neutral default
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns true, if a server build the ID's resource.
     */
    public boolean isSgdServer() {
        switch (mType) {
        case SGDSERVER:
        case SGDSERVER_PRIMARY:
        case SGDSERVER_SECONDARY:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns true, if an ENS instance (ENS or ENS + LDAP) build the backend.
     */
    public boolean isEnsBackend() {
        switch (mBackend) {
        case ENS:
        case ENSLDAP:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns true, if an LDAP instance (LDAP or ENS + LDAP) build the backend.
     */
    public boolean isLdapBackend() {
        switch (mBackend) {
        case ENSLDAP:
        case LDAP:
            return true;
        default:
            return false;
        }
    }

    /**
     * Determines wether this ID is on root level.
     */
    public boolean isRoot() {
        switch (mBackend) {
        case ENS:
        case ENSLDAP:
            // The ENS root is stored without a trailing separator (".../_ens"). The three fixed
            // tree roots also count as roots.
            return ENS_PREFIX.equals(this.getLocalPath() + LOCAL_PATH_SEPARATOR) ||
            		this.getLocalPath().equals(InterId.SYSTEM_ROOT_PATH) ||
                    this.getLocalPath().equals(InterId.APP_ROOT_PATH) ||
                    this.getLocalPath().equals(InterId.APPSERVER_ROOT_PATH);
        case LDAP:
            int size = 0;
            try {
                size = new LdapName(this.getLdapPath()).size();
            } catch (InvalidNameException ex) {
                // ignore
            }
            // A DN that cannot be parsed yields size 0 and counts as non-root.
            return size == 1;
        }

        return false;
    }

    /**
     * Determines wether the parent of this ID is on root level
     * (for LDAP: whether this ID is on root level).
     */
    public boolean isParentRoot() {
        switch (mBackend) {
        case ENS:
        case ENSLDAP:
            // Assumes a separator exists. For a path without one, getLastLocalSeparatorPos returns
            // -1 and substring throws.
            String parentLp = this.getLocalPath().substring(0, this.getLastLocalSeparatorPos(this.getLocalPath()));
            return ENS_PREFIX.equals(parentLp + LOCAL_PATH_SEPARATOR) ||
	            parentLp.equals(InterId.SYSTEM_ROOT_PATH) ||
		        parentLp.equals(InterId.APP_ROOT_PATH) ||
		        parentLp.equals(InterId.APPSERVER_ROOT_PATH);
        // For LDAP, this only checks whether the ID itself is at the top level (a single RDN), as
        // the method comment says.
        case LDAP:
            int size = 0;
            try {
                size = new LdapName(this.getLdapPath()).size();
            } catch (InvalidNameException ex) {
                // ignore
            }
            return size == 1;
        }

        return false;
    }
    
    /**
     * Test if id is part of the user tree.
     * @return true if part of the user tree
     */
    public boolean isInUserTree() {
        // assume ldap entries as user tree
        return this.isLdapBackend() || // otherwise local tree without application, appserver and runtime objects
        (this.getLocalPath().startsWith(ENS_PREFIX) && !this.isInApplicationTree() &&
        		!this.isInApplicationServerTree() && !this.isRuntime());
    }

    /**
     * Test if local node is part of the application tree.
     * @return true if if part of the applications
     */
    public boolean isInApplicationTree() {
    	// check inclusion in application tree folder or applications/documents in the system objects
        return this.isEnsBackend() &&
                (this.getLocalPath().startsWith(APP_ROOT_PATH)  ||
                (this.getLocalPath().startsWith(SYSTEM_ROOT_PATH) &&
                ((this.isApplication() || this.mType.equals(Type.ENTITY_DOCUMENT)))));
    }
    
    /**
     * Test if local node is part of the application server tree.
     * @return true if if part of the application server tree
     */
    public boolean isInApplicationServerTree() {
       	// check inclusion in application server tree folder
        return this.isEnsBackend() &&
                this.getLocalPath().startsWith(APPSERVER_ROOT_PATH);
    }
    
    /**
     * Determines wether the object is an ldap user profile.
     * @return true if it is an ldap user profile
     */
    public boolean isLdapUserProfile() {
        // A user whose path ends in "cn=LDAP Profile" is treated as the LDAP profile entry.
        return this.mType.equals(Type.ENTITY_USER) &&
            this.getLocalPath().endsWith(InterId.LDAP_PROFILE_ENS);
    }

    /**
     * Determines wether the ID is runtime related.
     * @return true if it has a runtime ID
     */
    public boolean isRuntime() {
        switch (mType) {
        case IDENTITY_LDAP:
        case IDENTITY_ENS:
        case IDENTITY_UNIX:
        case IDENTITY_ANONYMOUS:
        case IDENTITY_NT:
        case IDENTITY_SECURID:
        case IDENTITY_THIRDPARTY:
        case ARRAY:
        case APPSERVER_WINDOM:
        case APPSERVER_DNS:
        case APPSERVER_LOCAL:
        case IDENTITY:  // neutral default
        case APPSERVER: // neutral default
            return true;
        default:
            return false;
        }
    }
 
    /**
     * Add ens path element (optimized with internal StringBuffer)
     * @param basePath the base resource path
     * @param attrName the attribute name to add to the path
     * @param attrValue the attribute value to add to the path
     * @return the extended path.
     */
    static public String extendEnsPath(String basePath, String attrName, String attrValue) {
    	StringBuffer buff = new StringBuffer();
    	buff.append(basePath);
    	extendEnsPath(buff, attrName, attrValue);
    	return buff.toString();
    }
    
    /**
     * Add ens path element (optimized with passed buffer)
     * @param buff the base resource path and concat
     * @param attrName the attribute name to add to the path
     * @param attrValue the attribute value to add to the path
     */
    static public void extendEnsPath(StringBuffer buff, String attrName, String attrValue) {
    	// The buffer must not be empty. A "/" is added only when the buffer does not already end
    	// with one, e.g. after ENS_PREFIX.
    	if (buff.charAt(buff.length() - 1) != InterId.LOCAL_PATH_SEPARATOR.charAt(0)) {
    		// add tailing path separator
	        buff.append(InterId.LOCAL_PATH_SEPARATOR);
    	}
    	// wrap elements whose values contain slashes with quotes
    	if (!attrValue.startsWith("\"") && attrValue.contains(InterId.LOCAL_PATH_SEPARATOR)) {
    		buff.append("\"");
    	}
    	buff.append(attrName);
    	buff.append(InterId.ATTRNAME_SEPARATOR);
    	buff.append(attrValue);
    	if (!attrValue.startsWith("\"") && attrValue.contains(InterId.LOCAL_PATH_SEPARATOR)) {
    		buff.append("\"");
    	}
    }
    
    /**
     * Converts a ens style path to ldap style path detail
     * @param enspath the ens style path
     * @return the ldap style path detail
     */
    static public String ens2ldap(String enspath) {
    	// The input must start with ENS_PREFIX. The pieces are emitted in reverse, e.g.
    	// ".../_ens/o=Example/ou=Sales" becomes "ou=Sales,o=Example".
    	String base = enspath.substring(InterId.ENS_PREFIX.length());
    	String[] parts = getLocalPathPieces(base);
    	StringBuffer buff = new StringBuffer();
    	String part;
    	String[] details;
    	for (int i = parts.length - 1; i >= 0; i--) {
	    	if (buff.length() > 0) {
	    		buff.append(InterId.LDAP_PATH_SEPARATOR);
	    	}
	        // remove quotes
	        part = parts[i];
	        if (part.startsWith("\"")) {
	            // Assumes a piece that opens with a quote also ends with one; the last character
	            // is dropped unchecked.
	            part = parts[i].substring(1,part.length()-1);
	        }
	        // escape special characters of the value
	        details = part.split(InterId.ATTRNAME_SEPARATOR);
	        if ( details.length == 2 ) {
		        String value = Rdn.escapeValue(details[1]);
		        part = details[0].concat(InterId.ATTRNAME_SEPARATOR).concat(value);
	        }
	        else {
	            log.error("invalid ens details " + part);
	        }
	        buff.append(part);
    	}
    	return buff.toString();
    }
    
    /**
     * Converts a ldap style path to ens style path detail
     * @param ldappath the ldap style path detail
     * @return the ens style path
     */
	static public String ldap2ens(String ldappath) {
    	StringBuffer buff = new StringBuffer();
    	buff.append(InterId.ENS_PREFIX);
    	try {
    		// LdapName index 0 is the rightmost RDN, so the root is appended first, giving ENS
    		// order. On a parse error only ENS_PREFIX is returned.
    		LdapName path = new LdapName(ldappath);
    		Rdn rdn;
			for (int i = 0; i < path.size(); i++) {
				rdn = path.getRdn(i);
	    		InterId.extendEnsPath(buff, rdn.getType().trim(), unescapeRdnValue(rdn));
	    	}
	    } catch (InvalidNameException ex) {
	        log.error(DebugHelper.getChainedStackTrace(ex));
	    }
        return buff.toString();
    }
    
    /**
     * Convert a name response to a resource type.
     * @param resp the name response
     * @return the resource type
     */
    static public Type getType(IResponse resp) {
	    Type type = Type.UNKNOWN;
        // The first recognized object class wins, so the order of these checks decides the type.
        // Unrecognized classes leave the type UNKNOWN.
        String[] oclasses = TTAWebservice.getAttributeIgnoreCase(resp, "objectclass");
        for (int i = 0; i < oclasses.length; i++) {
	        if (oclasses[i].equals("organization")) {
		        type = Type.ENTITY_ORGANIZATION;
		        break;
	        } else
	        if (oclasses[i].equals("organizationalunit")) {
		        type = Type.ENTITY_ORGANIZATIONAL_UNIT;
	            // An organizational unit becomes a domain under the application server root and a
	            // directory under the application root.
	            String base = TTAWebservice.getAttributeIgnoreCase(resp, "dn")[0];
	            if (base != null && base.contains(InterId.APPSERVER_ROOT_ENS)) {
	                type = Type.ENTITY_DOMAIN;
	            } else if (base != null && base.contains(InterId.APP_ROOT_ENS)) {
	                type = Type.ENTITY_DIRECTORY;
	            } else {                
		            type = Type.ENTITY_ORGANIZATIONAL_UNIT;
	            }
		        break;
	        } else
	        if (oclasses[i].equals("container")) {
		        type = Type.ENTITY_ACTIVE_DIRECTORY_CONTAINER;
		        break;
	        } else
	        if (oclasses[i].equals("domain")) {
		        type = Type.ENTITY_DOMAIN_COMPONENT;
		        break;
	        } else
	        if (oclasses[i].equals("inetorgperson")) {
		        type = Type.ENTITY_USER;
                String values[] = TTAWebservice.getAttributeIgnoreCase(resp, "sn");
                // A user entry whose surname is "Profile" or "root" is treated as a profile.
                if (values != null && values.length > 0 && ("Profile".equals(values[0]) || "root".equals(values[0]))) {
                    type = (Type.ENTITY_PROFILE);
                }
	            break;
	        } else
	        if (oclasses[i].equals("device")) {
		        type = Type.ENTITY_APPSERVER;
		        break;
	        } else
            if (oclasses[i].equals("scottavirtualhost")) {
		        type = Type.ENTITY_VIRTUALAPPSERVER;
		        break;
	        } else
            if (oclasses[i].equals("sgdttaovmhost")) {
                type = Type.ENTITY_OVMAPPSERVER;
                break;
            } else
            if (oclasses[i].equals("sgdttavboxhost")) {
                type = Type.ENTITY_VBOXAPPSERVER;
                break;
            } else
	        if (oclasses[i].equals("scottaauxorganizationalrole")) {
		        type = Type.ENTITY_ROLE;
		        break;
	        } else
	        if (oclasses[i].equals("scottagroupofnames")) {
		        type = Type.ENTITY_GROUP;
		        break;
	        } else
	        if (oclasses[i].equals("scottahtmldocument")) {
		        type = Type.ENTITY_DOCUMENT;
		        break;
	        } else
	        if (oclasses[i].equals("scottacharacterapplication")) {
		        type = Type.ENTITY_CHAR_APPLICATION;
		        break;
	        } else
	        if (oclasses[i].equals("scotta5250application")) {
		        type = Type.ENTITY_X5250_APPLICATION;
		        break;
	        } else
	        if (oclasses[i].equals("scotta3270application")) {
		        type = Type.ENTITY_X3270_APPLICATION;
		        break;
	        } else
	        if (oclasses[i].equals("scottaxapplication")) {
		        type = Type.ENTITY_X_APPLICATION;
		        break;
	        } else
	        if (oclasses[i].equals("scottawindowsapplication")) {
		        type = Type.ENTITY_WIN_APPLICATION;
		        break;
	        } else
	        if (oclasses[i].equals("scottavirtualapplication")) {
		        type = Type.ENTITY_VIRTUAL_APPLICATION;
		        break;
	        }
        }
        return type;
    }
    
    /**
     * Unescapes and returns a rdn value.
     * @param rdn the specified rdn.
     * @return the unescaped rdn value.
     */
    public static String unescapeRdnValue(Rdn rdn) {
    	String value = (String)rdn.getValue();
        // Rdn.unescapeValue reads a leading "#" as a hex-encoded value. Escaping it keeps the
        // value as literal text.
        if (value.startsWith("#")) {
        	value = "\\" + value;
        }
		return (String)Rdn.unescapeValue(value);
    }
    
    // build ui path parts from backend-specific path form
    private String[] getUiPathPieces() {
    	if (mUiPathPieces == null) {
    		// LDAP forms are split with LdapName from the root down. ENS forms are split on "/"
    		// with the two prefix pieces dropped.
    		if (this.mBackend.equals(Backend.LDAP) || this.mBackend.equals(Backend.LDAPINVALID) || 
        			this.mType.equals(Type.IDENTITY_LDAP)) {
		    	try {
		    		LdapName path = new LdapName(this.getLdapPath());
			    	mUiPathPieces = new String[path.size()];
			    	Rdn rdn;
					for (int i=0; i < path.size(); i++) {
			    		rdn = path.getRdn(i);
			    		mUiPathPieces[i] = rdn.getType().trim() + "=" + unescapeRdnValue(rdn);
			    	}
			    } catch (InvalidNameException ex) {
			    	// When the DN cannot be parsed, the cache stays null and callers get null.
			    	ex.printStackTrace();
			        log.error(DebugHelper.getChainedStackTrace(ex));
			    }
		    } else {
		    	// get full path pieces
		    	String[] parts = getLocalPathPieces(getLocalPath());
			    if (parts != null && parts.length > InterId.ENS_PREFIX_SIZE) {
			    	// store ui path pieces
			    	mUiPathPieces = new String[parts.length - InterId.ENS_PREFIX_SIZE];
			    	System.arraycopy(parts, InterId.ENS_PREFIX_SIZE, mUiPathPieces, 0, mUiPathPieces.length);
			        
			        // strip surrounding quotes off quoted pieces
			        String data;
			        for (int i = 0; i < mUiPathPieces.length; i++) {
			            data =  mUiPathPieces[i];
			            // Assumes quoted pieces also end with a quote.
			            if ( data.startsWith("\"") ){
			                mUiPathPieces[i] = data.substring(1, data.length() - 1);
			            }
			        }
					
			    } else {
			    	// create empty part array
			    	mUiPathPieces = new String[0];
			    }				    
		    }
		}
		return mUiPathPieces;	
	}

    // build ens path parts from full path
    private static String[] getLocalPathPieces(String path) {
    	// Pieces are collected from the end. Quoted values containing "/" stay whole because the
    	// splitting ignores "/" after the last "=".
    	Vector<String> parts = new Vector<String>();
    	int pos = getLastLocalSeparatorPos(path);
    	while (pos > -1) {
    		parts.add(0, path.substring(pos + 1));
    		path = path.substring(0, pos);
    		pos = getLastLocalSeparatorPos(path);
    	}
    	parts.add(0, path);
    	return parts.toArray(new String[0]);
    }
    
    // get last separator before the last attribute name, ignoring escaped quotes and equal signs
	public static int getLastLocalSeparatorPos(String path) {
		// mask escaped quotes and escaped equal signs
    	String stripped = path.replaceAll("\\\\\"", "xx").replaceAll("\\\\=", "xx");
    	int equalspos = stripped.lastIndexOf(InterId.ATTRNAME_SEPARATOR);
		int result = 0;
		// A path with no "=" falls back to the last "/". The result is -1 when there is none.
		if (equalspos < 0) {
    		result = stripped.lastIndexOf(InterId.LOCAL_PATH_SEPARATOR);
    	} else {
    		result = stripped.lastIndexOf(InterId.LOCAL_PATH_SEPARATOR, equalspos);
    	}
		return result;
	}

	/**
	 * Returns true if the backend is marked as invalid LDAP.
	 */
    public boolean getIsLdapInvalid() {
        if (this.mBackend.equals(Backend.LDAPINVALID)) {
            return true;
        }

        return false;
    }

	/**
	 * Return ldap status `ok` if the backend is not marked as invalid LDAP,
	 * `critical` otherwise.
	 * @return status
	 */
	public String getLdapStatus() {
		if (!this.getIsLdapInvalid()) {
			return "ok";
		} else {
			return "critical";
		}
	}
}
