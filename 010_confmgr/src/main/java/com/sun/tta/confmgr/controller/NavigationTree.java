/*
 * Builds and maintains a server-side navigation tree and a results table over two directory
 * backends: ENS, queried through TTAWebservice, and LDAP, queried through LdapEntity. Each UI
 * TreeNode shares its id with a CacheNode. The mUiId2cacheNode map turns those ids back into
 * cached entries, so event handlers can reach the cached children of the selected node. Loading is
 * lazy and one level at a time: updateCacheFromBackends merges query results into a node's cache,
 * updateUiTreeFromCache redraws the visible container children from it, and updateUiTableFromCache
 * lists all children in the table. Repository change callbacks patch the cache in place and redraw
 * only the affected parent.
 */
package com.sun.tta.confmgr.controller;

import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.Authentication;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.LdapEntity;
import com.sun.tta.confmgr.model.ObjectHistory;
import com.sun.tta.confmgr.model.Preferences;
import com.sun.tta.confmgr.model.navigation.SearchResult;
import com.sun.tta.confmgr.model.navigation.SearchResultDataProvider;
import com.sun.web.ui.component.ImageComponent;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.component.Tree;
import com.sun.web.ui.component.TreeNode;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers itself with the repository change controller in the constructor, so the controller's
 * change callbacks reach this tree; each callback must first filter out changes that belong to
 * another tree type.
 */
public class NavigationTree implements RepositoryChangeListener {

    private static Log log = LogFactory.getLog(NavigationTree.class);
    /**
     * Tree type codes passed to the constructor; they pick the root path, label and backend and
     * decide which filters apply, for example only USER_TREE merges LDAP entries when LDAP is
     * active.
     */
    public static final int USER_TREE = 0;
    public static final int APP_TREE = 1;
    public static final int APPSERVER_TREE = 2;
    private SearchResultDataProvider mResultProvider = null;
    private TableSelect mSelect = null;
    private TableRowGroup mTableRowGroup = null;
    /**
     * Counter behind CacheNode ids: each new CacheNode pre-increments it, so the hidden root built
     * first in the constructor gets "_1" and the visible tree root gets "_2", the id the selection
     * code falls back to.
     */
    private long mnIdStack = 0;
    private Tree mTree = null;
    private int mTreeType = USER_TREE;
    /**
     * Last naming-prefix state applied to node labels; the getters compare it with the preference
     * and rebuild labels only when the two differ.
     */
    private boolean mbShowNamingAttrs = false;
    /**
     * Registry from CacheNode id to CacheNode; since TreeNode ids equal CacheNode ids, getNodeId
     * plus this map turns a UI node into its cache entry. The CacheNode constructor adds entries
     * and removeDescendants or removeEnsDescendants take them out.
     */
    private HashMap<String, CacheNode> mUiId2cacheNode = new HashMap<String, CacheNode>();
    /**
     * LDAP-active setting the tree was last drawn with; getTree compares it with the current
     * setting to decide whether toggleBackend must redraw.
     */
    private boolean mbLdapShown = false;
    /**
     * When true, ENS queries are skipped and LDAP entries are queried and shown whatever the tree
     * type or the LDAP-active setting.
     */
    private boolean mbLdapOnly = false;
    /**
     * Action listener attached to the visible root and to each container TreeNode that
     * updateUiTreeFromCache creates.
     */
    private MethodBinding mTreeNodeActionBinding;

    /**
     * Classifies cache nodes; getCategory yields only LEAF or CONTAINER, and updateUiTreeFromCache
     * uses CONTAINER to keep leaves out of the tree.
     */
    public static enum NodeCategory {
        NONE,
        CONTAINER,
        LEAF,
        ALL
    }

    /**
     * Per-node flags recording which of the four backend queries have already run for a cache
     * node's children, so each runs at most once until a forced reload calls resetLoaded.
     */
    public static enum LoadType {
        ENS_CONTAINER,
        ENS_LEAF,
        LDAP_CONTAINER,
        LDAP_LEAF
    }

    /** Creates a new instance of NavigationTree */
    public NavigationTree(int treeType, MethodBinding valueChangeBinding, MethodBinding treeNodeActionBinding) throws RemoteException, NamingException {
        // Delegates with ldapViewOnly false, giving a tree that queries ENS and adds LDAP only
        // where the user tree allows it.
        this(treeType, valueChangeBinding, treeNodeActionBinding, false);
    }

