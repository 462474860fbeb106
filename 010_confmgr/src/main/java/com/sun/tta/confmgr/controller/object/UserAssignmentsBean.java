/*
 * Backs the pages that show a user's application assignments. Every method acts on the entity
 * returned by Entity.currentEntity() at call time, and reads data through that entity's user
 * assignment data provider: the reload methods tell the provider to load, and the getters return
 * its table providers. The page binds table row groups through the setters; deleteAssignments
 * reads the selected rows from one of them. Adding an assignment takes two requests:
 * loadAddAssignmentWindow stores a binding to addAssignment in ConfigManagerBean, and the add
 * window later fires that binding, which reads the ids chosen there.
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

public class UserAssignmentsBean implements Serializable {
	// The logger
	private static Log log = LogFactory.getLog(UserAssignmentsBean.class);

	private TableRowGroup directAssignmentsGroup = null;

	private TableSelect directAssignmentsSelect = null;

	private TableRowGroup locallyAssignedApplicationsGroup = null;

	private TableRowGroup ldapAssignedApplicationsGroup = null;

	public UserAssignmentsBean() {
		if (log.isTraceEnabled()) {
			log.trace("UserAssignmentsBean is created");
		}
		// The selection helper is built once per bean and cleared after each delete.
		directAssignmentsSelect = new TableSelect("#{assignments.tableRow}");
	}
	
	public boolean isLocalAssignmentsDisplayed() {
        Entity entity = Entity.currentEntity();
        // Active Directory containers and domain components hide the local assignments section;
        // every other entity type shows it.
        if (entity.getId().getType().equals(InterId.Type.ENTITY_ACTIVE_DIRECTORY_CONTAINER) ||
            entity.getId().getType().equals(InterId.Type.ENTITY_DOMAIN_COMPONENT)) {
            return false;
        } else {
            return true;
        }
	}
	
	public boolean isEditableAssignmentsDisplayed() {
        Entity entity = Entity.currentEntity();
        // The backend is checked first, so an LDAP entity is never editable whatever its type;
        // non-LDAP entities then follow the same type rule as isLocalAssignmentsDisplayed.
        if (entity.getId().getBackend().equals(InterId.Backend.LDAP)) {
        	return false;
        } else if (entity.getId().getType().equals(InterId.Type.ENTITY_ACTIVE_DIRECTORY_CONTAINER) ||
                entity.getId().getType().equals(InterId.Type.ENTITY_DOMAIN_COMPONENT)) {
                return false;
        } else {
                return true;
        }
	}
	
	public boolean isLdapAssignmentsDisplayed() throws NamingException {
        Entity entity = Entity.currentEntity();
        return entity.getId().isLdapBackend();
	}

	public String reloadDirectAssignments() throws RemoteException {
		if (log.isTraceEnabled()) {
			log.trace("UserAssignmentsBean direct assignments model is reloaded NOW");
		}

		Entity ent = Entity.currentEntity();

		ent.getUserAssignmentDataProvider().loadDirectAssignments();

		return "success";
	}
	
	public String loadAddAssignmentWindow() {
		// The add window is set to show the application tree, and its action is bound to
		// addAssignment; the returned outcome then opens the window.
		ConfigManagerBean.getBean().setAddAssignmentTreeType(NavigationTree.APP_TREE);
		// Bind method to addAssignment method
		MethodBinding mb = Binding.createBinding(
				"#{UserAssignmentsBean.addAssignment}", new Class[] {});
		ConfigManagerBean.getBean().setAddAssignmentActionBinding(mb);
		return "loadaddassignmentwindow";
	}

	public String addAssignment() throws RemoteException, NamingException {
		// The selected ids come from the add window's bean, so this only has input after that
		// window has recorded a selection.
		InterId[] ids = new AddAssignmentBean().getBean()
				.getSelectedEntityIds();

		Entity ent = Entity.currentEntity();
		ent.createLink(ids);
		
		return "assignmentadded";
	}

	public void deleteAssignments(ActionEvent event) throws RemoteException {
		// Relies on the page having bound the row group through setDirectAssignmentsGroup; if it
		// was never set, this throws NullPointerException.
		RowKey[] selectedRows = this.getDirectAssignmentsGroup()
				.getRenderedSelectedRowKeys();

		if (selectedRows != null && selectedRows.length > 0) {
			@SuppressWarnings("unchecked")
			Map actionIds = Context.getActionIds();
			InterId[] interIds = new InterId[selectedRows.length];

			for (int i = 0; i < selectedRows.length; i++) {
				// Each selected row id looks up that row's map of action ids, where key "0" holds
				// the linked entity's id string; for example, two selected rows give two ids,
				// removed in one deleteLink call.
				Map rowData = (Map) actionIds.get(selectedRows[i].getRowId());

				interIds[i] = new InterId((String) rowData.get("0"));

			}

			Entity ent = Entity.currentEntity();
			ent.deleteLink(interIds);
		}

		// The selection is cleared even when nothing was selected.
		getSelect().clear();
	}
	
	public TableDataProvider getDirectAssignments() throws RemoteException {		
		return Entity.currentEntity().getUserAssignmentDataProvider()
				.getDirectAssignments();
	}
	
	public TableRowGroup getDirectAssignmentsGroup() {
		return directAssignmentsGroup;
	}

	public void setDirectAssignmentsGroup(TableRowGroup group) {
		this.directAssignmentsGroup = group;
	}
	
	public TableSelect getSelect() {
		return directAssignmentsSelect;
	}
	
	@SuppressWarnings("unchecked")
	public String showAssignmentDetails() {
		// The request parameter "assignedEntity" carries the id string of the clicked row.
		String rowId = Context.getRequestParameter("assignedEntity");
		InterId id = new InterId(rowId);

		AssignmentChain assignment = Entity.currentEntity().getUserAssignmentDataProvider().getAssignmentChain(id);

		// The chain and a help key are stored in ConfigManagerBean for the details page to show.
		ConfigManagerBean.getBean().setAssignmentChain(assignment);

		ConfigManagerBean.getBean().setAssignmentDetailsPageHelpKey(
				"user_assignmentDetails_pageHelp");

		return "success";
	}
	
	public String reloadAssignedApplications() throws RemoteException {
		if (log.isTraceEnabled()) {
			log.trace("UserAssignmentsBean Assigned Applications model is reloaded NOW");
		}

		Entity ent = Entity.currentEntity();
		ent.getUserAssignmentDataProvider().loadAssignedApplications();

		return "success";
	}
	
	public TableDataProvider getAssignedApplications() throws RemoteException {
		return Entity.currentEntity().getUserAssignmentDataProvider()
				.getAssignedApplications();
	}
	
	public TableRowGroup getLocallyAssignedApplicationsGroup() {
		return locallyAssignedApplicationsGroup;
	}

	public void setLocallyAssignedApplicationsGroup(TableRowGroup group) {
		this.locallyAssignedApplicationsGroup = group;
	}
	
	public String getLdapEmptyMsg() {
		// Once LDAP applications have been loaded, an empty table shows the empty-list message;
		// before that it shows the LDAP warning, both from the cm resource bundle.
		if (Entity.currentEntity().getUserAssignmentDataProvider().isLdapApplicationsLoaded()) {
			return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_emptyWebtop_msg");
		} else {
			return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_ldapAssignmentsWarning_msg");
		}		
	}
	
	public void loadLdapApplications(ActionEvent ae) throws RemoteException, NamingException {
		// After this load, getLdapEmptyMsg switches from the warning to the empty-list message.
		Entity.currentEntity().getUserAssignmentDataProvider().loadLdapApplications();
	}
	
	public TableDataProvider getLdapApplications() throws RemoteException, NamingException {
		return Entity.currentEntity().getUserAssignmentDataProvider().getLdapApplications();
	}
	
	public TableRowGroup getLdapAssignedApplicationsGroup() {
		return ldapAssignedApplicationsGroup;
	}

	public void setLdapAssignedApplicationsGroup(TableRowGroup group) {
		this.ldapAssignedApplicationsGroup = group;
	}
}
