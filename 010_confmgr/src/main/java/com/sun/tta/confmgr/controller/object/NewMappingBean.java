package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.NavigationTree;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.web.ui.component.Button;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.component.Tree;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Map;

import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This bean provides support to the New Mapping dialog.
 * <p>
 * It behaves as the Controller for the dialog, although it does not
 * maintain the Model directly.
 */
public class NewMappingBean {
    private final static int MAX_SIZE = 10;

    private static Log log = LogFactory.getLog(NewMappingBean.class);

    private String m_mapType;

    private String m_application;

    /**
     * This refers to an object in the session. It might be this object, or to another previous
     * object if the dialog was re-launched.
     */
    private NewMappingBean mSessionBean = null;

    /**
     * The NavigationTree model and display tree (View in our MVC).
     */
    private NavigationTree mNavigationTree;

    /**
     * Indicates that BrowseHierarchy.jsp should be reloaded from the server.
     */
    private boolean mbReloadNavigation = false;

    /**
     * Indicates that BrowseChildren.jsp should be reloaded from the server.
     */
    private boolean mbReloadContent = true;

    /**
     * Adds the mapping for the single row selected in the result table to the current entity. The
     * outcome is "success" in every case, so the same page comes back whether the call worked,
     * failed, or the selection was not exactly one row.
     */
    public String create() throws RemoteException, NamingException {
        RowKey[] selectedRowKeys = getGroup().getRenderedSelectedRowKeys();
        // No selection, or more than one row, does nothing and shows no alert. Only one mapping is
        // added per call.
        if (selectedRowKeys == null || selectedRowKeys.length == 0 || selectedRowKeys.length > 1) {
            return "success";
        }

        // Get the id of the selected object
        Map actionIdMap = Context.getActionIds();
        // Action ids are kept per row id, and key "0" holds the object id as a string. A row id
        // that has no entry leaves actionMap null, and the next line then throws.
        Map actionMap = (Map) actionIdMap.get(selectedRowKeys[0].getRowId());
        
        String selectedObjectId = (String) actionMap.get("0");
        InterId mInterId= new InterId(selectedObjectId);

        // The mapping argument is "<mapType>=<local path of selected object>", for example
        // "foo=/a/b" when the map type is "foo".
        StringBuilder buf = new StringBuilder(m_mapType);
        buf.append("=");
        buf.append(mInterId.getLocalPath());
        String name=Entity.currentEntity().getId().getLocalPath();
        String[] params = new String[] {
                "--name", name,
                "--mapping", buf.toString()
        };
       
        // Any failure of the admin call becomes an error alert, and the exception is not rethrown.
        // The success alert is only set once the call returns without throwing.
        try{
             String resp = TTAWebservice.runAdminCmd("object", "add_mapping", params);

             if (log.isTraceEnabled()){
                  log.trace("response to add mapping: "+resp);
             }
             ConfigManagerBean.getBean().setLazyAlertBinding("info", "applicationvirtual_addMapping_success_label",null);
        }catch (Exception e){
        ConfigManagerBean.getBean().setLazyAlertBinding("error", "applicationvirtual_addMapping_failure_label",null);
        }
        return "success";
    }
    
    public Button getNewMappingButton() {
        Button newassignment = new Button();
        newassignment.setAction(ConfigManagerBean.getBean().getNewMappingActionBinding());
        return newassignment;
    }
    
    public void setNewMappingButton(Button b) {}
        
    public NewMappingBean() {
    }

    /**
     * Holds one shared instance per session under a fixed key. That stored instance is reused only
     * while its tree type matches the current new-mapping tree type. Otherwise this object
     * replaces it and builds a new NavigationTree. The result is kept in mSessionBean, so later
     * calls on this object skip the session lookup.
     */
    public NewMappingBean getBean() throws RemoteException, NamingException {
        if (mSessionBean == null) {
            String key = NewMappingBean.class.getName()+".newmapping";
            int treeType = ConfigManagerBean.getBean().getNewMappingTreeType();

            // Retrieve the bean from the session if the treeType is the same;
            // otherwise this object is rebuilt and stored in the session.
            mSessionBean =
                (NewMappingBean) Context.getSessionAttribute(key);
            // A stale session bean, one with a different tree type, is dropped here, so the dialog
            // always shows the tree type asked for.
            if (mSessionBean == null ||
                mSessionBean.mNavigationTree.getTreeType() != treeType) {
                // The bean is stored before the tree is built. It is the same object either way,
                // so the session sees the tree once it is assigned.
                Context.setSessionAttribute(key, this);
                mSessionBean = this;

                // Bindings

                MethodBinding vcBinding =
                    Binding.createBinding("#{NewMappingBean.valueChanged}",
                        new Class[] {ValueChangeEvent.class});

                MethodBinding actBinding =
                    Binding.createBinding("#{NewMappingBean.nodeToggled}",
                        new Class[] {ActionEvent.class});

                // Initialize the NavigationTree model and display tree
                mNavigationTree = new NavigationTree(treeType, vcBinding, actBinding);
            }
        }
        return mSessionBean;
    }

    public void valueChanged(ValueChangeEvent event)
    throws RemoteException, NamingException {
        if (log.isTraceEnabled()) {
            log.trace("valueChanged");
        }
        this.getBean().mNavigationTree.valueChanged(event);
    }   

    public void nodeToggled(ActionEvent event)
    throws RemoteException, NamingException {
        if (log.isTraceEnabled()) {
            log.trace("nodeToggled");
        }
        // State changes must land on the session instance. When this object is not that instance,
        // the call is forwarded there and nothing here is changed.
        if (this.getBean() != this ) {
            this.getBean().nodeToggled(event);
        } else {

            mNavigationTree.nodeToggled(event);

            // When a node in the hierarchy is toggled, the next content reload
            // is skipped.
            // Note: this is only for this object in the session, therefore needs
            // to be done on this. If the getBean() is another object, all is handled
            // there.
            mbReloadContent = false;
        }
    }

