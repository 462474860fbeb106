/*
 * Backs the search panel of the navigation view, which searches by criteria, keeps a history,
 * offers the backend, service and action choices, and deletes, duplicates, cuts, copies or pastes
 * the selected result rows. Each tab gets its own instance in the session, found by getBean(), and
 * almost every public method sends its reads, writes and actions to that instance. Criteria,
 * history, search mode, result provider, selection and row group therefore live per tab. The
 * private reloadNow() reruns the search against a base chosen by the tab and clears the selection.
 */
package com.sun.tta.confmgr.controller.navigation;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.DebugHelper;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.Preferences;
import com.sun.tta.confmgr.model.navigation.SearchResultDataProvider;
import com.sun.tta.confmgr.model.object.ServiceObject;
import com.sun.web.ui.component.DropDown;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.model.Option;
import com.sun.web.ui.model.OptionTitle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Vector;

import javax.faces.event.ActionEvent;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchBean {    
    // Provide logging
    private static Log log = LogFactory.getLog(SearchBean.class);
	/**
	 * Most search texts addToHistory keeps; at this size the oldest entry is dropped first.
	 */
	private static final int MAX_SIZE = 10;

    //model
    private SearchBean mSessionBean = null;
    /**
     * Provider, selection and row group are only read and written on the per-tab instance that
     * getBean() returns.
     */
    private SearchResultDataProvider mResultProvider = null;
    private TableSelect mSelect = null;
    private TableRowGroup mTableRowGroup = null;
    
    /**
     * Holds the criteria that setCriteria stored after trimming surrounding whitespace.
     */
    private String mCriteria = "";
    /**
     * Oldest entry first; addToHistory keeps each text at most once.
     */
    private Vector<String> mHistory = new Vector<String>();
    /**
     * Set by search() and cleared by browse(); tells changeBackend and changeActiveService to
     * rerun the search instead of reloading the tree.
     */
    private boolean mbSearchMode = false;
    /**
     * Tab this instance last looked up its per-tab bean for; compared in getBean() to notice a tab
     * switch.
     */
    private String msPeerTab = "";

    public String browse() throws RemoteException {
        getBean().mbSearchMode = false;
        return "navigationbrowseview";
    }

    /**
     * Runs the search with the current criteria and records it in the history.
     */
    public String search() throws RemoteException, NamingException {
	    // Forwards to the per-tab instance so the criteria, history and provider used are that
	    // tab's.
	    if(getBean() != this) {
	        return getBean().search();
	    }
	    
	    mbSearchMode = true;
	    addToHistory(mCriteria);
	    reloadNow();
	    return "navigationsearchview";
    }

    /**
     * Resets LDAP and reloads the browse tree first; in search mode the search is rerun and the
     * backend toggle and service clearing are skipped.
     */
    public String changeBackend() throws RemoteException, UnsupportedEncodingException, NamingException {
        ConfigManagerBean.getBean().resetLdap();
        BrowseBean.getSessionBean().reloadTree();
        if(getBean().mbSearchMode) {
            getBean().reloadNow();
            return "success";
        }
        BrowseBean.getSessionBean().toggleBackend();
        // With LDAP no longer active, no service stays in view.
        if(!ConfigManagerBean.getBean().isLdapActive()) {
	        ConfigManagerBean.getBean().setServiceInView(null);
        }

        return "success";
    }
    
    public String reload() throws RemoteException, NamingException {
	    getBean().reloadNow();
	    return "success";
    }
    
    /** 
     * Deletes the selected rows; rows outside the local backend raise an alert instead.
     */
    public String delete() throws RemoteException, NamingException, UnsupportedEncodingException {        
        // Work is done on the per-tab instance, whose row group holds the selection.
        if(getBean() != this) {
	        getBean().delete();
	        return "success";
        }

        // Delete each selected row.
        RowKey[] rkeys = getGroup().getRenderedSelectedRowKeys();
        if (rkeys != null) {
            Map actionIds = Context.getActionIds();
            for (int i=0; i < rkeys.length; i++) {
                // Each action id entry is a map whose key "0" holds the node id string of that
                // row.
                Map m = (Map)actionIds.get(rkeys[i].getRowId());
                InterId nodeId = new InterId((String)m.get("0"));
                //make sure ldap is no involved in the operation
                if(!nodeId.isEnsBackend()) {
                    ConfigManagerBean.getBean().setLazyAlertBinding("error",
						"children_clipAction_label", "children_clipSourceLdap_detail");
                } else {
                	 Entity.delete(nodeId);
                }
            }
            // Reloaded once after the whole loop, so deleted rows leave the results and the
            // selection is cleared.
            reloadNow();
        }
	    return "success";
    }
    
    /**
     * action handler for duplicate option in the dropdown panel
     */
    public void duplicateAction(ActionEvent event) throws RemoteException, UnsupportedEncodingException, NamingException {
        if(log.isTraceEnabled()) {
            log.trace("duplicateAction");
        }
        
        if(getBean() != this) {
	        getBean().duplicateAction(event);
	        return;
        }

        // Duplicate each selected row under its parent.
        RowKey[] rkeys = getGroup().getRenderedSelectedRowKeys();
        if (rkeys != null) {
            Map actionIds = Context.getActionIds();
            for (int i=0; i < rkeys.length; i++) {
                Map m = (Map)actionIds.get(rkeys[i].getRowId());
                InterId nodeId = new InterId((String)m.get("0"));
				// Creates a copy of the node under its own parent; the results are not reloaded
				// here.
				BrowseBean.create(nodeId, nodeId.getParent(), null);
            }
        }
    }

    /**
     * Action handler for the cut/copy/paste dropdown menu.
     */
    public void actionDropDownMenu(ActionEvent ae) throws RemoteException, UnsupportedEncodingException, NamingException {
        if(log.isTraceEnabled()) {
            log.trace("actionDropDownMenuAction");
        }
       
        if(getBean() != this) {
	        getBean().actionDropDownMenu(ae);
            return;
        }

        DropDown ddm = (DropDown)ae.getComponent();
        String value = (String)ddm.getValue();

        // Apply the chosen action to each selected row.
        RowKey[] rkeys = getGroup().getRenderedSelectedRowKeys();
        if (rkeys != null) {
            Map actionIds = Context.getActionIds();
            for (int i=0; i < rkeys.length; i++) {
                Map m = (Map)actionIds.get(rkeys[i].getRowId());
                InterId nodeId = new InterId((String)m.get("0"));
                
				// Paste Action
                if (value.equals("pasteAction")) {
                    Entity clipboardEntity = ConfigManagerBean.getBean().getClipboardEntity();
                    if (clipboardEntity != null) {
                		BrowseBean.create(clipboardEntity.getId(), nodeId, clipboardEntity);
                    }
                    continue;
                }
                
				//make sure ldap is no involved in the operation
				if(!nodeId.isEnsBackend()) {
					ConfigManagerBean.getBean().setLazyAlertBinding("error",
						"children_clipAction_label", "children_clipSourceLdap_detail");
					continue;
				}
                
				// Cut Action
                if (value.equals("cutAction")) {
                    Entity cutEntity = new Entity();
                    cutEntity.load(nodeId);
                    // Only leaf entries can be cut, one at a time, as the clipboard holds one entry.
                    // Entries with children, and the rows of a selection of several, raise an alert
                    // and stay in place.
                    if(cutEntity.hasChildren()) {
                        ConfigManagerBean.getBean().setLazyAlertBinding("error", 
							"children_clipAction_label", "children_clipSourceChildren_detail");
                    } else if(rkeys.length > 1) {
                        ConfigManagerBean.getBean().setLazyAlertBinding("error", "children_clipAction_label", null);
                    } else {
                        // The entity is loaded before deletion so the clipboard keeps its content
                        // after the node is gone.
                        ConfigManagerBean.getBean().setClipboardEntity(cutEntity);
    	                Entity.delete(nodeId);
                        reloadNow();
                    }
                    continue;
                }
                
				// Copy Action
                if (value.equals("copyAction")) {
                    Entity copyEntity = new Entity();
                    copyEntity.load(nodeId);
                    // Each selected row replaces the clipboard, so with several rows the last one
                    // processed is what stays copied.
                    ConfigManagerBean.getBean().setClipboardEntity(copyEntity);
                }
            }
        }
        
        // reset the dropdown menu
        ddm.setValue("");
    }

    public String getLabel() {
        // Picks the label by tab; any tab that is neither users nor apps gets the app servers
        // label.
        if(ConfigManagerBean.getBean().isUserTab()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "search_users_label");
        } else if(ConfigManagerBean.getBean().isAppTab()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "search_apps_label");
        } else {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "search_appServers_label");
        }
    }
    
	public String getCriteria() throws RemoteException {
		return getBean().mCriteria;
	}
	
	public void setCriteria(String criteria) throws RemoteException {
		// Stored trimmed, so criteria of only spaces become empty and addToHistory skips them.
		getBean().mCriteria = criteria.trim();
	}
	
	public int getHistorySize() throws RemoteException {
		return getBean().mHistory.size();
	}
	
	public String[] getHistoryTexts() throws RemoteException {
		// Returns a new array, oldest search first.
		return getBean().mHistory.toArray(new String[0]);
	}

	public boolean isSearchMode() throws RemoteException {
		return getBean().mbSearchMode;
	}

	public Option[] getBackends() {
	 	Option[] options = new Option[2];
	 	// Option values are "local" and "LDAP"; only the labels are localized.
	 	options[0] = new Option("local",
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "ensBackend_label"));
        options[1] = new Option("LDAP",
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "ensLdapBackend_label"));
        return options;

	}
	
	public TableDataProvider getProvider() throws RemoteException {
		return getBean().mResultProvider;
	}

	public TableSelect getSelect() throws RemoteException {
	    return getBean().mSelect;
	}

	public TableRowGroup getGroup() throws RemoteException {
		return getBean().mTableRowGroup;
	}

	public void setGroup(TableRowGroup rowGroup) throws RemoteException {
		getBean().mTableRowGroup = rowGroup;
	}
    
    public Option[] getMoreActionOptions() throws RemoteException, UnsupportedEncodingException, NamingException {
        Option[] options = new Option[4];
        options[0] = new OptionTitle(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "children_moreActions_label"));
        options[1] = new Option("cutAction",
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "children_cut_button"));
        options[2] = new Option("copyAction",
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "children_copy_button"));
        options[3] = new Option("pasteAction",
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "children_paste_button"));
        return options;
    }

	public String getActiveService() {
    	// Besides returning the preferred service, marks it as the service in view on each call.
    	String activeService = Preferences.getPreferences().getActiveService();
    	ConfigManagerBean.getBean().setServiceInView(activeService);
		return activeService;
	}
	
	public void setActiveService(String service) {
		// Saves the preferences right away; an IOException is logged with its chained stack trace
		// and not rethrown.
		try {
	        Preferences.getPreferences().setActiveService(service);
	    	Preferences.getPreferences().save();
        } catch(IOException e) {
	        String exception = DebugHelper.getChainedStackTrace(e);	
	        log.error("FileNotFoundException \n" + exception);	                                    	
        }
	}
	
	public Option[] getServices() {
        String[] activeServices = ServiceObject.getAllActiveServices();
        // No active services, or a null result, gives an empty option list.
        if(activeServices == null || activeServices.length == 0)
        	return new Option[0];
                          
        Option[] options = new Option[activeServices.length];
        for(int i = 0; i < activeServices.length; i++) {
            // Each service name serves as both value and label.
            options[i] = new Option(activeServices[i], activeServices[i]);
        }
        return options;
	}

    public String changeActiveService() throws RemoteException, NamingException, UnsupportedEncodingException {
        // In search mode only the results are refreshed; otherwise LDAP is reset and the tree
        // reloaded.
        if(getBean().mbSearchMode) {
            getBean().reloadNow();
            return "success";
        }
        
        ConfigManagerBean.getBean().resetLdap();
        BrowseBean.getSessionBean().reloadTree();

	    return "success";
    }

	private SearchBean getBean() throws RemoteException {
	    // The cached instance is reused only while its tab matches the current tab; after a tab
	    // switch the session is looked up again under a key of class name, ".", tab.
	    if(mSessionBean == null || !mSessionBean.msPeerTab.equals(ConfigManagerBean.getBean().getTab())) {
            msPeerTab = ConfigManagerBean.getBean().getTab();
	        mSessionBean = (SearchBean)Context.getSessionAttribute(
	            SearchBean.class.getName() + "." + msPeerTab);
    	    // No bean for this tab yet, so this instance registers itself and becomes the one
    	    // every later request for the tab uses.
    	    if(mSessionBean == null) {
    	        Context.setSessionAttribute(SearchBean.class.getName() + "." + msPeerTab, this);
        	    mSessionBean = this;
        	    
        	    //new classes need to be local to each bean
        	    mSelect = new TableSelect("#{results.tableRow}");
        	    mResultProvider = new SearchResultDataProvider();
    	    }
	    }
	    
	    return mSessionBean;
	}
	
    private void reloadNow() throws RemoteException, NamingException {
	    if (log.isTraceEnabled())
	        log.trace("SearchBean model is reloaded START");

	    //get search result based on the view
	    if(ConfigManagerBean.getBean().isUserTab())	    	
			mResultProvider.search(".../_ens/", mCriteria);
	    else if(ConfigManagerBean.getBean().isAppTab())
			mResultProvider.search(".../_ens/o=applications", mCriteria);
	    else if(ConfigManagerBean.getBean().isAppServerTab())
			mResultProvider.search(".../_ens/o=appservers", mCriteria);
        
	    //clear selectons
	    mSelect.clear();

	    // Clearing the selection drops row keys that may not match the new results.
	    if (log.isTraceEnabled())
	        log.trace("SearchBean model is reloaded END");
    }
	
	private void addToHistory(String text) {
		// Empty text is ignored; a repeat moves to the end. With ten entries a to j, searching "c"
		// removes c, leaving nine, so nothing is evicted and c is appended; then a new "k" drops a
		// and appends k.
		if(text.length() > 0) {
			//found the same
			int found = mHistory.indexOf(text);
			if(found > -1) {
				mHistory.remove(found);
			}

			if(mHistory.size() == MAX_SIZE) {
				mHistory.remove(0);
			}
			
			mHistory.add(text);
		}
	}

}
