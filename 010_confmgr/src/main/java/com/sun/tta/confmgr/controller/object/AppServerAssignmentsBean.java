/*
 * Backs the application server assignments page, which has a table of direct assignments with
 * selection and delete and a table of applications assigned to the server. Both tables read from
 * the current entity's app server assignment data provider, and the reload actions refresh the
 * provider before the page is shown again. Adding an assignment takes two steps:
 * loadAddAssignmentWindow sets the tree type and submit action for the add assignment window, then
 * that window's submit calls addAssignment, which reads the ids selected in the session's
 * AddAssignmentBean.
 */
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
import java.util.Map;

import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppServerAssignmentsBean implements Serializable 
{
	
	private static Log log = LogFactory.getLog(AppServerAssignmentsBean.class);
		
	/**
	 * Row groups are bound by the page through their setters; the TableSelect tracks checkbox
	 * selection in the direct assignments table.
	 */
	private TableRowGroup directAssignmentsGroup = null;
	private TableSelect directAssignmentsSelect = null;
	private TableRowGroup assignedApplicationsGroup = null;
	
	public AppServerAssignmentsBean()
	{
		if (log.isTraceEnabled())
	        log.trace("AppServerAssignmentsBean is created");
		//Instantiate the TableSelect to enable option selection in the Direct Assignment Table
		directAssignmentsSelect = new TableSelect("#{assignments.tableRow}");
	}
	
	public String reloadDirectAssignments() throws RemoteException 
	{
	
		if (log.isTraceEnabled())
	        log.trace("AppServerAssignmentsBean Direct Assignments model is reloaded NOW");
			// Fills the provider's direct assignment data, which getDirectAssignments then returns
			// to the table.
			Entity.currentEntity().getAppServerAssignmentDataProvider().loadDirectAssignments();
			return "success";// reload current page
	}

	/**
	 * Sets the application tree type and the action the add assignment window calls on submit;
	 * getBean() in AddAssignmentBean uses this type to decide whether to rebuild its tree.
	 */
	public String loadAddAssignmentWindow()
	{
		//set the add assignment tree type
		ConfigManagerBean.getBean().setAddAssignmentTreeType(NavigationTree.APP_TREE);
		
		// The binding takes no parameters. AddAssignmentBean uses it as its button action, and its
		// getPageTitle picks the non-group title because this expression is not the group one.
		MethodBinding actionBinding = Binding.createBinding("#{AppServerAssignmentsBean.addAssignment}",	new Class[] {});
		ConfigManagerBean.getBean().setAddAssignmentActionBinding(actionBinding);
		
		return "loadaddassignmentwindow";
	}
	
	/**
	 * Assigns the entities selected in the add assignment window.
	 */
	public String addAssignment() throws RemoteException, NamingException
	{
		// getBean on a fresh instance returns the session AddAssignmentBean if its tree type
		// matches the APP_TREE set in loadAddAssignmentWindow; otherwise it stores the fresh one.
		// The ids come from the search table in search mode and the browse table otherwise, and
		// are null when no row keys are returned.
		InterId[] appIds = (new AddAssignmentBean()).getBean().getSelectedEntityIds();
		Entity.currentEntity().createHostAssignment(appIds);
		return "assignmentadded";
	}
	
	
	
	/**
	 * Delete selected direct assignments
	 */
	public void deleteAssignments(ActionEvent event) throws RemoteException
	{
		// Only rendered selected rows count, so rows hidden by paging or filtering are not
		// deleted.
		RowKey[] selectedRowKeys = this.getDirectAssignmentsGroup().getRenderedSelectedRowKeys();
		if ((null != selectedRowKeys) && (selectedRowKeys.length > 0))
		{
			Map map = Context.getActionIds();
			InterId[] ids = new InterId[selectedRowKeys.length];
			for (int i = 0; i < selectedRowKeys.length; i++)
			{
				// Each row id maps to a map whose "0" entry holds the entity id string; for
				// example, two selected rows give two InterIds in row key order.
				Map map1 = (Map) map.get(selectedRowKeys[i].getRowId());
				String entityId = (String) map1.get("0");
				ids[i] = new InterId(entityId);
			}
			Entity.currentEntity().deleteHostAssignment(ids);
		}
		// The selection is cleared even when nothing was deleted, so stale checkboxes do not carry
		// over.
		this.getSelect().clear();
	}
	
	public TableDataProvider getDirectAssignments() throws RemoteException
	{
		return Entity.currentEntity().getAppServerAssignmentDataProvider().getDirectAssignments();
	}

	public TableRowGroup getDirectAssignmentsGroup() 
	{
		return directAssignmentsGroup;
	}

	public void setDirectAssignmentsGroup(TableRowGroup directAssignmentsTableRowGroup) 
	{
		this.directAssignmentsGroup = directAssignmentsTableRowGroup;
	}

	public TableSelect getSelect()
	{
		return directAssignmentsSelect;
	}
	
	/**
	 * Assigned Applications
	 */
	public String reloadAssignedApplications() throws RemoteException 
	{
		if (log.isTraceEnabled()) {
	        log.trace("AppServerAssignmentsBean Assigned Applications model is reloaded NOW");
		}
		Entity.currentEntity().getAppServerAssignmentDataProvider().loadAssignedApplications();
		return "success";// reload current page
	}
	
	public String showAssignmentDetails() {
	
		// The request parameter holds the id of the assigned entity whose chain is shown; the
		// chain and help key are stored in ConfigManagerBean for the details page.
		String assignedEntity = Context.getRequestParameter("assignedEntity");
		InterId assignedEntityId = new InterId(assignedEntity);
		AssignmentChain chain = Entity.currentEntity().getAppServerAssignmentDataProvider().getAssignmentChain(assignedEntityId);
		ConfigManagerBean.getBean().setAssignmentChain(chain);			
		ConfigManagerBean.getBean().setAssignmentDetailsPageHelpKey("applicationserver_assignmentDetails_pageHelp");
		return "success";
	}
	
	public TableDataProvider getAssignedApplications() throws RemoteException
	{
		return Entity.currentEntity().getAppServerAssignmentDataProvider().getAssignedApplications();
	}
	
	public TableRowGroup getAssignedApplicationsGroup() 
	{
		return assignedApplicationsGroup;
	}

	public void setAssignedApplicationsGroup(TableRowGroup assignedApplicationsTableRowGroup) 
	{
		this.assignedApplicationsGroup = assignedApplicationsTableRowGroup;
	}
	
	/**
	 * The value is ignored; read-only state always comes from getReadOnly, which asks the current
	 * admin resources about "ens".
	 */
	public void setReadOnly(boolean readOnly)
	{}
	
	public boolean getReadOnly()
	{
		return AdminResources.currentResources().isReadOnly("ens");
	}
	

}
