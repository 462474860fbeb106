package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.LdapEntity;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.ldap.LdapName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the Application Assignment panel, returning a list of LDAP
 * users, and a list of directly and indirectly assigned users of the
 * application object.
 * 
 * Also provides a list of directly assigned servers, and a list of
 * directly and indirectly assigned servers of the application object.
 */
public class ApplicationAssignmentDataProvider {
    private static Log log = LogFactory.getLog(ApplicationAssignmentDataProvider.class);
    private InterId mEntityId;
    private ObjectListDataProvider mDirectServerAssignments = null; 
    private ObjectListDataProvider mAssignedServers = null;
    private ObjectListDataProvider mDirectUserAssignments = null;
    private ObjectListDataProvider mAssignedUsers = null;
    private ObjectListDataProvider mLdapUsers = null;
    private boolean mIsLdapUsersLoaded = false; // set once the LDAP users have been loaded
    
    public ApplicationAssignmentDataProvider(InterId entityId) {
        mEntityId = entityId;
    }
    
    /**
     * Load data provider with the servers listed in the hosts attribute of the
     * application object that are in the application server tree.
     */
    public void loadDirectServerAssignments() throws RemoteException {
        if (mDirectServerAssignments != null) {
            LinkedList<InterId> serverAssign = new LinkedList<InterId>();
            for (String serverPath : Entity.loadLocalAttribute(mEntityId, "scottahosts")) {
                InterId.Type serverType = InterId.getType(Entity.loadLocalType(serverPath));
                InterId serverId = new InterId(serverPath, serverType, InterId.Backend.ENS);
                if (serverId.isInApplicationServerTree()) {
                    serverAssign.add(serverId);
                }
            }
            // clear so data can be reloaded into the same provider
            mDirectServerAssignments.clearObjectList();
            mDirectServerAssignments.setList(serverAssign);
        }
    }

    /**
     * Load data provider with direct and indirect assignments of ens userserver objects
     * to the application object.
     * These are userserver objects in the application server tree, assigned directly
     * or as members of a group in the application server tree.
     */
    public void loadAssignedServers() throws RemoteException {
        if (mAssignedServers != null) {
            // The chain starts at the application itself; the recursion below extends clones of
            // it, so this root instance is never added to the result unchanged.
            AssignmentChain assignChain = new AssignmentChain(mEntityId);
            ArrayList<AssignmentChain> allAssignments = exploreServerRelationships(mEntityId, assignChain);
            if (log.isTraceEnabled()) log.trace("ApplicationAssignmentDataProvider loadAssignedServers allAssignments.size=" + allAssignments.size());
            // One chain is produced per distinct path, so a server reached both directly and
            // through a group appears more than once until the chains are grouped here.
            ArrayList<AssignmentChain> assignments = AssignmentChain.groupMultipleAssignments(allAssignments);
            if (log.isTraceEnabled()) log.trace("ApplicationAssignmentDataProvider loadAssignedServers assignments.size=" + assignments.size());
            // clear so data can be reloaded into the same provider
            mAssignedServers.clearObjectList();
            mAssignedServers.setList(assignments);
        }
    }
    
