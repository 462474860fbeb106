/*
 * JSF backing bean for the table of client drive mappings on the application's client device tab.
 * getTable builds the table once from the current entity's list of drive map data providers. The
 * first provider becomes the selectable, editable group; each later provider becomes a read-only
 * group whose header links to the object it comes from. The add, edit, delete and move actions
 * work on the provider of the row group returned by getTableRowGroupChild, then reload the list
 * and clear the selection. The edited drive map and its row key pass from selectDriveMap to the
 * next bean instance through session attributes, and the client drive and access right accessors
 * bind the edit form to that drive map.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.Server;
import com.sun.tta.confmgr.model.object.ApplicationDriveMap;
import com.sun.tta.confmgr.model.object.DriveMap;
import com.sun.tta.confmgr.model.object.DriveMapDataProvider;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplicationDriveMappingBean implements Serializable {
	private static Log log = LogFactory.getLog(ApplicationDriveMappingBean.class);
	private Table table = null;
	/**
	 * Holds checkbox selection state for the rows, keyed through the expression for the current
	 * row; reload clears it.
	 */
	private TableSelect select = null;

	/**
	 * Drive map the edit form reads and writes, taken from the session if selectDriveMap stored
	 * one, otherwise a new empty ApplicationDriveMap.
	 */
	private DriveMap mCurrentDriveMap;
	/**
	 * Row key of the drive map being edited, restored from the session; editDriveMap writes
	 * mCurrentDriveMap back at this key, so it is null unless selectDriveMap ran earlier.
	 */
	private RowKey mCurrentRowKey;
	
	public ApplicationDriveMappingBean() {
		if (log.isTraceEnabled())
			log.trace("ApplicationDriveMappingBean is created");
		
		select = new TableSelect("#{drivemap.tableRow}");

		// The stored drive map is consumed once: it is removed from the session here, so a later
		// bean instance starts with a fresh map. The row key is not removed here; editDriveMap
		// clears it.
		mCurrentDriveMap =
		  (ApplicationDriveMap)Context.getSessionAttribute(ApplicationDriveMap.class.getName());
	        if (mCurrentDriveMap == null) {
		    mCurrentDriveMap = new ApplicationDriveMap();
		} else {
		    Context.setSessionAttribute(ApplicationDriveMap.class.getName(), null);
		}
		
		mCurrentRowKey =
		    (RowKey)Context.getSessionAttribute(RowKey.class.getName());
	}
	
	/**
	 * True when either the Unix or the Windows client drive mapping attribute on the array server
	 * converts to true.
	 */
	public boolean isGlobalEnabled() throws RemoteException {
	    return (TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-cdm-unixenabled")) ||  TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-cdm-windowsenabled")));
	}
	
	public String getGlobalClientDeviceTab() {
	    return "generalClientDevice";
	}
	
	/**
	 * Rereads the first drive map list and drops the selection so old row keys do not stay
	 * selected; the already built table is kept and reads the list through its value bindings.
	 */
	private void reload() throws RemoteException {
		Entity.currentEntity().reloadFirstAppDriveMapList();
		getSelect().clear();
	}

	/**
	 * With three providers this creates rowGroup0, rowGroup1 and rowGroup2, bound to driveMap[0],
	 * driveMap[1] and driveMap[2]. An empty list leaves a table with no row groups.
	 */
	private void createTable() throws RemoteException {
		Iterator iter = Entity.currentEntity().getAppDriveMapList().iterator();
		
		table = new Table();
		table.setId("table1");
		table.setTitle(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_driveMap_tableTitle"));
		table.setDeselectMultipleButton(true);
		table.setDeselectMultipleButtonOnClick("setTimeout('disableActions()', 0)");
		table.setSelectMultipleButton(true);
		table.setSelectMultipleButtonOnClick("setTimeout('disableActions()', 0)");

		int index = 0;
		if (iter.hasNext()) {
			DriveMapDataProvider provider = (DriveMapDataProvider)iter.next();
			TableRowGroup trg = getTableRowGroup(index++, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_directMap_groupHeader"));
			table.getChildren().add(trg);

			// Each provider after the first gets a group with an empty header text and a header
			// facet made of a label and a link.
			while (iter.hasNext()) {
				provider = (DriveMapDataProvider)iter.next();
		    		trg = getTableRowGroup(index, "");

				PanelGroup pg = new PanelGroup();
				pg.setId("panel" + index);
				pg.setStyleClass("TblGrpLft");

				StaticText st = new StaticText();
				st.setId("text" + index);
				st.setText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_indirectMap_groupHeader"));
				st.setStyleClass("TblGrpTxt");
				pg.getChildren().add(st);

				// Link to the object the indirect drive maps come from
				Hyperlink link = new Hyperlink();
				link.setId("link" + index);
				link.setText(provider.getEntity().getId().getUiPath());
				link.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "objectDetails_alt"));
				// Backslashes are escaped before quotes so the message fits inside a single-quoted
				// JavaScript string; escaping quotes first would double the backslashes just
				// added. For example, it's becomes it\'s.
				link.setOnClick("if (! alertSaveContentForm('" + Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") + "')) return false;");
				// The link is immediate and passes the source object's ID and the tab name as
				// parameters to showObject.
				link.setAction(Binding.createBinding("#{ConfigManagerBean.showObject}", null));
				link.setTarget("_top");
				link.setImmediate(true);
				UIParameter param = new UIParameter();
				param.setName("ID");
				param.setValue(provider.getEntity().getId().toString());
				link.getChildren().add(param);
				param = new UIParameter();
				param.setName("TAB");
				param.setValue("application_clientDevice");
				link.getChildren().add(param);
				pg.getChildren().add(link);
			
				trg.getFacets().put("header", pg);
				table.getChildren().add(trg);
				index++;
			}
		}
	}

	/**
	 * Builds one row group bound to driveMap[index]. Only index 0 gets the selection checkbox
	 * column and column header texts; other groups get an empty col0, so every group has the same
	 * three columns.
	 */
	private TableRowGroup getTableRowGroup(int index, String groupHeader) {
		TableRowGroup trg = new TableRowGroup();
		trg.setId("rowGroup"+index);
		trg.setHeaderText(groupHeader);
		trg.setSourceVar("drivemap");
		// The index selects the provider at the same position in the list returned by getDriveMap.
		trg.setValueBinding("sourceData", Binding.createValueBinding("#{ApplicationDriveMappingBean.driveMap["+index+"]}"));
		trg.setGroupToggleButton(true);

		if (index==0) {
			// Binds the row group's selected state to TableSelect, so only rows of the first group
			// can be selected.
			trg.setValueBinding("selected", Binding.createValueBinding("#{ApplicationDriveMappingBean.select.selectedState}"));
			trg.setSelectMultipleToggleButton(true);

			TableColumn tc = new TableColumn();
			tc.setId("col0");
			tc.setSelectId("select");

			Checkbox cb = new Checkbox();
			cb.setId("select");
			cb.setOnClick("setTimeout('initAllRows(); disableActions()', 0)");
			cb.setValueBinding("selected", Binding.createValueBinding("#{ApplicationDriveMappingBean.select.selected}"));
			cb.setValueBinding("selectedValue", Binding.createValueBinding("#{ApplicationDriveMappingBean.select.selectedValue}"));
			tc.getChildren().add(cb);
			trg.getChildren().add(tc);
		} else {
			TableColumn tc = new TableColumn();
			tc.setId("col0");
			trg.getChildren().add(tc);
		}

		TableColumn tc = new TableColumn();
		tc.setId("col1");
		if (index==0)
			tc.setHeaderText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_clientDrive_colHeader"));
		StaticText st = new StaticText();
		st.setId("driveText");
		// drivemap is the source variable set above, so drivemap.value is the drive map object of
		// the row being rendered.
		st.setValueBinding("text", Binding.createValueBinding("#{drivemap.value.localizedClientDrive}"));
		tc.getChildren().add(st);
		trg.getChildren().add(tc);

		tc = new TableColumn();
		tc.setId("col2");
		if (index==0)
			tc.setHeaderText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_accessRights_colHeader"));
		st = new StaticText();
		st.setId("rightsText");
		st.setValueBinding("text", Binding.createValueBinding("#{drivemap.value.localizedAccessRight}"));
		tc.getChildren().add(st);
		trg.getChildren().add(tc);
		
		return trg;
	}
	
	/**
	 * Appends the form's drive map to the selected row group's provider when the provider allows
	 * it. Changes are committed and saved either way before the list is reloaded.
	 */
	public String addDriveMap() throws RemoteException {
		DriveMapDataProvider dprovider = (DriveMapDataProvider)getTable().getTableRowGroupChild().getSourceData();
		
		if (dprovider.canAppendRow()) {
		    dprovider.appendRow(mCurrentDriveMap);
		}
		dprovider.commitChanges();
		dprovider.saveMap();
		reload();
		
		return "success";
    	}
	
	/**
	 * Needs exactly one selected row, otherwise returns error. The map and key go into the session
	 * so the bean instance created for the next request can read them in its constructor.
	 */
	public String selectDriveMap() throws RemoteException {
	    RowKey[] keys = getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
	    if ((keys == null) || (keys.length != 1)) {
		return "error";
	    }
	    
	    mCurrentRowKey = keys[0];
	    DriveMapDataProvider provider = (DriveMapDataProvider)getTable().getTableRowGroupChild().getSourceData();
	    mCurrentDriveMap = (DriveMap)provider.getObject(mCurrentRowKey);

	    Context.setSessionAttribute(ApplicationDriveMap.class.getName(),
					mCurrentDriveMap);
	    Context.setSessionAttribute(RowKey.class.getName(),
				      mCurrentRowKey);
	    return "success";
	}

	/**
	 * Replaces the row at the key from selectDriveMap with the edited map, saves, then removes the
	 * row key from the session.
	 */
	public String editDriveMap() throws RemoteException {
	    DriveMapDataProvider dprovider = (DriveMapDataProvider)getTable().getTableRowGroupChild().getSourceData();

	    dprovider.setObject(mCurrentRowKey, mCurrentDriveMap);
	    dprovider.commitChanges();
	    dprovider.saveMap();
	    Context.setSessionAttribute(RowKey.class.getName(), null);

	    reload();
	    return "success";
	}

	/**
	 * With no selection it returns without saving. Otherwise it removes each selected row the
	 * provider allows, then commits and saves once for all removals.
	 */
	public void deleteDriveMap() throws RemoteException {
		RowKey[] keys = getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
		if ((keys==null) || (keys.length==0))
			return;

		DriveMapDataProvider dprovider = (DriveMapDataProvider)getTable().getTableRowGroupChild().getSourceData();
		for (int i=0; i<keys.length; ++i) {
			RowKey key = keys[i];
			if (dprovider.canRemoveRow(key)) {
				dprovider.removeRow(key);
			}
		}
		dprovider.commitChanges();
		dprovider.saveMap();
		reload();
	}
	
	/**
	 * With more than one or no selected row nothing happens.
	 */
	public void moveDriveMapUp() throws RemoteException {
		RowKey[] keys = getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
		//Support only single row UP moving.
		if ((keys!=null) && (keys.length==1)) {
			RowKey key = keys[0];
			DriveMapDataProvider dprovider = (DriveMapDataProvider)getTable().getTableRowGroupChild().getSourceData();
			dprovider.moveObjectUp(key);
			reload();
		}
	}

	/**
	 * Same single-row rule as moveDriveMapUp, moving the row one step down.
	 */
	public void moveDriveMapDown() throws RemoteException {
		RowKey[] keys = getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
		//Support only single row DOWN moving.
		if ((keys!=null) && (keys.length==1)) {
			RowKey key = keys[0];
			DriveMapDataProvider dprovider = (DriveMapDataProvider)getTable().getTableRowGroupChild().getSourceData();
			dprovider.moveObjectDown(key);
			reload();
		}
	}

	/**
	 * The value bindings built in getTableRowGroupChild index into this list by position.
	 */
	public List<DriveMapDataProvider<ApplicationDriveMap>> getDriveMap() throws RemoteException {
		return Entity.currentEntity().getAppDriveMapList();
	}
	
	/**
	 * Built lazily on the first call and reused afterwards until setTable replaces it.
	 */
	public Table getTable() throws RemoteException {
		if (table==null)
			createTable();
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}
	
	public TableSelect getSelect() {
		return select;
	}
   /** Get the client drive of the current drive map **/
   public String getClientDrive() {
	   return mCurrentDriveMap.getClientDrive();
   }
   /** Set the client drive of the current drive map **/
   public void setClientDrive(String clientDrive) {
       mCurrentDriveMap.setClientDrive(clientDrive);
   }
   /**
    * <p>Return a set of client drive names from resource bundle.</p>
    */
   public Option[] getClientDrives() {

	// Seven fixed entries come first, followed by one entry per element of DriveMap.LETTERS. The
	// array size, 7 plus the letter count, must match the assignments below.
	int nbrFixedDrives = 7;
	Option[] clientDriveNames = new Option[nbrFixedDrives+DriveMap.LETTERS.length];
	int nextDriveSlot = 0;
	String driveType = "1:255:*";
	// The label key is built from the value with colons turned into underscores; for example
	// 1:255:* gives application_clientDrive_1_255_*_value.
	clientDriveNames[nextDriveSlot++] = new Option(driveType, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_clientDrive_"+driveType.replaceAll(":", "_")+"_value"));
	driveType = "1:1:*";
	clientDriveNames[nextDriveSlot++] = new Option(driveType, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_clientDrive_"+driveType.replaceAll(":", "_")+"_value"));
	driveType = "1:2:*";
	clientDriveNames[nextDriveSlot++] = new Option(driveType, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_clientDrive_"+driveType.replaceAll(":", "_")+"_value"));
	driveType = "1:4:*";
	clientDriveNames[nextDriveSlot++] = new Option(driveType, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_clientDrive_"+driveType.replaceAll(":", "_")+"_value"));
	driveType = "1:16:*";
	clientDriveNames[nextDriveSlot++] = new Option(driveType, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_clientDrive_"+driveType.replaceAll(":", "_")+"_value"));
	driveType = "1:8:*";
	clientDriveNames[nextDriveSlot++] = new Option(driveType, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_clientDrive_"+driveType.replaceAll(":", "_")+"_value"));
	driveType = "1:32:*";
        clientDriveNames[nextDriveSlot++] = new Option(driveType, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_clientDrive_"+driveType.replaceAll(":", "_")+"_value"));
	// One option per mapped drive letter
	for (int i=0; i < DriveMap.LETTERS.length; i++) {
	    // For a letter X this gives value 1:255:X with label X:. Its label is not taken from the
	    // resource bundle.
	    clientDriveNames[nextDriveSlot++] = new Option("1:255:"+DriveMap.LETTERS[i], DriveMap.LETTERS[i]+":");
	}
	return clientDriveNames;
   }
   /** Get the access right of the current drive map **/
   public String getAccessRight() {
       return mCurrentDriveMap.getAccessRight();
   }
   /** Set the access right of the current drive map **/
   public void setAccessRight(String accessRight) {
       mCurrentDriveMap.setAccessRight(accessRight);
   }
   /**
    * <p>Return a set of client drive access rights from resource bundle.</p>
    */
   public Option[] getAccessRights() {
        // Values are the strings 1, 3, 0 and 2, listed in that order, each labelled from the
        // bundle key that contains the value.
        return new Option[] {
		new Option("1", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_accessRights_1_value")),
		new Option("3", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_accessRights_3_value")),
		new Option("0", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_accessRights_0_value")),
		new Option("2", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "application_accessRights_2_value"))
	};
   }

}
