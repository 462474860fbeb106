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
import com.sun.tta.confmgr.model.navigation.SearchResultDataProvider;
import com.sun.web.ui.component.Button;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.component.Tree;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Vector;

import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddAssignmentBean
{
	private static Log log = LogFactory.getLog(AddAssignmentBean.class);

	/**
	 * Upper bound on the number of remembered search texts.
	 */
	private static final int MAX_SIZE = 10;
	
	public static final String BROWSE_URL = "BrowseBody.jsp";
	public static final String SEARCH_URL = "SearchResults.jsp";
	
	// session bean
	private AddAssignmentBean mSessionBean = null;
	// browse mode properties
	private NavigationTree mNavigationTree;
	/**
	 * One-shot flags read by getReloadNavigation and getReloadContent; content reloads by default.
	 */
	private boolean mbReloadNavigation = false;
	private boolean mbReloadContent = true;
	// search mode properties
	private SearchResultDataProvider mSearchResultProvider = null;
	private TableSelect mSearchSelect = null;
	private TableRowGroup mSearchTableRowGroup = null;
	private String mSearchCriteria = "";
	private Vector<String> mSearchHistory = new Vector<String>();
	private boolean mbSearchMode = false;

	public Button getAddAssignmentButton() 
	{
		Button button = new Button();
		button.setAction(ConfigManagerBean.getBean().getAddAssignmentActionBinding());
		return button;
	}

	public void setAddAssignmentButton(Button button) {}
	
	
	public String getAddAssignBodyUrl() throws RemoteException, NamingException
	{
		// Mode flags live on the session bean, so every read goes through getBean().
		if(getBean().mbSearchMode)
			return SEARCH_URL;
		else
			return BROWSE_URL;
	}

	
	/**
	 * Indicates whether an organisation assignment is allowed for the current tree and entity.
	 */
	public boolean isOrgAssignmentAllowed()
		throws RemoteException, NamingException
	{
		boolean assignmentAllowed = true;
		
		// The application server tree never allows an organisation assignment; the application
		// tree also refuses it for entity groups.
		assignmentAllowed = (getBean().mNavigationTree.getTreeType() != NavigationTree.APPSERVER_TREE);
				
		//Assignment of an entity group to a sub-org is not allowed
		if (assignmentAllowed && Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_GROUP) &&
				getBean().mNavigationTree.getTreeType() == NavigationTree.APP_TREE)
		{
			assignmentAllowed = false;
		}
		
		return assignmentAllowed;
	}
	
	/**
	 * Indicates whether an application assignment is required for the current tree and entity.
	 */
	public boolean isAppAssignmentRequired()
		throws RemoteException, NamingException
	{
		boolean assignmentAllowed = false;

		// Required only for an entity in the application server tree when picking from the
		// application tree.
		assignmentAllowed = Entity.currentEntity().getId().isInApplicationServerTree() && 
								getBean().mNavigationTree.getTreeType() == NavigationTree.APP_TREE; 
		return assignmentAllowed;
	}

	/**
	 * Indicates whether a role is being assigned from the users tree.
	 */
	public boolean isRoleAssignment()
	{			
		return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_ROLE) && 
		ConfigManagerBean.getBean().getAddAssignmentTreeType() == NavigationTree.USER_TREE;
		
	}

	/**
	 * @return
	 * 		unique ID of the current entity
	 *
	 */	
	public String getCurrentEntityId() 
	{
		return Entity.currentEntity().getId().toString();
	}
	
	/**
	 * Returns true if the current entity is a container in the application tree.
	 */	
	public boolean isApplicationContainer() 
	{
		return Entity.currentEntity().getId().isInApplicationTree() && Entity.currentEntity().getId().isContainer();
	}
	
	
	public boolean isUserTree()
		throws RemoteException, NamingException
	{
		return getBean().mNavigationTree.getTreeType() == NavigationTree.USER_TREE;
	}

	public String changeActiveService() throws RemoteException, NamingException, UnsupportedEncodingException 
	{
		ConfigManagerBean.getBean().resetLdap();
		getBean().mNavigationTree.reloadTree();
		return "success";// reload current page
	}

	
	public void reloadTree() throws RemoteException, NamingException
	{
		getBean().mNavigationTree.reloadTree();
	}
	
	/**
	 * Returns the title of the page
	 * 
	 * @throws RemoteException
	 * @throws NamingException
	 */	
	public String getPageTitle() throws RemoteException, NamingException
	{
		//Special case for AddAssignment for Groups
		if(ConfigManagerBean.getBean().getAddAssignmentActionBinding().getExpressionString()
				.equals("#{GroupBean.addAssignment}"))
		{
			return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "addAssignment_group_" + 
					getBean().mNavigationTree.getTreeType() + "_pageTitle");
		}
		else
		{
			return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "addAssignment_" + 
					getBean().mNavigationTree.getTreeType() + "_pageTitle");
		}
		
	}

		
	/**
	 * Browse
	 */
	public String getSourceName()
	{
		return Entity.currentEntity().getId().getUiName();
	}

	public String getSourceLocation()
	{
		return Entity.currentEntity().getId().getUiLocation();
	}

	public String getSourceType()
	{
		return Entity.currentEntity().getId().getUiType();
	}


	/**
	 * gets the service Name
	 * @throws NamingException 
	 */	
	public String getSourceRepository() throws NamingException
	{
		return Entity.currentEntity().getId().getUiBackend();
	}
	

	/**
	 * Returns true if the current entity is in User tree.
	 */	
	public boolean isUserSource() 
	{
		return Entity.currentEntity().getId().isInUserTree();
	}
	
	
	public String browse() throws RemoteException, NamingException
	{
		getBean().mbSearchMode = false;
		return "addassignmentbrowseview";
	}

	
	/**
	 * Search
	 * try to find objects with names that match the search criteria
	 */
	public String search() throws RemoteException, NamingException
	{		
		// Request-scoped instances forward to the session bean so search state survives across
		// requests.
		if(getBean() != this)
			return getBean().search();
		mbSearchMode = true;
		addToHistory(mSearchCriteria);
		reloadSearchNow();
		return "addassignmentsearchview";
	}


	/**
	 * Common Search/Browse
	 *
	 * reloads the search results in search mode, otherwise toggles the backend
	 */
	public String changeBackend() throws RemoteException, NamingException
	{
		if(getBean().mbSearchMode)
		{
			getBean().reloadSearchNow();
			return "success";// reload current page, which is Search
		}
		else
		{
			getBean().toggleBackend();
			return "success";// reload current page
		}
	}
	
	
		
	/**
	 * gets all the current model's selected rows's entity ids.
	 * @throws NamingException 
	 */	
	public InterId[] getSelectedEntityIds() throws RemoteException, NamingException
	{
		// Forwarded for the same reason as in search(); the block below runs only on the session
		// bean.
		if(getBean()!=this)
			return getBean().getSelectedEntityIds();
		
		InterId[] ids = null;
		RowKey[] selectedRowKeys = null;
		if(mbSearchMode)
		{
			selectedRowKeys = getSearchGroup().getRenderedSelectedRowKeys();
		}
		else
		{
			selectedRowKeys = getGroup().getRenderedSelectedRowKeys();
		}
		
		// With no selection this returns null, not an empty array.
		if(null != selectedRowKeys)
		{
			Map map = Context.getActionIds();
			ids = new InterId[selectedRowKeys.length];
			int i=0;
			for(RowKey key: selectedRowKeys)
			{
				// Each row id maps to a map whose "0" entry holds the entity id string; a row id
				// missing from the action ids throws here.
				Map map1 =(Map) map.get(key.getRowId());
				String entityId = (String) map1.get("0");
				ids[i++] = new InterId(entityId);
			}
		}
		
		return ids;
	}
	
	
	//Session Methods
	public AddAssignmentBean getBean() throws RemoteException, NamingException
	{
		// The session bean is cached per instance; it is reused only if it was built for the tree
		// type now requested, otherwise this instance replaces it in the session and builds a
		// fresh tree and search model.
		if(mSessionBean == null)
		{
			final String key =  AddAssignmentBean.class.getName() + ".addassignment";
			int treeType = ConfigManagerBean.getBean().getAddAssignmentTreeType();
			mSessionBean = (AddAssignmentBean) Context.getSessionAttribute(key);
			if(mSessionBean != null && mSessionBean.mNavigationTree.getTreeType() == treeType)
				return mSessionBean;
			// Stored before the tree is built so the EL bindings created below resolve to this
			// session instance.
			Context.setSessionAttribute(key, this); 
			mSessionBean = this;
		
			MethodBinding mb = Binding.createBinding("#{AddAssignmentBean.valueChanged}",
				new Class[] { ValueChangeEvent.class });
			MethodBinding mb2 = Binding.createBinding("#{AddAssignmentBean.nodeToggled}",
				new Class[] { ActionEvent.class });
			mNavigationTree = new NavigationTree(treeType, mb, mb2);
			mSearchSelect = new TableSelect("#{results.tableRow}");
			mSearchResultProvider  = new SearchResultDataProvider();
		}
		return mSessionBean;
	}


	//Navigation Tree
	public void valueChanged(ValueChangeEvent e)
			throws RemoteException, NamingException
	{
		if (log.isTraceEnabled())
		{
			log.trace("valueChanged");
		}
		getBean().mNavigationTree.valueChanged(e);
	}
	
	
	public void nodeToggled(ActionEvent e)
			throws RemoteException, NamingException
	{
		if (log.isTraceEnabled())
		{
			log.trace("nodeToggled");
		}
		// The content flag must be cleared on the session bean, which is what getReloadContent
		// reads.
		if(getBean()!=this)
		{
			getBean().nodeToggled(e);
			return;
		}
		// a node toggle is a local state change only;
		// skip the next reload of the content frame
		mNavigationTree.nodeToggled(e);
		// A node toggle is a local state change; the next getReloadContent call returns "" and
		// sets the flag back.
		mbReloadContent = false;
	}
	
	
	// rebuild the navigation directory backend hierarchy
	public void toggleBackend()
			throws RemoteException, NamingException
	{
		if (log.isTraceEnabled())
		{
			log.trace("full reload");
		}
		mNavigationTree.toggleBackend();
	}
	

	public Tree getTree()
			throws RemoteException, NamingException
	{
		return getBean().mNavigationTree.getTree();
	}

	
	public void setTree(Tree tree)
			throws RemoteException, NamingException
	{
		getBean().mNavigationTree.setTree(tree);
	}


	public String getReloadContent()
			throws RemoteException, NamingException
	{
		if (log.isTraceEnabled())
		{
			log.trace("getReloadContent");
		}
		
		if(getBean()!=this)
			return getBean().getReloadContent();
		
		// Returns the script that reloads the children frame, except once right after a node
		// toggle.
		if (!mbReloadContent)
		{
			mbReloadContent = true; // one-shot action
			return "";
		}
		return "top.AddAssignBody.Children.location.href='BrowseChildren.jsp'";
	}


	public String getReloadNavigation()
			throws RemoteException, NamingException
	{
		if (log.isTraceEnabled())
		{
			log.trace("getReloadNavigation");
		}
		
		if(getBean()!=this)
			return getBean().getReloadNavigation();
				
		// Returns the hierarchy reload script only once per time the flag is set, then clears it.
		if (mbReloadNavigation)
		{
			mbReloadNavigation = false; // one-shot action
			return "top.AddAssignBody.Hierarchy.location.href='BrowseHierarchy.jsp'";
		}
		return "";
	}


	/**
	 * Acts on this instance, not on getBean(), so call it on the session bean.
	 */
	public void forceReloadContent()
	{
		mbReloadContent = true;
		mbReloadNavigation = false;
	}
	
	public TableDataProvider getProvider()
			throws RemoteException, NamingException
	{
		return getBean().mNavigationTree.getResultProvider();
	}
	

	public TableSelect getSelect()
			throws RemoteException, NamingException
	{
		return getBean().mNavigationTree.getSelect();
	}
	
	
	public TableRowGroup getGroup()
			throws RemoteException, NamingException
	{
		return getBean().mNavigationTree.getTableRowGroup();
	}


	public void setGroup(TableRowGroup group)
			throws RemoteException, UnsupportedEncodingException, NamingException
	{
		getBean().mNavigationTree.setTableRowGroup(group);
	}


	public String getName()
			throws RemoteException, UnsupportedEncodingException, NamingException
	{
		if(getBean()!=this)
			return getBean().getName();
		
		return mNavigationTree.getSelectedName();
	}


	public String getTableTitle()
			throws RemoteException, NamingException
	{
		if(getBean()!=this)
			return getBean().getTableTitle();
		
		String name = mNavigationTree.getSelectedName();
		return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
				"children_children_tableTitle", name);
	}


	public String getType()
			throws RemoteException, UnsupportedEncodingException, NamingException
	{
		if(getBean()!=this)
			return getBean().getType();
		
		return mNavigationTree.getSelectedType();
	}


	public String getLocation()
			throws RemoteException, UnsupportedEncodingException, NamingException
	{
		if(getBean()!=this)
			return getBean().getLocation();
		
		return mNavigationTree.getSelectedLocation();
	}


	public String getRepository()
			throws RemoteException, UnsupportedEncodingException, NamingException
	{
		if(getBean()!=this)
			return getBean().getRepository();
		
		return mNavigationTree.getSelectedRepository();
	}


	public boolean isRootNode()
			throws RemoteException, UnsupportedEncodingException, NamingException
	{
		if(getBean()!=this)
			return getBean().isRootNode();
		return mNavigationTree.isSelectedRootNode();
	}
	
	
	/**
	 * Search mode
	 */
	public String reloadSearch() throws RemoteException, NamingException
	{
		getBean().reloadSearchNow();
		return "success";// reload current page
	}
	
	
	//UI Attributes
	/**
	 * the label displayed to the user next to the search input text box.
	 * @throws NamingException 
	 * @throws RemoteException 
	 */
	public String getLabel() throws RemoteException, NamingException
	{
		return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
			"addAssignment_search_" + getBean().mNavigationTree.getTreeType() + "_label");
	}


	public String getCriteria() throws RemoteException, NamingException
	{
		return getBean().mSearchCriteria;
	}


	public void setCriteria(String text) throws RemoteException, NamingException
	{
		// Stored trimmed, so a criterion of only spaces becomes empty and is left out of the
		// history.
		getBean().mSearchCriteria = text.trim();
	}
	
	
	public int getHistorySize() throws RemoteException, NamingException
	{
		return getBean().mSearchHistory.size();
	}


	public String[] getHistoryTexts() throws RemoteException, NamingException
	{
		return getBean().mSearchHistory.toArray(new String[0]);
	}
	
	
	public boolean isSearchMode() throws RemoteException, NamingException
	{
		return getBean().mbSearchMode;
	}
	
	
	public TableDataProvider getSearchProvider() throws RemoteException, NamingException
	{
		return getBean().mSearchResultProvider;
	}
	

	public TableSelect getSearchSelect() throws RemoteException, NamingException
	{
		return getBean().mSearchSelect;
	}
	
	
	public TableRowGroup getSearchGroup() throws RemoteException, NamingException
	{
		return getBean().mSearchTableRowGroup;
	}


	public void setSearchGroup(TableRowGroup group) throws RemoteException, NamingException
	{
		getBean().mSearchTableRowGroup = group;
	}
	
	
	private void reloadSearchNow() throws RemoteException, NamingException
	{
		if (log.isTraceEnabled())
		{
			log.trace("AddAssignmentBean Search model is reloaded START");
		}
		// Each tree type searches its own base: 0 the whole directory, 1 applications, 2
		// application servers; any other type leaves the previous results.
		if(mNavigationTree.getTreeType() == 0)
			mSearchResultProvider.search(".../_ens/", mSearchCriteria);
		else if(mNavigationTree.getTreeType() == 1)
			mSearchResultProvider.search(".../_ens/o=applications", mSearchCriteria);
		else if(mNavigationTree.getTreeType() == 2)
			mSearchResultProvider.search(".../_ens/o=appservers", mSearchCriteria);
			
		//Clear the search result selection
		mSearchSelect.clear();
		
		if (log.isTraceEnabled())
		{
			log.trace("AddAssignmentBean Search model is reloaded END");
		}
	}
	
	
	//UI Actions
	/**
	 * adds the given search criteria to the search history.
	 */
	private void addToHistory(String text)
	{
		// Keeps at most MAX_SIZE distinct entries with the newest last. A repeat is moved to the
		// end rather than duplicated.
		if (text.length() > 0)
		{
			int index = mSearchHistory.indexOf(text);
			if (index > -1)
			{
				mSearchHistory.remove(index);
			}
			else
			{
				// When full, the entry at index 0 is removed before adding; because new
				// entries are appended, that is the oldest. For example, with 10
				// entries a new text replaces entry 1 and the count stays 10.
				if (mSearchHistory.size() == MAX_SIZE)
				{
					mSearchHistory.remove(0);// drop the entry 
																// at start of collection.
				}
			}
			mSearchHistory.add(text);
		}
	}	
}
