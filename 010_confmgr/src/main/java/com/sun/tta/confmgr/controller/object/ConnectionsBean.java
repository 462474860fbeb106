/*
 * Backs the page that lists the current entity's connection entries as a table and lets the user
 * add, edit, delete and reorder them. getTable builds the component tree once, on first call: one
 * row group for the entity's own connections, then one read-only group for each entity they are
 * inherited from, each bound by index to getConnections. Each action works on the provider of the
 * table's row-group child, saves it, then calls reload. Across requests, selectConnection hands
 * the chosen definition and row key to the next bean instance through session attributes; the
 * constructor consumes the definition and editConnection clears the key.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.Server;
import com.sun.tta.confmgr.model.object.ConnectionDataProvider;
import com.sun.tta.confmgr.model.object.ConnectionDefinition;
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
import javax.faces.el.MethodBinding;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Backing bean for display of the user connections table.
 */
public class ConnectionsBean implements Serializable
{
    private static Log log = LogFactory.getLog(ConnectionsBean.class);

    /**
     * Stays null until getTable first runs createTable; after that the same tree is reused unless
     * setTable replaces it.
     */
    private Table table = null;
    private TableSelect select = null;
    /**
     * The connection being added or edited; the form accessors below read and write it, and the
     * constructor replaces this initial value.
     */
    private ConnectionDefinition mCurrentConnectionDef = new ConnectionDefinition();
    /**
     * Row key of the connection picked by selectConnection; editConnection overwrites this row of
     * the entity's own list.
     */
    private RowKey mCurrentRowKey;

    public ConnectionsBean (){
        if (log.isTraceEnabled()){
            log.trace("ConnectionsBean is created");
        }
        // The expression names the row variable "connections", the same name getTableRowGroup
        // passes to setSourceVar.
        select = new TableSelect("#{connections.tableRow}");
        // Picks up the definition stored by selectConnection, then clears the attribute so only
        // one bean instance receives it; with nothing stored the form starts from an empty
        // definition.
        mCurrentConnectionDef = (ConnectionDefinition)Context.getSessionAttribute(ConnectionDefinition.class.getName());
        if ( mCurrentConnectionDef == null ) {
            mCurrentConnectionDef = new ConnectionDefinition();
        } else {
            Context.setSessionAttribute(ConnectionDefinition.class.getName(), null);
        }
        // The row key is read but left in the session here; editConnection is the step that clears
        // it.
        mCurrentRowKey = (com.sun.data.provider.RowKey)Context.getSessionAttribute(RowKey.class.getName());                
    }

    public boolean isGlobalEnabled() throws RemoteException {
        // The server attribute's value is converted with TypeConvertor.getBooleanValue.
        return TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-components-ipconnectionfilter"));
    }

    public String getGlobalSecurityTab() {
        return "generalSecurity";
    }

    private void reload() throws RemoteException{
        if (log.isTraceEnabled()){
            log.trace("ConnectionsBean model is reloaded NOW");
        }
        // Clearing the selection after the reload keeps row keys of the old list from staying
        // selected.
        Entity.currentEntity().reloadFirstConnectionList();
        getSelect().clear();
    }

