package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Loads cached password entries through a directory-style filter, optionally narrowed further with
 * a regular expression, and keeps at most the display limit of rows.
 */
public class PasswordDataProvider extends ObjectListDataProvider {

    private Map<String, String> mLocalisedTypes;
    private Map<String, String> mLocalisedScopes = new HashMap<String, String>();
   
       
    /**
     * Attributes requested for every passcache search; populatePasswordList reads resource, uid,
     * type and scope from these.
     */
    private static final String[] PASSCACHE_ATTRIBUTES = 
        { 
       "scottapasscacheuid",
       "scottapasscacheresource",
       "passcacheperson",
       "scottapasscachescope",
       "scottapasscachetype"
        };

    public enum SearchModifier {
        
        IDENT("passwords_searchModifier_ident_value"), 
        SERVER("passwords_searchModifier_server_value"),
        LOGIN("passwords_searchModifier_login_value");
        
        private final String l10nKey;
        
        SearchModifier(String l10nKey) {
            this.l10nKey = l10nKey;
        }
        
        public String getL10n() {
            return Context.getL10nMessage(
                    "com.sun.tta.confmgr.resource.cm", l10nKey);
        }  
    }

    public PasswordDataProvider() {
        super();

        // localised the scope
        mLocalisedScopes.put("0", Context.getL10nMessage(
                "com.sun.tta.confmgr.resource.cm", "passcache_scope_always_label"));
        // Keys are the stored scope codes as strings; getScopeUI reports a label only for code 2.
        mLocalisedScopes.put("1", Context.getL10nMessage(
                "com.sun.tta.confmgr.resource.cm", "passcache_scope_never_label"));
        mLocalisedScopes.put("2", Context.getL10nMessage(
                "com.sun.tta.confmgr.resource.cm", "passcache_scope_session_label"));

         // localised the type
        mLocalisedTypes = new HashMap<String, String>();
		// Type codes without an entry give a null type label.
		mLocalisedTypes.put("0", Context.getL10nMessage(
	                "com.sun.tta.confmgr.resource.cm", "passcache_type_standard"));
		mLocalisedTypes.put("1", Context.getL10nMessage(
	                "com.sun.tta.confmgr.resource.cm", "passcache_type_nocache"));
		mLocalisedTypes.put("2", Context.getL10nMessage(
	                "com.sun.tta.confmgr.resource.cm", "passcache_type_SSO"));
		mLocalisedTypes.put("3", Context.getL10nMessage(
	                "com.sun.tta.confmgr.resource.cm", "passcache_type_persistent"));
		mLocalisedTypes.put("4", Context.getL10nMessage(
	                "com.sun.tta.confmgr.resource.cm", "passcache_type_directory"));
		mLocalisedTypes.put("5", Context.getL10nMessage(
	                "com.sun.tta.confmgr.resource.cm", "passcache_type_securid"));
		mLocalisedTypes.put("6", Context.getL10nMessage(
	                "com.sun.tta.confmgr.resource.cm", "passcache_type_smartcard"));
   }
    
    public Password getPassword(RowKey key) {
        return (Password) getObject(key);
    }
    
