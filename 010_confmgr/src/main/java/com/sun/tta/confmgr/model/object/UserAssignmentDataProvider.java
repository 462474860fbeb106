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
import java.util.LinkedList;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.ldap.LdapName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds and manages direct assignments and application assignments for one user.
 */
public class UserAssignmentDataProvider {

    private static Log log = LogFactory.getLog(UserAssignmentDataProvider.class);

    private InterId mEntityId;
    private ObjectListDataProvider mDirectAssignments = null;
    private ObjectListDataProvider mAssignedApplications = null;
    private ObjectListDataProvider mLdapApplications = null;
    private boolean mIsLdapApplicationsLoaded = false;
    private boolean mbGlobalAdminRoleChecked = false;

    /**
     * Constructor
     *
     * @param aEntityId User entity ID for which to find assignments
     */
    public UserAssignmentDataProvider(InterId aEntityId) {
        mEntityId = aEntityId;
    }

    /**
     * Load entity IDs directly assigned to mEntityId into object list provider.
     * Note that only assignments in the application tree are included.
     *
     * @throws RemoteException
     */
    public void loadDirectAssignments() throws RemoteException{
        LinkedList<InterId> itemList = new LinkedList<InterId>();

        for(String curr : Entity.loadLocalAttribute(mEntityId, "scottawebtopcontents")) {
            InterId.Type type = InterId.getType(Entity.loadLocalType(curr));
            InterId newEntityId = new InterId(curr, type, InterId.Backend.ENS);
            if(newEntityId.isInApplicationTree()) {
                itemList.add(newEntityId);
            }
        }
        mDirectAssignments.clearObjectList();
        mDirectAssignments.setList(itemList);
    }

    /**
     * Load all application assignments via direct assignment and propagation
     * relationships into object list provider. Takes group, LDAP search and
     * LDAP profile assignments into account.
     *
     * @throws RemoteException
     */
    public void loadAssignedApplications() throws RemoteException {
        try {
            // start with user entity
            AssignmentChain formerChain = new AssignmentChain(mEntityId);
            ArrayList<AssignmentChain> allAssignments = exploreRelationships(mEntityId, formerChain, false);
            if (log.isTraceEnabled()) {
                log.trace("UserAssignmentDataProvider loadAssignedApplications allAssignments.size="+allAssignments.size());
            }

            // grouped assignments are put in a new array
            ArrayList<AssignmentChain> assignments = AssignmentChain.groupMultipleAssignments(allAssignments);
            if (log.isTraceEnabled()) {
                log.trace("UserAssignmentDataProvider loadAssignedApplications assignments.size="+assignments.size());
            }

            // clear old list and set up new list
            mAssignedApplications.clearObjectList();
            mAssignedApplications.setList(assignments);
        }
        catch(NamingException e) {}
    }

