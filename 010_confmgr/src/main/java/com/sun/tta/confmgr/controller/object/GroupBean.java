package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.NavigationTree;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.object.AssignmentChain;
import com.sun.web.ui.component.TableRowGroup;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupBean extends AbstractObjectBean implements Serializable {
    
    /** Direct Assignment Table's RowSelect handler */
    private TableSelect directAssignmentsSelect;
    private TableRowGroup directAssignmentsGroup;
    
     /** [Assigned Applications] TableRowGroup */
    private TableRowGroup assignedMembersGroup;
    
    private static Log log = LogFactory.getLog(GroupBean.class);

    /** Constructor */
    public GroupBean() {
        super.init();
        if (log.isTraceEnabled()) {
            log.trace("GroupBean is created");
        }
        directAssignmentsSelect = new TableSelect("#{assignments.tableRow}");
    }
    
    /** Init lists */
    @Override
    protected void initLists() {
        // no lists to initialize here yet
    }
    
    ////////////////////////////////////////////////////////////////////
    // Handlers for Direct Assignments table
    ////////////////////////////////////////////////////////////////////
    
    /**
     * Reloads the data provider
     * @return "success"
     */
    public String reloadDirectAssignments() throws RemoteException {
        if (log.isTraceEnabled()) {
            log.trace("GroupBean Direct Assignments model is reloaded NOW");
        }
        Entity.currentEntity().getGroupAssignmentDataProvider().loadDirectAssignments();
        
        return "success";
    }
    
    /**
     * Prepares the Add Assignment window
     * @return "loadaddassignmentwindow"
     */
    public String loadAddAssignmentWindow() {        
        // The application tree is used for application objects and the application-server tree for
        // application servers; otherwise the tree type stays as it was.
        if (Entity.currentEntity().getId().isInApplicationTree()) {
            ConfigManagerBean.getBean().setAddAssignmentTreeType(NavigationTree.APP_TREE);
        }
        else if (Entity.currentEntity().getId().isInApplicationServerTree()) {
          ConfigManagerBean.getBean().setAddAssignmentTreeType(NavigationTree.APPSERVER_TREE);
        }
        MethodBinding mb = Binding.createBinding("#{GroupBean.addAssignment}", new Class[] {});
        ConfigManagerBean.getBean().setAddAssignmentActionBinding(mb);
        
        return "loadaddassignmentwindow";
    }
    
    /**
     * Called from Add Assignment Window event. Add a member to group's assignment list.
     * @return String
     * @throws RemoteException
     * @throws NamingException
     */    
    public String addAssignment() throws RemoteException, NamingException {               
        AddAssignmentBean fawb = new AddAssignmentBean().getBean();
        InterId[] members = fawb.getSelectedEntityIds();
        
        // get all forbidden to be assigned member ids for this group
        HashSet forbiddenMemberSet = 
            Entity.currentEntity().getGroupAssignmentDataProvider().getForbiddenMembers();
        // remove all duplicates
        HashSet currentMemberSet = new HashSet(Arrays.asList(members));
        
        // check if there are forbidden ids among the members selected to assign
        HashSet forbiddenSelectedSet = new HashSet();
        // Iterate over the smaller of the two sets, so the cost depends on the smaller side; both
        // branches remove forbidden ids from currentMemberSet and gather them in
        // forbiddenSelectedSet.
        if (currentMemberSet.size() > forbiddenMemberSet.size()) {
            Iterator itForbiddenMembers = forbiddenMemberSet.iterator();
            while (itForbiddenMembers.hasNext()) {
                InterId nextForbiddenMemberId = (InterId)itForbiddenMembers.next();
                if (currentMemberSet.remove(nextForbiddenMemberId)) {
                    // this id was selected; though it is not allowed to be assigned
                    forbiddenSelectedSet.add(nextForbiddenMemberId);
                }
            }
        } else {
            Iterator itCurrentMembers = currentMemberSet.iterator();
            while (itCurrentMembers.hasNext()) {
                InterId nextCurrentMemberId = (InterId)itCurrentMembers.next();
                if (forbiddenMemberSet.contains(nextCurrentMemberId)) {
                    // Removes through the iterator, since removing straight from the set while
                    // iterating it would throw ConcurrentModificationException.
                    itCurrentMembers.remove();
                    // this id was selected; though it is not allowed to be assigned
                    forbiddenSelectedSet.add(nextCurrentMemberId);
                }
            }
        }
        
        // warn user if any forbidden entities were selected
        if (forbiddenSelectedSet.size() > 0 ) {
            // issue a warning dialog
            StringBuilder forbiddenMembersList = new StringBuilder();
            Iterator itForbiddenSelected = forbiddenSelectedSet.iterator();
            while (itForbiddenSelected.hasNext()) {
                InterId forbiddenMemberId = (InterId)itForbiddenSelected.next();
                // Paths are joined with <BR> so that each forbidden member shows on its own line
                // in the alert detail.
                forbiddenMembersList.append(forbiddenMemberId.getUiPath(false)).append("<BR>");
            }
            String details = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                "assignment_groupCycleError_detail", forbiddenMembersList.toString());
            ConfigManagerBean.getBean().setLazyAlertBinding(
                "warning",
                "assignment_groupCycleError_label",
                details);
        }
        
        // make assignments
        Entity.currentEntity().createMember((InterId[])currentMemberSet.toArray(new InterId[0]));
               
        return "assignmentadded";
    }          
    
    /**
     * Handler for Delete Assignment function
     */
    public void deleteAssignments(ActionEvent ah) throws RemoteException {
        RowKey[] keys = getDirectAssignmentsGroup().getRenderedSelectedRowKeys();
        if (keys != null && keys.length > 0) {
            Map imap = Context.getActionIds();
            InterId[] deleteAssignmentIds = new InterId[keys.length];
            for (int i = 0; i < keys.length; i++) {
                // Each row key maps to an id map from the action ids, where key "0" holds the id
                // string of the assignment to delete.
                Map idMap = (Map)imap.get(keys[i].getRowId());
                InterId deleteAssignmentId = new InterId((String)idMap.get("0"));
                deleteAssignmentIds[i] = deleteAssignmentId;
            }
            Entity.currentEntity().deleteMember(deleteAssignmentIds);
        }
        // The selection is cleared even when nothing was deleted.
        getSelect().clear();
    }

    /**
     * Get the data provider of the table with direct selections
     */
    public TableDataProvider getDirectAssignments() throws RemoteException {
      return Entity.currentEntity().getGroupAssignmentDataProvider().getDirectAssignments();
    }
    
    public TableRowGroup getDirectAssignmentsGroup() {
        return directAssignmentsGroup;
    }
    
    public void setDirectAssignmentsGroup(TableRowGroup trg) {
        directAssignmentsGroup = trg;
    }
    
    public TableSelect getSelect() {
        return directAssignmentsSelect;
    }
    
     ////////////////////////////////////////////////////////////////////
    // Handlers for Assigned Member table
    ////////////////////////////////////////////////////////////////////
    /**
     * Reloads the data provider
     * @return "success"
     */
    public String reloadAssignedApplications() throws RemoteException {
        if (log.isTraceEnabled()) {
            log.trace("GroupBean Assigned Members model is reloaded NOW");
        }
        Entity.currentEntity().getGroupAssignmentDataProvider().loadAssignedMembers();
        
        return "success";
    }        
        
    /**
     * Loads Assignment Details dialog
     * @return String
     */
    public String showAssignmentDetails() {
        AssignmentChain ac;
        String asAppId = Context.getRequestParameter("assignedEntity");
        InterId asAppInterId = new InterId(asAppId);

        ac = Entity.currentEntity().getGroupAssignmentDataProvider().getAssignmentChain(asAppInterId);
        ConfigManagerBean.getBean().setAssignmentChain(ac);
        ConfigManagerBean.getBean().setAssignmentDetailsPageHelpKey(
            "group_assignmentDetails_pageHelp");

        return "success";
    }        
        
    /**
     * Get the data provider of the table with assigned members
     */
    public TableDataProvider getAssignedMembers() throws RemoteException {
        return Entity.currentEntity().getGroupAssignmentDataProvider().getAssignedMembers();
    }
    
    public TableRowGroup getAssignedMembersGroup() {
        return assignedMembersGroup;
    }
    
    public void setAssignedMembersGroup(TableRowGroup trg) {
        assignedMembersGroup = trg;
    }
    public void setReadOnly(boolean ro)
    {
    }
    
    public boolean getReadOnly()
    {
      return AdminResources.currentResources().isReadOnly("ens");
    }

}
