/*
 * Backs the browse frames of one navigation tab. Several instances may exist, but most public
 * methods resolve to one session-held instance per tab through getBean(). On first use, getBean()
 * stores that instance in the session and builds the NavigationTree that supplies the tree, the
 * children table and the current selection. The delete, duplicate, cut, copy, paste and reload
 * handlers change entities through Entity and the static create, report problems through
 * ConfigManagerBean's lazy alert, and set two flags. The page later reads getReloadContent and
 * getReloadNavigation, which turn those flags into JavaScript that reloads the children frame or
 * the hierarchy frame.
 */
package com.sun.tta.confmgr.controller.navigation;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.NavigationTree;
import com.sun.tta.confmgr.controller.object.AddAssignmentBean;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.web.ui.component.Alert;
import com.sun.web.ui.component.DropDown;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.model.Option;

import java.util.Map;

import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrowseBean {

    private static Log log = LogFactory.getLog(BrowseBean.class);

    /**
     * Built only on the instance that registers itself in the session; on every other instance it
     * stays null, which is why methods reach it through getBean().
     */
    private NavigationTree mNavigationTree;
    /**
     * Cached result of getBean(): the per-tab session instance, which may be this one.
     */
    private BrowseBean mSessionBean = null;
    /**
     * One-shot request for the hierarchy frame to reload; actions that change the structure set
     * it, and getReloadNavigation clears it when it hands out the script.
     */
    private boolean mbReloadNavigation = false;
    /**
     * True by default so the children frame reloads; actions set it false to skip exactly one
     * reload, after which getReloadContent sets it true again.
     */
    private boolean mbReloadContent = true;

    public BrowseBean() {
    }

    /**
     * Passes the tree selection change straight to the session instance's tree; the content flag
     * keeps its default, so the children frame reloads for the new selection.
     */
    public void valueChanged(ValueChangeEvent event)
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (log.isTraceEnabled()) {
            log.trace("valueChanged");
        }

        getBean().mNavigationTree.valueChanged(event);
    }

    public void nodeToggled(ActionEvent event)
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
	    
        if (log.isTraceEnabled()) {
            log.trace("nodeToggled");
        }

        // Forwarding pattern used throughout: a non-session instance calls the same method on the
        // session instance, so flag changes land on the object that getReloadContent later reads.
        if (getBean() != this) {
            getBean().nodeToggled(event);
            return;
        }

        mNavigationTree.nodeToggled(event);
        // Expanding or collapsing a node does not change the selected node, so the children frame
        // is skipped on this round.
        mbReloadContent = false;
    }

    public void deleteAction(ActionEvent event)
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (log.isTraceEnabled()) {
            log.trace("deleteAction");
        }

        if (getBean() != this) {
            getBean().deleteAction(event);
            return;
        }

        // The selection comes from the row group held by the session tree; null means nothing is
        // selected, and the method then returns with both flags unchanged.
        RowKey[] keys = getGroup().getRenderedSelectedRowKeys();
        if (keys == null) return;
	    
        Map actionIds = Context.getActionIds();
        
        for (int i = 0; i < keys.length; i++) {
            // Context.getActionIds() maps each row id to a map whose "0" entry is the entity id
            // string for that row.
            Map actionMap = (Map)actionIds.get(keys[i].getRowId());

            InterId entityId = new InterId((String)actionMap.get("0"));
            // Only entities for which isEnsBackend is true are deleted; any other row gets an
            // error alert and the loop continues with the next row.
            if (!entityId.isEnsBackend()) {
                ConfigManagerBean.getBean().setLazyAlertBinding("error","children_clipAction_label","children_clipSourceLdap_detail");
            } else {
                Entity.delete(entityId);
            }
        }
        // After deleting, the hierarchy frame is reloaded and the children frame is not.
        mbReloadContent = false;
        mbReloadNavigation = true;
    }	

    public void duplicateAction(ActionEvent event)
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (log.isTraceEnabled()) {
            log.trace("duplicateAction");
        }

        if (getBean() != this) {
            getBean().duplicateAction(event);
            return;
        }
	
        RowKey[] keys = getGroup().getRenderedSelectedRowKeys();
        if (keys == null) return;
	    
        Map actionIds = Context.getActionIds();
        
        for (int i = 0; i < keys.length; i++) {
            Map actionMap = (Map)actionIds.get(keys[i].getRowId());
            InterId entityId = new InterId((String)actionMap.get("0"));
            // Each row is copied under its own parent with no preloaded entity, so create loads it
            // and, since the original name is taken there, falls through to the "copy of" or
            // numbered name.
            create(entityId, entityId.getParent(), null);
        }
        mbReloadContent = false;
        mbReloadNavigation = true;
    }

    public void actionDropDownMenu(ActionEvent event)
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (log.isTraceEnabled()) {
            log.trace("actionDropDownMenuAction");
        }
	
        if (getBean() != this) {
            getBean().actionDropDownMenu(event);
            return;
        }

        // The event source is the more-actions drop-down, whose value is one of the option values
        // built in getMoreActionOptions.
        DropDown dropdown = (DropDown)event.getComponent();
	String action = (String)dropdown.getValue();
	    
        if (action.equals("pasteAction")) {
            // Paste ignores the table selection. It recreates the clipboard entity under the
            // currently selected object, passing the in-memory entity as source, so it still works
            // after a cut has deleted the original.
            Entity entity = ConfigManagerBean.getBean().getClipboardEntity();
            if (entity != null) {
                create(entity.getId(), ConfigManagerBean.getBean().getSelectedObjectId(), entity);
            }
        } else {
            RowKey[] keys = getGroup().getRenderedSelectedRowKeys();
            if (keys != null) {
                Map actionIds = Context.getActionIds();

                for (int i = 0; i < keys.length; i++) {
                    Map actionMap = (Map)actionIds.get(keys[i].getRowId());
                    InterId entityId = new InterId((String)actionMap.get("0"));
                    
                    if (!entityId.isEnsBackend()) {
                        ConfigManagerBean.getBean().setLazyAlertBinding("error","children_clipAction_label","children_clipSourceLdap_detail");
                    } else {
                        if (action.equals("cutAction")) {
                            Entity entity = new Entity();
                            entity.load(entityId);
                            // Cut is refused for entries that have children, because only the
                            // entry itself would be saved to the clipboard before it is deleted,
                            // and for a selection of several rows, as the clipboard holds one entry.
                            if (entity.hasChildren()) {
                                ConfigManagerBean.getBean().setLazyAlertBinding("error","children_clipAction_label","children_clipSourceChildren_detail");
                            } else if (keys.length > 1) {
                                ConfigManagerBean.getBean().setLazyAlertBinding("error", "children_clipAction_label", null);
                            } else {
                                // The entity is already loaded when it goes to the clipboard, so
                                // the delete that follows does not stop a later paste from
                                // rebuilding it.
                                ConfigManagerBean.getBean().setClipboardEntity(entity);
                                Entity.delete(entityId);
                                mbReloadContent = false;
                                mbReloadNavigation = true;
                            }
                        } else if (action.equals("copyAction")) {
                            Entity entity = new Entity();
                            entity.load(entityId);
                            // The clipboard holds one entity, and copy stores each selected row in
                            // turn, so with several rows the last one processed is what remains.
                            ConfigManagerBean.getBean().setClipboardEntity(entity);
                        }
                    }
                }
            }
        }
        ((DropDown)event.getComponent()).setValue("");
    }

    public void reloadAction(ActionEvent event)
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (log.isTraceEnabled()) {
            log.trace("reloadAction");
        }
        
        if (getBean() != this) {
            getBean().reloadAction(event);
            return;
        }
	    
        // Reload treats the view like a structural change: the hierarchy frame reloads and the
        // children frame does not on this round.
        mNavigationTree.reload(event);
        mbReloadContent = false;
        mbReloadNavigation = true;

        // If the session holds an add-assignment bean under its class name plus ".addassignment",
        // its tree is refreshed too; any failure is only logged, so it never stops this reload.
        try {
            AddAssignmentBean addassignmentbean =
                (AddAssignmentBean) Context.getSessionAttribute(
                    AddAssignmentBean.class.getName() + ".addassignment");
            if (addassignmentbean != null) {
                addassignmentbean.reloadTree();
            }
        }
        catch (Exception e) {
            log.info("Unable to reload assignment bean");
        }
	      
    }

    /**
     * Like valueChanged, this calls straight into the session instance's tree and leaves both
     * flags unchanged.
     */
    public void toggleBackend()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (log.isTraceEnabled()) {
	    log.trace("full reload");
        }

        getBean().mNavigationTree.toggleBackend();
    }

    public void reloadTree()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        getBean().mNavigationTree.reloadTree();
    }

    /**
     * The tree component binding's getter and setter both go through getBean(), so every instance
     * works on the session instance's tree.
     */
    public com.sun.web.ui.component.Tree getTree() 
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        return getBean().mNavigationTree.getTree();
    }
    
    public void setTree(com.sun.web.ui.component.Tree tree) 
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        getBean().mNavigationTree.setTree(tree);
    }

    public String getReloadContent()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (log.isTraceEnabled()) {
            log.trace("getReloadContent");
        }
        
        if (getBean() != this) {
            return getBean().getReloadContent();
        }
                        
        // Runs on every read: the node selected in the tree is pushed to ConfigManagerBean, which
        // paste later uses as the target.
        ConfigManagerBean.getBean().setSelectedObjectId(mNavigationTree.getSelectedId());

        // Example: after nodeToggled sets the flag false, the first read returns an empty script
        // and sets the flag true again, so the read after that reloads the children frame.
        if (mbReloadContent) {
            return "top.NavBody.Children.location.href='../navigation/BrowseChildren.jsp'";
        } else {
            mbReloadContent = true;
            return "";
        }
    }

    public String getReloadNavigation()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
        
	if (log.isTraceEnabled()) {
            log.trace("getReloadNavigation");
        }

        if (getBean() != this) return getBean().getReloadNavigation();

        // Read-and-clear: after deleteAction the first read returns the hierarchy reload script,
        // and later reads return an empty string until another action sets the flag.
        if (mbReloadNavigation) {
            mbReloadNavigation = false;
            return "top.NavBody.Hierarchy.location.href='../navigation/BrowseHierarchy.jsp'";
        } else {
            return "";
        }
    }
	
    /**
     * Restores the default flags on this instance directly, without looking up the session
     * instance.
     */
    public void updateView() {
        mbReloadContent = true;
        mbReloadNavigation = false;
    }

    public TableDataProvider getProvider()
        throws  java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException  {
            
        // Table data, selection model and row group all come from the session instance's tree, so
        // the actions above read the same selection the table shows.
        return getBean().mNavigationTree.getResultProvider();
    }

    public TableSelect getSelect()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        return getBean().mNavigationTree.getSelect(); 
    }

    public TableRowGroup getGroup()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        return getBean().mNavigationTree.getTableRowGroup();
    }

    public void setGroup(TableRowGroup group)
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        getBean().mNavigationTree.setTableRowGroup(group);
    }

    /**
     * The selected node's name, type, location, repository and kind are read from the session
     * instance's tree; these getters change no state.
     */
    public String getName()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
        
        if (getBean() != this) return getBean().getName();
        
        return mNavigationTree.getSelectedName();
    }

    public String getTableTitle()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (getBean() != this) {
            return getBean().getTableTitle();
        }
        // The title is the localized table-title pattern filled in with the selected node's name.
        String nodeName = mNavigationTree.getSelectedName();
        return Context.getL10nMessage(
            "com.sun.tta.confmgr.resource.cm", 
            "children_children_tableTitle", nodeName);
    }

    public String getType()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
        
        if (getBean() != this) return getBean().getType();
        
        return mNavigationTree.getSelectedType();
    }

    public String getLocation()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (getBean() != this) return getBean().getLocation();
        
        return mNavigationTree.getSelectedLocation();
    }

    public String getRepository()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (getBean() != this) return getBean().getRepository();
        
        return mNavigationTree.getSelectedRepository();
    }

    public boolean isRootNode()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (getBean() != this) return getBean().isRootNode();
        
        return mNavigationTree.isSelectedRootNode();
    }

    public boolean isLdapContainer()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        if (getBean() != this) return getBean().isLdapContainer();
        
        return mNavigationTree.isSelectedLdapContainer();
    }
    
    public boolean isShowNew()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
    	if (getBean() != this) return getBean().isShowNew();
    
    	// New entries are offered only when isSelectedLdap reports false for the selected node.
    	return !mNavigationTree.isSelectedLdap();
    }

    public Option[] getMoreActionOptions()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
    	    Option[] options = new Option[] {
            new com.sun.web.ui.model.OptionTitle(
                Context.getL10nMessage(
                    "com.sun.tta.confmgr.resource.cm", 
                    "children_moreActions_label")),
            new com.sun.web.ui.model.Option(
                "cutAction", 
                Context.getL10nMessage(
                    "com.sun.tta.confmgr.resource.cm", 
                    "children_cut_button")),
            new com.sun.web.ui.model.Option(
                "copyAction",
                Context.getL10nMessage(
                    "com.sun.tta.confmgr.resource.cm", 
                    "children_copy_button")),
            new com.sun.web.ui.model.Option(
                "pasteAction",
                Context.getL10nMessage(
                    "com.sun.tta.confmgr.resource.cm", 
                    "children_paste_button")) };
    	    
    	    // Index 0 is the title entry. Cut and copy are always disabled, and paste is enabled
    	    // only while the clipboard holds an entity.
    	    options[1].setDisabled(true);
    	    options[2].setDisabled(true);
    	    options[3].setDisabled(ConfigManagerBean.getBean().getClipboardEntity() == null);

    	    return options;
    }

    public boolean isEditTable()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
	// Editability depends only on a fixed prefix of the selected node's local path, not on the
	// backend checks the actions use.
	if (getBean() != this) return getBean().isEditTable();
          
        // Entries under the Lorranix System Objects path are shown as not editable.
        return !mNavigationTree.getSelectedId().getLocalPath().startsWith(".../_ens/o=Lorranix System Objects");    	
    }



    /**
     * Copies the source entity to a new child of targetId and reports the outcome only through
     * alerts. Exceptions from naming or saving are caught and become an error alert. source may be
     * null, in which case the entity is loaded from sourceId.
     */
    public static void create(InterId sourceId, InterId targetId, Entity source) {
        // Checks run in order and stop at the first failure: a source outside the backend, then a
        // missing or non-backend target, then a copy across the user, application and
        // application-server trees.
        if (!sourceId.isEnsBackend()) {
            ConfigManagerBean.getBean().setLazyAlertBinding("error","children_clipAction_label","children_clipSourceLdap_detail");
        } else if (targetId == null || !targetId.isEnsBackend()) {
            ConfigManagerBean.getBean().setLazyAlertBinding("error","children_clipAction_label","children_clipTargetNoParent_detail");
        } else if ((sourceId.isInUserTree() && !targetId.isInUserTree()) || 
                   (sourceId.isInApplicationTree() && !targetId.isInApplicationTree()) ||
                   (sourceId.isInApplicationServerTree() && !targetId.isInApplicationServerTree())) {
            ConfigManagerBean.getBean().setLazyAlertBinding("error","children_clipAction_label","children_clipWrongTree_detail");
        } else {
            String sourceNamingPath = sourceId.getLocalPath();
            String sourceRawName = sourceId.getLocalName(false);
            String targetNamingPath = targetId.getLocalPath();
            String sourceAttr = sourceId.getNamingAttribute();
            
            String newNamingPath = null;
            String newRawName = null;
    	    
            // Example: copying "foo" into a parent that already holds "foo" and its "copy of" name
            // tries i=0, then i=1, then the numbered label with 2, and stops at the first path
            // Entity.exists reports as free.
            int i = 0;
            try {
                // pick the first free name: original, "copy of", then numbered copies
                do {
                    if (i==0) newRawName = sourceRawName;
                    else if (i==1) newRawName =
                        Context.getL10nMessage(
                            "com.sun.tta.confmgr.resource.cm", 
                            "children_copyOfFirst_label", sourceRawName);
                    else newRawName =
                        Context.getL10nMessage(
                            "com.sun.tta.confmgr.resource.cm", 
                            "children_copyOfNext_label", new Integer(i), sourceRawName);

                    // The new path is the target path extended by the source's naming attribute
                    // and the candidate name, so the copy keeps the source's naming attribute.
                    newNamingPath = InterId.extendEnsPath(targetNamingPath, sourceAttr, newRawName);
                    i++;
                } while(Entity.exists(newNamingPath));
    			
                // Paste passes the clipboard entity here, so a deleted source is never reloaded;
                // duplicate passes null.
                if (source==null) {
                    source = new Entity();
                    source.load(sourceId);
                }
                Entity newEntity = source.saveNew(newNamingPath);

                // The success link opens the object stored here, which is the most recently
                // created one.
                ConfigManagerBean.getBean().setShowObjectId(newEntity.getId());

                Alert alert = ConfigManagerBean.getBean().getAlertBinding();
                // If the alert already carries the single-object success summary, for example
                // after the first of several rows in duplicateAction, it switches to the second
                // success label and drops its detail, link and facets, because the link could open
                // only one object.
                if (alert!=null && alert.getSummary()!=null && alert.getSummary().equals(
                    Context.getL10nMessage(
                        "com.sun.tta.confmgr.resource.cm", 
                        "newEntity_success_label"))) {
                    alert.setSummary(
                        Context.getL10nMessage(
                            "com.sun.tta.confmgr.resource.cm", 
                            "newEntity_success2_label"));
                    alert.setDetail(null);
                    alert.setLinkText(null);
                    alert.setLinkToolTip(null);
                    alert.setLinkAction(null);
                    alert.setLinkTarget(null);
                    alert.setLinkURL(null);
                    alert.getFacets().clear();
                } else {
                    // First success: a new alert whose link runs ConfigManagerBean.showObject in
                    // the top frame to open the object stored by setShowObjectId.
                    alert = ConfigManagerBean.getBean().setLazyAlertBinding("success","newEntity_success_label","");
                    alert.setLinkText(
                        Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                            "newEntity_newObjectLink_label"));
                    alert.setLinkToolTip(
                        Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                            "objectDetails_alt"));
                    alert.setLinkAction(Binding.createBinding("#{ConfigManagerBean.showObject}", null));
                    alert.setLinkTarget("_top");
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Exception:", e);
                }
                ConfigManagerBean.getBean().setLazyAlertBinding("error","newEntity_error_label","");
            }
        }
    }

    
    /**
     * Returns the instance stored for the current tab, or null before any instance has registered
     * itself.
     */
    public static BrowseBean getSessionBean() {
        return (BrowseBean)Context.getSessionAttribute(getSessionName());
    }

    private BrowseBean getBean()
        throws java.rmi.RemoteException, java.io.UnsupportedEncodingException, javax.naming.NamingException {
            
        // The lookup happens once per instance; afterwards the cached reference is returned even
        // if the session attribute changes.
        if (mSessionBean==null) {
            mSessionBean = getSessionBean();
	    
            if (mSessionBean==null) {
                
                // No instance exists yet for this tab, so this one becomes the session instance
                // and is the only one that builds a NavigationTree.
                Context.setSessionAttribute(getSessionName(),this);
                mSessionBean = this;


                int treeType;

                // The tree type follows the active tab, with the user tree as the fallback when
                // none of the three tabs is active.
                if (ConfigManagerBean.getBean().isUserTab()) {
                    treeType = NavigationTree.USER_TREE;
                } else if (ConfigManagerBean.getBean().isAppTab()) {
                    treeType = NavigationTree.APP_TREE;
                } else if (ConfigManagerBean.getBean().isAppServerTab()) {
                    treeType = NavigationTree.APPSERVER_TREE;
                } else  {
                    treeType = NavigationTree.USER_TREE;
                }
                // The tree's events are bound by expression to the managed bean named BrowseBean,
                // whose handlers route them to the session instance's tree.
                MethodBinding valueChanged = 
                    Binding.createBinding(
                        "#{BrowseBean.valueChanged}", 
                            new Class[] { 
                                ValueChangeEvent.class 
                            }
                    );
                
                MethodBinding nodeToggled = 
                    Binding.createBinding(
                        "#{BrowseBean.nodeToggled}", 
                            new Class[] { 
                                ActionEvent.class 
                            }
                    );
                
                mNavigationTree = new NavigationTree(
                    treeType, 
                    valueChanged, 
                    nodeToggled);
            }
        }
        return mSessionBean;
    }
 
    /**
     * The key is the class name plus the current tab id, so each tab keeps its own bean and tree
     * in the session.
     */
    private static String getSessionName() {
        String id = ConfigManagerBean.getBean().getTab();
        return BrowseBean.class.getName()+"."+id;
    }
}
