/*
 * Backs a JSF page that shows the current entity's drive mapping lists in a table and edits, adds,
 * deletes and reorders entries of the first list. The table is built lazily: group 0 is bound to
 * the first list and has a selection column, and each later group shows an inherited list under a
 * header link to the entity that owns it. selectDriveMap stores the chosen DriveMap and RowKey in
 * session scope, and the constructor of the next bean instance reads them back for the edit form.
 * Each change action works on the data provider of the table's first row group and then calls
 * reload.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.Server;
import com.sun.tta.confmgr.model.object.DriveMap;
import com.sun.tta.confmgr.model.object.DriveMapDataProvider;
import com.sun.tta.confmgr.model.object.UserDriveMap;
import com.sun.web.ui.component.Checkbox;
import com.sun.web.ui.component.Hyperlink;
import com.sun.web.ui.component.PanelGroup;
import com.sun.web.ui.component.StaticText;
import com.sun.web.ui.component.Table;
import com.sun.web.ui.component.TableColumn;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.model.Option;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIParameter;
import javax.faces.el.ValueBinding;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DriveMappingBean implements Serializable {

    private static Log log = LogFactory.getLog(DriveMappingBean.class);

    /**
     * Built on first use by getTable, or replaced through setTable when JSF binds the component.
     */
    private Table table = null;
    /**
     * Selection helper whose properties feed the checkbox and "selected" bindings of row group 0;
     * the expression uses the "drivemap" source variable set on every row group.
     */
    private TableSelect select = null;
    /**
     * Backs the add/edit form; either a fresh DriveMap with default values or the one handed over
     * through session scope by selectDriveMap.
     */
    private DriveMap mCurrentDriveMap;
    /**
     * Key of the row being edited, kept in session from selectDriveMap until editDriveMap clears
     * it; null when no row was selected.
     */
    private RowKey mCurrentRowKey;

    /** Creates a new instance of DriveMappingBean */
    public DriveMappingBean() {
        if (log.isTraceEnabled()) {
            log.trace("DriveMappingBean is created");
        }

        select = new TableSelect("#{drivemap.tableRow}");

        // Recover the DriveMap and RowKey from session scope, clearing the DriveMap
        mCurrentDriveMap = (DriveMap) Context.getSessionAttribute(DriveMap.class.getName());
        // The session copy of the DriveMap is removed once read, so it reaches only one new bean
        // instance; the RowKey is left in session until editDriveMap.
        if (mCurrentDriveMap == null) {
            // Set the default values for DriveMap creation
            mCurrentDriveMap = new DriveMap();
        }
        else {
            // Just clear it
            Context.setSessionAttribute(DriveMap.class.getName(), null);
        }

        mCurrentRowKey = (RowKey) Context.getSessionAttribute(RowKey.class.getName());
    }

    /**
     * True when either of the two server attributes converts to true.
     */
    public boolean isGlobalEnabled() throws RemoteException {
        return TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                "lorranix-config-cdm-unixenabled"))
                || TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                        "lorranix-config-cdm-windowsenabled"));
    }

    public String getGlobalClientDeviceTab() {
        return "generalClientDevice";
    }

    // Not called by JSF
    private void reload() throws RemoteException {
        if (log.isTraceEnabled()) {
            log.trace("DriveMappingBean model is reloaded NOW");
        }

        // Re-create the model
        Entity.currentEntity().reloadFirstDriveMapList();
        // Clear anyway the selection
        getSelect().clear();
    }

    private void createTable() throws RemoteException {
        List<DriveMapDataProvider<UserDriveMap>> list = Entity.currentEntity().getDriveMapList();
        Iterator<DriveMapDataProvider<UserDriveMap>> model = list.iterator();

        table = new Table();
        table.setId("table1");
        table.setTitle(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_driveMap_tableTitle"));
        // Multiple deselection button
        table.setDeselectMultipleButton(true);
        table.setDeselectMultipleButtonOnClick("setTimeout('disableActions()', 0)");
        // Multiple selection button
        table.setSelectMultipleButton(true);
        table.setSelectMultipleButtonOnClick("setTimeout('disableActions()', 0)");

        // The group counter is the id suffix of each group's components and the index into
        // getDriveMap used by that group's sourceData binding.
        int group = 0;
        // Create the group row of the direct drive mapping
        if (model.hasNext()) {
            // The first model is bound through its index, not iterated
            model.next();

            // With no lists at all, no row group is added and the action methods have no source
            // data to work on.
            TableRowGroup row = getTableRowGroup(group++,
                    Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_directMap_groupHeader"));
            table.getChildren().add(row);
        }

        // Create group rows of the inherited drive mappings
        while (model.hasNext()) {
            DriveMapDataProvider dm = model.next();

            // Header text stays empty because the "header" facet set below supplies the header.
            TableRowGroup row = getTableRowGroup(group, "");

            // Custom header with tooltip
            PanelGroup panelGroup = new PanelGroup();
            panelGroup.setId("panel" + group);
            panelGroup.setStyleClass("TblGrpLft");

            StaticText s = new StaticText();
            s.setId("text" + group);
            s.setText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_indirectMap_groupHeader"));
            s.setStyleClass("TblGrpTxt");
            panelGroup.getChildren().add(s);

            Hyperlink l = new Hyperlink();
            l.setId("link" + group);
            // The link shows the UI path of the entity the inherited list belongs to.
            l.setText(dm.getEntity().getId().getUiPath());
            l.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "objectDetails_alt"));
            // The message is escaped for a single-quoted JavaScript literal, backslashes first so
            // the backslash added before a quote is not doubled; for example "it's" becomes
            // "it\'s".
            l.setOnClick("if (! alertSaveContentForm('" + Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") + "')) return false;");
            l.setAction(Binding.<String>createBinding("#{ConfigManagerBean.showObject}", null));
            l.setTarget("_top");
            // Immediate, so the action runs in the Apply Request Values phase without validating
            // the rest of the form.
            l.setImmediate(true);

            // The entity id and the "TAB" value are sent as named request parameters when the link
            // is clicked.
            UIParameter parameterId = new UIParameter();
            parameterId.setName("ID");
            parameterId.setValue(dm.getEntity().getId().toString());
            l.getChildren().add(parameterId);

            // Set the "tab" parameter
            UIParameter parameterTab = new UIParameter();
            parameterTab.setName("TAB");
            parameterTab.setValue("user_clientDevice");
            l.getChildren().add(parameterTab);

            panelGroup.getChildren().add(l);

            row.getFacets().put("header", panelGroup);

            table.getChildren().add(row);
            group++;
        }
    }

    /**
     * Builds one row group bound to element "group" of getDriveMap, for example
     * "#{DriveMappingBean.driveMap[2]}" for group 2; only group 0 gets the selection checkbox,
     * select-all toggle and column headers.
     */
    private TableRowGroup getTableRowGroup(int group, String header) {
        TableRowGroup row = new TableRowGroup();
        row.setId("rowGroup" + group);
        row.setHeaderText(header);
        row.setSourceVar("drivemap");

        row.setValueBinding("sourceData", Binding.<DriveMapDataProvider<UserDriveMap>>createValueBinding(
            "#{DriveMappingBean.driveMap[" + group + "]}"));

        row.setGroupToggleButton(true);

        // Selection column
        if (group == 0) {
        	// Only the first list is selectable, which is why every action method reads the
        	// selection and source data of the table's first row group.
        	row.setValueBinding("selected",
        		Binding.<Integer>createValueBinding("#{DriveMappingBean.select.selectedState}"));
        	row.setSelectMultipleToggleButton(true);

        	TableColumn column = new TableColumn();
	        column.setId("col0");
	        column.setSelectId("select");

	        Checkbox checkbox = new Checkbox();
	        checkbox.setId("select");
	        // The script calls are deferred with setTimeout so they run after the click has
	        // changed the checkbox state.
	        checkbox.setOnClick("setTimeout('initAllRows(); disableActions()', 0)");

	        checkbox.setValueBinding("selected",
	        		Binding.<Boolean>createValueBinding("#{DriveMappingBean.select.selected}"));
	        checkbox.setValueBinding("selectedValue",
	        		Binding.<String>createValueBinding("#{DriveMappingBean.select.selectedValue}"));
	        column.getChildren().add(checkbox);
	        row.getChildren().add(column);
        }
        else {
        	// An empty column keeps later groups aligned under the selection column of group 0.
        	TableColumn column = new TableColumn();
	        column.setId("col0");
	        row.getChildren().add(column);
        }

        // Client Drive
        TableColumn column = new TableColumn();
        column.setId("col1");
        // Column headers are set on group 0 only; the groups below share them.
        if (group == 0) {
            column.setHeaderText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientDrive_colHeader"));
        }

        StaticText text = new StaticText();
        text.setId("driveText");
        // "drivemap.value" is the row object exposed through the row group's sourceVar.
        ValueBinding vb = Binding.<String>createValueBinding("#{drivemap.value.localizedClientDrive}");
        text.setValueBinding("text", vb);
        column.getChildren().add(text);
        row.getChildren().add(column);

        // Access Rights
        column = new TableColumn();
        column.setId("col2");
        if (group == 0) {
            column.setHeaderText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_accessRights_colHeader"));
        }

        text = new StaticText();
        text.setId("rightsText");
        vb = Binding.<String>createValueBinding("#{drivemap.value.localizedAccessRight}");
        text.setValueBinding("text", vb);
        column.getChildren().add(text);
        row.getChildren().add(column);

        return row;
    }

    /**
     * Appends the form's DriveMap to the end of the first list when the provider allows it;
     * changes are committed and saved even when it does not, then the model is reloaded.
     */
    public String addDriveMap() throws RemoteException {
        DriveMapDataProvider dm = (DriveMapDataProvider)
            getTable().getTableRowGroupChild().getSourceData();
        // It appends at the end of the list
        if (dm.canAppendRow()) {
            dm.appendRow(mCurrentDriveMap);
        }
        dm.commitChanges();
        dm.saveMap();

        reload();
        return "success";
    }

    public String selectDriveMap() throws RemoteException {
        RowKey[] selectedRowKeys = getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
        // Returns "error" unless exactly one row is selected.
        if ((selectedRowKeys == null) || ((selectedRowKeys != null) && (selectedRowKeys.length != 1))) {
            return "error";
        }
        mCurrentRowKey = selectedRowKeys[0];

        mCurrentDriveMap = (DriveMap) ((DriveMapDataProvider)getTable().getTableRowGroupChild().
            getSourceData()).getObject(mCurrentRowKey);

        // Move the current DriveMap and RowKey in session scope
        Context.setSessionAttribute(DriveMap.class.getName(), mCurrentDriveMap);
        Context.setSessionAttribute(RowKey.class.getName(), mCurrentRowKey);

        return "success";
    }

    /**
     * Replaces the row at the key stored by selectDriveMap with the form's DriveMap; it relies on
     * selectDriveMap having set mCurrentRowKey first.
     */
    public String editDriveMap() throws RemoteException {
        DriveMapDataProvider dm = (DriveMapDataProvider)
            getTable().getTableRowGroupChild().getSourceData();
        dm.setObject(mCurrentRowKey, mCurrentDriveMap);
        dm.commitChanges();
        dm.saveMap();

        // Clear the RowKey in session scope
        Context.setSessionAttribute(RowKey.class.getName(), null);

        reload();
        return "success";
    }

    public void deleteDriveMap() throws RemoteException {
        RowKey[] selectedRowKeys = getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
        // No selection returns without commit, save or reload.
        if ((selectedRowKeys == null) || ((selectedRowKeys != null) && (selectedRowKeys.length == 0))) {
            // Nothing to do
            return;
        }

        DriveMapDataProvider dm = (DriveMapDataProvider)
            getTable().getTableRowGroupChild().getSourceData();
        for (int i = 0; i < selectedRowKeys.length; i++) {
            RowKey key = selectedRowKeys[i];
            // Rows the provider refuses to remove are skipped without notice; the others are saved
            // in one commit.
            if (dm.canRemoveRow(key)) {
                dm.removeRow(key);
            }
        }
        dm.commitChanges();
        dm.saveMap();

        reload();
    }

    /**
     * Works only when exactly one row is selected, and calls moveObjectUp without commitChanges or
     * saveMap before reload.
     */
    public void moveDriveMapUp() throws RemoteException {
        RowKey[] selectedRowKeys = getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
        if ((selectedRowKeys == null) || ((selectedRowKeys != null) && (selectedRowKeys.length != 1))) {
            return;
        }
        RowKey key = selectedRowKeys[0];

        ((DriveMapDataProvider) getTable().getTableRowGroupChild().
            getSourceData()).moveObjectUp(key);

        reload();
    }

    /**
     * Same as moveDriveMapUp, calling moveObjectDown on the single selected row.
     */
    public void moveDriveMapDown() throws RemoteException {
        RowKey[] selectedRowKeys = getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
        if ((selectedRowKeys == null) || ((selectedRowKeys != null) && (selectedRowKeys.length != 1))) {
            return;
        }
        RowKey key = selectedRowKeys[0];

        ((DriveMapDataProvider) getTable().getTableRowGroupChild().
            getSourceData()).moveObjectDown(key);

        reload();
    }

    /// JSF-RELATED PROPERTIES

    public List<DriveMapDataProvider<UserDriveMap>> getDriveMap() throws RemoteException {
        // The list that createTable iterates and that each row group's sourceData binding indexes
        // by group number.
        return Entity.currentEntity().getDriveMapList();
    }

    /**
     * Builds the table on the first call; later calls return the cached instance.
     */
    public Table getTable() throws RemoteException {
        if (table == null) {
            createTable();
        }

        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public TableSelect getSelect() {
        return select;
    }

    // Current drive map properties

    public String getClientDrive() {
        return mCurrentDriveMap.getClientDrive();
    }

    public void setClientDrive(String clientDrive) {
        mCurrentDriveMap.setClientDrive(clientDrive);
    }

    /**
     * Seven fixed options followed by one per entry of DriveMap.LETTERS, hence the array size.
     */
    public Option[] getClientDrives() {
        Option[] options = new Option[DriveMap.LETTERS.length + 7];
        int i = 0;
        // The label key is built from the value with colons turned into underscores: "1:255:*"
        // looks up "user_clientDrive_1_255_*_value".
        options[i++] = new Option("1:255:*",
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientDrive_" +
                "1:255:*".replaceAll(":","_") + "_value"));
        options[i++] = new Option("1:1:*",
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientDrive_" +
                "1:1:*".replaceAll(":","_") + "_value"));
        options[i++] = new Option("1:2:*",
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientDrive_" +
                "1:2:*".replaceAll(":","_") + "_value"));
        options[i++] = new Option("1:4:*",
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientDrive_" +
                "1:4:*".replaceAll(":","_") + "_value"));
        options[i++] = new Option("1:8:*",
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientDrive_" +
                "1:8:*".replaceAll(":","_") + "_value"));
        options[i++] = new Option("1:16:*",
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientDrive_" +
                "1:16:*".replaceAll(":","_") + "_value"));
        options[i++] = new Option("1:32:*",
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientDrive_" +
                "1:32:*".replaceAll(":","_") + "_value"));

        for (int l = 0; l < DriveMap.LETTERS.length; l++) {
            // Each letter gets a value like "1:255:H" and the label "H:".
            options[i++] = new Option("1:255:" + DriveMap.LETTERS[l], DriveMap.LETTERS[l] + ":");
        }

        return options;
    }

    public String getAccessRight() {
        return mCurrentDriveMap.getAccessRight();
    }

    public void setAccessRight(String accessRight) {
        mCurrentDriveMap.setAccessRight(accessRight);
    }

    /**
     * Options are listed in the order 1, 3, 0, 2; each label comes from the key
     * "user_accessRights_<value>_value".
     */
    public Option[] getAccessRights() {
        return new Option[]{
            new Option("1", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_accessRights_1_value")),
            new Option("3", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_accessRights_3_value")),
            new Option("0", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_accessRights_0_value")),
            new Option("2", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_accessRights_2_value"))
        };
    }
}
