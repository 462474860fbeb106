/*
 * Backs the pages for picking an LDAP user, either by browsing a navigation tree or by running a
 * text search. getBean finds or registers one instance in the session, and every public method
 * works on that instance, so the tree, search provider, criteria, history, mode and reload flags
 * are shared across requests. search() and browse() switch the mode, which decides the body page
 * and which table getSelectedEntityId reads. That method maps the single selected row through the
 * context's action ids to an InterId. The reload getters return JavaScript that refreshes the
 * hierarchy or children frame, and each suppression lasts only once.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.NavigationTree;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.navigation.SearchResultDataProvider;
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

/**
 * <p>Bean backing the LDAP user selection pages.  The first instance
 * is kept in the session and all other instances delegate to it.
 * It supports browsing a navigation tree and searching.</p>
 */
public class SelectLdapUserBean {

    private static Log log = LogFactory.getLog(SelectLdapUserBean.class);

    /**
     * Upper bound on the number of entries kept in mSearchHistory by addToHistory.
     */
    private static final int MAX_SIZE = 10;

    public static final String BROWSE_URL = "BrowseBody.jsp";
    public static final String SEARCH_URL = "SearchResults.jsp";




    /**
     * Cached reference to the session instance; null until getBean first runs, and the session
     * instance points to itself.
     */
    private SelectLdapUserBean mSessionBean = null;

    private NavigationTree mNavigationTree;

    // Flags for whether the hierarchy and content frames should be
    // reloaded.  Toggling a tree node suppresses the next content reload.
    private boolean mbReloadNavigation = false;
    /**
     * Starts true, so the first content request reloads the children frame.
     */
    private boolean mbReloadContent = true;

    // search support
    private SearchResultDataProvider mSearchResultProvider = null;
    private TableSelect mSearchSelect = null;
    private TableRowGroup mSearchTableRowGroup = null;
    /**
     * Kept trimmed by setCriteria; an empty value is still searched but never enters the history.
     */
    private String mSearchCriteria = "";
    /**
     * Oldest entry first, no duplicates, at most MAX_SIZE entries.
     */
    private Vector<String> mSearchHistory = new Vector<String>();
    /**
     * Chooses both the body URL and which row group getSelectedEntityId reads.
     */
    private boolean mbSearchMode = false;




    /**
     * <p>Construct a new bean instance.</p>
     */
    public SelectLdapUserBean() {
    }

    /**
     * @return The current URL for the SelectLdapUser Body frame.
     */
    public String getSelectLdapUserBodyUrl() throws RemoteException,
            NamingException {

        // Reads the flag from the session instance, so any instance returns the same page.
        if (getBean().mbSearchMode)
            return SEARCH_URL;
        else
            return BROWSE_URL;
    }

    public String browse() throws RemoteException, NamingException {

        // Only the mode changes; search results, selection and history stay as they are for a
        // later return to search.
        getBean().mbSearchMode = false;
        return "selectldapuserbrowseview";
    }

    public String search() throws RemoteException, NamingException {

        // Forwards to the session instance so that the mode, history and results it updates are
        // the shared ones and not fields of a short-lived instance.
        if (getBean() != this)
            return getBean().search();

        mbSearchMode = true;
        // Recorded before the query runs, so a search that throws still appears in the history.
        addToHistory(mSearchCriteria);

        // Reruns the query and clears the search selection, so rows picked earlier don't carry
        // over.
        reloadSearchNow();

        return "selectldapusersearchview";

    }