    /**
     * Adds a direct and indirect assignment for each instance of a userserver or
     * group entity, starting from the application tree.
     * A recursive method which runs through the various entity relationship types,
     * depending on the type of entity.
     */
    private ArrayList<AssignmentChain> 
                exploreServerRelationships(InterId explorationStart, AssignmentChain assignmentChain) throws RemoteException {
        ArrayList<AssignmentChain> assignChainList = new ArrayList();
        
        if (explorationStart.isInApplicationTree()) {
            // from application, just add each server explicitly assigned to the application
            for (String serverPath : Entity.loadLocalAttribute(mEntityId, "scottahosts")) {
                InterId.Type serverType = InterId.getType(Entity.loadLocalType(serverPath));
                InterId serverId = new InterId(serverPath, serverType, InterId.Backend.ENS);
                // Each branch gets its own clone so sibling servers do not share relationships
                // added further down the recursion; adding to assignmentChain directly would mix
                // paths together.
                AssignmentChain chainCopy = assignmentChain.clone();
                chainCopy.addRelationship(AssignmentChain.Relationship.DIRECT_ASSIGNMENT_RELATION, serverId);
                assignChainList.addAll(exploreServerRelationships(serverId, chainCopy));
            }
        } else if (explorationStart.isInApplicationServerTree()) {
            // Only these four server types end a chain. Any other type in the application server
            // tree that is not a group adds nothing and is dropped silently.
            if (explorationStart.getType().equals(InterId.Type.ENTITY_APPSERVER) ||
                    explorationStart.getType().equals(InterId.Type.ENTITY_OVMAPPSERVER) ||
                    explorationStart.getType().equals(InterId.Type.ENTITY_VBOXAPPSERVER) ||
                    explorationStart.getType().equals(InterId.Type.ENTITY_VIRTUALAPPSERVER)) {
                // endpoint reached: an assigned userserver which is in the _ens backend
                assignmentChain.setEndEntity(explorationStart);
                assignChainList.add(assignmentChain);
            } else if (explorationStart.getType().equals(InterId.Type.ENTITY_GROUP)) {
                // from a group, just add each member explicitly assigned to the group
                for (String memberPath : Entity.loadLocalAttribute(explorationStart, "member")) {
                    InterId.Type memberType = InterId.getType(Entity.loadLocalType(memberPath));
                    InterId memberId = new InterId(memberPath, memberType, InterId.Backend.ENS);
                    AssignmentChain chainCopy = assignmentChain.clone();
                    chainCopy.addRelationship(AssignmentChain.Relationship.GROUP_RELATION, memberId);
                    assignChainList.addAll(exploreServerRelationships(memberId, chainCopy));
                }
            }
        }
        return assignChainList;
    }
    
    
    /**
     * Find the AssignmentChain that led to this server assignment.
     * Returns null if no chain ends at this server.
     */
    public AssignmentChain getServerAssignmentChain(InterId serverId) {
        AssignmentChain assignmentChain = null;
        // mAssignedServers must already have been created through getAssignedServers; before that
        // it is null and this loop throws.
        for (AssignmentChain chain : (ArrayList<AssignmentChain>)mAssignedServers.getList()) {
            if (chain.getEndEntity().equals(serverId)) {
                assignmentChain = chain;
                break;
            }
        }
        return assignmentChain;
    }
    
    /**
     * Lazy initialisation of Directly Assigned list of Servers.
     */
    public ObjectListDataProvider getDirectServerAssignments() throws RemoteException {
        // A null field means the provider has never been created. The load methods skip their work
        // while the field is null, so the provider must be assigned before load is called.
        if (mDirectServerAssignments == null) {
            mDirectServerAssignments = new ObjectListDataProvider(InterId.class);
            loadDirectServerAssignments();
        }
        return mDirectServerAssignments;
    }
    
    /**
     * Lazy initialisation of Assigned list of Servers.
     */
    public ObjectListDataProvider getAssignedServers() throws RemoteException {
        if (mAssignedServers == null) {
            mAssignedServers = new ObjectListDataProvider(AssignmentChain.class);
            loadAssignedServers();
        }
        return mAssignedServers;
    }
    