    /**
     * Build the table: one row group for the entity's own connections,
     * then one for each entity the connections are inherited from.
     */
    private void createTable() throws RemoteException{
        // Element 0 holds the entity's own connections; each later element holds connections
        // inherited from another entity.
        List<ConnectionDataProvider> list = Entity.currentEntity().getConnectionList();
        int i=0;
        Iterator<ConnectionDataProvider> itr = list.iterator();
        table = new Table();
        table.setId("table1");
        table.setTitle(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                              "user_connections_tableTitle"));
        table.setDeselectMultipleButton(true);
        table.setDeselectMultipleButtonOnClick("setTimeout('disableActions()', 0)");
        table.setSelectMultipleButton(true);
        table.setSelectMultipleButtonOnClick("setTimeout('disableActions()', 0)");
        // With an empty list no row group is added, so the table has only its title and select
        // buttons.
        if (itr.hasNext()){
            // The first provider is skipped rather than used, because its group reaches it through
            // the index binding connections[0].
            itr.next();
            TableRowGroup groupRow = getTableRowGroup(i++, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                                                  "user_directConnections_groupHeader"));
            table.getChildren().add(groupRow);
            while(itr.hasNext()){
                ConnectionDataProvider prov = itr.next();
                // i counts from 1 here and matches prov's position in the list. Example: three
                // providers give rowGroup0 with the direct-connections header, then rowGroup1 and
                // rowGroup2 bound to connections[1] and connections[2], each headed by a link to
                // its entity.
                groupRow = getTableRowGroup(i, "");
                PanelGroup panel = new PanelGroup();
                panel.setId("panel" + i);
                panel.setStyleClass("TblGrpLft");
                StaticText text = new StaticText();
                text.setId("text" + i);
                text.setText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                    "user_indirectConnections_groupHeader"));
                text.setStyleClass("TblGrpTxt");
                panel.getChildren().add(text);
                Hyperlink link = new Hyperlink();
                link.setId("link" + i);
                link.setText(prov.getEntity().getId().getUiPath());
                link.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                       "objectDetails_alt"));
                // Backslashes are escaped before single quotes so the message stays valid inside a
                // single-quoted script string; if alertSaveContentForm returns false, the click is
                // cancelled.
                link.setOnClick("if (! alertSaveContentForm('" +
                                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                       "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") +
                                "')) return false;");
                // The link runs ConfigManagerBean.showObject, with the ID and TAB parameters below
                // as its children.
                MethodBinding mb = Binding.createBinding("#{ConfigManagerBean.showObject}", null);
                link.setAction(mb);
                link.setTarget("_top");
                link.setImmediate(true);
            
                // Add the dn as a parameter
                //
                UIParameter idParam = new UIParameter();
                idParam.setName("ID");
                idParam.setValue(prov.getEntity().getId().toString());
                link.getChildren().add(idParam);

                // The TAB parameter asks for the user_security tab of the linked entity.
                UIParameter tabParam = new UIParameter();
                tabParam.setName("TAB");
                tabParam.setValue("user_security");
                link.getChildren().add(tabParam);
                
                panel.getChildren().add(link);
                // The header facet carries the panel, so the empty header text passed to
                // getTableRowGroup is not what shows.
                groupRow.getFacets().put("header", panel);
                table.getChildren().add(groupRow);
                i++;
            }
        }
    }
    
    /**
     * Create a row group bound to the i-th connection list; only the
     * first group is selectable and carries column headers.
     */
    private TableRowGroup getTableRowGroup(int i, String header){
        TableRowGroup groupRow = new TableRowGroup();
        groupRow.setId("rowGroup"+i);
        groupRow.setHeaderText(header);
        groupRow.setSourceVar("connections");
        // Binds the group to element i of getConnections, so group i always shows the i-th
        // provider.
        groupRow.setValueBinding("sourceData", Binding.createValueBinding("#{ConnectionsBean.connections["+i+"]}"));
        groupRow.setGroupToggleButton(true);

        // Only group 0 is selectable and tied to the shared select object; other groups get an
        // empty col0 so their columns line up.
        if ( i == 0 ) {
            groupRow.setValueBinding("selected", Binding.createValueBinding("#{ConnectionsBean.select.selectedState}"));
            groupRow.setSelectMultipleToggleButton(true);
            TableColumn column = new TableColumn();
            column.setId("col0");
            column.setSelectId("select");
            Checkbox checkbox = new Checkbox();  
            checkbox.setId("select");
            checkbox.setOnClick("setTimeout('initAllRows(); disableActions()', 0)");
            checkbox.setValueBinding("selected", Binding.createValueBinding("#{ConnectionsBean.select.selected}"));
            checkbox.setValueBinding("selectedValue", Binding.createValueBinding("#{ConnectionsBean.select.selectedValue}"));
            column.getChildren().add(checkbox);
            groupRow.getChildren().add(column);
        } else {
            TableColumn column = new TableColumn();
            column.setId("col0");
            groupRow.getChildren().add(column);
        }         

        TableColumn column = new TableColumn();
        column.setId("col1");
        // Column headers appear only on group 0; later groups sit under the same columns.
        if ( i == 0 ) {
            column.setHeaderText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                        "user_clientAddress_colHeader"));
        }
        StaticText text = new StaticText();
        text.setId("clientText");
        // connections.value is the current row's object, exposed by the row variable set above.
        text.setValueBinding("text", Binding.createValueBinding("#{connections.value.clientAddress}"));
        column.getChildren().add(text);
        groupRow.getChildren().add(column);
        column = new TableColumn();
        column.setId("col2");
        if ( i == 0 ) {
            column.setHeaderText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                        "user_serverAddress_colHeader"));
        }
        text = new StaticText();
        text.setId("serverText");
        text.setValueBinding("text", Binding.createValueBinding("#{connections.value.serverAddress}"));
        column.getChildren().add(text);
        groupRow.getChildren().add(column);
        column = new TableColumn();
        column.setId("col3");
        if ( i == 0 ) {
            column.setHeaderText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                        "user_connType_colHeader"));
        }
        text = new StaticText();
        text.setId("typeText");
        text.setValueBinding("text", Binding.createValueBinding("#{connections.value.localizedType}"));
        column.getChildren().add(text);
        groupRow.getChildren().add(column);
        return groupRow;
    }
    
    
    // Data management

    public String addConnection() throws java.rmi.RemoteException {
        // The current definition is appended only if the provider allows it, but changes are
        // committed and saved either way.
        ConnectionDataProvider provider = (ConnectionDataProvider)this.getTable().getTableRowGroupChild().getSourceData();
        if ( provider.canAppendRow() ) {
            provider.appendRow(mCurrentConnectionDef);
        }
        provider.commitChanges();
        provider.saveConnections();
        reload();
        return "success";
    }

    public String selectConnection() throws java.rmi.RemoteException {
        // Fails with "error" unless exactly one row is selected; a null array counts as no
        // selection.
        RowKey[] selectedKeys = this.getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
        if ( selectedKeys == null ) {
            return "error"; 
        }
        if ( selectedKeys.length != 1) {
            return "error"; 
        }
        mCurrentRowKey = selectedKeys[0];
        ConnectionDataProvider provider = (ConnectionDataProvider)this.getTable().getTableRowGroupChild().getSourceData();
        mCurrentConnectionDef = (ConnectionDefinition)provider.getObject(mCurrentRowKey);
        // Both values go to the session so that the bean instance built for the next request gets
        // them in its constructor.
        Context.setSessionAttribute(ConnectionDefinition.class.getName(), mCurrentConnectionDef);
        Context.setSessionAttribute(RowKey.class.getName(), mCurrentRowKey);
        return "success";
    }

    public String editConnection() throws java.rmi.RemoteException {
        // Reads element 0 of the entity's list, the own connections, instead of going through the
        // table, and writes at the row key restored from the session.
        ConnectionDataProvider provider = Entity.currentEntity().getConnectionList().get(0); // the entity's own connections
        provider.setObject(mCurrentRowKey, mCurrentConnectionDef);
        provider.commitChanges();
        provider.saveConnections();
        Context.setSessionAttribute(RowKey.class.getName(), null);
        reload();
        return "success";
    }

    public void deleteConnections() throws java.rmi.RemoteException {
        RowKey[] rows = this.getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
        // No selection makes this a no-op; rows the provider refuses to remove are skipped
        // silently.
        if (rows == null || rows.length == 0) return; 
        ConnectionDataProvider provider = (ConnectionDataProvider)this.getTable().getTableRowGroupChild().getSourceData();
        for (int i=0; i<rows.length; i++){
            RowKey row = rows[i];
            if (provider.canRemoveRow(row)) {
                provider.removeRow(row); 
            }
        }
        provider.commitChanges();
        provider.saveConnections();
        reload();
    }

    /**
     * Exactly one selected row is required; otherwise the method returns without change.
     */
    public void moveConnectionUp() throws java.rmi.RemoteException {
        RowKey[] selectedKeys = this.getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
        if ( selectedKeys == null ) {
            return; 
        }
        if ( selectedKeys.length != 1) {
            return; 
        }
        RowKey rowKey = selectedKeys[0];
        ConnectionDataProvider provider = (ConnectionDataProvider)this.getTable().getTableRowGroupChild().getSourceData();
        // Unlike add, edit and delete, this calls neither commitChanges nor saveConnections before
        // reload.
        provider.moveObjectUp(rowKey);
        reload();
    }

    public void moveConnectionDown() throws java.rmi.RemoteException {
        RowKey[] selectedKeys = this.getTable().getTableRowGroupChild().getRenderedSelectedRowKeys();
        if ( selectedKeys == null ) {
            return; 
        }
        if ( selectedKeys.length != 1) {
            return; 
        }
        RowKey rowKey = selectedKeys[0];
        ConnectionDataProvider provider = (ConnectionDataProvider)this.getTable().getTableRowGroupChild().getSourceData();
        provider.moveObjectDown(rowKey);
        reload();
    }

    // table
    
    public List<ConnectionDataProvider> getConnections() throws java.rmi.RemoteException {
        // Index i of this list feeds row group i through #{ConnectionsBean.connections[i]}.
        return Entity.currentEntity().getConnectionList();
    }

    // other accessors
    
    public Table getTable() throws java.rmi.RemoteException{
        if (this.table == null){
            this.createTable();
        }
	return this.table;
    }

    public void setTable(Table table){
	this.table = table;
    }

    public TableSelect getSelect(){
        return select;
    }

    // current connection definition accessors
    public String getClientAddress(){ return mCurrentConnectionDef.getClientAddress(); } 
    /**
     * The setters fill the definition that addConnection appends and editConnection writes back.
     */
    public void setClientAddress(String r){  mCurrentConnectionDef.setClientAddress(r); } 
    public String getServerAddress(){ return mCurrentConnectionDef.getServerAddress(); } 
    public void setServerAddress(String r){ mCurrentConnectionDef.setServerAddress(r); }
    public String getConnectionType(){ return mCurrentConnectionDef.getType(); } 
    public void setConnectionType(String r){  mCurrentConnectionDef.setType(r); }
    /**
     * STD and SSL are the values stored by setConnectionType; only the labels are localized.
     */
    public Option[] getConnectionTypes(){
        return new Option[] { 
            new Option("STD", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                     "user_connType_STD_value")), 
            new Option("SSL", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                     "user_connType_SSL_value"))
        };
    }
}