    public InterId getSelectedEntityId() throws RemoteException, NamingException {

        if (getBean() != this)
            return getBean().getSelectedEntityId();

        InterId entityId = null;
        String entityIdStr = "";

        RowKey selRowKeys[];
        if (mbSearchMode)
            selRowKeys = getSearchGroup().getRenderedSelectedRowKeys();
        else
            selRowKeys = getGroup().getRenderedSelectedRowKeys();

        // No selection or a multiple selection yields null, so callers must handle a null id.
        if (selRowKeys != null && selRowKeys.length == 1) {
            // The row id is the key into the context's action id map, and the entry under "0"
            // holds the id string passed to InterId.
            Map rowAttrs = Context.getActionIds().get(selRowKeys[0].getRowId());
            entityId = new InterId((String)rowAttrs.get("0"));
        }

        return entityId;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Navigation methods
    ////////////////////////////////////////////////////////////////////////////

    public SelectLdapUserBean getBean()
            throws RemoteException, NamingException {

        // Only the first call on each instance consults the session; later calls return the cached
        // reference.
        if (mSessionBean == null) {
            String objName = SelectLdapUserBean.class.getName() + ".selectldapuser";
            mSessionBean = (SelectLdapUserBean)Context.getSessionAttribute(objName);
            // No instance is registered yet, so this one becomes the shared one and builds the
            // tree and search objects that only it holds.
            if (mSessionBean == null) {
                Context.setSessionAttribute(objName, this);
                mSessionBean = this;

                // The bindings name the managed bean in EL, so tree events reach whichever
                // instance that name resolves to, and that instance then reaches the shared state
                // through getBean.
                MethodBinding mb1 = Binding.createBinding(
                        "#{SelectLdapUserBean.valueChanged}", new Class[] {ValueChangeEvent.class});

                MethodBinding mb2 = Binding.createBinding(
                        "#{SelectLdapUserBean.nodeToggled}", new Class[] {ActionEvent.class});


                mNavigationTree = new NavigationTree(NavigationTree.USER_TREE, mb1, mb2, true); 

                    // search support
                mSearchSelect = new TableSelect("#{results.tableRow}");
                // Created empty; reloadSearchNow fills it with results.
                mSearchResultProvider = new SearchResultDataProvider();
            }
        }

        return mSessionBean;
    }

    public String changeActiveService() throws RemoteException, NamingException, 
            UnsupportedEncodingException {

        // The LDAP state is reset first so that the reloaded tree is built from the newly active
        // service.
        ConfigManagerBean.getBean().resetLdap();
        // Reload navigation tree
        getBean().mNavigationTree.reloadTree();
        return "success";
    }

    public void valueChanged(ValueChangeEvent event)
            throws RemoteException, NamingException {

        if (log.isTraceEnabled())
            log.trace("valueChanged");

        // The event goes straight to the shared tree; unlike nodeToggled, the content reload flag
        // is left alone.
        getBean().mNavigationTree.valueChanged(event);
    }

    public void nodeToggled(ActionEvent event)
            throws RemoteException, NamingException {

        if (log.isTraceEnabled())
            log.trace("nodeToggled");

        if (getBean() != this) {
            getBean().nodeToggled(event);
            return;
        }

        mNavigationTree.nodeToggled(event);

        // One-shot suppression: the next getReloadContent returns an empty script and sets the
        // flag back to true.
        mbReloadContent = false;
    }

    public Tree getTree() throws RemoteException, NamingException {
        return getBean().mNavigationTree.getTree();
    }

    public void setTree(Tree tree) throws RemoteException, NamingException {
        getBean().mNavigationTree.setTree(tree);
    }

    public String getReloadContent()
            throws RemoteException, NamingException {

        if (log.isTraceEnabled())
            log.trace("getReloadContent");

        if (getBean() != this)
            return getBean().getReloadContent();

        // The script points the children frame of the body at BrowseChildren.jsp.
        if (mbReloadContent)
            return "top.SelectLdapUserBody.Children.location.href='BrowseChildren.jsp'";
        else {
            mbReloadContent = true;
            return "";
        }
    }

    public String getReloadNavigation()
            throws RemoteException, NamingException {

        if (log.isTraceEnabled())
            log.trace("getReloadNavigation");

        if (getBean() != this)
            return getBean().getReloadNavigation();

        // One-shot: the script is returned once and the flag is cleared, so later calls return an
        // empty string until it is set again.
        if (mbReloadNavigation) {
            mbReloadNavigation = false;
            return "top.SelectLdapUserBody.Hierarchy.location.href='BrowseHierarchy.jsp'";
        }
        else
            return "";
    }

    /**
     * Writes the fields of the instance it is called on rather than going through getBean.
     */
    public void forceReloadContent() {
        mbReloadContent = true;
        mbReloadNavigation = false;
    }

    public TableDataProvider getProvider() throws RemoteException, NamingException {
        return getBean().mNavigationTree.getResultProvider();
    }

    public TableSelect getSelect() throws RemoteException, NamingException {
        return getBean().mNavigationTree.getSelect();
    }

    public TableRowGroup getGroup() throws RemoteException, NamingException {
        return getBean().mNavigationTree.getTableRowGroup();
    }

    public void setGroup(TableRowGroup group)
            throws RemoteException, UnsupportedEncodingException, NamingException {
        getBean().mNavigationTree.setTableRowGroup(group);
    }

    public String getName() throws RemoteException, UnsupportedEncodingException, NamingException {
        if (getBean() != this)
            return getBean().getName();

        return mNavigationTree.getSelectedName();
    }


    public String getTableTitle() throws RemoteException, NamingException {
        if (getBean() != this)
            return getBean().getTableTitle();

        // The selected node's name is the argument of the localized table title message.
        String name = mNavigationTree.getSelectedName();

        return Context.getL10nMessage(
                "com.sun.tta.confmgr.resource.cm", "children_children_tableTitle", name);
    }

    public String getType() throws RemoteException, UnsupportedEncodingException, NamingException {
        if (getBean() != this)
            return getBean().getType();

        return mNavigationTree.getSelectedType();
    }

    public String getLocation() throws RemoteException, UnsupportedEncodingException, NamingException {
        if (getBean() != this)
            return getBean().getLocation();

        return mNavigationTree.getSelectedLocation();
    }

    public String getRepository() throws RemoteException, UnsupportedEncodingException, NamingException {
        if (getBean() != this)
            return getBean().getRepository();

        return mNavigationTree.getSelectedRepository();
    }

    public boolean isRootNode() throws RemoteException, UnsupportedEncodingException, NamingException {
        if (getBean() != this)
            return getBean().isRootNode();

        return mNavigationTree.isSelectedRootNode();
    }




    ////////////////////////////////////////////////////////////////////////////
    // Search methods
    ////////////////////////////////////////////////////////////////////////////

    public String reloadSearch() throws RemoteException, NamingException {

        // Reruns the current criteria without touching the mode or the history.
        getBean().reloadSearchNow();
        return "success";
    }

    public String getCriteria() throws RemoteException, NamingException {
        return getBean().mSearchCriteria;
    }

    public void setCriteria(String criteria) throws RemoteException, NamingException {
        // Trimming here means whitespace-only criteria count as empty in addToHistory.
        getBean().mSearchCriteria = criteria.trim();
    }

    public int getHistorySize() throws RemoteException, NamingException {
        return getBean().mSearchHistory.size();
    }

    public String[] getHistoryTexts() throws RemoteException, NamingException {
        // Returned as a new array, oldest first, so the caller can't change the stored list
        // through it.
        return getBean().mSearchHistory.toArray(new String[0]);
    }

    public boolean isSearchMode() throws RemoteException, NamingException {
        return (getBean().mbSearchMode);
    }

    // Table data provider, select, table row group objects
    public TableDataProvider getSearchProvider() throws RemoteException, NamingException {
        return getBean().mSearchResultProvider;
    }

    public TableSelect getSearchSelect() throws RemoteException, NamingException {
        return getBean().mSearchSelect;
    }

    public TableRowGroup getSearchGroup() throws RemoteException, NamingException {
        // Null until the view sets it through setSearchGroup; getSelectedEntityId in search mode
        // relies on it being set.
        return getBean().mSearchTableRowGroup;
    }

    public void setSearchGroup(TableRowGroup group) throws RemoteException, NamingException {
        getBean().mSearchTableRowGroup = group;
    }

    private void reloadSearchNow() throws RemoteException, NamingException {
        // Fixed base location passed to every search, whatever node is selected in the tree.
        final String rootLocations = ".../_ens/";

        if (log.isTraceEnabled())
            log.trace("SelectLdapUserBean Search model is reloaded START");

        mSearchResultProvider.search(rootLocations, mSearchCriteria, true);
        // Clearing after the new results load keeps selected keys from pointing at rows of the
        // previous result set.
        mSearchSelect.clear();

        if (log.isTraceEnabled())
            log.trace("SelectLdapUserBean Search model is reloaded END");
    }

    private void addToHistory(String text) {
        // Empty text is ignored, so searching with blank criteria leaves the history unchanged.
        if (text.length() > 0) {

            // A repeated search moves to the end rather than appearing twice: with history [a, b,
            // c], searching b gives [a, c, b].
            int idx = mSearchHistory.indexOf(text);

            if (idx > -1)
                mSearchHistory.remove(idx);

            // The list is capped at MAX_SIZE, which is 10. When it is full, the oldest element at
            // index 0 is removed before the append, so the size stays at 10.
            if (mSearchHistory.size() == MAX_SIZE)
                mSearchHistory.remove(0);

            // Newest entry always goes last; for example, with ten entries and a new term, the
            // first entry is dropped and the term becomes the tenth.
            mSearchHistory.add(text);
        }
    }

}