    /**
     * Load mDirectUserAssignments with the entities outside the application and
     * application server trees whose webtop contents include the application,
     * plus the LDAP users and groups assigned directly to it.
     */
    public void loadDirectUserAssignments() throws RemoteException, NamingException {
        if (mDirectUserAssignments != null) {
            // inverse search direct assignments
            StringBuilder entitiesFilter = new StringBuilder();
            
            String escDN = TypeConvertor.escapeForTTAFilter(mEntityId.getIdentifierWithoutPrefix());
            // Filter for entities referencing the application, excluding the application and application server trees
            entitiesFilter.append("(&");
            entitiesFilter.append("(|(cn=*)(o=*)(ou=*))");
            entitiesFilter.append("(!(dn=*o=applications*))");
            entitiesFilter.append("(!(dn=*o=appservers*))");
            entitiesFilter.append("(");
            entitiesFilter.append("scottawebtopcontents");
            entitiesFilter.append("=");
            entitiesFilter.append(escDN);
            entitiesFilter.append(")");
            entitiesFilter.append(")");
            String[] appAttrsToLoad = {"objectclass", "dn", "scottawebtopcontents"};
            // get max number of direct assignments +1 in order to know whether to inform that page display limit is reached
            int maxResultsPlus1 =  Context.getDisplayLimit() + 1;

            // The final argument caps the results at display limit + 1, which lets the loop below
            // tell "exactly at the limit" apart from "more than the limit".
            Enumeration searchResults = TTAWebservice.searchDatastore(".../_ens/", entitiesFilter.toString(), appAttrsToLoad, true, maxResultsPlus1); 
            LinkedList<InterId> userAssign = new LinkedList<InterId>();
            int resultCount = 0;
            while( searchResults.hasMoreElements() ) {
                // The search asks for display limit + 1 results, so reaching that count means the
                // limit was exceeded. Example: with a limit of 100, the 101st element raises the
                // info alert and is not added, so at most 100 entries are kept.
                if (++resultCount >= maxResultsPlus1) {
                    ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Context.getDisplayLimit()));
                    break;
                }
                IResponse result = (IResponse) searchResults.nextElement();
                if (result.getElementName().equals("datastoreitem")) {
                    String ensPath = TTAWebservice.getAttributeIgnoreCase(result, "dn")[0];
                    InterId.Type type = InterId.getType(result);
                    InterId id = new InterId(ensPath, type, InterId.Backend.ENS);
                    userAssign.add(id);
                }
            }
            // LDAP failures here are only traced, so the ENS assignments gathered above are still
            // published even when LDAP cannot be reached.
            try {
                // Obtain list of member users/groups from LDAP
                if (ConfigManagerBean.getBean().isLdapConfigured()) {
                    // add LDAP directly assigned memberusers
                    String[] users = Entity.loadLocalAttribute(mEntityId, "scottamemberusers");
                    for (String userDN : users) {
                        InterId id;
                        // A DN that no longer resolves in LDAP is still listed, but marked with
                        // the LDAPINVALID backend so the entry stays visible instead of being
                        // dropped.
                        if (LdapEntity.loadAttributes(userDN, new String[0]) != null) {
                            id = new InterId(userDN, InterId.Type.ENTITY_USER, InterId.Backend.LDAP);
                        } else {
                            id = new InterId(userDN, InterId.Type.ENTITY_USER, InterId.Backend.LDAPINVALID);
                        }
                        userAssign.add(id);
                    }
                    // add LDAP directly assigned membergroups
                    String[] groups = Entity.loadLocalAttribute(mEntityId, "scottamembergroups");
                    for (String groupDN : groups) {
                        InterId id;
                        if (LdapEntity.loadAttributes(groupDN, new String[0]) != null) {
                            id = new InterId(groupDN, InterId.Type.ENTITY_GROUP, InterId.Backend.LDAP);
                        } else {
                            id = new InterId(groupDN, InterId.Type.ENTITY_GROUP, InterId.Backend.LDAPINVALID);
                        }
                        userAssign.add(id);
                    }
                }
            } catch (NamingException ex) {
                // Ignore
                if (log.isTraceEnabled()) log.trace("ApplicationAssignmentDataProvider loadDirectUserAssignments Problem loading LDAP assignments", ex); 
            }

