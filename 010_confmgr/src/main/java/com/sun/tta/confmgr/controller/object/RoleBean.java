/*
 * Backs the Roles tab: it shows the current entity's direct assignments, opens the add-assignment
 * window, and adds or deletes members of the current entity. loadAddAssignmentWindow must run
 * before addAssignment, since it sets the user tree type and binds the window's add button to
 * addAssignment. Row selection lives in directAssignmentsGroup, which the page sets, and in
 * directAssignmentsSelect, which is created once in the constructor.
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
import com.sun.web.ui.component.TableRowGroup;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Backing bean for Roles tab. 
 */
public class RoleBean extends AbstractObjectBean implements Serializable {

    private static Log log = LogFactory.getLog(RoleBean.class);
    
    /**
     * Construct the select object for the direct assignments table here.
     */
    public RoleBean() {
        super.init();
        if (log.isTraceEnabled()) {
            log.trace("RoleBean is created");
        }
        // The select object is built here rather than in initLists, which this class leaves empty.
        directAssignmentsSelect = new TableSelect("#{assignments.tableRow}");
    }
    
    /**
     * Override the one in AbstractObjectBean. Nothing to initialize in this tab.
     */
    @Override
    protected void initLists() {
    }
    
    
    public String reloadDirectAssignments() throws RemoteException {
        if (log.isTraceEnabled()) {
            log.trace("RoleBean Direct Assignments model is reloaded NOW");
        }
        // Reloads the direct assignments in the current entity's role assignment provider, so
        // later calls to getDirectAssignments see the new data.
        Entity.currentEntity()
        .getRoleAssignmentDataProvider().loadDirectAssignments();
        return "success";
    }
    
    public String loadAddAssignmentWindow() {
        // Set tree type to searching
        ConfigManagerBean.getBean().setAddAssignmentTreeType(NavigationTree.USER_TREE);
          
        // Set the method binding model for the add button.
        MethodBinding actBinding = Binding.createBinding(
          "#{RoleBean.addAssignment}", new Class[0]);
        // The add button now calls addAssignment on this bean with no arguments, as the empty
        // Class array states.
        ConfigManagerBean.getBean().setAddAssignmentActionBinding(actBinding);
        
        return "loadaddassignmentwindow";
    }
    
    public String addAssignment() throws RemoteException, NamingException {
        AddAssignmentBean addAssignBean = new com.sun.tta.confmgr.controller.object.AddAssignmentBean();
        // Reads the selected entity ids from the bean that getBean returns, then adds them all as
        // members of the current entity in one call.
        InterId[] roleIds = addAssignBean.getBean().getSelectedEntityIds();
        
        Entity.currentEntity().createMember(roleIds);
        
        return "assignmentadded";
    }
    
    
    public void deleteAssignments(ActionEvent event) 
        throws RemoteException {
        // Only selected rows that are rendered count; with none selected nothing is deleted, but
        // the selection is still cleared.
        RowKey[] rowKeys = this.getDirectAssignmentsGroup().getRenderedSelectedRowKeys();
        if (rowKeys != null && rowKeys.length > 0) {
           
            Map actionIdMap = Context.getActionIds();
            InterId rids[] = new InterId[rowKeys.length];
            for (int i = 0; i < rowKeys.length; i++) {
                 // Each row id maps to an action map whose "0" entry is the entity id string; for
                 // example, three selected rows fill rids with three ids for one deleteMember
                 // call.
                 Map actionMap = (Map) actionIdMap.get(rowKeys[i].getRowId());
                    //get the InterId of the entity that is associated with this row
                rids[i] = new InterId((String)actionMap.get("0"));
            }
            Entity.currentEntity().deleteMember(rids);
        }
        getSelect().clear();
    }
    
    
    /**
     * Get the direct assignments data provider.
     */
    public TableDataProvider getDirectAssignments() throws RemoteException {
        return Entity.currentEntity().getRoleAssignmentDataProvider()
        .getDirectAssignments();
    }

    private TableRowGroup directAssignmentsGroup;
    
    /**
     * Null until the page calls setDirectAssignmentsGroup, and deleteAssignments reads it without
     * a null check.
     */
    public TableRowGroup getDirectAssignmentsGroup() {
        return directAssignmentsGroup;
    }
    
    public void setDirectAssignmentsGroup(TableRowGroup trg) {
        directAssignmentsGroup = trg;
    }
    
    /**
     * Get the select object for the direct assignments table.
     */
    public TableSelect getSelect() {
        return directAssignmentsSelect;
    }

    private TableSelect directAssignmentsSelect;


}