    /**
     * Get the Tree for rendering.
     * @return the tree
     */
    public Tree getTree() throws RemoteException, NamingException {
        return this.getBean().mNavigationTree.getTree();
    }

    /**
     * Set the Tree for rendering.
     *
     * @param tree the tree.
     */
    public void setTree(Tree tree) throws RemoteException, NamingException {
        this.getBean().mNavigationTree.setTree(tree);
    }

    /*
     * Returns a JavaScript statement that reloads BrowseChildren.jsp from the server,
     * or an empty string when no reload is required.
     */
    public String getReloadContent()
    throws RemoteException, NamingException {
        if (log.isTraceEnabled()) {
            log.trace("getReloadContent");
        }
        // Forwards to the session instance so that the flag read and reset is the shared one.
        if (this.getBean() != this ) {
            return this.getBean().getReloadContent();
        } else {
            // A content reload is returned by default. After a node toggle exactly one call
            // returns "" and turns the flag back on, so only the next reload is skipped.
            if (mbReloadContent) {
                return "top.NewMappingBody.Children.location.href='BrowseChildren.jsp'";
            } else {
                mbReloadContent = true;
                return "";
            }
        }
    }

    public String getReloadNavigation()
    throws RemoteException, NamingException {
        if (log.isTraceEnabled()) {
            log.trace("getReloadNavigation");
        }
        if (this.getBean() != this ) {
            return this.getBean().getReloadNavigation();
        } else {
            // Reload flags are one-shot: the navigation reload fires once and then clears itself.
            if (mbReloadNavigation) {
                mbReloadNavigation = false;
                return "top.NewMappingBody.Hierarchy.location.href='BrowseHierarchy.jsp'";
            } else {
                return "";
            }
        }
    }
    /**
     * Acts on this object's fields only and is not forwarded to the session instance.
     */
    public void forceReloadContent() {
        mbReloadContent = true;
        mbReloadNavigation = false;
    }
       
    public void setMapType(String mapType){
        m_mapType = mapType;
    }
    public String getMapType(){
        return m_mapType;
    }
    /**
     * Choose the page help
     */
    public String getPageHelp() {
        String uiPath = ConfigManagerBean.getBean().getSelectedObjectId().getUiPath();
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "addMapping_pageHelp", uiPath);
    }

    /**
     * Get the label for the hierarchy tree
     */
    public String getLabel() throws RemoteException, NamingException {
        // The label key depends on the tree type, for example "addAssignment_search_0_label" for
        // type 0.
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "addAssignment_search_" +
                this.getBean().mNavigationTree.getTreeType() + "_label");
    }

    /**
     * Return true if referencing organizations is allowed. It never is here.
     */
    public boolean isOrgAssignmentAllowed() throws RemoteException, NamingException {
        return false;
    }


    /**
     * Return true if the current entity is an application.
     */
    public boolean isApplication() throws RemoteException {
        InterId entityId = Entity.currentEntity().getId();
        return entityId.isApplication();
    }
    
    /**
     * Get the id of the current entity as a string.
     */
     public String getCurrentEntityId(){
        return Entity.currentEntity().getId().toString();
     }
    /**
     * Get the result table provider. This object is the "model" in our MVC
     * for this table.
     */
    public TableDataProvider getProvider()
    throws RemoteException, NamingException {
        return this.getBean().mNavigationTree.getResultProvider();
    }

    /**
     * Get the select object for the result table.
     */
    public TableSelect getSelect() throws RemoteException, NamingException {
        return this.getBean().mNavigationTree.getSelect();
    }

    public TableRowGroup getGroup() throws RemoteException, NamingException {
        return this.getBean().mNavigationTree.getTableRowGroup();
    }

    public void setGroup(TableRowGroup tableRowGroup)
    throws RemoteException, UnsupportedEncodingException, NamingException {
        this.getBean().mNavigationTree.setTableRowGroup(tableRowGroup);
    }

    public String getName()
    throws RemoteException, UnsupportedEncodingException, NamingException {
        if (this.getBean() != this ) {
            return this.getBean().getName();
        } else {
            return mNavigationTree.getSelectedName();
        }
    }


   public String getTableTitle()
   throws RemoteException, NamingException{
       if (this.getBean() != this ){
           return this.getBean().getTableTitle();
        }else{
           String name = mNavigationTree.getSelectedName();
           return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
           "children_children_tableTitle",name);
        }
   }

    public String getType()
    throws RemoteException, UnsupportedEncodingException, NamingException {
        if (this.getBean() != this ) {
            return this.getBean().getType();
        } else {
            return mNavigationTree.getSelectedType();
        }
    }

    public String getLocation()
    throws RemoteException, UnsupportedEncodingException, NamingException {
        if (this.getBean() != this ) {
            return this.getBean().getLocation();
        } else {
            return mNavigationTree.getSelectedLocation();
        }
    }

    public String getRepository() 
        throws RemoteException, UnsupportedEncodingException, NamingException {
        if (this.getBean() != this ) {
            return this.getBean().getRepository();
        } else {
            return mNavigationTree.getSelectedRepository();
        }
    }

    public boolean isRootNode()
    throws RemoteException, UnsupportedEncodingException, NamingException {
        if (this.getBean() != this ) {
            return this.getBean().isRootNode();
        } else {
            return mNavigationTree.isSelectedRootNode();
        }
    }
    
}
