package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.ObjectHistory;
import com.sun.tta.confmgr.model.Server;
import com.sun.web.ui.component.Alert;
import com.sun.web.ui.component.Tab;
import com.sun.web.ui.component.TabSet;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentBean {
	private static Log log = LogFactory.getLog(ContentBean.class);

	// Tab set
	private Hashtable<String, String> mTabURLs = new Hashtable<String, String>();
	private Hashtable<String, String> mSecondaryURLs = new Hashtable<String, String>();
	private TabSet mContentTabSet = null;
	private Object treeNodeBean = null;
	private Alert mAlert = null;

	// entity that is currently represented in Entity pojo
	private InterId mSelected = null;

	public ContentBean() {
		mSecondaryURLs.put("assignment_details", "AssignmentDetails.jsp");
	}

	/**
	 * Method should be called by all immediate action buttons (i.e. do not
	 * require input validation). It clears the component values and retains
	 * the selected tab.
	 *
	 * @return response back to the page
	 */
	public String immediateAction() {
		// Get the current selected tab id
		String selected = mContentTabSet.getSelected();
		// Clear previous component values
		Context.clearComponentValues();
		// Reset the current tab id
		mContentTabSet.setSelected(selected);
		return "success";
	}

	public void tabSwitched(ActionEvent event) {
		ConfigManagerBean.getBean().resetOnExit();
	}

	/**
	 * Forces the next getInitEntity call to reload even if the same object is still selected.
	 */
	public void resetSelectedEntity() {
		mSelected = null;
	}

	/*
	 * Loads the object selected in the tree into the Server or Entity pojo
	 * if it is not already loaded. Identities are not loaded.
	 */
	public boolean getInitEntity() throws RemoteException {
		// get the selected entity from the tree
		InterId selectedId = ConfigManagerBean.getBean().getSelectedObjectId();
		// Skips the reload when the selection has not changed since the last load, so repeated
		// getter calls during one render do not hit the server again. Identities are never loaded
		// here.
		if (selectedId != null
				&& !selectedId.equals(mSelected)
				&& !ConfigManagerBean.getBean().isIdentitySelected()) {
			if (ConfigManagerBean.getBean().isServerSelected()) {
				Server.currentServer().load(ConfigManagerBean.getBean().getSelectedObjectId());
			}
			else {
				Entity.currentEntity().load(ConfigManagerBean.getBean().getSelectedObjectId());
			}
			// Only set after a successful load; if load throws, the next call retries.
			mSelected = selectedId;
		}

		return true;
	}

	/**
	 * Returns the selected tab id. If no tab set exists yet, it is built and
	 * its default tab selected.
	 *
	 * @return selected tab id
	 */
	public String getSelectedTabId() throws RemoteException {
		// getTabs always leaves mContentTabSet non-null, so the dereference below is safe after
		// this call.
		if (mContentTabSet == null) {
			getTabs();
		}
		return (mContentTabSet.getSelected());
	}

	/**
	 * Sets the selected tab id.
	 *
	 * @param tabId
	 *            selected tab id
	 */
	public void setSelectedTabId(String tabId) throws RemoteException {
		// If null, get the tab set to initialize default selected tab
		if (mContentTabSet == null) {
			this.getTabs();
		}
		mContentTabSet.setSelected(tabId);
	}

	/**
	 * Generates the specific JSP for the context.
	 *
	 * @return tab url
	 */
	public String getTabUrl() throws RemoteException {
		String tabUrl = "";
		// secondary page determination
		String pageParameter = Context.getRequestParameter("page");
		if (pageParameter != null) {
			// A page parameter with no entry in mSecondaryURLs yields null, not an empty string.
			tabUrl = mSecondaryURLs.get(pageParameter);
		} else {
			// primary page (or tabset)
			if (mContentTabSet == null) {
				getTabs();
			}
			String tabId = mContentTabSet.getSelected();
			if (tabId != null) {
				tabUrl = mTabURLs.get(tabId);
				// Any non-empty session switches the two session list tabs to their detail pages;
				// the session stays set until setSession changes it, so the list page is not
				// reached again until it is cleared.
				if (getSession().length() > 0) {
					if (tabId.equals("emulatorSessions_emulatorSessions")) {
						tabUrl = "runtime/EmulatorSessionDetails.jsp";
					}
					else if (tabId.equals("webtopSessions_webtopSessions")) {
						tabUrl = "runtime/WebtopSessionDetails.jsp";
					}
				}
			}
		}

		// maintain history within an object
		if (mContentTabSet != null) {
			// Records the selected tab even when a secondary page was shown, so returning to the
			// object restores that tab.
			ObjectHistory.getHistory().setObjectState("TAB", mContentTabSet.getSelected());
		}

		return (tabUrl);
	}

	/**
	 * Generates the page title based on the selected object and tab.
	 *
	 * @return page title
	 */
	public String getPageTitle() throws RemoteException {
		// Builds the tab set if needed; findChildTab must find the selected id, or getText fails
		// on null.
		String tabId = getSelectedTabId();
		return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
									  "objectView_pageTitle",
									  getObjectName(),
									  mContentTabSet.findChildTab(tabId).getText());
	}

	/**
	 * Returns the display name of the selected object.
	 *
	 * @return the display name of the selected object
	 */
	public String getObjectName() {
		// These accessors assume a selection exists; with none, they throw NullPointerException.
		return ConfigManagerBean.getBean().getSelectedObjectId().getUiName();
	}

	/**
	 * Returns the object location.
	 *
	 * @return object location
	 */
	public String getObjectLocation() {
		return ConfigManagerBean.getBean().getSelectedObjectId().getUiLocation();
	}

	/**
	 * Returns the object type.
	 *
	 * @return object type
	 */
	public String getObjectType() {
		return ConfigManagerBean.getBean().getSelectedObjectId().getUiType();
	}

	/**
	 * Returns the object repository.
	 *
	 * @return object repository
	 */
	public String getObjectRepository() {
		return ConfigManagerBean.getBean().getSelectedObjectId().getUiBackend();
	}

	/**
	 * Returns whether the selected object is in the user tree.
	 *
	 * @return true if user tree, false otherwise
	 */
	public boolean isUserObject() {
		return ConfigManagerBean.getBean().getSelectedObjectId().isInUserTree();
	}

	/*
	 * used for session details pages
	 */
	private String msSession = "";

	public void setSession(String value) {
		msSession = value;
	}

	public String getSession() {
		return msSession;
	}

	/**
	 * Builds the tab set for the selected object, keeping the previously
	 * selected tab if it is still present.
	 */
	public TabSet getTabs() throws RemoteException {
		// if there is no selected entity, display a blank tab.
		if (!getIsEntityValid()) {
			// A one-tab set for an invalid object; this discards any previous selection, so the
			// next valid object opens on its default tab.
			mContentTabSet = new TabSet();

			// Add the first tab
			addTab(mContentTabSet, "dummy", "/html/Empty.html");
			mContentTabSet.setSelected("dummy");
			return mContentTabSet;
		}

		InterId selectedId = ConfigManagerBean.getBean().getSelectedObjectId();
		// The tab choices below read the type and tree flags from Entity.currentEntity(), so it
		// must hold the selected object before any branch runs. For an identity or server
		// selection it is loaded into the entity pojo here too, which getInitEntity does not do.
		if (!selectedId.equals(Entity.currentEntity().getId())) {
			Entity.currentEntity().load(selectedId);
		}

		// Get the currently selected tab id
		String previouslySelected = mContentTabSet == null ? null : mContentTabSet.getSelected();
		Tab lastSelected = null;
		// Create a new tab set
		mContentTabSet = new TabSet();
		// Every tab click calls tabSwitched, which resets state held by ConfigManagerBean.
		MethodBinding action = Binding.createBinding("#{ContentBean.tabSwitched}", new Class[] { ActionEvent.class });
		mContentTabSet.setActionListener(action);
		// Clear out previous URLs
		mTabURLs = new Hashtable<String, String>();

		// Gates the password and token tabs for identities only; other object types get their tabs
		// regardless of this flag.
		boolean showAllTabs = AdminResources.currentResources().allowConfig();

		// Add tabs depending on the associated object being used.
		if (ConfigManagerBean.getBean().isIdentitySelected()) { // Identity
			// Tabs under Identity
			addTab(mContentTabSet, "webtopSessions_webtopSessions", "runtime/WebtopSessions.jsp");
			addTab(mContentTabSet, "emulatorSessions_emulatorSessions", "runtime/EmulatorSessions.jsp");
			if (showAllTabs) {
				addTab(mContentTabSet, "passwords_passwords", "runtime/Passwords.jsp");
				addTab(mContentTabSet, "tokens_tokens", "runtime/Tokens.jsp");
			}
		}
		else if (ConfigManagerBean.getBean().isServerSelected()) {  // SGD Server
			// Tabs for SGD Server
			addTab(mContentTabSet, "sgdserver_generalServer", "sgdservers/GeneralServer.jsp");
			addTab(mContentTabSet, "sgdserver_securityServer", "sgdservers/SecurityServer.jsp");
			addTab(mContentTabSet, "sgdserver_tuning", "sgdservers/Tuning.jsp");

			// Add sub-tab container above Protocol Engines tabs
			addTab(mContentTabSet, "sgdserver_protocolEngines", "");
			// Sub-tabs must be added under the container found here; the container has an empty
			// URL, so it is never meant to be shown itself.
			Tab protocolEnginesTab = mContentTabSet.findChildTab("sgdserver_protocolEngines");
			// Add Protocol Engines tabs to parent
			addTab(protocolEnginesTab, "sgdserver_protocolEnginesCharacter", "sgdservers/Character.jsp");
			addTab(protocolEnginesTab, "sgdserver_protocolEnginesX", "sgdservers/X.jsp");
			addTab(protocolEnginesTab, "sgdserver_protocolEnginesExecution", "sgdservers/Execution.jsp");
			addTab(protocolEnginesTab, "sgdserver_protocolEnginesChannel", "sgdservers/Channel.jsp");
			addTab(protocolEnginesTab, "sgdserver_protocolEnginesPrint", "sgdservers/Print.jsp");
			addTab(protocolEnginesTab, "sgdserver_protocolEnginesAudio", "sgdservers/Audio.jsp");
			addTab(protocolEnginesTab, "sgdserver_protocolEnginesIO", "sgdservers/IO.jsp");

			addTab(mContentTabSet, "webtopSessions_webtopSessions", "runtime/WebtopSessions.jsp");
			addTab(mContentTabSet, "emulatorSessions_emulatorSessions", "runtime/EmulatorSessions.jsp");
		}
		else { // Other object types

			InterId id = Entity.currentEntity().getId();
			if (id.isApplication()) { // Applications
				addTab(mContentTabSet, "application_general", "applications/General.jsp");
				addTab(mContentTabSet, "application_launch", "applications/Launch.jsp");
				addTab(mContentTabSet, "application_presentation", "applications/Presentation.jsp");
				addTab(mContentTabSet, "application_performance", "applications/Performance.jsp");
				addTab(mContentTabSet, "application_clientDevice", "applications/ClientDevice.jsp");
				if (id.isWindowsApplication()) {
					addTab(mContentTabSet, "application_printing", "applications/Printing.jsp");
				}
				if (id.getType().equals(InterId.Type.ENTITY_X3270_APPLICATION) ||
					id.getType().equals(InterId.Type.ENTITY_X5250_APPLICATION)) {
					addTab(mContentTabSet, "application_emulator", "applications/Emulator.jsp");
				}
				else {
					addTab(mContentTabSet, "application_hosts", "applications/Hosts.jsp");
				}
				addTab(mContentTabSet, "application_users", "applications/Users.jsp");
				addTab(mContentTabSet, "emulatorSessions_emulatorSessions", "runtime/EmulatorSessions.jsp");
			}
			else if (id.getType().equals(InterId.Type.ENTITY_DOCUMENT)) {
			    // Document
				addTab(mContentTabSet, "application_general", "applications/General.jsp");
				addTab(mContentTabSet, "application_launch", "applications/Launch.jsp");
				addTab(mContentTabSet, "application_presentation", "applications/Presentation.jsp");
				addTab(mContentTabSet, "application_users", "applications/Users.jsp");
			}
			else if (id.getType().equals(InterId.Type.ENTITY_VIRTUAL_APPLICATION)) {
				// Virtual Application
				addTab(mContentTabSet, "applicationvirtual_general", "virtualapplications/General.jsp");
				addTab(mContentTabSet, "applicationvirtual_mappings", "virtualapplications/Mappings.jsp");
				addTab(mContentTabSet, "application_users", "applications/Users.jsp");
			}
			else if (id.getType().equals(InterId.Type.ENTITY_APPSERVER)) {
				// Application Servers
				addTab(mContentTabSet, "applicationserver_general", "applicationservers/General.jsp");
				addTab(mContentTabSet, "applicationserver_performance", "applicationservers/Performance.jsp");
				addTab(mContentTabSet, "applicationserver_applications", "applicationservers/Applications.jsp");
				addTab(mContentTabSet, "emulatorSessions_emulatorSessions", "runtime/EmulatorSessions.jsp");
				addTab(mContentTabSet, "passwords_passwords", "runtime/Passwords.jsp");
			}
			else if (id.getType().equals(InterId.Type.ENTITY_VIRTUALAPPSERVER)) {
				// Virtual Application Servers
				addTab(mContentTabSet, "applicationserver_general", "applicationservers/General.jsp");
				addTab(mContentTabSet, "applicationserver_applications", "applicationservers/Applications.jsp");
				addTab(mContentTabSet, "emulatorSessions_emulatorSessions", "runtime/EmulatorSessions.jsp");
				addTab(mContentTabSet, "passwords_passwords", "runtime/Passwords.jsp");
			}
			else if (id.getType().equals(InterId.Type.ENTITY_OVMAPPSERVER)) {
				// OVM application servers
				addTab(mContentTabSet, "applicationserver_general", "applicationservers/General.jsp");
				addTab(mContentTabSet, "applicationserver_performance", "applicationservers/Performance.jsp");
				addTab(mContentTabSet, "applicationserver_applications", "applicationservers/Applications.jsp");
			}
			else if (id.getType().equals(InterId.Type.ENTITY_VBOXAPPSERVER)) {
				// VirtualBox application servers
				addTab(mContentTabSet, "applicationserver_general", "applicationservers/General.jsp");
				addTab(mContentTabSet, "applicationserver_performance", "applicationservers/Performance.jsp");
				addTab(mContentTabSet, "applicationserver_applications", "applicationservers/Applications.jsp");
			}
			else if (id.getType().equals(InterId.Type.ENTITY_USER) ||
					 id.getType().equals(InterId.Type.ENTITY_PROFILE) ||
					 id.isUserIdentity()) {
				// Users
				if (!selectedId.isEnsBackend()) {
					addTab(mContentTabSet, "user_webtopContent", "users/WebtopContent.jsp");
				}
				else {
					// User is from ENS
					addTab(mContentTabSet, "user_general", "users/General.jsp");
					addTab(mContentTabSet, "user_performance", "users/Performance.jsp");
					addTab(mContentTabSet, "user_clientDevice", "users/ClientDevice.jsp");
					addTab(mContentTabSet, "user_printing", "users/Printing.jsp");
					addTab(mContentTabSet, "user_security", "users/Security.jsp");
					addTab(mContentTabSet, "user_webtopContent", "users/WebtopContent.jsp");
				}

				addTab(mContentTabSet, "passwords_passwords", "runtime/Passwords.jsp");
				addTab(mContentTabSet, "tokens_tokens", "runtime/Tokens.jsp");
				addTab(mContentTabSet, "webtopSessions_webtopSessions", "runtime/WebtopSessions.jsp");
				addTab(mContentTabSet, "emulatorSessions_emulatorSessions", "runtime/EmulatorSessions.jsp");
			}
			else if (id.getType().equals(InterId.Type.ENTITY_ORGANIZATION) ||
					 id.getType().equals(InterId.Type.ENTITY_ORGANIZATIONAL_UNIT) ||
					 id.getType().equals(InterId.Type.ENTITY_DIRECTORY) ||
					 id.getType().equals(InterId.Type.ENTITY_DOMAIN)) {
				// Organizations, Organizational Units, Directories and Domains
				addTab(mContentTabSet, "user_general", "users/General.jsp");
				if (Entity.currentEntity().getId().isInUserTree()) {
					addTab(mContentTabSet, "user_clientDevice", "users/ClientDevice.jsp");
					addTab(mContentTabSet, "user_printing", "users/Printing.jsp");
					addTab(mContentTabSet, "user_security", "users/Security.jsp");
					addTab(mContentTabSet, "user_webtopContent", "users/WebtopContent.jsp");
				}
				else if (Entity.currentEntity().getId().isInApplicationTree()) {
					addTab(mContentTabSet, "application_users", "applications/Users.jsp");
				}
			}
			else if (id.getType().equals(InterId.Type.ENTITY_DOMAIN_COMPONENT) ||
					 id.getType().equals(InterId.Type.ENTITY_ACTIVE_DIRECTORY_CONTAINER) ||
					 id.getType().equals(InterId.Type.ENTITY_CONTAINER)) {
				// Containers
				addTab(mContentTabSet, "user_general", "users/General.jsp");
			}
			else if (id.getType().equals(InterId.Type.ENTITY_GROUP) && id.isEnsBackend()) {
				// groups
				addTab(mContentTabSet, "group_general", "groups/General.jsp");
				addTab(mContentTabSet, "group_members", "groups/Members.jsp");
				if (Entity.currentEntity().getId().isInApplicationTree()) {
					addTab(mContentTabSet, "application_users", "applications/Users.jsp");
				}
				else if (Entity.currentEntity().getId().isInApplicationServerTree()) {
					addTab(mContentTabSet, "applicationserver_applications", "applicationservers/Applications.jsp");
				}
			}
			else if (id.getType().equals(InterId.Type.ENTITY_GROUP) && !id.isEnsBackend()) {
				// external groups
				addTab(mContentTabSet, "user_webtopContent", "users/WebtopContent.jsp");
			}
			else if (id.getType().equals(InterId.Type.ENTITY_ROLE)) {
				// roles
				addTab(mContentTabSet, "group_members", "roles/Members.jsp");
				addTab(mContentTabSet, "user_webtopContent", "users/WebtopContent.jsp");
			}
		}

		// Restore the previously selected tab
		if (previouslySelected == null || mContentTabSet.findChildTab(previouslySelected) == null) {
			// The previously selected tab is no longer accessible, reset to
			// the first child of the first-level tab.
			Tab firstLevelTab = (Tab) mContentTabSet.getChildren().get(0);
			List children = firstLevelTab.getChildren();
			if (children.size() > 0) {
				firstLevelTab = (Tab) children.get(0);
			}
			String tabId = firstLevelTab.getId();
			if (log.isTraceEnabled()) {
				log.trace("set to new=" + tabId);
			}
			mContentTabSet.setSelected(tabId);
		}
		else {
			mContentTabSet.setSelected(previouslySelected);
		}

		return mContentTabSet;
	}

	/**
	 * Sets the tab set.
	 *
	 * @param mContentTabSet
	 *            TabSet
	 */
	public void setTabs(TabSet mContentTabSet) {
		this.mContentTabSet = mContentTabSet;
	}

	/**
	 * Returns whether the currently selected object can be displayed.
	 */
	public boolean getIsEntityValid() throws RemoteException {
		InterId id = ConfigManagerBean.getBean().getSelectedObjectId();
		// Entities whose backend is unknown cannot be shown; this check comes first so it also
		// applies when an identity or server is selected.
		if (id != null
				&& id.isEntity()
				&& id.getBackend().equals(InterId.Backend.UNKNOWN)) {
			return false;
		}
		else if (ConfigManagerBean.getBean().isIdentitySelected()) {
			return true;
		}
		else if (ConfigManagerBean.getBean().isServerSelected()) {
			// type 0 means the server has not been loaded
			if (Server.currentServer().getType() == 0)
				Server.currentServer().load(".../_cfg");
			return (Server.currentServer().getType() != 0);
		}
		else {
			// Loads the selected object into the entity pojo first if it holds a different one.
			if (id != null && !id.equals(Entity.currentEntity().getId())) {
				Entity.currentEntity().load(id);
			}
			return !Entity.currentEntity().getId().getType().equals(InterId.Type.UNKNOWN);
		}
	}

	/*
	 * Add a tab to the set of object modification tabs.
	 */
	private Tab addTab(UIComponent container, String tabId, String url) {
		String tabTitle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
											tabId + "_tabTitle");
	    	// Identities show a different title for the tokens tab than users do.
	    	if( (tabId.equals("tokens_tokens")) && (ConfigManagerBean.getBean().isIdentitySelected()) )
	    		tabTitle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",	"tokens_tokensIdentity_tabTitle");
		Tab tab = new Tab(tabTitle);
		tab.setToolTip(tabTitle);
		tab.setId(tabId);

		// ask for confirmation before leaving a form with unsaved changes
                tab.setOnClick("if (! alertSaveContentForm('" +
							   Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "unsavedProperties_msg")
									   .replace("\\", "\\\\").replace("'", "\\'") +
							   "')) return false;");

		// Add the tab to the parent
		container.getChildren().add(tab);

		// Remember the page shown by the tab
		mTabURLs.put(tabId, url);

		return (tab);
	}

}