    /**
     * Returns true when every match fits, false when the list was cut at the display limit. An
     * empty or null targetType matches everything.
     */
    public boolean loadPasswords(InterId pid, String targetType, 
            SearchModifier modifier, InterId selecteddId) throws RemoteException {
        
        String searchType = "";
        
        // Use a LinkedList here so we can remove the last item later
        LinkedList<Password> passcacheList = new LinkedList<Password>();

        String query = null;
        String targetTypeRegEx = "";
        if ((targetType == null) || (targetType.length() == 0)) {
            query = "*"; // this string is used to understand user wants "*"
            targetType = "";
            targetTypeRegEx = ".*";  // will need to use a regex to filter on this attr
        } else {
          String trimmedTarget = targetType.trim();
          
          // Without a wildcard the term is escaped and wrapped, so "abc" becomes "*abc*" and
          // matches as a substring; a term the user wrote with "*" keeps its wildcards and has the
          // rest escaped.
          if (!targetType.contains("*")) {
              query = "*" + TypeConvertor.escapeForTTAFilter(trimmedTarget) + "*";
          } else {
              //the user already specified a "*" for search
              query = EmulatorSessionDataProvider.escapeKeepingWildcards(trimmedTarget);
          }
        }        

        if (pid == null) {
            if (modifier.equals(SearchModifier.IDENT)) {
                //we show ALL the cached passwords
                searchType = "(objectclass=scottapasscacheentry)";

            } else if (modifier.equals(SearchModifier.SERVER)) {
                // get the passwords for the server name CONTAINS targetType
                searchType = "(&(objectclass=scottapasscacheentry)(scottapasscacheresource=" + query + "))" ;
                // Setting ".*" sends this case down the plain search branch, with no regular
                // expression filtering.
                targetTypeRegEx = ".*"; //this allows us to reuse all query stages below
            } else {
                // get the passwords for the login CONTAINS targetType
                searchType = "(&(objectclass=scottapasscacheentry)(scottapasscacheuid=" + query + "))" ;
                targetTypeRegEx = ".*"; //this allows us to reuse all query stages below
            }
        } else {
            //list for the selected UID/server
                  
            if ((pid.getType().equals(InterId.Type.ENTITY_APPSERVER)) ||
                (pid.getType().equals(InterId.Type.ENTITY_VIRTUALAPPSERVER))) {
                if (modifier.equals(SearchModifier.IDENT)) {
                    //get all passwords for the server
                    searchType = "(&(objectclass=scottapasscacheentry)" + 
                             "(scottapasscacheresource=" + TypeConvertor.escapeForTTAFilter(pid.getLocalPath()) + "))";
                } else {
                    // we filter for the server and the login CONTAINS targetType
                    searchType = "(&(objectclass=scottapasscacheentry)" + 
                                 "(scottapasscacheresource=" + TypeConvertor.escapeForTTAFilter(pid.getLocalPath()) + ")" +
                                 "(scottapasscacheuid=" + query + "))";
                    targetTypeRegEx = ".*"; //this allows us to reuse all query stages below
                }
            } else {
                // An empty pattern forces the regular-expression branch for users and other
                // non-server ids.
                targetTypeRegEx = "";
                if (modifier.equals(SearchModifier.SERVER)) {
                     searchType = "(&(objectclass=scottapasscacheentry)(scottapasscacheresource=" + query + "))" ;
                } else {
                     searchType = "(&(objectclass=scottapasscacheentry)(scottapasscacheuid=" + query + "))" ;
                }
            }
        }
        
        int numPasswords;
        Enumeration passcacheItems = null;
        // One row beyond the limit is fetched so that a truncated result can be detected.
        int displaylimit = Context.getDisplayLimit()+1;
        
        if ((targetTypeRegEx.equals(".*"))) {

            // the array resource is listed when its localised name matches the search
            if (modifier.equals(SearchModifier.SERVER)) {
                String resource_localisedName = Context.getL10nMessage(
                        "com.sun.tta.confmgr.resource.cm", "array_array_objType");
                // Escapes everything except letters, digits and "*", so the term is matched
                // literally; "a.b" becomes "a\.b".
                String escaped_s = targetType.replaceAll("([^a-zA-Z0-9\\*])", "\\\\$1");
                if (!targetType.contains("*")) {
                    //if we have *, contains or matches do the same thing for us
                    escaped_s = ".*" + escaped_s + ".*";
                } else {
                    escaped_s = escaped_s.replace("*", ".*");
                }
                resource_localisedName = resource_localisedName.toLowerCase();
                
                // Adds an OR clause so the array's own entries also appear when its localised name
                // matches the search.
                if ( (resource_localisedName).matches(escaped_s.toLowerCase()) ) {
                    searchType = "(|" + searchType +
                    "(&(objectclass=scottapasscacheentry)(scottapasscacheresource=" +
                     ".../_array)))";
                }
            }

            passcacheItems = TTAWebservice.searchDatastore(
                    ".../_service/sco/tta/passcache", searchType, 
                    PASSCACHE_ATTRIBUTES, true, displaylimit);

        } else {
            // we have to do a regex        
            String targetTypeRegExClean;
            if (pid!= null && pid.isUserIdentity()) {
               // no regex passcacheperson=UiId
               targetTypeRegExClean = pid.getLocalPath().replaceAll("([^a-zA-Z0-9\\*])", "\\\\$1");
            
            } else if (pid!= null && pid.isInUserTree()) {
                //first the entries cached under the local path of the user
                String userPath = pid.getLocalPath().replaceAll("([^a-zA-Z0-9\\*])", "\\\\$1");
            
                //remove "{backslash} " trailer
                userPath = trimIllegalSpace(userPath);
                
                // Entries stored under the user's local path are gathered first; the second search
                // below appends the entries from the LDAP cache path.
                Enumeration subResults = TTAWebservice.adminSearchDatastore(
                        ".../_service/sco/tta/passcache", searchType, 
                        PASSCACHE_ATTRIBUTES, true, displaylimit, userPath);
                
                populatePasswordList(subResults, passcacheList, displaylimit, selecteddId);

                //now get the next set...
                targetTypeRegExClean = (".../_service/sco/tta/ldapcache/" + pid.getLdapPath())
                        .replaceAll("([^a-zA-Z0-9\\*])", "\\\\$1");
            } else {
                //preprocess the targetType for regex use:
                String escapedTarget = targetType.replaceAll("([^a-zA-Z0-9\\*])", "\\\\$1");
                if (!targetType.contains("*")) {
                    //if we have *, contains or matches do the same thing for us
                    targetTypeRegEx = ".*" + escapedTarget + ".*";
                } else {
                    targetTypeRegEx = escapedTarget.replace("*", ".*");
                }

                targetTypeRegExClean = targetTypeRegEx;
            }
            
            //remove trailing " " chars
            targetTypeRegExClean = trimIllegalSpace(targetTypeRegExClean);
            
            passcacheItems = TTAWebservice.adminSearchDatastore(
                    ".../_service/sco/tta/passcache", searchType, 
                    PASSCACHE_ATTRIBUTES, true, displaylimit, targetTypeRegExClean);
        }
        
        populatePasswordList(passcacheItems, passcacheList, displaylimit, selecteddId);
        numPasswords = passcacheList.size();
        clearObjectList();
        setList(passcacheList);   

        // A size above the limit means the extra sentinel row was fetched; it is removed so the
        // provider shows exactly the limit.
        if (numPasswords >= displaylimit) {
            passcacheList.removeLast();
            return false;
        } else {
            return true;
        }
    } // loadPasswords()
    
