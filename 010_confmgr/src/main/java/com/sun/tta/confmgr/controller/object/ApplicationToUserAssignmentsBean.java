/*
 * Backs the pages that assign users and groups to the current application entity and show the
 * resulting assignments. Assignments are kept in two forms: LDAP users and groups added outside
 * application containers are stored as distinguished names in the current entity's
 * scottamemberusers and scottamembergroups attributes, while other selections become link
 * entities. addAssignment and deleteAssignments split the selected ids between these two forms. A
 * separate flag records whether the entity's identifier appears in its parent's
 * scottawebtopcontents attribute; it is read lazily and written back by saveIsUsersInherited.
 * Table data comes from the entity's application assignment data provider once the matching load
 * method has run.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.NavigationTree;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.object.AssignmentChain;
import com.sun.web.ui.component.TableRowGroup;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplicationToUserAssignmentsBean implements Serializable {
    
    private static Log log = LogFactory.getLog(ApplicationToUserAssignmentsBean.class);
    
    private TableRowGroup directAssignmentsGroup = null;
    private TableSelect directAssignmentsSelect = null;

    private TableRowGroup assignedUsersGroup = null;
    private TableRowGroup ldapUsersGroup = null;
    
    /**
     * Holds the checkbox value: false until loadIsUsersInherited reads the parent, and overwritten
     * by setIsUsersInherited from the page before saveIsUsersInherited writes it back.
     */
    private boolean mIsUsersInherited = false;
    /**
     * Makes getIsUsersInherited read the parent only on its first call for this bean instance.
     */
    private boolean mIsUsersInheritedLoaded = false;
    
    public ApplicationToUserAssignmentsBean() {
        if (log.isTraceEnabled()) {
            log.trace("ApplicationToUserAssignmentsBean is created");
        }
        this.directAssignmentsSelect = new TableSelect("#{assignments.tableRow}");
    }
    
    public boolean isApplicationContainer() {
        // True only when the current entity's id is both in the application tree and a container;
        // addAssignment uses this to decide whether LDAP users and groups go into member
        // attributes.
        return (Entity.currentEntity().getId().isInApplicationTree() && Entity.currentEntity().getId().isContainer());
    }
    
    public boolean getIsUsersInherited() throws RemoteException {        
        if (!mIsUsersInheritedLoaded) {
            loadIsUsersInherited();
        }
        return mIsUsersInherited;
    }
    
    public void setIsUsersInherited(boolean newIsUsersInherited) {
        mIsUsersInherited = newIsUsersInherited;
    }
    
    /**
     * Renders the flag as the text "true" or "false" for a hidden field; the setter below ignores
     * the posted value, so the field only carries the value to the page.
     */
    public String getUsersInheritedForHiddenField() throws RemoteException {
        return Boolean.toString(getIsUsersInherited());
    }
    
    public void setUsersInheritedForHiddenField(String newUsersInheritedForHiddenField) {
        // nothing to do here ...
    }

    public void loadIsUsersInherited() throws RemoteException {
        // Set before the read, so if the read throws, later getter calls do not retry it and
        // return the previous value.
        mIsUsersInheritedLoaded = true;

        String[] contentsAry = Entity.currentEntity().getParent().getAttributes("scottawebtopcontents");        
        HashSet contentsSet = new HashSet(Arrays.asList(contentsAry));
        String containerId = Entity.currentEntity().getId().getIdentifierWithoutPrefix();
        // True when this entity's identifier without prefix is one of the parent's
        // scottawebtopcontents values.
        mIsUsersInherited = contentsSet.contains(containerId);
    }

    public void saveIsUsersInherited(ActionEvent event) throws RemoteException  {    
        Entity parentEntity = Entity.currentEntity().getParent();
        String[] contentsAry = parentEntity.getAttributes("scottawebtopcontents");

        // A set makes the add a no-op when the id is already present and the remove a no-op when
        // it is absent; the written order follows the HashSet, not the original array.
        HashSet contentsSet = new HashSet(Arrays.asList(contentsAry));
        
        String containerId = Entity.currentEntity().getId().getIdentifierWithoutPrefix();
        if (mIsUsersInherited) {
            contentsSet.add(containerId);
        }
        else {
            contentsSet.remove(containerId);
        }
        String[] newContentsAry = (String[]) contentsSet.toArray(new String[]{});

        parentEntity.setMultiAttribute("scottawebtopcontents", newContentsAry);
        // The parent is saved before the assigned users model is reloaded.
        parentEntity.save();
        
        reloadAssignedUsers();
    }

    public String reloadDirectAssignments() throws RemoteException, NamingException {
        if (log.isTraceEnabled()) {
            log.trace("ApplicationToUserAssignmentsBean Direct Assignments model is reloaded NOW");
        }
        Entity.currentEntity().getApplicationAssignmentDataProvider().loadDirectUserAssignments();
        return "success";
    }
    
    public String loadAddAssignmentWindow() {
        // The user tree selects the user variant of the shared add-assignment window.
        ConfigManagerBean.getBean().setAddAssignmentTreeType(NavigationTree.USER_TREE);
        MethodBinding addAssignmentActionBinding =
            Binding.createBinding( "#{ApplicationToUserAssignmentsBean.addAssignment}", new Class[] { } );
        ConfigManagerBean.getBean().setAddAssignmentActionBinding(addAssignmentActionBinding);
        return "loadaddassignmentwindow";
    }
    
    public String addAssignment() throws RemoteException, NamingException {        
        AddAssignmentBean bean = new AddAssignmentBean().getBean();        
        InterId[] selectedIds = new AddAssignmentBean().getBean().getSelectedEntityIds();
        
        // With a null selection nothing is changed and the same outcome is returned.
        if (selectedIds != null) {
            // outside application containers, LDAP users and groups are stored
            // as member attributes instead of link entities
            
            String[] orgMemberUsers = Entity.currentEntity().getAttributes("scottamemberusers");
            HashSet memberUsers = new HashSet(Arrays.asList(orgMemberUsers));
            // Sizes taken before the loop show whether it added a new name; each attribute is
            // written and saved only when its set grew, so choosing only names already present
            // writes nothing.
            int previousNumberOfUsers = memberUsers.size();
            
            String[] orgMemberGroups = Entity.currentEntity().getAttributes("scottamembergroups");
            HashSet memberGroups = new HashSet(Arrays.asList(orgMemberGroups));
            HashSet newLinks = new HashSet();
            int previousNumberOfGroups = memberGroups.size();
                                    
            for (InterId id: selectedIds) {
                // Outside application containers, LDAP users are stored by DN; every other id,
                // including all selections inside an application container, becomes a link.
                if (!isApplicationContainer() && (id.getType().equals(InterId.Type.ENTITY_USER)) && id.isLdapBackend()) {
                    String dn = id.getLdapPath();
                    String ldapPrefix = ConfigManagerBean.getBean().getLdapPrefix().toLowerCase();
                    
                    // The DN gets the configured LDAP prefix appended unless it already ends with
                    // it, compared case-insensitively; the prefix is appended in lower case.
                    // Example: "uid=a,ou=people" with prefix "dc=example,dc=com" becomes
                    // "uid=a,ou=people,dc=example,dc=com".
                    if (!dn.toLowerCase().endsWith(ldapPrefix)) {
                        StringBuilder newDn = new StringBuilder(dn);
                        newDn.append(",").append(ldapPrefix);
                        dn = newDn.toString();
                    }
                    
                    memberUsers.add(dn);
                }
                else if (!isApplicationContainer() && (id.getType().equals(InterId.Type.ENTITY_GROUP)) && id.isLdapBackend()) {
                    // Group DNs are stored exactly as getLdapPath returns them, without the prefix
                    // check done for users.
                    memberGroups.add(id.getLdapPath());
                }
                else {
                    newLinks.add(id);
                }
            }
            // The entity is saved once per changed attribute, so up to two saves happen here.
            if (!isApplicationContainer()) {
                if (memberUsers.size() != previousNumberOfUsers) {
                    Entity.currentEntity().setMultiAttribute("scottamemberusers", (String[]) memberUsers.toArray(new String[]{}));
                    Entity.currentEntity().save();
                }
                if (memberGroups.size() != previousNumberOfGroups) {
                    Entity.currentEntity().setMultiAttribute("scottamembergroups", (String[]) memberGroups.toArray(new String[]{}));
                    Entity.currentEntity().save();
                }                
            }            
            // All links are created in one call, and only when at least one id was not stored as a
            // member name.
            if (newLinks.size() > 0) {
                Entity.currentEntity().createLink((InterId[]) newLinks.toArray(new InterId[]{}));
            }
        }
        return "assignmentadded";
    }
    
    public void deleteAssignments(ActionEvent event) throws RemoteException {
        RowKey[] selectedRows = getDirectAssignmentsGroup().getRenderedSelectedRowKeys();
        if (selectedRows != null && selectedRows.length > 0) {
            Map actionIds = Context.getActionIds();
            
            HashSet linksToBeDeleted = new HashSet();
            HashSet usersToBeDeleted = new HashSet();
            HashSet groupsToBeDeleted = new HashSet();

            for (int i = 0; i < selectedRows.length; i++) {
                Map actionIdMap = (Map) actionIds.get(selectedRows[i].getRowId());
                InterId curId = new InterId((String) actionIdMap.get("0"));

                // Unlike addAssignment, deletion routes by type and LDAP flags alone, not by
                // container; ids marked LDAP-invalid are also removed from the member attributes
                // by their LDAP path.
                if (curId.getType().equals(InterId.Type.ENTITY_USER) && (curId.isLdapBackend() || curId.getIsLdapInvalid())) {
                    usersToBeDeleted.add(curId.getLdapPath());
                }
                else if (curId.getType().equals(InterId.Type.ENTITY_GROUP) && (curId.isLdapBackend() || curId.getIsLdapInvalid())) {
                    groupsToBeDeleted.add(curId.getLdapPath());
                }
                else {
                    linksToBeDeleted.add(curId);
                }
            }
            
            // Links are removed first, with an empty array when every selected row was an LDAP
            // member.
            Entity.currentEntity().deleteLink((InterId[])linksToBeDeleted.toArray(new InterId[]{}));

            if (!usersToBeDeleted.isEmpty()) {
                String[] memberUsersAry = Entity.currentEntity().getAttributes("scottamemberusers");
                HashSet memberUsers = new HashSet(Arrays.asList(memberUsersAry));
                // removeAll drops only exact string matches, so a stored DN is removed only when
                // it equals the id's LDAP path.
                memberUsers.removeAll(usersToBeDeleted);
                Entity.currentEntity().setMultiAttribute("scottamemberusers", (String[]) memberUsers.toArray(new String[]{}));
            }                    
        
            if (!groupsToBeDeleted.isEmpty()) {
                String[] memberGroupsAry = Entity.currentEntity().getAttributes("scottamembergroups");
                HashSet memberGroups = new HashSet(Arrays.asList(memberGroupsAry));
                memberGroups.removeAll(groupsToBeDeleted);
                Entity.currentEntity().setMultiAttribute("scottamembergroups", (String[]) memberGroups.toArray(new String[]{}));
            }
            
            // A single save covers both attribute changes; the link deletion above is not followed
            // by a save here.
            if (!usersToBeDeleted.isEmpty() || !groupsToBeDeleted.isEmpty()) {
                Entity.currentEntity().save();
            }
        }
        // Cleared whether or not any rows were selected.
        getSelect().clear();        
    }
  
    public TableDataProvider getDirectAssignments() throws RemoteException, NamingException { 
        return Entity.currentEntity().getApplicationAssignmentDataProvider().getDirectUserAssignments();
    }

    public TableRowGroup getDirectAssignmentsGroup() {
        return directAssignmentsGroup;
    }

    public void setDirectAssignmentsGroup(TableRowGroup tableRowGroup) {
        this.directAssignmentsGroup = tableRowGroup;
    }
    
    public TableSelect getSelect() {
        return directAssignmentsSelect;
    }

    public String reloadAssignedUsers() throws RemoteException  {
        if (log.isTraceEnabled()) {
            log.trace("ApplicationToUserAssignmentsBean Assigned Users model is reloaded NOW");
        }
        
        // Also called by saveIsUsersInherited after the parent is saved.
        Entity.currentEntity().getApplicationAssignmentDataProvider().loadAssignedUsers();
        
        return "success";
    }
    
    public String showAssignmentDetails() {
        if (log.isTraceEnabled()) {
            log.trace("ApplicationToUserAssignmentsBean showAssignmentDetails");
        }
        
        String assignedEntity = Context.getRequestParameter("assignedEntity");
        InterId assignedInterId = new InterId(assignedEntity);
        
        // The assigned user's id arrives as the assignedEntity request parameter.
        AssignmentChain assignmentChain = Entity.currentEntity().getApplicationAssignmentDataProvider().getUserAssignmentChain(assignedInterId);        
        ConfigManagerBean.getBean().setAssignmentChain(assignmentChain);
        // The chain and this help key are stored on ConfigManagerBean for the shared assignment
        // details page.
        ConfigManagerBean.getBean().setAssignmentDetailsPageHelpKey("application_appToUserAssignmentDetails_pageHelp");

        return "success";
    }

    public TableDataProvider getAssignedUsers() throws RemoteException { 
        return Entity.currentEntity().getApplicationAssignmentDataProvider().getAssignedUsers();
    }
    
    public TableRowGroup getAssignedUsersGroup() {
        return assignedUsersGroup;
    }
    
    public void setAssignedUsersGroup(TableRowGroup tableRowGroup) {
        this.assignedUsersGroup = tableRowGroup;
    }
    
    /** Direct LDAP users assignments methods **/
    
    public void loadLdapUsers(ActionEvent event) throws RemoteException, NamingException {
        // LDAP users are loaded only on this explicit action; until then getLdapEmptyMsg returns
        // the warning text instead of the empty-list message.
        Entity.currentEntity().getApplicationAssignmentDataProvider().loadLdapUsers();
    }
    
    public String getLdapEmptyMsg() {
        String res = null;
        // An empty LDAP table shows the empty-users message once the provider reports the users as
        // loaded, and the LDAP assignments warning before that.
        if (Entity.currentEntity().getApplicationAssignmentDataProvider().isLdapUsersLoaded()) {
            res = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_emptyUsers_msg");
        }
        else {
            res = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_ldapAssignmentsWarning_msg");
        }
        return res;
    }
        
    public TableDataProvider getLdapUsers() throws RemoteException, NamingException { 
        return Entity.currentEntity().getApplicationAssignmentDataProvider().getLdapUsers();
    }
    
    public TableRowGroup getLdapUsersGroup() {
        return ldapUsersGroup;
    }
    
    public void setLdapUsersGroup(TableRowGroup tableRowGroup) {
        this.ldapUsersGroup = tableRowGroup;
    }
}