            // clear so data can be reloaded into the same provider
            mDirectUserAssignments.clearObjectList();
            mDirectUserAssignments.setList(userAssign);
        }
    }
    
    /**
     * Load data provider with direct and indirect assignments of ens user profiles
     * to the application object.
     */
    public void loadAssignedUsers() throws RemoteException {
        // A NamingException from LDAP leaves mAssignedUsers with its previous contents, because
        // the clear and setList calls are skipped.
        try {
            if (mAssignedUsers != null) {
                AssignmentChain assignChain = new AssignmentChain(mEntityId);
                ArrayList<AssignmentChain> allAssignments = exploreUserRelationships(mEntityId, assignChain, false);
                if (log.isTraceEnabled()) log.trace("ApplicationAssignmentDataProvider loadAssignedUsers allAssignments.size=" + allAssignments.size());
                ArrayList<AssignmentChain> assignments = AssignmentChain.groupMultipleAssignments(allAssignments);
                if (log.isTraceEnabled()) log.trace("ApplicationAssignmentDataProvider loadAssignedUsers assignments.size=" + assignments.size());
                // clear so data can be reloaded into the same provider
                mAssignedUsers.clearObjectList();
                mAssignedUsers.setList(assignments);
            }
        } catch (NamingException ex) {
            // Ignore
        }
    }
    
    /**
     * Load mLdapUsers with memberusers, membergroups and searchset users
     * assigned to the application.
     */
    public void loadLdapUsers() throws RemoteException, NamingException {
        // The flag is set before the null check, so it reads true even when mLdapUsers was never
        // created and nothing was loaded.
        mIsLdapUsersLoaded = true;
        if (mLdapUsers != null) {
            AssignmentChain assignChain = new AssignmentChain(mEntityId);
            ArrayList<AssignmentChain> allAssignments = exploreUserRelationships(mEntityId, assignChain, true);
            if (log.isTraceEnabled()) log.trace("ApplicationAssignmentDataProvider loadLdapUsers allAssignments.size=" + allAssignments.size());
            ArrayList<AssignmentChain> assignments = AssignmentChain.groupMultipleAssignments(allAssignments);
            if (log.isTraceEnabled()) log.trace("ApplicationAssignmentDataProvider loadLdapUsers assignments.size=" + assignments.size());
            // clear so data can be reloaded into the same provider
            mLdapUsers.clearObjectList();
            mLdapUsers.setList(assignments);
        }
    }

    /**
     * Builds a set of LDAP dns for the containers of the other 'LDAP Profile'
     * entries found under the parent of the given path.
     * LDAP users under any of these dns should be excluded.
     */
    private HashSet<LdapName> getPathsToExcludeFromLdapProfile(String parentPath) throws RemoteException, javax.naming.NamingException {
        HashSet<LdapName> dnsToIgnore = new HashSet<LdapName>();

        // A result of -1 means the path has no local separator; in that case no search is made and
        // an empty set is returned.
        int closeParen = InterId.getLastLocalSeparatorPos(parentPath);
        if (closeParen > -1) {
            String baseDN = parentPath.substring(0, closeParen);
            // Profiles under the system objects tree widen the search base to the whole ENS root,
            // so sibling profiles elsewhere are found too.
            if (baseDN.equals(".../_ens/o=Lorranix System Objects")) {
                baseDN = ".../_ens/";
            }
            String escapedParent = parentPath.substring(".../_ens/".length());
            
            // use max limit +1 to detect when to display info message
            int maxResultsPlus1 =  Context.getDisplayLimit() + 1;
            Enumeration searchResults = TTAWebservice.searchDatastore(baseDN, "(&(cn=LDAP Profile)(!(dn=o=Lorranix System Objects*))(!(dn=" +  escapedParent + ")))", new String[]{"objectclass", "dn"}, true, maxResultsPlus1);
            int resultCount = 0;
            while( searchResults.hasMoreElements() ) {
                if (++resultCount >= maxResultsPlus1) {
                    ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Context.getDisplayLimit()));
                    break;
                }
                IResponse result = (IResponse) searchResults.nextElement();
                if (result.getElementName().equals("datastoreitem")) {
                    String ensPath = TTAWebservice.getAttributeIgnoreCase(result, "dn")[0]; // profile entry dn
                    closeParen = InterId.getLastLocalSeparatorPos(ensPath);
                    if (closeParen > -1) {
                        // The profile entry's own RDN is removed so that the containing DN is what
                        // gets excluded. Every LDAP user under that container is then rejected by
                        // isLdapPathValid.
                        ensPath = ensPath.substring(0, closeParen); // Strip off profile RDN to get container RDN
                        String ldaptentry = InterId.ens2ldap(".../_ens/" + ensPath);
                        dnsToIgnore.add(new LdapName(ldaptentry));
                    }
                } 
            }
        } 
        return dnsToIgnore;
    }
    
    
    /**
     * Checks whether the userDN is a child of a path in the set.
     */
    private boolean isLdapPathValid(LdapName userDN, HashSet<LdapName> dnsToIgnore) {
        boolean isValid = true;
        for (Name ignorePath : dnsToIgnore) {
            // LdapName.startsWith compares RDNs from the rightmost (root) end, so a prefix match
            // here means userDN lies at or below ignorePath.
            if (userDN.startsWith(ignorePath)) {
                isValid = false;
                break;
            }
        }
        return isValid;
    }
    
    
    /**
     * Recursively explores the relationships to users starting from
     * the current entity. 
     * @return an assignment chain for each different path to a userprofile.
     * The ldapOnly parameter restricts the search to LDAP users and
     * LDAP profiles.
     */
    private ArrayList<AssignmentChain> 
                exploreUserRelationships(InterId explorationStart, AssignmentChain assignmentChain, boolean ldapOnly) throws RemoteException, NamingException {
        ArrayList<AssignmentChain> assignChainList = new ArrayList();
        
        // use max limit +1 to detect when to display info message
        int maxResultsPlus1 =  Context.getDisplayLimit() + 1;
        if (explorationStart.isInApplicationTree()) {
            
            // inverse search direct assignments
            StringBuilder entitiesFilter = new StringBuilder();
            String escDN = TypeConvertor.escapeForTTAFilter(explorationStart.getIdentifierWithoutPrefix());
            // Filter for entities referencing the application, excluding the application and application server trees
            entitiesFilter.append("(&");
            entitiesFilter.append("(|(cn=*)(o=*)(ou=*))");
            entitiesFilter.append("(!(dn=*o=applications*))");
            entitiesFilter.append("(!(dn=*o=appservers*))");
            entitiesFilter.append("(");
            entitiesFilter.append("scottawebtopcontents");
            entitiesFilter.append("=");
            entitiesFilter.append(escDN);
            entitiesFilter.append(")");
            entitiesFilter.append(")");
            String[] appAttrsToLoad = {"objectclass", "dn", "scottawebtopcontents"};

            Enumeration searchResults = TTAWebservice.searchDatastore(".../_ens/", entitiesFilter.toString(), appAttrsToLoad, true, maxResultsPlus1); 
            int resultCount = 0;
            while( searchResults.hasMoreElements() ) {
                if (++resultCount >= maxResultsPlus1) {
                    ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Context.getDisplayLimit()));
                    break;
                }
                IResponse result = (IResponse) searchResults.nextElement();
                if (result.getElementName().equals("datastoreitem")) {
                    String ensPath = TTAWebservice.getAttributeIgnoreCase(result, "dn")[0];
                    InterId.Type type = InterId.getType(result);
                    InterId id = new InterId(ensPath, type, InterId.Backend.ENS);
                    // in ldapOnly mode, only follow users that are LDAP profiles
                    if (!ldapOnly || !type.equals(InterId.Type.ENTITY_USER) || id.isLdapUserProfile()) {
                        AssignmentChain chainCopy = assignmentChain.clone();
                        chainCopy.addRelationship(AssignmentChain.Relationship.DIRECT_ASSIGNMENT_RELATION, id);
                        assignChainList.addAll(exploreUserRelationships(id, chainCopy, ldapOnly));
                    }
                }
            }
            
            // inverse search memberset
            searchResults = TTAWebservice.searchDatastore(".../_ens/o=applications", 
                    "(&(cn=*)(objectclass=scottagroupofnames)(member=" + escDN + "))", new String[]{"objectclass", "dn", "member"}, true, maxResultsPlus1); 
            resultCount = 0;
            while( searchResults.hasMoreElements() ) {
                if (++resultCount >= maxResultsPlus1) {
                    ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Context.getDisplayLimit()));
                    break;
                }
                IResponse result = (IResponse) searchResults.nextElement();
                if (result.getElementName().equals("datastoreitem")) {
                    String ensPath = TTAWebservice.getAttributeIgnoreCase(result, "dn")[0];
                    InterId.Type type = InterId.getType(result);
                    InterId id = new InterId(ensPath, type, InterId.Backend.ENS);
                    AssignmentChain chainCopy = assignmentChain.clone();
                    chainCopy.addRelationship(AssignmentChain.Relationship.MEMBER_RELATION, id);
                    assignChainList.addAll(exploreUserRelationships(id, chainCopy, ldapOnly));
                }
            }

            // find parent orgs in the application tree
            searchResults = TTAWebservice.searchDatastore(".../_ens/o=applications", 
                    "(&(|(objectclass=organization)(objectclass=organizationalunit))(scottawebtopcontents=" + escDN + "))", new String[]{"objectclass", "dn", "scottawebtopcontents"}, true, maxResultsPlus1); 
            resultCount = 0;
            while( searchResults.hasMoreElements() ) {
                if (++resultCount >= maxResultsPlus1) {
                    ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Context.getDisplayLimit()));
                    break;
                }
                IResponse result = (IResponse) searchResults.nextElement();
                if (result.getElementName().equals("datastoreitem")) {
                    String ensPath = TTAWebservice.getAttributeIgnoreCase(result, "dn")[0];
                    InterId.Type type = InterId.getType(result);
                    InterId id = new InterId(ensPath, type, InterId.Backend.ENS);
                    AssignmentChain chainCopy = assignmentChain.clone();
                    chainCopy.addRelationship(AssignmentChain.Relationship.PROPAGATE_UP_RELATION, id);
                    assignChainList.addAll(exploreUserRelationships(id, chainCopy, ldapOnly));
                }
            }

            // find parent orgs in the system objects tree
            searchResults = TTAWebservice.searchDatastore(".../_ens/o=Lorranix System Objects", 
                    "(&(|(objectclass=organization)(objectclass=organizationalunit))(scottawebtopcontents=" + escDN + "))", new String[]{"objectclass", "dn", "scottawebtopcontents"}, true, maxResultsPlus1); 
            resultCount = 0;
            while( searchResults.hasMoreElements() ) {
                if (++resultCount >= maxResultsPlus1) {
                    ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Context.getDisplayLimit()));
                    break;
                }
                IResponse result = (IResponse) searchResults.nextElement();
                if (result.getElementName().equals("datastoreitem")) {
                    String ensPath = TTAWebservice.getAttributeIgnoreCase(result, "dn")[0];
                    InterId.Type type = InterId.getType(result);
                    InterId id = new InterId(ensPath, type, InterId.Backend.ENS);
                    AssignmentChain chainCopy = assignmentChain.clone();
                    chainCopy.addRelationship(AssignmentChain.Relationship.PROPAGATE_UP_RELATION, id);
                    assignChainList.addAll(exploreUserRelationships(id, chainCopy, ldapOnly));
                }
            }
            
            // LDAP member users, groups and searchsets are only read in ldapOnly mode, and only
            // from applications, documents and groups. Other application-tree entities contribute
            // through the searches above.
            if (ldapOnly && (explorationStart.isApplication() ||
                            explorationStart.getType().equals(InterId.Type.ENTITY_DOCUMENT) ||
                            explorationStart.getType().equals(InterId.Type.ENTITY_GROUP))) {
                // from an application, just add each ldap user/group assignment
                for (String userDN : Entity.loadLocalAttribute(explorationStart, "scottamemberusers")) {
                    if (LdapEntity.loadAttributes(userDN, new String[0]) != null) {
                        InterId id = new InterId(userDN, InterId.Type.ENTITY_USER, InterId.Backend.LDAP);
                        AssignmentChain chainCopy = assignmentChain.clone();
                        chainCopy.addRelationship(AssignmentChain.Relationship.DIRECT_ASSIGNMENT_RELATION, id);
                        chainCopy.setEndEntity(id);
                        assignChainList.add(chainCopy);
                    }
                }
                // add LDAP indirectly assigned membergroups.
                for (String groupDN : Entity.loadLocalAttribute(explorationStart, "scottamembergroups")) {
                    // Only the membership attributes are requested. A null result means the group
                    // DN does not resolve, and the group is skipped entirely.
                    Attributes groupAttrs = LdapEntity.loadAttributes(groupDN, new String[]{"uniquemember", "member"});
                    if (groupAttrs != null) {
                        InterId idGroup = new InterId(groupDN, InterId.Type.ENTITY_GROUP, InterId.Backend.LDAP);
                        AssignmentChain assignGroupChain = assignmentChain.clone();
                        assignGroupChain.addRelationship(AssignmentChain.Relationship.DIRECT_ASSIGNMENT_RELATION, idGroup);
                        
                        Attribute uniqueMember = groupAttrs.get("uniquemember");
                        // uniquemember takes precedence over member. If both are present, member
                        // is ignored.
                        if (uniqueMember == null) {
                            // fallback to member
                            uniqueMember = groupAttrs.get("member");
                        }
                        if (uniqueMember != null) {
                            NamingEnumeration ne = uniqueMember.getAll();
                            while (ne.hasMore()) {
                                String memberUserDN = (String)ne.next();
                                // Members that do not resolve as entries are skipped. Nested
                                // groups are added as users only if they resolve; they are not
                                // expanded further.
                                if (LdapEntity.loadAttributes(memberUserDN, new String[0]) != null) {
                                    // assigned user is a user entry
                                    InterId id = new InterId(memberUserDN, InterId.Type.ENTITY_USER, InterId.Backend.LDAP);
                                    AssignmentChain assignUserChain = assignGroupChain.clone();
                                    assignUserChain.addRelationship(AssignmentChain.Relationship.LDAP_GROUP_RELATION, id);
                                    assignUserChain.setEndEntity(id);
                                    assignChainList.add(assignUserChain);
                                }
                            }
                        }
                    }
                }
                
                // Get LDAP indirectly assigned users from any ldap searchsets attached to the app
                for (InterId ldapUserId : exploreLdapSearch(Entity.loadLocalAttribute(explorationStart, "scottamembersearch"))) {
                    AssignmentChain chainCopy = assignmentChain.clone();
                    chainCopy.addRelationship(AssignmentChain.Relationship.LDAP_SEARCH_RELATION, ldapUserId);
                    chainCopy.setEndEntity(ldapUserId);
                    assignChainList.add(chainCopy);
                }
            }
        } else if (explorationStart.isInUserTree()) {
            // ENS users and profiles end chains only when ldapOnly is false. In ldapOnly mode,
            // user-tree entities other than organizations are dead ends.
            if (!ldapOnly && (explorationStart.getType().equals(InterId.Type.ENTITY_USER) || explorationStart.getType().equals(InterId.Type.ENTITY_PROFILE))) {
                // user profile is an endpoint.
                assignmentChain.setEndEntity(explorationStart);
                assignChainList.add(assignmentChain);
            } else if (!ldapOnly && explorationStart.getType().equals(InterId.Type.ENTITY_ROLE)) {

                String[] roleOccupants = Entity.loadLocalAttribute(explorationStart, "roleOccupant");
                if (roleOccupants != null) {
                    for (String occupantPath : roleOccupants) {
                        if (occupantPath != null) {
                            AssignmentChain chainCopy = assignmentChain.clone();
                            // The occupant value is given the ENS prefix for the type lookup but
                            // stored without it in the InterId. This differs from the full dn used
                            // elsewhere.
                            IResponse responseObject = Entity.loadLocalType(".../_ens/" + occupantPath);
                            InterId occupantId = new InterId(occupantPath, InterId.getType(responseObject), InterId.Backend.ENS);
                            chainCopy.addRelationship(AssignmentChain.Relationship.GROUP_RELATION, occupantId);
                            assignChainList.addAll(exploreUserRelationships(occupantId, chainCopy, ldapOnly));
                        }
                    }
                }
            } else if (explorationStart.getType().equals(InterId.Type.ENTITY_ORGANIZATION) || explorationStart.getType().equals(InterId.Type.ENTITY_ORGANIZATIONAL_UNIT)) {
            
                // inverse search of inheritwebtop organizations            
                Enumeration searchResults = TTAWebservice.searchDatastore(explorationStart.getLocalPath(), 
                        "(&(|(cn=*)(o=*)(ou=*))(scottainheritwebtop=1))", new String[]{"objectclass", "dn", "scottainheritwebtop"}, false, maxResultsPlus1); 
                int resultCount = 0;
                while( searchResults.hasMoreElements() ) {
                    if (++resultCount >= maxResultsPlus1) {
                        ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Context.getDisplayLimit()));
                        break;
                    }
                    IResponse result = (IResponse) searchResults.nextElement();
                    if (result.getElementName().equals("datastoreitem")) {
                        // each instance of this inherits the application
                        String ensPath = TTAWebservice.getAttributeIgnoreCase(result, "dn")[0];
                        InterId.Type type = InterId.getType(result);
                        InterId id = new InterId(ensPath, type, InterId.Backend.ENS);
                        AssignmentChain chainCopy = assignmentChain.clone();
                        chainCopy.addRelationship(AssignmentChain.Relationship.PROPAGATE_INHERITANCE_RELATION, id);
                        assignChainList.addAll(exploreUserRelationships(id, chainCopy, ldapOnly));
                    }
                }
            }
        }

        return assignChainList;
    }
    
    

    /**
     * Returns the LDAP users, without duplicate DNs, found by running each of
     * the given LDAP searchsets (ldap:// URLs or plain filters).
     * Does not currently check whether the LDAP base DN is within the application tree.
     */
    public Set<InterId> exploreLdapSearch(String[] filterUrls) throws RemoteException, NamingException {
        // The insertion-ordered sets keep results in searchset order. userDnToIgnore removes
        // duplicate DNs across all searchsets, so a user matched by two searchsets is listed once.
        Set<InterId> searchSet = new LinkedHashSet<InterId>();
        Set<LdapName> userDnToIgnore = new LinkedHashSet<LdapName>();
        for (String filterUrl : filterUrls) {
            // filter out and find required ldap base dn, or generate during search
            String searchPath = null, filter = null;
            int scope = 0;
            if (filterUrl.toLowerCase().startsWith("ldap://")) {
                String[] searchComponents = LdapEntity.decodeLdapUrl(filterUrl);
                if (log.isTraceEnabled()) log.trace("ldap:// searchComponents=" + Arrays.toString(searchComponents));
                if (searchComponents != null) {
                    searchPath = searchComponents[0];
                    // This assumes the decoded scope is numeric; a non-numeric value throws
                    // NumberFormatException out of this method.
                    scope = Integer.parseInt(searchComponents[1]);
                    filter = searchComponents[2];
                }
            } else {
                if (filterUrl.length() > 0){
                    filter = filterUrl;
                }
                searchPath = ""; // use LDAP root to define a default filter
                scope = 2; // subtree scope
            }
            
            if (filter != null && searchPath != null) {
                String allFilters;
                if (filter.length() == 0) {
                    // no custom filter specified by Ldap searchset, use all LDAP profiles
                    allFilters = Context.getLdapUserFilter();
                } else {
                    // A bare filter such as uid=a* is wrapped as (uid=a*) so that it is a valid
                    // operand inside the (& ...) below.
                    if (!filter.startsWith("(")) {
                        StringBuilder b = new StringBuilder();
                        b.append("(");
                        b.append(filter);
                        b.append(")");
                        filter = b.toString();
                    }
                    // Add LDAP user/group LDAP profile filter to custom filter
                    allFilters = "(&" + filter + Context.getLdapUserFilter() + ")";
                }

                // use max limit +1 to detect when to display info message
                int maxResultsPlus1 =  Context.getDisplayLimit() + 1;
                try {
                    Iterator results;
                    results = LdapEntity.search(searchPath, scope, allFilters, maxResultsPlus1, false);

                    int resultCount = 0;
                    while (results != null && results.hasNext()) {

                        if (++resultCount >= maxResultsPlus1) {
                            ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                                    Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Context.getDisplayLimit()));
                            break;
                        }
                        Attributes result = (Attributes) results.next();
                        Attribute attr = result.get("dn");
                        if (attr != null) {
                            // skip user DNs that have already been added
                            LdapName userDN = new LdapName(attr.get().toString());
                            if (!userDnToIgnore.contains(userDN)) {
                                userDnToIgnore.add(userDN);
                                searchSet.add(new InterId(TypeConvertor.normalizeDn(userDN.toString()), InterId.Type.ENTITY_USER, InterId.Backend.LDAP));
                            }
                        }
                    }
                } catch (InvalidSearchFilterException ex) {
                    ConfigManagerBean.getBean().setLazyAlertBinding(
                            "warning", "application_filterWarning_label", "application_filterWarning_detail");
                }
            }
        }
        return searchSet;
    }
    
    
    /**
     * Find the AssignmentChain that led to this user assignment.
     * Returns null if no chain ends at this user.
     */
    public AssignmentChain getUserAssignmentChain(InterId userId) {
        AssignmentChain assignmentChain = null;
        
        // search for ens user first
        for (AssignmentChain chain : (ArrayList<AssignmentChain>)mAssignedUsers.getList()) {
            if (chain.getEndEntity().equals(userId)) {
                assignmentChain = chain;
                break;
            }
        }
        
        // search for Ldap user if nothing found so far
        if (assignmentChain == null) {
            // The LDAP list is checked only when the ENS list has no match. Both providers must
            // already exist, or this throws.
            for (AssignmentChain chain : (ArrayList<AssignmentChain>)mLdapUsers.getList()) {
                if (chain.getEndEntity().equals(userId)) {
                    assignmentChain = chain;
                    break;
                }
            }
        }

        return assignmentChain;
    }
    
    
    /**
     * Lazy initialisation of Directly Assigned list of Users.
     */
    public ObjectListDataProvider getDirectUserAssignments() throws RemoteException, NamingException {
        if (mDirectUserAssignments == null) {
            mDirectUserAssignments = new ObjectListDataProvider(InterId.class);
            loadDirectUserAssignments();
        }
        return mDirectUserAssignments;
    }
    
    /**
     * Lazy initialisation of Assigned list of Users.
     */
    public ObjectListDataProvider getAssignedUsers() throws RemoteException {
        if (mAssignedUsers == null) {
            mAssignedUsers = new ObjectListDataProvider(AssignmentChain.class);
            loadAssignedUsers();
        }
        return mAssignedUsers;
    }
    
    /**
     * Lazy initialisation of the LDAP list of Users.
     * The list is not loaded here.
     */
    public ObjectListDataProvider getLdapUsers() throws RemoteException, NamingException {
        // Unlike the other getters, this does not load the list. Callers check isLdapUsersLoaded
        // and call loadLdapUsers when they need the data.
        if (mLdapUsers == null) {
            mLdapUsers = new ObjectListDataProvider(AssignmentChain.class);
            // loaded separately by loadLdapUsers
        }
        return mLdapUsers;
    }
    
    /**
     * Returns flag value for whether mLdapUsers is loaded.
     */
    public boolean isLdapUsersLoaded() {
        return mIsLdapUsersLoaded;
    }
    
    /**
     * Clears out the loaded LDAP users.
     */
    public void resetLdapUsers() {
        mIsLdapUsersLoaded = false;
        // A fresh provider is assigned rather than clearing the old one, so any holder of the
        // previous provider keeps its old rows.
        mLdapUsers = new ObjectListDataProvider(AssignmentChain.class);
    }
}