    /**
     * Removes every trailing backslash or space, one character at a time; "a\ " becomes "a".
     */
    private String trimIllegalSpace(String s) {
        //remove trailing " " chars
        while ((s.endsWith("\\")) || (s.endsWith(" "))) {
            s = s.substring(0, (s.length() - 1));
        }
        return s;
    }
    
    private void populatePasswordList(Enumeration passcacheItems, LinkedList<Password> passcacheList, int displaylimit, InterId ii) {

       // Appends until the list reaches displaylimit, counting rows already present, so two calls
       // share a single cap.
       while (displaylimit > passcacheList.size() && 
               passcacheItems.hasMoreElements()) {
            IResponse cacheItem = (IResponse) passcacheItems.nextElement();

            if(cacheItem.getElementName().equals("datastoreitem")) {

                Password passcacheEntry = null;
                String itemName = TTAWebservice.getAttributeIgnoreCase(cacheItem,
                        "datastoreitemname")[0];
                String appServName = TTAWebservice.getAttributeIgnoreCase(cacheItem,
                        "scottapasscacheresource")[0];
                String cachedUID = TTAWebservice.getAttributeIgnoreCase(cacheItem,
                        "scottapasscacheuid")[0];
                String cacheTypeCode = TTAWebservice.getAttributeIgnoreCase(cacheItem,
                        "scottapasscachetype")[0] ;
                String cachingScope = TTAWebservice.getAttributeIgnoreCase(cacheItem,
                        "scottapasscachescope")[0];
                                
                // Resources are plain servers unless their path marks the array, an ENS server, or
                // an LDAP/AD URL; only the last kind has no ENS backend.
                InterId.Type type = InterId.Type.APPSERVER;
            
                // get servername UI 
                if (appServName.equals(".../_array")) {
                    type = InterId.Type.ARRAY;
                } else if (appServName.startsWith(".../_ens/")) {
                    type = InterId.Type.ENTITY_APPSERVER;
                } else if (appServName.startsWith("ldap://") || appServName.startsWith("ad://")) {
                    type = InterId.Type.SERVICEOBJECT;
                }

                // the user id is the quoted part of the item name
                String[] splited = itemName.split("\"");
                String usId = itemName;
                if (splited.length > 1) {
                    usId = splited[1];
                }
                     
              
                InterId cacheKey = new InterId(
                        appServName, 
                        type,
                        (type==InterId.Type.SERVICEOBJECT)?InterId.Backend.UNKNOWN:InterId.Backend.ENS);
         
                InterId userIdentity = new InterId(
                        usId, 
                        InterId.Type.IDENTITY,
                        InterId.Backend.ENS);

                passcacheEntry = new Password(userIdentity, cacheKey,
                        cachedUID, ii, cacheTypeCode, cachingScope);
                
                String scope = mLocalisedScopes.get(cachingScope);
                passcacheEntry.setScopeUI(scope);
                String ctUI = mLocalisedTypes.get(cacheTypeCode);
                passcacheEntry.setTypeUI(ctUI);
                
                //fudge the anon user for UI
                String anonUser = "cn=Anonymous Profile";
                // The anonymous profile entry is flagged so the UI shows the anonymous label
                // instead of the path.
                if (usId.equals(".../_ens/o=Lorranix System Objects/"+anonUser)) {
                    passcacheEntry.setAnonUserId(usId);
                }
                
                //add the password to the list
                passcacheList.add(passcacheEntry);
            }
        }
    }
}
