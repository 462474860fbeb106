/*
 * Backs the edit page of a virtual application, working on attributes of the current entity. The
 * icon is kept in the "scottaicon" attribute, and the icon path is derived from it. Mappings are
 * stored as "type=value" strings and parsed into a fresh Mapping list on every request. The direct
 * and assigned tables show the same list. Deleting sends the types of the selected rows to the
 * entity.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.FieldKey;
import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.object.Mapping;
import com.sun.web.ui.component.TableRowGroup;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class VirtualApplicationBean extends AbstractObjectBean {

	private TableRowGroup assignedMappingsGroup = null;

	private TableRowGroup directMappingsGroup = null;

	private TableSelect mappingsSelect = null;

	public VirtualApplicationBean() {	
		super.init();
		
		mappingsSelect = new TableSelect("#{mappings.tableRow}");
	}

	@Override
	protected void initLists() {
	}
	
    @Override
    public String saveEntity() throws RemoteException {
            return super.saveEntity();
    }	

	public String getIconName() {
		Entity entity = Entity.currentEntity();
		// Reading the icon also pushes it into the session's SelectIconBean, if one exists, so the
		// picker starts on the stored icon.
		String iconName = entity.getAttribute("scottaicon");

		SelectIconBean bean = (SelectIconBean) Context
				.getSessionAttribute("SelectIconBean");
		if (bean != null)
			bean.setSelectedIcon(iconName);

		return iconName;
	}

	public void setIconName(String iconName) {
		String oldName = Entity.currentEntity().getAttribute(
				"scottaicon");

		// Writes only on change; a null iconName throws NullPointerException here.
		if (!iconName.equals(oldName)) {
			Entity.currentEntity().setAttribute("scottaicon", iconName);
		}

	}
	
	public String getIconPath() {
		Entity entity = Entity.currentEntity();
		String iconName = entity.getAttribute("scottaicon");

		// For example, the name "a.png" gives "/images/webtopicons/a.png"; a missing attribute
		// gives a path ending in "null".
		return ("/images/webtopicons/" + iconName);
	}

	// The icon path is derived from the icon name
	public void setIconPath(String iconPath) {
	}
	
	public TableDataProvider getAssignedMappings() throws RemoteException {
		ObjectListDataProvider mappings = new ObjectListDataProvider(
				Mapping.class);
		
		ArrayList mpngs = new ArrayList();

		// Each mapping is stored as "type=value"
		for (String mapping : Entity
				.loadLocalAttribute(Entity.currentEntity().getId(),
						"mapping")) {
			// Splits at the first "=": "url=x=y" gives type "url" and value "x=y"; an entry
			// without "=" makes substring throw StringIndexOutOfBoundsException.
			int idx = mapping.indexOf("=");

			String type = mapping.substring(0, idx);
			String value = mapping.substring((idx + 1));
			mpngs.add(new Mapping(type, value));
		}
		
		// A new provider is returned on each call, so the table always reflects the stored
		// attribute at that moment.
		mappings.setList(mpngs);
		
		return mappings;
	}

	public TableRowGroup getAssignedMappingsGroup() {
		return assignedMappingsGroup;
	}

	public void setAssignedMappingsGroup(TableRowGroup group) {
		this.assignedMappingsGroup = group;
	}

	public TableRowGroup getDirectMappingsGroup() {
		return directMappingsGroup;
	}

	public void setDirectMappingsGroup(TableRowGroup group) {
		this.directMappingsGroup = group;
	}

	public TableSelect getSelect() {
		return mappingsSelect;
	}

	public TableDataProvider getDirectMappings() throws RemoteException {
		return getAssignedMappings();
	}

	public String loadAddMappingWindow() {
		return "loadaddmappingwindow";
	}
	
	public String reload() throws RemoteException {
		return "success";
	}

	public String deleteMappings() throws RemoteException {
		RowKey[] selectedRows = this.getDirectMappingsGroup()
				.getRenderedSelectedRowKeys();
		
		// The array has length zero when no rows are selected, so deleteMapping still gets a
		// non-null array.
		String[] types = new String[selectedRows == null ? 0 : selectedRows.length];			 

		if (selectedRows != null && selectedRows.length > 0) {			
			for (int i = 0; i < selectedRows.length ; i++) {			
				// Each lookup rebuilds the list from the stored attribute, so the row keys match
				// only while the stored order is the one the page rendered.
				types[i] = getDirectMappings().getValue(new FieldKey("type"), selectedRows[i]).toString();
			}

		}
		
		// Called even when no rows are selected, passing the empty types array.
		Entity.currentEntity().deleteMapping(Entity.currentEntity().getId().getLocalPath(), types);

		getSelect().clear();

		return "success";
	}
	
	public void setReadOnly(boolean readOnly){
		//nothing is done
	}
	
	public boolean getReadOnly(){		
		// The read-only state comes from the admin resources under the key "ens"; setReadOnly
		// ignores its value.
		return AdminResources.currentResources().isReadOnly("ens");
	}
}