    public NavigationTree(int treeType, MethodBinding valueChangeBinding, MethodBinding treeNodeActionBinding, boolean ldapViewOnly) throws RemoteException, NamingException {

        // Registered before any loading takes place, so changes made while the first level loads
        // can already reach this tree.
        RepositoryChangeController.getController().addListeningModel(this);

        mTreeType = treeType;
        mbLdapOnly = ldapViewOnly;

        // Row selection for the results table, bound to the row variable of the children
        // expression; updateUiTableFromCache clears it whenever the table is refilled.
        mSelect = new TableSelect("#{children.tableRow}");
        mResultProvider = new SearchResultDataProvider();

        // dummy root
        mTree = new Tree();
        // Hidden Tree root. Because this CacheNode is built first, it takes id "_1" and is
        // registered, so the visible root built below becomes "_2".
        CacheNode rootCache = new CacheNode("root", InterId.Type.UNKNOWN, InterId.Backend.UNKNOWN);
        mTree.setId(rootCache.getId());
        // Server-side tree with expand-on-select, so selection changes are processed on the server
        // through the supplied value-change binding.
        mTree.setClientSide(false);
        mTree.setExpandOnSelect(true);
        mTree.setValueChangeListener(valueChangeBinding);

        // inject one with the correct values
        String uiPath = ".../_ens/";
        // Defaults describe the user tree: root at the top of ENS, with backend ENSLDAP so both
        // backends are queried beneath it. The application and appserver trees root at their own
        // organization and use ENS only.
        String label = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "userTree_label");
        InterId.Backend backend = InterId.Backend.ENSLDAP;
        if (mTreeType == APP_TREE) {
            uiPath = ".../_ens/o=applications";
            label = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "appTree_label");
	    backend = InterId.Backend.ENS;
        } else if (mTreeType == APPSERVER_TREE) {
            uiPath = ".../_ens/o=appservers";
            label = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "appServerTree_label");
	    backend = InterId.Backend.ENS;
        }

        TreeNode rootNode = new TreeNode();
        mTree.getChildren().add(rootNode);
        // Cache for the visible root; its id is "_2" because it is the second CacheNode this
        // instance builds, and the TreeNode takes the same id so mUiId2cacheNode links the two.
        CacheNode treeRootCache = new CacheNode(uiPath, InterId.Type.ENTITY_ORGANIZATION, InterId.Backend.UNKNOWN);
        treeRootCache.setBackend(backend);
        rootNode.setId(treeRootCache.getId());
        rootNode.setText(label);
        rootNode.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "tree_element_alt"));
        rootNode.setUrl("#");
        rootNode.setVisible(true);

        mTreeNodeActionBinding = treeNodeActionBinding;
        rootNode.setActionListener(mTreeNodeActionBinding);

        // only fill in and expand the root node if there are results
        if (updateCacheFromBackends(rootNode, true, false) > 0) {
            updateUiTreeFromCache(rootNode);
            updateUiTableFromCache(rootNode);
            rootNode.setExpanded(true);
        }
        // default to root selected
        mTree.setSelected("NavForm:ThreeTree:_2");
    }

    /**
     * Redraws the whole expanded tree after the LDAP-active setting flips, then refills the table
     * for the selected node. It falls back to the root "_2" when the old selection no longer
     * exists in the tree. mbLdapShown is recorded last, so getTree stops calling this until the
     * setting changes again.
     */
    public void toggleBackend() throws RemoteException, NamingException {

        // Index 0 is the visible root, the only direct child of the hidden Tree.
        TreeNode rootNode = (TreeNode) mTree.getChildren().get(0);
        // The force flag here only makes each expanded level redraw and recurse even when its
        // backend query returns nothing; the cache is merged, not flushed.
        updateUiTreeFromBackends(rootNode, true);
        TreeNode target = rootNode;
        String selected = getSelectedWrapper(mTree);
        if ((selected != null) && (selected.length() > 0)) {
            // Client ids look like "NavForm:ThreeTree:_5", so the text after the last colon, "_5",
            // is the node id.
            String uiId = selected.substring(selected.lastIndexOf(":") + 1);
            target = (TreeNode) Context.searchComponent(mTree, uiId);
            // The selected node can vanish when its branch was rebuilt without it, for example an
            // LDAP-only node after LDAP was switched off.
            if (target == null) {
                mTree.setSelected("NavForm:ThreeTree:_2");
                target = (TreeNode) Context.searchComponent(mTree, "_2");
            }
        }
        updateUiTableFromCache(target);

        mbLdapShown = ConfigManagerBean.getBean().isLdapActive();
    }

    // when the selected node is changed, need to fill in the "next" level for the branch and refresh the table
    public void valueChanged(ValueChangeEvent event) throws RemoteException, NamingException {

        // Expanded branches beneath the newly selected node are refreshed first, with leaves
        // loaded only for the selected node itself. The node's own children, leaves included, are
        // then loaded if not already loaded, whether or not the node is expanded, and finally the
        // table shows them.
        String selected = getSelectedWrapper((Tree) event.getComponent());
        String uiId = selected.substring(selected.lastIndexOf(":") + 1);
        TreeNode node = (TreeNode) Context.searchComponent(mTree, uiId);

        updateUiTreeFromBackends(node, false);
        updateCacheFromBackends(node, true, false);
        updateUiTableFromCache(node);
    }

    // when tree is collapsed/expanded, need to clear/restore the "next" level for the branch (UI only)
    public void nodeToggled(ActionEvent ae) throws RemoteException, NamingException {

        // Only nodes reported as collapsed are refreshed. Such a node is marked expanded for a
        // moment because updateUiTreeFromBackends ignores collapsed nodes, then reset, so its
        // visible state is unchanged. Expanded nodes need no work here.
        TreeNode node = (TreeNode) ae.getComponent();
        if (!node.isExpanded()) {
            // expand temporarily so the branch is refreshed from the backends
            node.setExpanded(true);

            updateUiTreeFromBackends(node, false);

            node.setExpanded(false);
        }
    }

    public void reload(ActionEvent event) throws RemoteException, NamingException {

        // Forced reload of the selected node: its cached descendants leave the registry and its
        // load flags reset, then containers and leaves are fetched again before its tree branch
        // and the table are rebuilt.
        String selected = getSelectedWrapper(mTree);
        String uiId = selected.substring(selected.lastIndexOf(":") + 1);
        TreeNode node = (TreeNode) Context.searchComponent(mTree, uiId);

        updateCacheFromBackends(node, true, true);
        updateUiTreeFromCache(node);
        updateUiTableFromCache(node);
    }

    // when delete- may need to invalidate children and remove from cache
    @Override
    public void nodeDeleted(InterId deletedUniNode) {

        // Ignores deletions inside another tree type's area, then finds the cached parent by path
        // and downgrades or drops the child. A node present in both backends (ENSLDAP) is kept as
        // LDAP, while an ENS-only node is removed. Either way its ENS-only descendants go. Only
        // the parent's UI branch, and the table if the parent is selected, are redrawn.
        try {
            // filter out uninteresting changes
            if ((deletedUniNode.isInUserTree() && (mTreeType != USER_TREE)) ||
                    (deletedUniNode.isInApplicationTree() && (mTreeType != APP_TREE)) ||
                    (deletedUniNode.isInApplicationServerTree() && (mTreeType != APPSERVER_TREE))) {
                // A change that lies in none of the three areas passes this filter and is
                // processed.
                return;
            }

            CacheNode cacheParent = null;
            InterId parentUniNode = deletedUniNode.getParent();
            // Linear scan of the whole registry; if the parent was never cached, it was never
            // loaded, so neither the cache nor the tree needs updating.
            for (CacheNode node : mUiId2cacheNode.values()) {
                if (node.equalsPath(parentUniNode)) {
                    cacheParent = node;
                    break;
                }
            }
            if (cacheParent != null) {
                // Children are keyed by lower-cased local path, so the lookup must lower-case too.
                CacheNode cacheNode = cacheParent.getCacheChildren().get(deletedUniNode.getLocalPath().toLowerCase());
                if (cacheNode != null) {
                    if (cacheNode.getBackend().equals(InterId.Backend.ENSLDAP)) {
                        cacheNode.setBackend(InterId.Backend.LDAP);
                    } else if (cacheNode.getBackend().equals(InterId.Backend.ENS)) {
                        cacheParent.getCacheChildren().remove(deletedUniNode.getLocalPath().toLowerCase());
                        mUiId2cacheNode.remove(cacheNode.getId());
                    }

                    // Runs for both outcomes: a node kept as LDAP also loses its ENS-only
                    // children, and its ENSLDAP descendants become LDAP.
                    cacheNode.removeEnsDescendants();
                }

                // The parent may be cached but have no UI node, for example under a collapsed
                // ancestor whose branch was rebuilt; then only the cache changes.
                TreeNode uiParent = (TreeNode) Context.searchComponent(mTree, cacheParent.getId());
                if (uiParent != null) {
                    updateUiTreeFromCache(uiParent);
                }

                String selected = getSelectedWrapper(mTree);
                String uiId = selected.substring(selected.lastIndexOf(":") + 1);
                // if deleted node's parent is currently selected
                if (cacheParent.getId().equals(uiId)) {
                    // The table lists the children of the selected node, so it only needs
                    // refilling when the deleted node's parent is the selected one.
                    updateUiTableFromCache(uiParent);
                }
            }
        } catch (RemoteException re) {
            throw new RuntimeException("rethrow", re);
        }
    }

    // when add- may need to add the node to the cache
    @Override
    public void nodeAdded(InterId addedUniNode) {

        // Applies the same area filter and parent lookup as deletion, but adds the node only when
        // the parent has already loaded the matching ENS category (containers or leaves);
        // otherwise the next load fetches it anyway. An existing LDAP-only entry with the same
        // path becomes ENSLDAP, and a missing one is added as ENS.
        try {
            // filter out uninteresting changes
            if ((addedUniNode.isInUserTree() && (mTreeType != USER_TREE)) ||
                    (addedUniNode.isInApplicationTree() && (mTreeType != APP_TREE)) ||
                    (addedUniNode.isInApplicationServerTree() && (mTreeType != APPSERVER_TREE))) {
                return;
            }

            CacheNode cacheParent = null;
            InterId parentUniNode = addedUniNode.getParent();
            for (CacheNode node : mUiId2cacheNode.values()) {
                if (node.equalsPath(parentUniNode)) {
                    cacheParent = node;
                    break;
                }
            }
            // if the parent's containers or leaves are not loaded yet, nothing more todo
            if ((cacheParent != null) &&
                    ((!addedUniNode.isLeaf() && cacheParent.isLoaded(LoadType.ENS_CONTAINER)) ||
                    (addedUniNode.isLeaf() && cacheParent.isLoaded(LoadType.ENS_LEAF)))) {
                CacheNode cacheNode = cacheParent.getCacheChildren().get(addedUniNode.getLocalPath().toLowerCase());
                if (cacheNode != null) {
                    if (cacheNode.getBackend().equals(InterId.Backend.LDAP)) {
                        cacheNode.setBackend(InterId.Backend.ENSLDAP);
                    }
                } else {
                    // The key is lower-cased while the node keeps the original path; the CacheNode
                    // constructor registers it, so the TreeNode that updateUiTreeFromCache creates
                    // for it can find it.
                    cacheParent.getCacheChildren().put(addedUniNode.getLocalPath().toLowerCase(),
                            new CacheNode(addedUniNode.getLocalPath(), addedUniNode.getType(), InterId.Backend.ENS));
                }

                TreeNode uiParent = (TreeNode) Context.searchComponent(mTree, cacheParent.getId());
                if (uiParent != null) {
                    updateUiTreeFromCache(uiParent);
                }

                String selected = getSelectedWrapper(mTree);
                String uiId = selected.substring(selected.lastIndexOf(":") + 1);
                // if added node's parent is currently selected
                if (cacheParent.getId().equals(uiId)) {
                    updateUiTableFromCache(uiParent);
                }
            }
        } catch (RemoteException re) {
            throw new RuntimeException("rethrow", re);
        }
    }

    // when rename- may need to invalidate children and remove from cache
    @Override
    public void nodeRenamed(InterId oldUniNode, InterId newUniNode) {
        // Handled as a deletion followed by an addition, so a renamed ENS node gets a new
        // CacheNode and a new id, and its children load afresh when it is next expanded or
        // selected.
        nodeDeleted(oldUniNode);
        nodeAdded(newUniNode);
    }

    public void reloadTree() throws RemoteException, NamingException {

        TreeNode rootNode = (TreeNode) mTree.getChildren().get(0);
        // Forces a full reload from the visible root "_2". Selecting the root first means the
        // table and later selection lookups refer to it. The whole cache below it is then flushed
        // and fetched again, and LDAP users are dropped from the object history.
        mTree.setSelected("NavForm:ThreeTree:_2");
        TreeNode node = (TreeNode) Context.searchComponent(mTree, "_2");
        updateCacheFromBackends(node, true, true);
        updateUiTreeFromCache(node);
        updateUiTableFromCache(node);
        clearLdapObjectHistory();
    }

    public Tree getTree() throws RemoteException, NamingException {

        // only toggle backends for the user tree
        if (mTreeType == USER_TREE && (ConfigManagerBean.getBean().isLdapActive() != mbLdapShown)) {
            // Only the user tree follows the LDAP-active switch; a change since the last draw
            // triggers a full toggleBackend redraw before the tree is returned.
            toggleBackend();
        }

        // Labels are only refreshed when canLoad allows it for this request. The stored flag can
        // become true only for the user tree, so in the other trees, while the preference is on,
        // this check passes and the labels are refreshed again on each call.
        if (mbShowNamingAttrs != Preferences.getPreferences().getShowPrefixes() && ConfigManagerBean.getBean().canLoad(FacesContext.getCurrentInstance())) {
            mbShowNamingAttrs = (mTreeType == USER_TREE) && Preferences.getPreferences().getShowPrefixes();
            updateUiNodeNames(mTree);
        }

        return mTree;
    }

    public void setTree(Tree tree) {
        mTree = tree;
    }

    /**
     *
     * returned values are USER_TREE, APP_TREE or APPSERVER_TREE
     */
    public int getTreeType() {
        return mTreeType;
    }

    public TableDataProvider getResultProvider() {

        // update names if an ENS/LDAP prefix preference changed
        if (mbShowNamingAttrs != Preferences.getPreferences().getShowPrefixes() && ConfigManagerBean.getBean().canLoad(FacesContext.getCurrentInstance())) {
            mbShowNamingAttrs = (mTreeType == USER_TREE) && Preferences.getPreferences().getShowPrefixes();
            updateUiNodeNames(mTree);
        }

        // The provider was last filled by updateUiTableFromCache; this getter only refreshes tree
        // labels, not the rows.
        return mResultProvider;
    }

    public TableSelect getSelect() {
        return mSelect;
    }

    public TableRowGroup getTableRowGroup() {
        return mTableRowGroup;
    }

    public void setTableRowGroup(TableRowGroup tableRowGroup) {
        mTableRowGroup = tableRowGroup;
    }

    /**
     * Each getSelected accessor maps the last segment of the selection through the registry. They
     * need an existing selection whose id is registered: with no selection the substring call
     * throws, and with an unregistered id the cache call throws.
     */
    public String getSelectedLocation() {
        String selected = getSelectedWrapper(mTree);
        String uiId = selected.substring(selected.lastIndexOf(":") + 1);
        CacheNode node = mUiId2cacheNode.get(uiId);
        return node.getUiLocation();
    }

    public String getSelectedName() {
        String selected = getSelectedWrapper(mTree);
        String uiId = selected.substring(selected.lastIndexOf(":") + 1);
        CacheNode node = mUiId2cacheNode.get(uiId);
        return node.getUiName();
    }

    public String getSelectedType() {
        String selected = getSelectedWrapper(mTree);
        String uiId = selected.substring(selected.lastIndexOf(":") + 1);
        CacheNode node = mUiId2cacheNode.get(uiId);
        return node.getUiType();
    }

    /**
     * ENS and LDAP each get their own label; any other backend value, ENSLDAP or UNKNOWN, falls to
     * the combined label.
     */
    public String getSelectedRepository() {
        String selected = getSelectedWrapper(mTree);
        String uiId = selected.substring(selected.lastIndexOf(":") + 1);
        CacheNode node = mUiId2cacheNode.get(uiId);

        String repo = "";
        if (node.getBackend() == InterId.Backend.ENS) {
            repo = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "ensBackend_label");
        } else if (node.getBackend() == InterId.Backend.LDAP) {
            repo = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "ldapBackend_label");
        } else {
            repo = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "ensLdapBackend_label");
        }

        return repo;
    }

    /**
     * True for the visible root, id "_2", or for the system objects organization, matched by its
     * exact local path.
     */
    public boolean isSelectedRootNode() {
        String selected = getSelectedWrapper(mTree);
        String uiId = selected.substring(selected.lastIndexOf(":") + 1);
        CacheNode node = mUiId2cacheNode.get(uiId);

        // the tree root or o=Lorranix System Objects
        return (uiId.equals("_2") ||
                node.getLocalPath().equals(".../_ens/o=Lorranix System Objects"));
    }

    /**
     * True only for a container whose backend isLdapBackend accepts.
     */
    public boolean isSelectedLdapContainer() {
        String selected = getSelectedWrapper(mTree);
        String uiId = selected.substring(selected.lastIndexOf(":") + 1);
        CacheNode node = mUiId2cacheNode.get(uiId);

        return node.isContainer() && node.isLdapBackend();
    }

    public boolean isSelectedLdap() {
        String selected = getSelectedWrapper(mTree);
        String uiId = selected.substring(selected.lastIndexOf(":") + 1);
        CacheNode node = mUiId2cacheNode.get(uiId);

        return node.isEnsBackend();
    }

    /**
     * Unlike the other accessors, this one tolerates a missing selection and returns null;
     * otherwise the registered cache node itself is returned as the InterId.
     */
    public InterId getSelectedId() {
        InterId ret = null;
        String selected = getSelectedWrapper(mTree);
        if (selected != null) {
            String uiId = selected.substring(selected.lastIndexOf(":") + 1);
            ret = mUiId2cacheNode.get(uiId);
        }
        return ret;
    }

    // iterate through the cache, modifying the path for the displayed name
    private void updateUiNodeNames(TreeNode parent) {
        // Depth-first over the UI tree, relabelling each child after its own subtree. Nodes with
        // no registered cache, such as the dummy placeholder, and nodes whose name is empty keep
        // their text.
        for (Iterator j = parent.getChildren().iterator(); j.hasNext();) {
            TreeNode chil = (TreeNode) j.next();
            updateUiNodeNames(chil);

            String uiId = getNodeId(chil);
            CacheNode node = mUiId2cacheNode.get(uiId);
            if (node != null) {
                String name = node.getUiName();
                if (name.length() > 0) {
                    chil.setText(name);
                    chil.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "tree_element_alt"));
                }
            }
        }
    }

    private void updateUiTreeFromBackends(TreeNode parent, boolean force) throws RemoteException, NamingException {

        // Only expanded nodes are touched. When the cache query reports results, or force is set,
        // the branch is redrawn and each child is visited, and the recursion stops again at any
        // collapsed child. Otherwise the lone dummy placeholder is removed so the node shows as
        // empty.
        if (parent.isExpanded()) {
            // Leaves are requested only for the node the selection points at, since leaves appear
            // only in the table; for "NavForm:ThreeTree:_5" that is the node with id "_5".
            boolean includeLeaves = getSelectedWrapper(mTree).endsWith(parent.getId());
            if (updateCacheFromBackends(parent, includeLeaves, false) > 0 || force) {
                updateUiTreeFromCache(parent);
                for (TreeNode chil : (List<TreeNode>) (List) parent.getChildren()) {
                    updateUiTreeFromBackends(chil, force);
                }
            } else {    // remove dummy node
                List children = parent.getChildren();
                // Only a lone placeholder is cleared; real children stay even when the query
                // returned nothing, which is also what happens once all loads have already run.
                if ((children.size() == 1) && getNodeId((TreeNode) children.get(0)).equals("dummy")) {
                    children.clear();
                    if (log.isTraceEnabled()) {
                        log.trace("UItree- dummy");
                    }
                }
            }
        }
    }

    // for a given cache node, re-sync the cache against the backend data stores, marking leaves if needed
    // limit the backend results to the configured amount and include an extra so we can tell when
    // the actual result set is bigger than the maximum requested so the UI can display an overflow message.
    private int updateCacheFromBackends(TreeNode parent, boolean bFetchLeaves, boolean force) throws RemoteException, NamingException {
        // Returns a count of query results that were added, kept as already cached (ENS), or
        // re-tagged as present in both backends (LDAP). Zero means every applicable query had
        // already run or none returned anything.
        int ret = 0;
        Enumeration ensResults = null;
        Iterator<Attributes> ldapResults = null;
        // With a display limit of 100 the queries ask for 101 entries and the cache may hold 101
        // children; the extra one tells the UI that more exist.
        int limit = Context.getDisplayLimit() + 1;  // extra 1 to tell UI overflow happened

        String uiId = getNodeId(parent);
        CacheNode parentCache = mUiId2cacheNode.get(uiId);

        if (log.isTraceEnabled()) {
            log.trace("ShadowStart " + parentCache.getLocalPath());
        }

        // Forced: descendants leave the registry and all four load flags clear, so every query
        // below runs again and compares against an empty cache.
        if (force) { // forced reload- flush everything
            parentCache.removeDescendants();
            parentCache.resetLoaded();
        }

        // this is our shadow of what is currently on the UI node, from caching from the respositories.
        // from this, we merge with the previous cache to get a new cache to replace it.
        HashMap<String, CacheNode> cacheChildren = parentCache.getCacheChildren();
        HashMap<String, CacheNode> shadowChildren = new HashMap<String, CacheNode>();

        // for eNS, we do containers and leaves as seperate queries.
        if (!mbLdapOnly && (force || parentCache.getBackend().equals(InterId.Backend.ENS) || parentCache.getBackend().equals(InterId.Backend.ENSLDAP))) {
            // ENS is queried unless the tree is LDAP-only, and only under nodes that exist in ENS
            // or on a forced reload. The flag is set before querying, so a failed query is not
            // retried until a forced reload.
            if (!parentCache.isLoaded(LoadType.ENS_CONTAINER)) {
                parentCache.addLoaded(LoadType.ENS_CONTAINER);

                // Containers are these four structural object classes; the leaf query below uses
                // the exact negation, so each entry falls into exactly one of the two queries.
                String search = "(|(objectclass=organization)(objectclass=organizationalunit)(objectclass=domain)(objectclass=container))";
                // at o=applications in the user tree, leave out the applications and appservers organizations
                if ((mTreeType == USER_TREE) && parentCache.getLocalPath().equals(".../_ens/o=applications")) {
                    // Wrapped as (&(filter)(!(o=applications))(!(o=appservers))), so those two
                    // organizations, shown by the other tree types, stay out of the user tree.
                    search = "(&(" + search + ")(!(o=applications))(!(o=appservers)))";
                }

                if (log.isTraceEnabled()) {
                    log.trace("ShadowSearchENScontainers " + parentCache.getLocalPath() + " : " + search + " START");
                }
                try {
                    // Errors are logged and swallowed; for the container query ensResults then
                    // stays null and processEnsResults adds nothing, even though the load flag is
                    // already set.
                    ensResults = TTAWebservice.searchDatastore(parentCache.getLocalPath(), search, new String[]{"objectclass", "dn"}, false, limit);
                } catch (Exception ex) {
                    if (log.isErrorEnabled()) {
                        log.error("Exception:", ex);
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace("ShadowSearchENScontainers " + parentCache.getLocalPath() + " : " + search + " END");
                }

                // application tree: add the "Lorranix System Objects" node under o=applications
                if ((mTreeType == APP_TREE) && parentCache.getLocalPath().equals(".../_ens/o=applications") && !cacheChildren.containsKey(".../_ens/o=Lorranix System Objects")) {
                    if (log.isTraceEnabled()) {
                        log.trace("ShadowNew_SPECIAL_APP_TSO_NODE " + parentCache.getLocalPath());
                    }
                    shadowChildren.put(".../_ens/o=Lorranix System Objects", new CacheNode(".../_ens/o=Lorranix System Objects", InterId.Type.ENTITY_SYSTEM_OBJECTS, InterId.Backend.ENS));
                }

                ret += processEnsResults(ensResults, cacheChildren, shadowChildren, bFetchLeaves, limit);
            }
            // Leaves load only when requested and while room remains: with limit 101 and 101
            // children already cached or shadowed, the leaf query is skipped and its flag left
            // unset, so a later call can try again.
            if (bFetchLeaves && !parentCache.isLoaded(LoadType.ENS_LEAF) && (limit > (cacheChildren.size() + shadowChildren.size()))) {
                parentCache.addLoaded(LoadType.ENS_LEAF);

                String search = "(!(|(objectclass=organization)(objectclass=organizationalunit)(objectclass=domain)(objectclass=container)))";
                // at o=applications in the user tree, leave out the applications and appservers organizations
                if ((mTreeType == USER_TREE) && parentCache.getLocalPath().equals(".../_ens/o=applications")) {
                    search = "(&(" + search + ")(!(o=applications))(!(o=appservers)))";
                }

                if (log.isTraceEnabled()) {
                    log.trace("ShadowSearchENSleaves " + parentCache.getLocalPath() + " : " + search + " START");
                }
                try {
                    ensResults = TTAWebservice.searchDatastore(parentCache.getLocalPath(), search, new String[]{"objectclass", "dn"}, false, limit);
                } catch (Exception ex) {
                    if (log.isErrorEnabled()) {
                        log.error("Exception:", ex);
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace("ShadowSearchENSleaves " + parentCache.getLocalPath() + " : " + search + " END");
                }

                ret += processEnsResults(ensResults, cacheChildren, shadowChildren, bFetchLeaves, limit);
            }
        }

        // search only ONE LDAP level, progressively down the tree
        // above the configured prefix, the next prefix component is added as the only LDAP child
        if ((((mTreeType == USER_TREE) && ConfigManagerBean.getBean().isLdapActive()) || mbLdapOnly) &&
                ConfigManagerBean.getBean().isLdapConfigured()) {
            // LDAP is merged only in the user tree with LDAP active, or in LDAP-only mode, and
            // only when LDAP is configured. Above the configured prefix the tree walks down the
            // prefix one RDN per level instead of searching; at the prefix or elsewhere it runs
            // one-level searches.
            String ldapPrefix = ConfigManagerBean.getBean().getLdapPrefix();
            // Above the prefix means the node's LDAP path is a proper suffix of the prefix,
            // compared case-insensitively; for prefix "ou=a,o=b", paths "" and "o=b" qualify but
            // "ou=a,o=b" itself does not.
            if (!ldapPrefix.toLowerCase().equals(parentCache.getLdapPath().toLowerCase()) &&
                    ldapPrefix.toLowerCase().endsWith(parentCache.getLdapPath().toLowerCase())) {

                if (force || parentCache.getBackend().equals(InterId.Backend.LDAP) || parentCache.getBackend().equals(InterId.Backend.ENSLDAP)) {
                    if (!parentCache.isLoaded(LoadType.LDAP_CONTAINER)) {
                        parentCache.addLoaded(LoadType.LDAP_CONTAINER);
                        // Both LDAP flags are set, since above the prefix the only child is the
                        // synthesized next level and no leaf search runs.
                        parentCache.addLoaded(LoadType.LDAP_LEAF);

                        // compute the next level down path
                        String ldapCurrent = parentCache.getLdapPath();
                        // LdapName indexes RDNs from the right. For prefix "ou=a,o=b" and current
                        // path "o=b" (size 1), get(1) is "ou=a", giving "ou=a,o=b"; with an empty
                        // current path, get(0) gives "o=b".
                        LdapName virtual = new LdapName(ldapPrefix);
                        String ldapLevel1;
                        if (ldapCurrent.length() > 0) {
                            LdapName biteSizeFactor = new LdapName(ldapCurrent);
                            ldapLevel1 = virtual.get(biteSizeFactor.size()) + "," + ldapCurrent;
                        } else {
                            ldapLevel1 = virtual.get(0);
                        }

                        // Temporary InterId used only to get the refined type and the lower-cased
                        // ENS-style key; the CacheNode added below is built from the DN itself.
                        InterId dummyUniNode = new InterId(ldapLevel1, InterId.Type.ENTITY_CONTAINER, InterId.Backend.LDAP);
                        dummyUniNode.refineContainerType();
                        String dummyUniPath = dummyUniNode.getLocalPath().toLowerCase();

                        // Looks in both the existing cache and this pass's shadow, so an entry the
                        // ENS queries already found is re-tagged ENSLDAP instead of being added
                        // twice.
                        CacheNode ldapUniNodeToAdd = cacheChildren.get(dummyUniPath);
                        if (ldapUniNodeToAdd == null) {
                            ldapUniNodeToAdd = shadowChildren.get(dummyUniPath);
                        }

                        if (ldapUniNodeToAdd == null) {
                            if (log.isTraceEnabled()) {
                                log.trace("ShadowNewLDAPurl " + dummyUniPath);
                            }
                            shadowChildren.put(dummyUniPath, new CacheNode(ldapLevel1, dummyUniNode.getType(), InterId.Backend.LDAP));
                            ret++;
                        } else {
                            if (log.isTraceEnabled()) {
                                log.trace("ShadowChangeLDAPurl " + dummyUniPath);
                            }
                            ldapUniNodeToAdd.setBackend(InterId.Backend.ENSLDAP);
                            ret++;
                        }
                    }
                }
            } else if (force || parentCache.getBackend().equals(InterId.Backend.LDAP) || parentCache.getBackend().equals(InterId.Backend.ENSLDAP)) {
                // search only ONE LDAP level, anywhere else in the tree

                if (!parentCache.isLoaded(LoadType.LDAP_CONTAINER)) {
                    // At or beside the prefix: a one-level container search under the node's LDAP
                    // DN, using the configured container filter.
                    parentCache.addLoaded(LoadType.LDAP_CONTAINER);

                    String searchDn = parentCache.getLdapPath();
                    if (log.isTraceEnabled()) {
                        log.trace("ShadowSearchLDAPcontainers " + searchDn + " START");
                    }
                    try {
                        // A CommunicationException resets the session's LDAP login and queues an
                        // offline alert; for this container search ldapResults then stays null, so
                        // nothing is merged.
                        ldapResults = LdapEntity.search(searchDn, 1, Context.getLdapContainerFilter(), limit, true);
                    } catch (Exception ex) {
                        if (log.isErrorEnabled()) {
                            log.error("Exception:", ex);
                        }
                        if (ex instanceof CommunicationException) {
                            Authentication authn = (Authentication) Context.getSessionAttribute(Authentication.class.getName());
                            authn.resetLdap();
                            ConfigManagerBean.getBean().setLazyAlertBinding("error", "ldapServerOffline_error_label", "ldapServerOffline_error_detail");
                        }
                    }
                    if (log.isTraceEnabled()) {
                        log.trace("ShadowSearchLDAPcontainers " + searchDn + " END");
                    }

                    ret += processLdapResults(ldapResults, cacheChildren, shadowChildren, bFetchLeaves, limit, InterId.Type.ENTITY_CONTAINER);
                }

                // Users and groups are fetched only when leaves are requested, in two one-level
                // searches merged with their own types; both fall under the single LDAP_LEAF flag.
                if (bFetchLeaves) {
                    if (!parentCache.isLoaded(LoadType.LDAP_LEAF)) {
                        parentCache.addLoaded(LoadType.LDAP_LEAF);

                        String searchDn = parentCache.getLdapPath();
                        // make the search base relative to the configured prefix for users and groups
                        if (searchDn.equalsIgnoreCase(ldapPrefix)) {
                            searchDn = "";
                        } else if ((ldapPrefix.length() > 0) && searchDn.endsWith(ldapPrefix)) {
                            searchDn = searchDn.substring(0, searchDn.length() - ldapPrefix.length() - 1);
                        }

                        if (log.isTraceEnabled()) {
                            log.trace("ShadowSearchLDAPusers " + searchDn + " START");
                        }
                        try {
                            ldapResults = LdapEntity.search(searchDn, 1, Context.getLdapUserFilter(), limit, true);
                        } catch (Exception ex) {
                            if (log.isErrorEnabled()) {
                                log.error("Exception:", ex);
                            }
                            if (ex instanceof CommunicationException) {
                                Authentication authn = (Authentication) Context.getSessionAttribute(Authentication.class.getName());
                                authn.resetLdap();
                                ConfigManagerBean.getBean().setLazyAlertBinding("error", "ldapServerOffline_error_label", "ldapServerOffline_error_detail");
                            }
                        }
                        if (log.isTraceEnabled()) {
                            log.trace("ShadowSearchLDAPusers " + searchDn + " END");
                        }
                        ret += processLdapResults(ldapResults, cacheChildren, shadowChildren, bFetchLeaves, limit, InterId.Type.ENTITY_USER);

                        if (log.isTraceEnabled()) {
                            log.trace("ShadowSearchLDAPgroups " + searchDn + " START");
                        }
                        try {
                            ldapResults = LdapEntity.search(searchDn, 1, Context.getLdapGroupFilter(), limit, true);
                        } catch (Exception ex) {
                            if (log.isErrorEnabled()) {
                                log.error("Exception:", ex);
                            }
                            if (ex instanceof CommunicationException) {
                                Authentication authn = (Authentication) Context.getSessionAttribute(Authentication.class.getName());
                                authn.resetLdap();
                                ConfigManagerBean.getBean().setLazyAlertBinding("error", "ldapServerOffline_error_label", "ldapServerOffline_error_detail");
                            }
                        }
                        if (log.isTraceEnabled()) {
                            log.trace("ShadowSearchLDAPgroups " + searchDn + " END");
                        }
                        ret += processLdapResults(ldapResults, cacheChildren, shadowChildren, bFetchLeaves, limit, InterId.Type.ENTITY_GROUP);
                    }
                }
            }
        }

        // a forced reload replaces the children, otherwise the new ones are merged in
        if (force) {
            // After a forced flush, cacheChildren was empty, so the shadow becomes the whole child
            // map; otherwise new entries are merged in, and existing ones keep their CacheNodes
            // and ids.
            parentCache.setCacheChildren(shadowChildren);
        } else {
            cacheChildren.putAll(shadowChildren);
        }

        return ret;
    }

    private int processEnsResults(Enumeration ensResults, HashMap<String, CacheNode> cacheChildren, HashMap<String, CacheNode> shadowChildren, boolean bFetchLeaves, int limit) {
        int ret = 0;

        // Only "datastoreitem" elements are entries; each one's first dn value, prefixed with
        // ".../_ens/", becomes its path, and its lower-cased form is the child key.
        while ((ensResults != null) && ensResults.hasMoreElements()) {
            IResponse ensResult = (IResponse) ensResults.nextElement();//datastoreitem
            if (ensResult.getElementName().equals("datastoreitem")) {
                String uiPath = ".../_ens/" + TTAWebservice.getAttributeIgnoreCase(ensResult, "dn")[0];

                // the user tree leaves out the applications and appservers organizations
                if ((mTreeType != USER_TREE) ||
                        !(uiPath.startsWith(".../_ens/o=applications") ||
                        uiPath.startsWith(".../_ens/o=appservers"))) {

                    // if already cached, still counts as a KEEP
                    if (cacheChildren.get(uiPath.toLowerCase()) == null) {
                        // New entries are added only while cache and shadow together stay under
                        // limit, so at most limit children accumulate; extra entries are dropped
                        // and not counted.
                        if (limit > (shadowChildren.size() + cacheChildren.size())) {
                            if (log.isTraceEnabled()) {
                                log.trace("ShadowNewENS " + uiPath);
                            }

                            InterId.Type type = InterId.getType(ensResult);
                            // o=Lorranix System Objects gets its own type
                            if (uiPath.equals(".../_ens/o=Lorranix System Objects")) {
                                type = InterId.Type.ENTITY_SYSTEM_OBJECTS;
                            }
                            shadowChildren.put(uiPath.toLowerCase(), new CacheNode(uiPath, type, InterId.Backend.ENS));
                            ret++;
                        }

                    } else {
                        if (log.isTraceEnabled()) {
                            log.trace("ShadowKeepENS " + uiPath);
                        }
                        // Already cached entries count toward the result, so repeating a query
                        // over an unchanged level still returns a positive count.
                        ret++;
                    }
                }
            }
        }

        return ret;
    }

    private int processLdapResults(Iterator<Attributes> ldapResults, HashMap<String, CacheNode> cacheChildren, HashMap<String, CacheNode> shadowChildren, boolean bFetchLeaves, int limit, InterId.Type type) throws NamingException {
        int ret = 0;

        // Each DN is normalized and turned into the ENS-style path used as key. There are four
        // outcomes: an entry shadowed in this pass (just found by ENS) becomes ENSLDAP; a new one
        // with room is added as LDAP; one cached as ENS becomes ENSLDAP; one cached as LDAP or
        // ENSLDAP is left alone and not counted.
        while ((ldapResults != null) && ldapResults.hasNext()) {
            String dn = TypeConvertor.normalizeDn(ldapResults.next().get("dn").get().toString());
            String uiPath = InterId.ldap2ens(dn);

            CacheNode cacheNode = cacheChildren.get(uiPath.toLowerCase());
            if (cacheNode == null) {
                if (shadowChildren.containsKey(uiPath.toLowerCase())) {
                    if (log.isTraceEnabled()) {
                        log.trace("ShadowChangeLDAP " + uiPath);
                    }
                    shadowChildren.get(uiPath.toLowerCase()).setBackend(InterId.Backend.ENSLDAP);
                    ret++;
                } else {
                    if (limit > (shadowChildren.size() + cacheChildren.size())) {
                        if (log.isTraceEnabled()) {
                            log.trace("ShadowNewLDAP " + uiPath);
                        }

                        // Built from the DN with the type passed in for this search, then refined
                        // with refineContainerType in the same way as the synthesized level above.
                        CacheNode shadowNode = new CacheNode(dn, type, InterId.Backend.LDAP);
                        shadowNode.refineContainerType();
                        shadowChildren.put(uiPath.toLowerCase(), shadowNode);
                        ret++;
                    }
                }
            } else if (cacheNode.getBackend().equals(InterId.Backend.ENS)) {
                if (log.isTraceEnabled()) {
                    log.trace("ShadowChangeLDAP " + uiPath);
                }
                // wasn't already in LDAP, so this implies it's also an overlapping ENS entitiy
                cacheNode.setBackend(InterId.Backend.ENSLDAP);
                ret++;
            }
        }

        return ret;
    }

    // rebuild the UI children of a tree node from its cache node, sorted, up to the display limit
    private void updateUiTreeFromCache(TreeNode parent) throws RemoteException {

        // Works in three phases. Existing UI children whose cache child still exists and is
        // visible are detached into a sorted set, keeping their subtrees and expansion state.
        // Cache containers without a UI node get a fresh TreeNode. Leftover UI children are then
        // removed and the sorted set is reattached. Leaves never enter the tree.
        String uiId = getNodeId(parent);
        CacheNode parentCache = mUiId2cacheNode.get(uiId);

        // LDAP entries are visible when LDAP is active or the tree is LDAP-only; the prefix icons
        // only need LDAP to be configured.
        boolean showLdap = ConfigManagerBean.getBean().isLdapActive() || mbLdapOnly;
        boolean showPrefixAttrs = ConfigManagerBean.getBean().isLdapConfigured();

        // TreeNodeComparator reads each node's cache through the registry, so only registered
        // nodes may go into this set; the dummy placeholder never does.
        TreeSet<TreeNode> sortedChildren = new TreeSet<TreeNode>(new TreeNodeComparator());
        if (log.isTraceEnabled()) {
            log.trace("UItree " + parentCache.getLocalPath());
        }

        // refresh the icon (user tree only)
        if (mTreeType == USER_TREE) {
            setIcon(parent, parentCache, showPrefixAttrs, showLdap);
        }
        HashSet<String> matchingChildren = new HashSet<String>();
        HashMap<String, CacheNode> cacheChildren = parentCache.getCacheChildren();
        // go through the UI's current list, seeing if it's already referenced
        for (Iterator i = parent.getChildren().iterator(); i.hasNext();) {
            TreeNode chil = (TreeNode) i.next();

            String uiChilId = getNodeId(chil);
            if (!uiChilId.equals("dummy")) {
                CacheNode chilCache = mUiId2cacheNode.get(uiChilId);

                if ((chilCache != null) && cacheChildren.containsKey(chilCache.getLocalPath().toLowerCase())) {
                    // refresh the icon (user tree only)
                    if (mTreeType == USER_TREE) {
                        setIcon(chil, chilCache, showPrefixAttrs, showLdap);
                    }
                    // A kept child that is LDAP-only while LDAP is hidden stays in the list and is
                    // removed with the leftovers below.
                    if (showLdap || chilCache.getBackend().equals(InterId.Backend.ENS) || chilCache.getBackend().equals(InterId.Backend.ENSLDAP)) {
                        sortedChildren.add(chil);
                        matchingChildren.add(chilCache.getLocalPath());
                        // Detached through the iterator, so the clearing step below does not tear
                        // down this reused node's subtree.
                        i.remove();
                        if (log.isTraceEnabled()) {
                            log.trace("UItree= " + chilCache.getLocalPath());
                        }
                    } // else don't add, and remove from the children list
                }
            }
        }

        // go throug the cache list, seeing if it's already referenced
        for (CacheNode chil : cacheChildren.values()) {
            // only deal with containers (ENS or LDAP) at this point
            if (!matchingChildren.contains(chil.getLocalPath().toLowerCase()) &&
                    chil.getCategory().equals(NodeCategory.CONTAINER)) {
                if (showLdap || chil.getBackend().equals(InterId.Backend.ENS) || chil.getBackend().equals(InterId.Backend.ENSLDAP)) {
                    TreeNode uiChil = new TreeNode();
                    uiChil.setId(chil.getId());
                    String name = chil.getUiName();
                    if (chil.getLocalPath().equals(".../_ens/o=Lorranix System Objects")) {
                        name = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "systemTree_label");
                    }
                    uiChil.setText(name);
                    uiChil.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "tree_element_alt"));
                    uiChil.setUrl("#");
                    uiChil.setVisible(true);

                    uiChil.setActionListener(mTreeNodeActionBinding);

                    // refresh the icon (user tree only)
                    if (mTreeType == USER_TREE) {
                        setIcon(uiChil, chil, showPrefixAttrs, showLdap);
                    }

                    if (log.isTraceEnabled()) {
                        log.trace("UItree+ " + chil.getLocalPath());
                    }

                    // need to put dummy node here in case aren't actually traversed yet (i.e. selected)
                    TreeNode uiChilChil = new TreeNode();
                    uiChilChil.setId("dummy");
                    uiChilChil.setText("dummy");
                    uiChil.getChildren().add(uiChilChil);
                    sortedChildren.add(uiChil);
                }
            }
        }

        // clear the remaining children, then attach the sorted ones up to the display limit
        for (List children = parent.getChildren();
                children.size() > 0;) {
            // removeSubtree detaches each node from this list, so the loop keeps taking index 0
            // until the list is empty.
            removeSubtree((TreeNode) children.get(0));
        }
        // Attaches children in sorted order up to the display limit: with a limit of 100 at most
        // 100 containers show, even though the cache may hold 101 children.
        for (Iterator<TreeNode> i = sortedChildren.iterator(); i.hasNext() && (parent.getChildren().size() < Context.getDisplayLimit());) {
            TreeNode chil = i.next();

            parent.getChildren().add(chil);
        }
    }

    private void clearLdapObjectHistory() throws RemoteException, NamingException {
        // Collects the entries first and deletes afterwards, so the history is not changed while
        // its iterator is in use; only LDAP-only users are dropped, and ENSLDAP users stay.
        ArrayList<InterId> delete = new ArrayList<InterId>();

        // drop LDAP users from the object history
        for (Iterator i = ObjectHistory.getHistory().getObjectIterator(); i.hasNext();) {
            InterId node = (InterId) i.next();
            if (node.getType().equals(InterId.Type.ENTITY_USER) && node.getBackend().equals(InterId.Backend.LDAP)) {
                delete.add(node);
            }
        }
        for (Iterator i = delete.iterator(); i.hasNext();) {
            ObjectHistory.getHistory().nodeDeleted((InterId) i.next());
        }
    }

    private void updateUiTableFromCache(TreeNode parent) {
        // Refills the table from the cached children of parent, leaves and containers alike,
        // clearing the row selection first because the old rows go away. Up to the display limit
        // plus one rows are added, the extra row marking overflow; when there are more, HashMap
        // iteration order decides which ones appear.
        mSelect.clear();

        List<SearchResult> entries = new LinkedList<SearchResult>();
        boolean showLdap = ConfigManagerBean.getBean().isLdapActive() || mbLdapOnly;
        int limit = Context.getDisplayLimit() + 1;

        CacheNode parentCache = mUiId2cacheNode.get(getNodeId(parent));
        for (CacheNode chil : parentCache.getCacheChildren().values()) {
            if (limit == 0) {
                break;
            }

            if (showLdap || chil.getBackend().equals(InterId.Backend.ENS) || chil.getBackend().equals(InterId.Backend.ENSLDAP)) {
                InterId.Type type = chil.getType();
                boolean bFilter = chil.getLocalPath().startsWith(".../_ens/o=Lorranix System Objects");

                // under o=Lorranix System Objects, the User tree only displays User|Role entities
                // and the Application tree only Application|Document entities
                if (!bFilter ||
                        !(((mTreeType == USER_TREE) &&
                        !type.equals(InterId.Type.ENTITY_USER) && !type.equals(InterId.Type.ENTITY_ROLE)) ||
                        ((mTreeType == APP_TREE) &&
                        !chil.isApplication() && !type.equals(InterId.Type.ENTITY_DOCUMENT)))) {
                    // The appserver tree is not filtered here, and a row that is filtered out does
                    // not use up the limit.
                    entries.add(new SearchResult(chil));
                    limit--;
                }
            }
        }
        mResultProvider.populate(entries);
    }

    private String getSelectedWrapper(Tree tree) {
        // When the tree has no selection in this request, the first request parameter whose name
        // ends in "submittedField" supplies one: its value minus the last colon segment, so
        // "x:y:_5:z" becomes "x:y:_5". That value is also written back to the tree. With no such
        // parameter the result stays null or empty.
        String selected = tree.getSelected();
        if ((selected == null) || (selected.length() == 0)) {
            FacesContext fc = FacesContext.getCurrentInstance();
            Map paramValues = fc.getExternalContext().getRequestParameterMap();

            for (Iterator i = fc.getExternalContext().getRequestParameterNames();
                    i.hasNext();) {
                String name = (String) i.next();
                if (name.endsWith("submittedField")) {
                    selected = (String) paramValues.get(name);
                    selected = selected.substring(0, selected.lastIndexOf(":"));

                    tree.setSelected(selected);
                    break;
                }
            }
        }
        return selected;
    }

    private void removeSubtree(TreeNode node) {
        // Post-order: descendants detach first, then the node removes itself from its parent's
        // children list, logging each removal.
        for (Iterator j = node.getChildren().iterator(); j.hasNext();) {
            TreeNode chil = (TreeNode) j.next();
            removeSubtree(chil);
        }

        if (log.isTraceEnabled()) {
            log.trace("UItree- " + node.getText());
        }
        node.getParent().getChildren().remove(node);
    }

    // TreeNode ID contains by a parent prefix, so just return the last bit
    private String getNodeId(TreeNode node) {
        // For "NavForm:ThreeTree:_5" this returns "_5"; an id without a colon, such as "_5" or
        // "dummy", is returned unchanged.
        String nodeId = node.getId();
        int last = nodeId.lastIndexOf(":");
        if (last > -1) {
            nodeId = nodeId.substring(last + 1);
        }
        return nodeId;
    }

    // replaces the node's image facet with an icon for its backend, or a blank one
    private void setIcon(TreeNode node, CacheNode cacheNode, boolean showPrefixAttrs, boolean showLdap) {

        // Each call builds a new ImageComponent that replaces the "image" facet; backend icons are
        // 19 by 19 pixels.
        ImageComponent icon = new ImageComponent();
        icon.setHeight(19);
        icon.setWidth(19);

        if (showLdap) { // differentiate btw ENS and LDAP
            // With LDAP visible the icon follows the backend; any other backend value, such as
            // UNKNOWN, matches no case and leaves the existing facet in place.
            switch (cacheNode.getBackend()) {
                case ENS:
                    // label as ens "namespace" only
                    icon.setUrl("../../../images/ens.png");
                    icon.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "ensEntity_alt"));

                    node.getFacets().remove("image");
                    node.getFacets().put("image", icon);
                    break;
                case LDAP:
                    // label as LDAP "namespace" only
                    icon.setUrl("../../../images/ldap.png");
                    icon.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "ldapEntity_alt"));

                    node.getFacets().remove("image");
                    node.getFacets().put("image", icon);
                    break;
                case ENSLDAP:
                    // label as overlapping ENS & LDAP "namespace"
                    icon.setUrl("../../../images/ensldap.png");
                    icon.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "ensLdapEntity_alt"));

                    node.getFacets().remove("image");
                    node.getFacets().put("image", icon);
                    break;

            }
        } else if (showPrefixAttrs) {    // label everything as ENS by default, but no need if is not configured
            // label as ens "namespace" only
            icon.setUrl("../../../images/ens.png");
            icon.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "ensEntity_alt"));

            node.getFacets().remove("image");
            node.getFacets().put("image", icon);

        } else {
            // 1x1 blank image from the theme
            icon.setHeight(1);
            icon.setWidth(1);
            String theme = Context.getServletContext().getInitParameter("com.sun.web.ui.DEFAULT_THEME");
            if ((theme == null) || theme.equals("")) {
                theme = "oracletheme";
            }
            icon.setUrl("/theme/com/sun/web/ui/" + theme + "/images/other/dot.gif");
            node.getFacets().remove("image");
            node.getFacets().put("image", icon);
        }
    }

    // sorts tree children by name, with o=Lorranix System Objects first
    class TreeNodeComparator extends SearchResult.NameComparator implements Comparator {

        @Override
        public int compare(Object obj1, Object obj2) {
            // Compares through each node's cache entry: the system objects organization sorts
            // before every other node, and any other pair is ordered by the compare overload that
            // takes the two cache nodes. Both ids must be registered, or the lookups yield null.
            String id1 = getNodeId((TreeNode) obj1);
            String id2 = getNodeId((TreeNode) obj2);

            CacheNode cache1 = mUiId2cacheNode.get(id1);
            CacheNode cache2 = mUiId2cacheNode.get(id2);

            String local1 = cache1.getLocalPath();
            String local2 = cache2.getLocalPath();

            // ensure o=TSO is always first
            if ((local1.equals(".../_ens/o=Lorranix System Objects")) &&
                    !local2.equals(".../_ens/o=Lorranix System Objects")) {
                return -1;
            } else if ((local2.equals(".../_ens/o=Lorranix System Objects")) &&
                    !local1.equals(".../_ens/o=Lorranix System Objects")) {
                return 1;
            } else {
                return compare(cache1, cache2);
            }
        }
    }

    // progressive UI node TTA repository shadow cache
    class CacheNode extends InterId {

        /**
         * Cache entry for one tree position: an InterId plus a registry id, load flags and
         * children keyed by lower-cased local path. These entries form a tree parallel to the UI
         * tree but outlive UI nodes, so rebuilding a branch reuses the cache until a forced
         * reload.
         */
        private String msId = null;
        /**
         * Holds at most the four LoadType values, hence a capacity of 4 with load factor 1.
         */
        private HashSet<LoadType> mRetrieved = new HashSet<LoadType>(4, 1);
        private HashMap<String, CacheNode> mUniPath2childCacheNode = new HashMap<String, CacheNode>();

        public CacheNode(String uiPath, InterId.Type type, InterId.Backend backend) {
            super(uiPath, type, backend);

            // Ids run "_1", "_2" and so on per tree instance and are never reused; the node
            // registers itself on construction, so shadow nodes can be found by id before they are
            // merged.
            this.msId = "_" + Long.toString(++mnIdStack);
            mUiId2cacheNode.put(msId, this);
            if (log.isTraceEnabled()) {
                log.trace("new CacheNode: " + uiPath + " : " + msId + " : " + type);
            }
        }

        public String getId() {
            return msId;
        }

        /**
         * Anything that is not a leaf counts as CONTAINER, so NONE and ALL never come from here.
         */
        public NodeCategory getCategory() {
            return isLeaf() ? NodeCategory.LEAF : NodeCategory.CONTAINER;
        }

        public boolean isLoaded(LoadType type) {
            return mRetrieved.contains(type);
        }

        public void addLoaded(LoadType type) {
            mRetrieved.add(type);
        }

        /**
         * True once all four LoadType flags are set.
         */
        public boolean isAllLoaded() {
            return mRetrieved.size() == 4;
        }

        public void resetLoaded() {
            mRetrieved.clear();
        }

        public HashMap<String, CacheNode> getCacheChildren() {
            return mUniPath2childCacheNode;
        }

        /**
         * Swaps the map without touching the registry; updateCacheFromBackends calls
         * removeDescendants before a forced load, so the old children's ids are already gone.
         */
        public void setCacheChildren(HashMap<String, CacheNode> cacheNodes) {
            mUniPath2childCacheNode = cacheNodes;
        }

        /**
         * Removes every descendant's id from the registry, deepest first, then empties this node's
         * map; the node itself stays registered.
         */
        public void removeDescendants() {
            for (CacheNode node : mUniPath2childCacheNode.values()) {
                node.removeDescendants();
                mUiId2cacheNode.remove(node.getId());

                if (log.isTraceEnabled()) {
                    log.trace("ShadowRemove " + node.getLocalPath());
                }
            }

            mUniPath2childCacheNode.clear();
        }

        /**
         * Strips ENS from the subtree. LDAP-only children are skipped without descending, ENS-only
         * children are removed along with their registry entries, and ENSLDAP children become LDAP
         * after their own subtree is processed. Removal goes through the iterator because the map
         * changes while it is being walked.
         */
        public void removeEnsDescendants() {
            for (Iterator i = mUniPath2childCacheNode.values().iterator();
                    i.hasNext();) {
                CacheNode node = (CacheNode) i.next();

                // only run traversal while looking for ENS holes
                if (!node.getBackend().equals(InterId.Backend.LDAP)) {
                    node.removeEnsDescendants();

                    if (node.getBackend().equals(InterId.Backend.ENS)) {
                        mUiId2cacheNode.remove(node.getId());
                        i.remove();
                        if (log.isTraceEnabled()) {
                            log.trace("ShadowRemove " + node.getLocalPath());
                        }
                    } else {
                        node.setBackend(InterId.Backend.LDAP);
                        if (log.isTraceEnabled()) {
                            log.trace("ShadowChange " + node.getLocalPath());
                        }
                    }
                }
            }
        }
    }
}