    /**
     * Recursively find all application assignments of children of the given
     * assignment.
     *
     * @param aId Entity to explore
     * @param aFormerChain Chain leading to the entity to be explored
     * @param aGeneralLDAPSearch Flag indicating whether groups and search assignments
     *               should be searched from assignee to application
     *               (true) or just checked from application to assignee (false)
     * @return List of all assignments found in the subtree of aId
     * @throws RemoteException
     * @throws NamingException
     */
    private ArrayList<AssignmentChain> exploreRelationships(InterId aId, AssignmentChain aFormerChain, boolean aGeneralLDAPSearch)
        throws RemoteException, NamingException {

        ArrayList<AssignmentChain> allAssignments = new ArrayList<AssignmentChain>();
        // The search asks for one more item than the display limit so that reaching the limit can
        // be detected; with a limit of 50 it requests 51 and stops when the 51st response arrives.
        int lSearchLimit = Context.getDisplayLimit() + 1;

        if(aId.isInApplicationTree()) {
            if(aId.isApplication() || aId.getType().equals(InterId.Type.ENTITY_DOCUMENT)) {
                // application assignment found
                aFormerChain.setEndEntity(aId);
                allAssignments.add(aFormerChain);
            }
            // explore further
            else if (aId.getType().equals(InterId.Type.ENTITY_ORGANIZATION) ||
                aId.getType().equals(InterId.Type.ENTITY_ORGANIZATIONAL_UNIT) ||
                aId.getType().equals(InterId.Type.ENTITY_DIRECTORY)) {
                // org (unit) and dir are public containers, propagate down
                for(String curr : Entity.loadLocalAttribute(aId, "scottawebtopcontents")) {
                    InterId.Type type = InterId.getType(Entity.loadLocalType(curr));
                    InterId newId = new InterId(curr, type, InterId.Backend.ENS);
                    AssignmentChain newChain = aFormerChain.clone();
                    newChain.addRelationship(AssignmentChain.Relationship.PROPAGATE_DOWN_RELATION, newId);
                    allAssignments.addAll( exploreRelationships(newId, newChain, aGeneralLDAPSearch) );
                }
            }
            else if(aId.getType().equals(InterId.Type.ENTITY_GROUP)) {
                // follow group assignment
                for(String curr : Entity.loadLocalAttribute(aId, "member")) {
                    InterId.Type type = InterId.getType(Entity.loadLocalType(curr));
                    InterId newId = new InterId(curr, type, InterId.Backend.ENS);
                    AssignmentChain newChain = aFormerChain.clone();
                    newChain.addRelationship(AssignmentChain.Relationship.GROUP_RELATION, newId);
                    allAssignments.addAll( exploreRelationships(newId, newChain, aGeneralLDAPSearch) );
                }
            }
        }
        // application search shall include entities outside of
        //   application tree (e.g. LDAP groups, LDAP profile)
        else if(aId.isInUserTree()) {
            if(aGeneralLDAPSearch) {
                if(aId.getType().equals(InterId.Type.ENTITY_USER) && aId.isLdapBackend()) {
                    // get information about LDAP user and roles
                    String userDn = aId.getLdapPath();
                    HashSet ldapRoles = findLdapRoles(userDn);

                    // find user, group and search assignments in the application tree
                    Enumeration<IResponse> e = TTAWebservice.searchDatastore(
                                                  ".../_ens/o=applications",
                                                  "(|(scottamemberusers=*)(scottamembergroups=*)(scottamembersearch=*))",
                                                  new String[] {"dn", "scottamemberusers",
                                                      "scottamembergroups", "scottamembersearch"},
                                                          true, lSearchLimit);
                    int nrOfResponses = 0;
                    while(e.hasMoreElements()) {
                        // Counting starts at one, so this triggers on the item just past the
                        // display limit; the partial list found so far is returned and the
                        // remaining responses and records are not explored.
                        if(++nrOfResponses >= lSearchLimit) {
                            // report that the display limit was reached
                            String alertDetail = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                     "assignment_info_detail", Context.getDisplayLimit());
                            ConfigManagerBean.getBean().setLazyAlertBinding(
                                "info",
                                "assignment_info_label",
                                alertDetail);
                           return allAssignments;
                        }

                        IResponse curResp = e.nextElement();
                        if(curResp.getElementName().equals("datastoreitem")) {
                            String myDn   = TTAWebservice.getAttributeIgnoreCase(curResp, "dn" )[0];
                            String[] usersOfDs = TTAWebservice.getAttributeIgnoreCase(curResp, "scottamemberusers");
                            boolean ldapUserIsListed = false;
                            // The attribute may be absent, empty or hold a null first value; any
                            // of these means no user is listed.
                            if(usersOfDs != null && usersOfDs.length > 0 && usersOfDs[0] != null) {
                                // case insensitive compare
                                Arrays.sort(usersOfDs, String.CASE_INSENSITIVE_ORDER);
                                if (Arrays.binarySearch(usersOfDs, userDn, String.CASE_INSENSITIVE_ORDER) > -1) {
                                    ldapUserIsListed = true;
                                }
                            }
                            if(ldapUserIsListed) {
                                // assigned via scottamemberusers attribute
                                InterId.Type type = InterId.getType(Entity.loadLocalType(myDn));
                                InterId newId = new InterId(myDn, type, InterId.Backend.ENS);
                                AssignmentChain newChain = aFormerChain.clone();
                                newChain.addRelationship(AssignmentChain.Relationship.DIRECT_ASSIGNMENT_RELATION, newId);
                                allAssignments.addAll( exploreRelationships(newId, newChain, aGeneralLDAPSearch) );
                            }

                            String[] curRoles = TTAWebservice.getAttributeIgnoreCase(curResp, "scottamembergroups");
                            if(curRoles != null && curRoles.length > 0 && curRoles[0] != null) {
                                for(int k=0; k < curRoles.length; k++) {
                                    // Comparing as LdapName objects rather than strings makes DNs
                                    // equal despite differences in case or spacing around
                                    // separators.
                                    if (ldapRoles.contains(new LdapName(curRoles[k]))) {
                                        // add assignment to LDAP role
                                        InterId newId = new InterId(curRoles[k], InterId.Type.ENTITY_GROUP, InterId.Backend.LDAP);
                                        AssignmentChain newChain = aFormerChain.clone();
                                        newChain.addRelationship(AssignmentChain.Relationship.LDAP_MEMBER_RELATION, newId);

                                        // add assignment to ENS DS
                                        InterId.Type type = InterId.getType(Entity.loadLocalType(myDn));
                                        InterId newId2 = new InterId(myDn, type, InterId.Backend.ENS);
                                        newChain.addRelationship(AssignmentChain.Relationship.DIRECT_ASSIGNMENT_RELATION, newId2);

                                        allAssignments.addAll( exploreRelationships(newId2, newChain, aGeneralLDAPSearch) );
                                    }
                                }

                            }

                            String[] curSearches = TTAWebservice.getAttributeIgnoreCase(curResp, "scottamembersearch");
                            if(curSearches != null && curSearches.length > 0 && curSearches[0] != null) {
                                for(int k=0; k < curSearches.length; k++) {
                                    if (isUserInSearch(curSearches[k], userDn)) {
                                        // add assignment to ENS DS
                                        InterId.Type type = InterId.getType(Entity.loadLocalType(myDn));
                                        InterId newId2 = new InterId(myDn, type, InterId.Backend.ENS);
                                        AssignmentChain newChain = aFormerChain.clone();
                                        newChain.addRelationship(AssignmentChain.Relationship.LDAP_SEARCH_RELATION, newId2);

                                        allAssignments.addAll( exploreRelationships(newId2, newChain, aGeneralLDAPSearch) );
                                    }
                                }
                            }
                        }
                    }
                }
                else if(aId.getType().equals(InterId.Type.ENTITY_GROUP) && aId.isLdapBackend()) {
                    // from LDAP role to ENS DS
                    String roleDn = aId.getLdapPath();
                    LdapName roleLdapName = new LdapName(roleDn);

                    Enumeration<IResponse> e = TTAWebservice.searchDatastore(
                                                  ".../_ens/o=applications",
                                                  "(scottamembergroups=*)",
                                                  new String[] {"dn", "scottamembergroups"},
                                                          true, lSearchLimit);
                    int nrOfResponses = 0;
                    while(e.hasMoreElements()) {
                        if(++nrOfResponses >= lSearchLimit) {
                            // report that the display limit was reached
                            String alertDetail = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                     "assignment_info_detail", Context.getDisplayLimit());
                            ConfigManagerBean.getBean().setLazyAlertBinding(
                                "info",
                                "assignment_info_label",
                                alertDetail);
                           return allAssignments;
                        }

                        IResponse curResp = e.nextElement();
                        if(curResp.getElementName().equals("datastoreitem")) {
                            String myDn   = TTAWebservice.getAttributeIgnoreCase(curResp, "dn" )[0];
                            String[] curRoles = TTAWebservice.getAttributeIgnoreCase(curResp, "scottamembergroups");
                            // Unlike the user branch, this loop has no null check on the
                            // attribute, so it relies on the search filter having required
                            // scottamembergroups to be present.
                            for(int k=0; k < curRoles.length; k++) {
                                LdapName curRoleLdapName = new LdapName(curRoles[k]);
                                if (roleLdapName.equals(curRoleLdapName)) {
                                    // found a match, follow
                                    InterId.Type type = InterId.getType(Entity.loadLocalType(myDn));
                                    InterId newId = new InterId(myDn, type, InterId.Backend.ENS);
                                    AssignmentChain newChain = aFormerChain.clone();
                                    newChain.addRelationship(AssignmentChain.Relationship.DIRECT_ASSIGNMENT_RELATION, newId);
                                    allAssignments.addAll( exploreRelationships(newId, newChain, aGeneralLDAPSearch) );
                                }
                            }

                        }
                    }
                }
            }
            else {
                // Only the starting user, when it is not held in ENS, is redirected to its LDAP
                // profile; the recursion from the profile always uses the non-general mode.
                if(aId.equals(mEntityId) && aId.getType().equals(InterId.Type.ENTITY_USER) && !aId.isEnsBackend()) {
                    // case: LDAP user
                    InterId newId = findLdapProfile(aId);
                    AssignmentChain newChain = aFormerChain.clone();
                    newChain.addRelationship(AssignmentChain.Relationship.PROFILE_MEMBER_RELATION, newId);
                    allAssignments.addAll( exploreRelationships(newId, newChain, false) );
                }
                else {
                    // The Global Administrators check runs at most once per provider instance, on
                    // the first entity that reaches this branch, so later entities in the same or
                    // later loads skip it.
                    if (!mbGlobalAdminRoleChecked) {
                        // this is only done once per provider instance
                        mbGlobalAdminRoleChecked = true;
                        // check Global Administrator membership
                        InterId newId = new InterId(
                            ".../_ens/o=Lorranix System Objects/cn=Global Administrators",
                            InterId.Type.ENTITY_ROLE,
                            InterId.Backend.ENS);
                        String[] roleOccupants = Entity.loadLocalAttribute(newId, "roleOccupant");
                        if (roleOccupants != null) {
                            for(String roleOccupant : roleOccupants) {
                                // roleOccupant values are compared with the ENS prefix added and
                                // case ignored, so a stored value must be the path without that
                                // prefix.
                                if (aId.getLocalPath().equalsIgnoreCase(".../_ens/"+roleOccupant)) {
                                    AssignmentChain newChain = aFormerChain.clone();
                                    newChain.addRelationship(AssignmentChain.Relationship.MEMBER_RELATION, newId);
                                    allAssignments.addAll( exploreRelationships(newId, newChain, aGeneralLDAPSearch) );
                                    // One matching occupant is enough; stopping avoids adding the
                                    // same role chain twice.
                                    break;
                                }
                            }
                        }
                    }

                    String[] isInherited = Entity.loadLocalAttribute(aId, "scottainheritwebtop");
                    if(isInherited != null && isInherited.length > 0) {
                        // Inheritance is followed only when the flag is true and the parent is not
                        // the root, which ends the upward walk at the first level below the root.
                        if (TypeConvertor.getBooleanValue(isInherited[0]) && !aId.isParentRoot()) {
                            InterId newId = aId.getParent4RootChildDescendants();
                            AssignmentChain newChain = aFormerChain.clone();
                            newChain.addRelationship(AssignmentChain.Relationship.INHERIT_RELATION, newId);
                            allAssignments.addAll( exploreRelationships(newId, newChain, aGeneralLDAPSearch) );
                        }
                    }
                    // find direct assigned application desktops and groups of this entity
                    for(String curr : Entity.loadLocalAttribute(aId, "scottawebtopcontents")) {
                        InterId.Type type = InterId.getType(Entity.loadLocalType(curr));
                        InterId newId = new InterId(curr, type, InterId.Backend.ENS);
                        AssignmentChain newChain = aFormerChain.clone();
                        newChain.addRelationship(AssignmentChain.Relationship.DIRECT_ASSIGNMENT_RELATION, newId);
                        allAssignments.addAll( exploreRelationships(newId, newChain, aGeneralLDAPSearch) );
                    }

                }
            }
        }
        return allAssignments;
    }


    /**
     * Find external LDAP profile for the given entity
     *
     * @param aId Decendant of the profile start node to search for
     * @return InterId for the found LDAP profile (returns default if not found)
     * @throws java.rmi.RemoteException
     */
    private InterId findLdapProfile(InterId aId) throws RemoteException {
        String myDn = null;
        InterId newId = aId;

        do {
            // The walk begins at the parent, so the entity itself is never checked for a profile;
            // it climbs one level per pass until the parent is the root.
            newId = newId.getParent4RootChildDescendants();

            String filterDn = TypeConvertor.escapeForTTAFilter(newId.getLocalPath() + "/cn=LDAP Profile");

            int lSearchLimit = Context.getDisplayLimit() + 1;
            Enumeration<IResponse> e = TTAWebservice.searchDatastore(
                                          ".../_ens/",
                                          "(dn=" + filterDn + ")",
                                          new String[] {"dn"},
                                              true, lSearchLimit);
            int nrOfResponses = 0;
            while(e.hasMoreElements()) {
                if(++nrOfResponses >= lSearchLimit) {
                    // report that the display limit was reached
                    String alertDetail = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                             "assignment_info_detail", Context.getDisplayLimit());
                    ConfigManagerBean.getBean().setLazyAlertBinding(
                        "info",
                        "assignment_info_label",
                        alertDetail);
                    // Hitting the limit only ends this level's scan; the loop still moves on to
                    // the next parent.
                    break;
                }

                IResponse curResp = e.nextElement();
                if(curResp.getElementName().equals("datastoreitem")) {
                    // The first datastore item returned wins and ends the walk, so the nearest
                    // profile up the tree takes precedence over ones higher up.
                    myDn = TTAWebservice.getAttributeIgnoreCase(curResp, "dn" )[0];
                    return new InterId(myDn, InterId.Type.ENTITY_USER, InterId.Backend.ENS);
                }
            }
        } while (!newId.isParentRoot());

        // Reached only when no level produced a profile, so callers always receive a non-null id.
        InterId defaultProfileId = new InterId(
            ".../_ens/o=Lorranix System Objects/cn=LDAP Profile",
            InterId.Type.ENTITY_PROFILE,
            InterId.Backend.ENS);
        return defaultProfileId;
    }

    /**
     * Searches LDAP backend for all groups in which the
     * given LDAP user is member.
     *
     * @param ldapUserDn Distinguished name of user to find (any accepted LDAP format)
     * @return Set of LdapNames for all found groups
     * @throws java.rmi.RemoteException
     * @throws javax.naming.NamingException
     */
    private HashSet<LdapName> findLdapRoles(String ldapUserDn) throws RemoteException, NamingException {
        HashSet<LdapName> roleSet = new HashSet<LdapName>();

        // The configured member filter must contain the $SEARCH_STRING placeholder; every
        // occurrence is replaced with the user DN as given, without escaping.
        String searchFilter = Context.getLdapMemberFilter().replace("$SEARCH_STRING", ldapUserDn);

        // search from the directory root with subtree scope
        String searchBaseDN = "";

        // search for "member*" attributes values equal $SEARCH_STRING,
        // find all attributes with value equal to the given user,
        // no matter the naming style
        int lSearchLimit = Context.getDisplayLimit() + 1;
        // Scope 2 is a subtree search, and with an empty base it covers the whole directory.
        Iterator<Attributes> ldapResults = LdapEntity.search(searchBaseDN, 2, searchFilter, lSearchLimit, false);
        int nrOfResponses = 0;
        while(ldapResults != null && ldapResults.hasNext()) {
            if(++nrOfResponses >= lSearchLimit) {
                // report that the display limit was reached
                String alertDetail = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                         "assignment_info_detail", Context.getDisplayLimit());
                ConfigManagerBean.getBean().setLazyAlertBinding(
                    "info",
                    "assignment_info_label",
                    alertDetail);
                break;
            }

            Attribute memberDn = ldapResults.next().get("dn");

            if(memberDn != null){
                roleSet.add(new LdapName(memberDn.get().toString()));
            }
        }

        return roleSet;
    }


    /**
     * Searches LDAP backend (if needed) for members of a group
     * specified by an LDAPURL string and returns whether the given
     * LDAP user is listed in this group.
     * <br>Note: This implementation only supports single group searches.
     *
     * @param ldapSearchUrl URL pointing to LDAP group search
     * @param ldapUserDn Distinguished name of user to find (any accepted LDAP format)
     * @return Flag indication whether user is (recursive) group member
     * @throws java.rmi.RemoteException
     * @throws javax.naming.NamingException
     */
    private boolean isUserInSearch(String ldapSearchUrl, String ldapUserDn) throws RemoteException, NamingException {
        boolean isMember = false;
        LdapName ldapUserDnLdapName = new LdapName(ldapUserDn);

        String baseDN = null;
        String searchFilter = null;
        int searchScope = 0;

        if(ldapSearchUrl.toLowerCase().startsWith("ldap://")) {
            String[] searchComponents = LdapEntity.decodeLdapUrl(ldapSearchUrl);
            if (log.isTraceEnabled()) {
                log.trace("ldap:// searchComponents="+Arrays.toString(searchComponents));
            }
            // If the URL cannot be decoded the base DN and filter stay null and the method returns
            // false without searching.
            if(searchComponents != null) {
                baseDN = searchComponents[0];
                searchScope = Integer.parseInt(searchComponents[1]);
                searchFilter = searchComponents[2];
            }
        }
        else {
            searchFilter = ldapSearchUrl;
            baseDN = "";
            searchScope = 2;
        }

        if(searchFilter != null && baseDN != null) {
            int lSearchLimit = Context.getDisplayLimit() + 1;
            String fullSearchFilter;
            // An empty filter from the URL means all users under the base match, so only the user
            // filter is applied.
            if(searchFilter.length() == 0) {
                fullSearchFilter = Context.getLdapUserFilter();
            }
            else {
                // The search filter is joined to the user filter with AND, so only entries that
                // are also users can count as members.
                fullSearchFilter = "(&"+searchFilter+Context.getLdapUserFilter()+")";
            }
            try {
                Iterator<Attributes> ldapResults = LdapEntity.search(baseDN, searchScope, fullSearchFilter, lSearchLimit, false);
                int nrOfResponses = 0;
                while(ldapResults != null && ldapResults.hasNext()) {
                    if(++nrOfResponses >= lSearchLimit) {
                        // report that the display limit was reached
                        String alertDetail = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                 "assignment_info_detail", Context.getDisplayLimit());
                        ConfigManagerBean.getBean().setLazyAlertBinding(
                            "info",
                            "assignment_info_label",
                            alertDetail);
                        break;
                    }

                    Attribute memberDn = ldapResults.next().get("dn");

                    if(memberDn != null){
                        LdapName memberDnLdapName = new LdapName(memberDn.get().toString());
                        if (ldapUserDnLdapName.equals(memberDnLdapName)) {
                            isMember = true;
                            break;
                        }
                    }
                }
            }
            catch(InvalidSearchFilterException e) {
                log.warn("Invalid LDAP search filter in search assignment: " + ldapSearchUrl, e);
            }
        }

        return isMember;
    }


    /**
     * Find assignment chain for an entity ID inside the application
     * and group assignment subtree or LDAP search assignment subtree
     * of the user for which mAssignedApplications have been loaded,
     * or return null if the entity ID is outside of these subtrees.
     *
     * @param aEntityId the entity ID of the application or group
     * @return assignment chain or null
     */
    public AssignmentChain getAssignmentChain(InterId aEntityId) {
        // Both providers must already exist; calling this before getAssignedApplications and
        // getLdapApplications would dereference null. Regular assignments are checked before LDAP
        // ones, so a regular chain wins.
        Iterator curChainIter =  ((ArrayList<AssignmentChain>)mAssignedApplications.getList()).iterator();
        while(curChainIter.hasNext()) {
            AssignmentChain curChain = (AssignmentChain)curChainIter.next();
            if(curChain.getEndEntity().equals(aEntityId)) {
                return curChain;
            }
        }
        curChainIter =  ((ArrayList<AssignmentChain>)mLdapApplications.getList()).iterator();
        while(curChainIter.hasNext()) {
            AssignmentChain curChain = (AssignmentChain)curChainIter.next();
            if(curChain.getEndEntity().equals(aEntityId)) {
                return curChain;
            }
        }
        return null;
    }

    /* JavaBean access methods */

    public ObjectListDataProvider getDirectAssignments() throws RemoteException {
        // The provider is created before loading because loadDirectAssignments writes into it;
        // reversing the order would dereference null.
        if(mDirectAssignments == null) {
            mDirectAssignments = new ObjectListDataProvider(InterId.class);
            loadDirectAssignments();
        }
        return mDirectAssignments;
    }

    public ObjectListDataProvider getAssignedApplications() throws RemoteException {
        // Created before loading, as loadAssignedApplications clears and fills this provider.
        if(mAssignedApplications == null) {
            mAssignedApplications = new ObjectListDataProvider(AssignmentChain.class);
            loadAssignedApplications();
        }
        return mAssignedApplications;
    }

    /**
     * Load application assignments via LDAP search criteria into the LDAP
     * data provider, if that provider exists.
     * This may cause repeated search operations and recursive resolving of group members
     * in the LDAP backend.
     *
     * @throws RemoteException
     * @throws NamingException
     */
    public void loadLdapApplications() throws RemoteException, NamingException {
        // The flag is set even when no provider exists and nothing is loaded, and also before the
        // search, so a failure still leaves it true.
        mIsLdapApplicationsLoaded = true;
        // Loading happens only after getLdapApplications or resetLdapApplications has created the
        // provider.
        if(mLdapApplications != null) {
            // start with user entity
            AssignmentChain formerChain = new AssignmentChain(mEntityId);
            ArrayList<AssignmentChain> allAssignments = exploreRelationships(mEntityId, formerChain, true);
            if (log.isTraceEnabled()) {
                log.trace("UserAssignmentDataProvider loadLdapApplications allAssignments.size="+allAssignments.size());
            }

            // group multiple assignments into one entry
            ArrayList<AssignmentChain> assignments = AssignmentChain.groupMultipleAssignments(allAssignments);
            if (log.isTraceEnabled()) {
                log.trace("UserAssignmentDataProvider loadLdapApplications assignments.size="+assignments.size());
            }

            // clear old list and set up new list
            mLdapApplications.clearObjectList();
            mLdapApplications.setList(assignments);
        }
    }

    /**
     * Get data provider for application assignments via LDAP.
     * Note: Will always return a non-null result, but may need to be explicitly
     * loaded by user to include more information.
     *
     * @throws RemoteException
     * @throws NamingException
     * @return data provider for application assignments via LDAP
     */
    public ObjectListDataProvider getLdapApplications() throws RemoteException, NamingException {
        if(mLdapApplications == null) {
            mLdapApplications = new ObjectListDataProvider(AssignmentChain.class);
        }
        return mLdapApplications;
    }

    /**
     * Return flag indicating whether application assignments via LDAP have been loaded.
     *
     * @return true if application assignments via LDAP have been loaded
     */
    public boolean isLdapApplicationsLoaded() {
        return mIsLdapApplicationsLoaded;
    }

    /**
     * Reset flag and data provider for application assignments via LDAP.
     */
    public void resetLdapApplications() {
        mIsLdapApplicationsLoaded = false;
        // A fresh empty provider replaces the old one rather than clearing it, so references held
        // by callers keep the previous list.
        mLdapApplications = new ObjectListDataProvider(AssignmentChain.class);
    }
}
