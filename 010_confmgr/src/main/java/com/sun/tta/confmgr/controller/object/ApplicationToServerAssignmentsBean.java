/*
 * Backs the pages that show and change which servers the current application entity is assigned
 * to. Every read and write goes through Entity.currentEntity() and its application assignment data
 * provider, so the bean itself holds only the table components bound by the page and the row
 * selection. The reload methods fill the provider's models, and the getters then return them.
 * Adding goes through the shared add-assignment window, whose action binding calls addAssignment
 * back on this bean. Deleting reads the selected rows of the direct assignments table and clears
 * the selection afterwards.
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
import java.util.Map;

import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplicationToServerAssignmentsBean implements Serializable {
    
    private static Log log = LogFactory.getLog(ApplicationToServerAssignmentsBean.class);
    
    /**
     * Bound by the page through setDirectAssignmentsGroup; deleteAssignments reads its selected
     * rows, so it stays null until the page has bound it.
     */
    private TableRowGroup directAssignmentsGroup = null;
    private TableSelect directAssignmentsSelect = null;

    private TableRowGroup assignedServersGroup = null;
    
    public ApplicationToServerAssignmentsBean() {
        if (log.isTraceEnabled()) {
            log.trace("ApplicationToServerAssignmentsBean is created");
        }
        // Selection state is tracked per row through the #{assignments.tableRow} expression;
        // deleteAssignments clears it after each delete action.
        this.directAssignmentsSelect = new TableSelect("#{assignments.tableRow}");
    }
        
    public String reloadDirectAssignments() throws RemoteException  {
        if (log.isTraceEnabled()) {
            log.trace("ApplicationToServerAssignmentsBean Direct Assignments model is reloaded NOW");
        }
        // Only fills the provider's model; getDirectAssignments then returns what was loaded here.
        Entity.currentEntity().getApplicationAssignmentDataProvider().loadDirectServerAssignments();
        return "success";
    }
    
    /**
     * Prepares the shared add-assignment window: the application-server tree and an action binding
     * that calls back into addAssignment on this bean.
     */
    public String loadAddAssignmentWindow() {
        ConfigManagerBean.getBean().setAddAssignmentTreeType(NavigationTree.APPSERVER_TREE);
        MethodBinding addAssignmentActionBinding =
            Binding.createBinding( "#{ApplicationToServerAssignmentsBean.addAssignment}", new Class[] { } );
        ConfigManagerBean.getBean().setAddAssignmentActionBinding(addAssignmentActionBinding);
        return "loadaddassignmentwindow";
    }
    
    public String addAssignment() throws RemoteException, NamingException {
        // The ids come from the choice the user made in the add-assignment window that
        // loadAddAssignmentWindow prepared.
        InterId[] newLinks = new AddAssignmentBean().getBean().getSelectedEntityIds();
        Entity.currentEntity().createHostAssignment(newLinks);
        return "assignmentadded";
    }
    
    public void deleteAssignments(ActionEvent event) throws RemoteException {
        RowKey[] selectedRows = getDirectAssignmentsGroup().getRenderedSelectedRowKeys();
        // With no selected rows nothing is deleted, but the selection is still cleared below.
        if (selectedRows != null && selectedRows.length > 0) {
            Map actionIds = Context.getActionIds();
            InterId idsToBeDeleted[] = new InterId[selectedRows.length];
            for (int i = 0; i < selectedRows.length; i++) {
                // Each row id maps to a map of action ids; its entry under "0" is the string form
                // of the assignment's id, which is turned back into an InterId.
                Map actionIdMap = (Map) actionIds.get(selectedRows[i].getRowId());
                idsToBeDeleted[i] = new InterId((String) actionIdMap.get("0"));
            }
            // All selected assignments are deleted in one call.
            Entity.currentEntity().deleteHostAssignment(idsToBeDeleted);
        }
        // Runs whether or not anything was deleted, so the checkbox state never outlives a delete
        // action.
        getSelect().clear();        
    }
  
    public TableDataProvider getDirectAssignments() throws RemoteException { 
        return Entity.currentEntity().getApplicationAssignmentDataProvider().getDirectServerAssignments();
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

    public String reloadAssignedServers() throws RemoteException  {
        if (log.isTraceEnabled()) {
            log.trace("ApplicationToServerAssignmentsBean Assigned Servers model is reloaded NOW");
        }
        
        // Fills the assigned servers model that getAssignedServers returns.
        Entity.currentEntity().getApplicationAssignmentDataProvider().loadAssignedServers();
        
        return "success";
    }
    
    public String showAssignmentDetails() {
        // The page passes the id of the assigned server as the assignedEntity request parameter.
        String assignedEntity = Context.getRequestParameter("assignedEntity");
        InterId assignedInterId = new InterId(assignedEntity);
        
        AssignmentChain assignmentChain = Entity.currentEntity().getApplicationAssignmentDataProvider().getServerAssignmentChain(assignedInterId);        
        // The chain and the help key are stored on ConfigManagerBean, where the shared assignment
        // details page reads them.
        ConfigManagerBean.getBean().setAssignmentChain(assignmentChain);
        ConfigManagerBean.getBean().setAssignmentDetailsPageHelpKey("application_appToServerAssignmentDetails_pageHelp");
        
        return "success";
    }

    public TableDataProvider getAssignedServers() throws RemoteException { 
        return Entity.currentEntity().getApplicationAssignmentDataProvider().getAssignedServers();
    }
    
    public TableRowGroup getAssignedServersGroup() {
        return assignedServersGroup;
    }
    
    public void setAssignedServersGroup(TableRowGroup tableRowGroup) {
        this.assignedServersGroup = tableRowGroup;
    }
}
