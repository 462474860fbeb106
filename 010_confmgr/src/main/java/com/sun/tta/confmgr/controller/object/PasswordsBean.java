/*
 * Backs the password cache pages. It lists cache entries in a table, filtered by a search string
 * and modifier, and deletes the selected rows. It also builds argument lists for the "passcache"
 * admin command to create an entry, or to replace one by deleting it and creating it again. A
 * second group of methods drives an identity or server selector, with a browse tree and a search
 * with history; the chosen item's path is written back into the form fields. The flag
 * mbIsModelLoaded is cleared by every action that changes data, and getPasswords reloads lazily on
 * its next call. A browse action must run before any selector method, because it creates the tree
 * and search objects those methods use.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.NavigationTree;
import com.sun.tta.confmgr.controller.ResetOnExitListener;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.ObjectHistory;
import com.sun.tta.confmgr.model.Server;
import com.sun.tta.confmgr.model.navigation.SearchResultDataProvider;
import com.sun.tta.confmgr.model.object.Password;
import com.sun.tta.confmgr.model.object.PasswordDataProvider;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.component.Tree;
import com.sun.web.ui.model.Option;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controller class for the Passwords webpage
 */
public class PasswordsBean
        implements ResetOnExitListener {
    /**
     * Used only for trace messages, each guarded by isTraceEnabled so no string is built when
     * tracing is off.
     */
    private final static Log log = LogFactory.getLog(PasswordsBean.class);
    
    /**
     * Password type codes "0" to "6" mapped to localised labels. getPasswordTypeUI looks up msType
     * here, so entries read from the server show a label even for codes the type list does not
     * offer.
     */
    private  Map<String,String> mLocalisedType;
    /**
     * Scope codes "0", "1" and "2" mapped to localised labels, filled in the constructor.
     */
    private  Map<String,String> mLocalisedScopes;
    /**
     * Type choices for the entry form: only codes 0, 2 and 3 are offered, a subset of the keys in
     * mLocalisedType.
     */
    private  Option [] mTypes;
    
    /*
     ATTRIBUTES
     */
    private TableRowGroup mTableRowGroup = null;
    /**
     * Provider of the listed entries, created lazily by getPasswords and dropped by resetOnExit.
     * deletePassword and changeRender read rows from it directly, so they rely on getPasswords
     * having run while the table was rendered.
     */
    private PasswordDataProvider mPasswordProvider = null;
    /**
     * Row selection bound to "#{passwords.tableRow}"; cleared after each reload so row keys of the
     * old list do not stay selected.
     */
    private TableSelect mSelect = null;
    /**
     * Dirty flag: while false, the next getPasswords call reloads the list from the server.
     */
    private boolean mbIsModelLoaded = false;
    /**
     * Search text and modifier for the global navigation view only; in object view they are kept
     * in ObjectHistory instead.
     */
    private String msSearchString = "";
    private String msSearchModifier = "";
    /**
     * Result of the last loadPasswords call; false makes getLoadPasswords queue an info alert
     * about the display limit.
     */
    private boolean mbIsWithinThreshold = true;
    
    private Option mEntryTypes[] = null;  
    private Option mUserIdentities[] = null;
    private Option mServers[] = null;
    /**
     * Cached by getSearchModifiers, because its content depends on the selected object's type;
     * resetOnExit sets it to null so it is rebuilt.
     */
    private Option mSearchModifiers[] = null;
    
    /**
     * Form fields of the new/edit entry page. The "Id" fields hold paths without their root
     * prefix, which newAction adds back.
     */
    private String msEntryType = "";  // default set in constructor
    private String msUserIdentity = "";  // default set in constructor
    private String msUserIdentityId = "";
    private String msServer = "";  // default set in constructor
    private String msServerId = "";
    private String msLoginName = "";
    private String msLoginPassword = "";
    private String msType = "";
    private String msScope = "";
    
    /**
     * True while an existing entry is edited (set by changeRender). The UI getters then show "not
     * applicable" for fields that do not fit the entry, and the titles switch to the edit texts.
     */
    private boolean mbReadOnlyMode = false;
    /**
     * Entry loaded by changeRender. changeAction takes the identity and server paths from it, so
     * changeAction needs a prior changeRender.
     */
    private Password mPassword = null;
       
    // for the Id selector
    private static final int MAX_SIZE = 10;
    /**
     * Body page chosen by getAddAssignBodyUrl: search results while in search mode, otherwise the
     * browse view.
     */
    private static final String BROWSE_URL = "BrowseBody.jsp";
    private static final String SEARCH_URL = "SearchResults.jsp";
    /**
     * Selector tree, created by browseUserAction or browseServerAction; the selector methods below
     * use it without a null check.
     */
    private NavigationTree mNavigationTree = null;
    private boolean mbReloadNavigation = false;
    /**
     * Set to false by nodeToggled so that the next getReloadContent call skips one reload of the
     * children frame.
     */
    private boolean mbReloadContent = true;
    private SearchResultDataProvider mSearchResultProvider = null;
    private TableSelect mSearchSelect = null;
    private TableRowGroup mSearchTableRowGroup = null;
    private String mSearchCriteria = "";
    /**
     * Recent search texts, oldest first, at most MAX_SIZE entries.
     */
    private Vector<String> mSearchHistory = new Vector<String>();
    /**
     * True after search2 and false after browse; selectAction uses it to read the selection from
     * the search table rather than from the tree.
     */
    private boolean mbSearchMode = false;
    
    /** Creates a new instance of PasswordsBean, sets local attributes to default values. */
    public PasswordsBean() {
        // Registers with the ConfigManagerBean so it can call resetOnExit on this bean.
        ConfigManagerBean.getBean().addResetOnExitListener(this);
        
        // The counter i is reset before each array is filled; every array size must equal the
        // number of entries written to it, or the next write throws
        // ArrayIndexOutOfBoundsException.
        int i=0;
        mEntryTypes = new Option[2];
        mEntryTypes[i++] = new Option("std", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_entryTypeStandard_value"));
        mEntryTypes[i++] = new Option("ldap", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_entryTypeLdap_value"));
        // Each default must equal one of the option values above, or the radio group starts with
        // nothing selected and the *Ui getters return "".
        msEntryType = "std";
        i=0;
        mUserIdentities = new Option[7];
        mUserIdentities[i++] = new Option(InterId.Type.IDENTITY_LDAP.toString(), Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_identityLdap_value"));
        mUserIdentities[i++] = new Option(InterId.Type.IDENTITY_ENS.toString(), Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "ensBackend_label"));
        mUserIdentities[i++] = new Option(InterId.Type.IDENTITY_UNIX.toString(), Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_identityUnix_value"));
        mUserIdentities[i++] = new Option(InterId.Type.IDENTITY_NT.toString(), Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_identityWinDom_value"));
        mUserIdentities[i++] = new Option(InterId.Type.IDENTITY_SECURID.toString(), Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_identitySecurId_value"));
        mUserIdentities[i++] = new Option(InterId.Type.IDENTITY_ANONYMOUS.toString(), Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_identityAnon_value"));
        mUserIdentities[i++] = new Option(InterId.Type.IDENTITY_THIRDPARTY.toString(), Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_identityThirdParty_value"));
        msUserIdentity = InterId.Type.IDENTITY_LDAP.toString();
        i=0;
        mServers = new Option[2];
        mServers[i++] = new Option("sgd", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_serverSgdServers_value"));
        mServers[i++] = new Option("app", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_serverAppServer_value"));
        msServer = "sgd";
        
        // Types are placed by fixed index with numeric values 0, 2 and 3; codes 1 and 4 to 6 are
        // only displayed, never offered.
        mTypes = new Option[3];
        mTypes[0] = new Option(0, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                "passcache_type_standard"));
        mTypes[1] = new Option(2, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                "passcache_type_SSO"));
        mTypes[2] = new Option(3, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
                "passcache_type_persistent"));
        
        mLocalisedScopes = new HashMap<String,String>();
        mLocalisedScopes.put("0", 
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passcache_scope_always_label"));
        mLocalisedScopes.put("1", 
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passcache_scope_never_label"));
        mLocalisedScopes.put("2", 
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passcache_scope_session_label"));
        
        
        // Keys are strings so they can be matched directly against msType, which holds the type as
        // text.
        mLocalisedType = new HashMap<String,String>();
        mLocalisedType.put("0", 
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passcache_type_standard"));
         mLocalisedType.put("1", 
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passcache_type_nocache"));
        mLocalisedType.put("2", 
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passcache_type_SSO"));
        mLocalisedType.put("3", 
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passcache_type_persistent"));
        mLocalisedType.put("4", 
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passcache_type_directory"));
        mLocalisedType.put("5", 
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passcache_type_securid"));
        mLocalisedType.put("6", 
                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passcache_type_smartcard"));
     
    }
    
    /**
     * Callback function when config mode changes
     */
    public void resetOnExit() {
        // Drops the list and its selection so the next getPasswords builds a new provider and
        // reloads; the search modifiers are rebuilt too, since the selected object may have
        // changed.
        if (mPasswordProvider != null) {
            mPasswordProvider.clearObjectList();
            mPasswordProvider = null;
        }
        if (mSelect != null) {
            mSelect.clear();
            mSelect = null;
        }
        mSearchModifiers = null;
        mbIsModelLoaded  = false;
        // Cleared so an old over-limit result does not raise the limit alert again.
        mbIsWithinThreshold = true;
    }
    
    public String reload() throws RemoteException {
        // Only marks the list as stale; the actual reload happens in the next getPasswords call
        // during rendering.
        mbIsModelLoaded = false;
        return "success";
    }
    
    public String search() {
        // The search text and modifier are already stored by their setters during the request, so
        // clearing the flag is enough to apply them.
        mbIsModelLoaded = false;
        return "success";
    }

    public String deletePassword() throws RemoteException {
        // The flag is cleared first, so the list is reloaded even when no rows are selected.
        mbIsModelLoaded = false;
        RowKey [] selectedRowKeys = getTableRowGroup().getRenderedSelectedRowKeys();
        // Only null is tested; an empty array skips the loop and returns the same outcome.
        if (selectedRowKeys == null) {
            return "success"; // no rows selected
        }
        for (int i=0;i<selectedRowKeys.length;i++) {
            // Row keys come from the rendered table and are resolved against the provider loaded
            // for that render; each selected entry is deleted on its own.
            Password password = mPasswordProvider.getPassword(selectedRowKeys[i]);
            password.delete();
        }
        return "success";
    }

    /**
     * Called from the page to force the load. When the load exceeded the display limit and
     * ConfigManagerBean.canLoad allows it, an info alert showing the limit is queued. Both
     * branches return true.
     */
    public boolean getLoadPasswords() throws RemoteException {
        getPasswords();
        if (!mbIsWithinThreshold && ConfigManagerBean.getBean().canLoad(FacesContext.getCurrentInstance())) {
            String sInfoDetail = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "passwords_limitInfo_detail", 
                    Integer.valueOf(Context.getDisplayLimit()));
            ConfigManagerBean.getBean().setLazyAlertBinding("info", "passwords_limitInfo_label", sInfoDetail);
            return true;
        }
        return true;
    }

    public TableDataProvider getPasswords() throws RemoteException {
        // A new provider is always treated as unloaded, even if the flag was left true.
        if (mPasswordProvider == null) {
            mPasswordProvider = new PasswordDataProvider();
            mbIsModelLoaded = false;
        }
        if (!mbIsModelLoaded) {
            if (log.isTraceEnabled()) {
                log.trace("PasswordsBean model is reloaded NOW");
            }
            // First argument: null in the global navigation view, otherwise the selected object's
            // id. The last argument is always the selected object's id. The return value tells
            // whether the result stayed within the display limit.
            mbIsWithinThreshold = mPasswordProvider.loadPasswords(
                    ConfigManagerBean.getBean().isNavigationView()?
                        null : ConfigManagerBean.getBean().getSelectedObjectId(), 
                    getSearchString(),
                    PasswordDataProvider.SearchModifier.valueOf(getSearchModifier()),
                    ConfigManagerBean.getBean().getSelectedObjectId());
            // Calls getSelect rather than mSelect so the selection exists even on the first load.
            getSelect().clear();
            mbIsModelLoaded = true;
        }
        return mPasswordProvider;
    }
    
    public TableSelect getSelect() {
        if (mSelect == null) {
            mSelect = new TableSelect("#{passwords.tableRow}");
        }
        return mSelect;
    }
    
    public TableRowGroup getTableRowGroup() {
        return mTableRowGroup;
    }

    public void setTableRowGroup(TableRowGroup tableRowGroup) {
        mTableRowGroup = tableRowGroup;
    }
    
    /**
     * In the global view the text is stored in this bean; otherwise it goes to ObjectHistory under
     * "PASSWORD_STRING", so the two views keep separate values.
     */
    public void setSearchString(String sSearchString) {
        if (ConfigManagerBean.getBean().isNavigationView()) {  // in global view
            msSearchString = sSearchString;
        } else {
            ObjectHistory.getHistory().setObjectState("PASSWORD_STRING", sSearchString);
        }
    }

    public String getSearchString() {
        return (ConfigManagerBean.getBean().isNavigationView())? // in global view
            msSearchString : ObjectHistory.getHistory().getObjectState("PASSWORD_STRING");
    }

    public void setSearchModifier(String sSearchModifier) {
        if (ConfigManagerBean.getBean().isNavigationView()) {  // in global view
            msSearchModifier = sSearchModifier;
        } else {
            ObjectHistory.getHistory().setObjectState("PASSWORD_MODIFIER", sSearchModifier);
        }
    }

    /**
     * When no modifier is stored yet, the first entry of getSearchModifiers becomes the default,
     * and it is saved so later calls return the same value.
     */
    public String getSearchModifier() {
        if (ConfigManagerBean.getBean().isNavigationView()) {  // in global view
            if (msSearchModifier == null || msSearchModifier.length() == 0) {
                msSearchModifier = (String) getSearchModifiers()[0].getValue();
            }
            return msSearchModifier;
        } else {
            if (ObjectHistory.getHistory().getObjectState("PASSWORD_MODIFIER").length() == 0) {
                ObjectHistory.getHistory().setObjectState("PASSWORD_MODIFIER", (String) getSearchModifiers()[0].getValue());
            }
            return ObjectHistory.getHistory().getObjectState("PASSWORD_MODIFIER");
        }
    }
    
    /**
     * Built once and cached. IDENT is offered in the global view, or when the selected object is
     * an application server or virtual application server. SERVER is offered in the global view,
     * or for any other object type. LOGIN is always offered. Example: global view gives IDENT,
     * SERVER, LOGIN; an application server gives IDENT, LOGIN; any other object gives SERVER,
     * LOGIN.
     */
    public Option [] getSearchModifiers() {
        if (mSearchModifiers == null) {
            Vector<Option> searchModifiers = new Vector<Option>();
            if (ConfigManagerBean.getBean().isNavigationView() ||
                    ((ConfigManagerBean.getBean().getSelectedObjectId().getType().equals(InterId.Type.ENTITY_APPSERVER)) || (ConfigManagerBean.getBean().getSelectedObjectId().getType().equals(InterId.Type.ENTITY_VIRTUALAPPSERVER)))) {
                searchModifiers.add(new Option(PasswordDataProvider.SearchModifier.IDENT.toString(), PasswordDataProvider.SearchModifier.IDENT.getL10n()));
            }
            if (ConfigManagerBean.getBean().isNavigationView() ||
                    (!((ConfigManagerBean.getBean().getSelectedObjectId().getType().equals(InterId.Type.ENTITY_APPSERVER)) || (ConfigManagerBean.getBean().getSelectedObjectId().getType().equals(InterId.Type.ENTITY_VIRTUALAPPSERVER))))) {
                searchModifiers.add(new Option(PasswordDataProvider.SearchModifier.SERVER.toString(), PasswordDataProvider.SearchModifier.SERVER.getL10n()));
            }
            searchModifiers.add(new Option(PasswordDataProvider.SearchModifier.LOGIN.toString(), PasswordDataProvider.SearchModifier.LOGIN.getL10n()));
            
            mSearchModifiers = searchModifiers.toArray(new Option[0]);
        }
        return mSearchModifiers;
    }
    
    /**
     * Presets several local attributes with default values for a new entry
     */
    public String newRender() {
        // Leaves edit mode so the getters return the raw field values and the "new" titles are
        // shown.
        mbReadOnlyMode = false;
        msEntryType = "std";  // default
        msUserIdentity = InterId.Type.IDENTITY_LDAP.toString();  // default
        msUserIdentityId = "";
        msServer = "sgd";  // default
        msServerId = "";
        msLoginName = "";
        msLoginPassword = "";
        // preset 'IdSelector'
        mNavigationTree = null;
        mbReloadNavigation = false;
        mbReloadContent = true;
        mSearchResultProvider = null;
        mSearchSelect = null;
        mSearchTableRowGroup = null;
        mSearchCriteria = "";
        mSearchHistory = new Vector<String>();
        mbSearchMode = false;        

        return "newpasscacheentry";
    }

    /**
     * Creates a new password cache entry from the current attributes
     */
    public String newAction() throws RemoteException {
                
        // Marks the list as stale so the new entry appears once the list page renders again.
        mbIsModelLoaded = false;
        Vector<String> args = new Vector<String>();
        // Throws IllegalArgumentException if msUserIdentity is not the name of an InterId.Type
        // constant.
        InterId.Type identityType = InterId.Type.valueOf(getUserIdentity());
        // Arguments are "--ldap", "--anon" or "--person <path>", followed by "--resource <path>
        // --type <type> --resuser <login> --respass <password>". Example: an ENS identity
        // "/o=x/cn=y" on the array servers gives --person .../_ens/o=x/cn=y --resource .../_array
        // --type ...
        if (getEntryType().equals("ldap")) {
            args.add("--ldap");
        } else {
            if (identityType.equals(InterId.Type.IDENTITY_ANONYMOUS)) {
                args.add("--anon");
            } else {
                args.add("--person");
                switch (identityType) {
                    case IDENTITY_LDAP:
                        // An LDAP identity may already be an ldapcache path. Otherwise the input
                        // is read as an ENS user path and converted with InterId.getLdapPath
                        // before the ldapcache prefix is added.
                        String tmp = getUserIdentityId();
                        if (!tmp.startsWith(".../_service/sco/tta/ldapcache/")) {
                            tmp = new InterId(concatPrefixAndPath(".../_ens/", tmp), 
                                    InterId.Type.ENTITY_USER, InterId.Backend.ENS).getLdapPath();
                        }
                        args.add(concatPrefixAndPath(".../_service/sco/tta/ldapcache/", tmp));
                        break;
                    case IDENTITY_ENS:
                        args.add(concatPrefixAndPath(".../_ens/", getUserIdentityId()));
                        break;
                    case IDENTITY_UNIX:
                        args.add(concatPrefixAndPath(".../_user/", getUserIdentityId()));
                        break;
                    case IDENTITY_NT:
                        args.add(concatPrefixAndPath(".../_wns/", getUserIdentityId()));
                        break;
                    case IDENTITY_SECURID:
                        args.add(concatPrefixAndPath(".../_service/sco/tta/securid/", getUserIdentityId()));
                        break;
                    case IDENTITY_THIRDPARTY:
                        args.add(concatPrefixAndPath(".../_service/sco/tta/thirdparty/", getUserIdentityId()));
                        break;
                    // Anonymous identities never reach this switch, because they were handled
                    // above; the value is passed on unchanged.
                    default: // already a local path
                        args.add(getUserIdentityId());
                        break;
                }
            }
        }
        args.add("--resource");
        // "sgd" means the whole array; any other value uses the chosen application server below
        // o=appservers.
        if (getServer().equals("sgd")) {
            args.add(".../_array");
        } else {
            args.add(concatPrefixAndPath(".../_ens/o=appservers/", getServerId()));
        }
        args.add("--type");
        args.add(getPasswordType());
        args.add("--resuser");
        args.add(getLoginName());
        args.add("--respass");
        args.add(getLoginPassword());
        // Any exception from the command is caught and turned into an error alert. In both cases
        // the user is sent back to the list of the current view.
        try {
            TTAWebservice.runAdminCmdWithResponse("passcache", "new", args.toArray(new String[0]));
            ConfigManagerBean.getBean().setLazyAlertBinding("info", "newPassword_create_success_label", null);
        } catch (Exception e) {
            ConfigManagerBean.getBean().setLazyAlertBinding("error", "newPassword_create_error", "newPassword_create_error_detail");
        }
        return ConfigManagerBean.getBean().isNavigationView() ? "globalpasscache" : "objectview";
    }
    
    /**
     * Loads the first selected entry for editing
     */
    public String changeRender() throws RemoteException {
        // Set before the selection check, so the edit titles apply even when nothing is selected.
        mbReadOnlyMode = true;
        RowKey [] selectedRowKeys = getTableRowGroup().getRenderedSelectedRowKeys();
        if (selectedRowKeys == null || selectedRowKeys.length == 0) {
            return "success"; // no rows selected
        }
        // Only the first selected row is edited; any further selections are ignored.
        mPassword = mPasswordProvider.getPassword(selectedRowKeys[0]);
        // An entry without a server id is treated as an LDAP entry. Its identity and server fields
        // are cleared, and msType and msScope are not changed in this branch.
        if (mPassword.getServerId() ==  null) {
            msEntryType = "ldap";
            msServer = "";
            msServerId = "";
            msUserIdentity = "";
            msUserIdentityId = "";
            msLoginName = mPassword.getLogin();
        } else {
            msEntryType = "std";
            // An ARRAY server id maps to the "sgd" choice; any other type is treated as an
            // application server.
            msServer = (mPassword.getServerId().getType().equals(InterId.Type.ARRAY)) ? "sgd" : "app";
            msServerId = mPassword.getServerId().getUiPath();
            msUserIdentityId = mPassword.getIdentityId().getUiPath();
            msLoginName = mPassword.getLogin();
            msType = mPassword.getType();
            msScope = mPassword.getScope();
            // The anonymous profile is recognised only by this exact local path; every other
            // identity takes the type stored in its InterId.
            if (mPassword.getIdentityId().getLocalPath().equals(".../_ens/o=Lorranix System Objects/cn=Anonymous Profile")) {
                msUserIdentity = InterId.Type.IDENTITY_ANONYMOUS.toString();
            } else {
                msUserIdentity = mPassword.getIdentityId().getType().toString();
            }
        }
        // The stored password is never loaded back into the form, so the user has to enter it
        // again.
        msLoginPassword = "";
        return "newpasscacheentry";
    }
    
    /**
     * Replaces the edited entry: deletes it and creates it again with the new values
     */
    public String changeAction() throws RemoteException {
        
        // Leaves edit mode before the arguments are built, so the getters return raw values while
        // the arguments are assembled.
        mbIsModelLoaded = false;
        mbReadOnlyMode = false;
        Vector<String> args = new Vector<String>();
        // Identity and resource are taken from the stored entry's local paths, not from the edited
        // fields. The entry's key therefore stays the same, and only type, login and password
        // change.
        if (getEntryType().equals("ldap")) {
            args.add("--ldap");
        } else {
            if (InterId.Type.valueOf(getUserIdentity()).equals(InterId.Type.IDENTITY_ANONYMOUS)) {
                args.add("--anon");
            } else {
                args.add("--person");
                args.add(mPassword.getIdentityId().getLocalPath());
            }
        }
        args.add("--resource");
        // A null server id (an LDAP entry) also maps to the array.
        if (getServer().equals("sgd") || mPassword.getServerId() == null) {
            args.add(".../_array");
        } else {
            args.add(mPassword.getServerId().getLocalPath());
        }
        // Delete receives only the key arguments. The same list is then extended for "new", so
        // both commands address the same identity and resource. Exceptions are not caught here: a
        // failure in either command leaves the action without setting the success alert.
        TTAWebservice.runAdminCmdWithResponse("passcache", "delete", args.toArray(new String[0]));
        args.add("--type");
        args.add(getPasswordType());
        args.add("--resuser");
        args.add(getLoginName());
        args.add("--respass");
        args.add(getLoginPassword());
        TTAWebservice.runAdminCmdWithResponse("passcache", "new", args.toArray(new String[0]));
        ConfigManagerBean.getBean().setLazyAlertBinding("info", "newPassword_change_success_label", null);
        return ConfigManagerBean.getBean().isNavigationView() ? "globalpasscache" : "objectview";
    }
    
    
    /**
     * used to get proper target
     */
    public String getTarget() {
        // Name of the frame the result should load into, which differs between the global view and
        // the object view.
        return ConfigManagerBean.getBean().isNavigationView() ? "NavBody" : "TtaManager";
    }

    /**
     * Setters marked dummy ignore the written value; the matching getter derives its result from
     * other fields.
     */
    public void setIsReadOnlyMode(boolean b) {
        // dummy
    }
    public boolean getIsReadOnlyMode() {
        return mbReadOnlyMode;
    }

    /**
     * used to show proper radio buttons
     */
    public void setIsLdapConfigured(boolean b) {
        // dummy
    }
    public boolean getIsLdapConfigured() {
        // True if either login authority attribute of the array server converts to true.
        return  TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-components-searchldaploginauthority")) ||
                TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-components-adloginauthority"));
    }
 
    /**
     * used to show proper radio buttons
     */
    public String getEntryType() {
        return msEntryType;
    }

    public void setEntryType(String sEntryType) {
        msEntryType = sEntryType;
    }

    /**
     * used to show proper radio buttons
     */
    public Option[] getEntryTypes() {
        return mEntryTypes;
    }

    /**
     * used to display proper strings
     */
    public void setEntryTypeUi(String s) {
        // dummy
    }
    /**
     * Returns the label of the option whose value equals msEntryType, or "" when none matches.
     */
    public String getEntryTypeUi() {
        for (Option e : mEntryTypes) {
            if (e.getValue().equals(msEntryType)) {
                return e.getLabel();
            }
        }
        return "";
    }
    
    /**
     * used to enable/disable GUI elements
     */
    public void setIsEntryTypeStandard(boolean b) {
        // dummy
    }
    public boolean getIsEntryTypeStandard() {
        return "std".equals(msEntryType);
    }
    
    /**
     * used to show proper radio buttons
     */
    public void setUserIdentity(String s) {
        msUserIdentity = s;
    }
    public String getUserIdentity() {
        return msUserIdentity;
    }

    /**
     * used to show proper radio buttons
     */
    public Option[]
            getUserIdentities() {
        return mUserIdentities;
    }

    public void setIsAllButAnonSelected() {
        // dummy
    }
    public boolean getIsAllButAnonSelected() {
        return ! msUserIdentity.equals(InterId.Type.IDENTITY_ANONYMOUS.toString());
    }
    
    /**
     * used to display proper strings
     */
    public void setUserIdentityUi(String s) {
        // dummy
    }
    /**
     * For an LDAP entry in edit mode the identity does not apply, so a localised "not applicable"
     * text is shown.
     */
    public String getUserIdentityUi() {
        if (getIsReadOnlyMode() && ! getIsEntryTypeStandard()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "notApplicable_value");
        }
        for (Option e : mUserIdentities) {
            if (e.getValue().equals(msUserIdentity)) {
                return e.getLabel();
            }
        }
        return "";
    }

    public void setUserIdentityId(String s) {
        msUserIdentityId = s;
    }
    public String getUserIdentityId() {
        // newAction calls this method after newRender has left edit mode, so it receives the raw
        // msUserIdentityId rather than the placeholder.
        if (getIsReadOnlyMode() && (! getIsEntryTypeStandard() || ! getIsAllButAnonSelected())) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "notApplicable_value");
        }
        return msUserIdentityId;
    }

    public String browseUserAction() throws RemoteException, NamingException {
            
        // Both bindings point back to this bean under the name PasswordsBean, so tree events reach
        // valueChanged and nodeToggled below.
        MethodBinding valueChanged = Binding.createBinding("#{PasswordsBean.valueChanged}", 
            new Class[] { ValueChangeEvent.class });
        MethodBinding toggleNode =  Binding.createBinding("#{PasswordsBean.nodeToggled}", 
            new Class[] { ActionEvent.class });
        // The user tree matches the ".../_ens/" search root and the user branch
        // in selectAction.
        mNavigationTree = new NavigationTree(NavigationTree.USER_TREE, valueChanged, toggleNode);

        // A fresh search table and provider are made for each selector session, so results from an
        // earlier browse are not reused.
        mSearchSelect = new TableSelect("#{results.tableRow}");
        mSearchResultProvider = new SearchResultDataProvider();
        
        return "newpasscacheentryselector";
    }

    public void setServer(String s) {
        msServer = s;
    }
    public String getServer() {
        return msServer;
    }
    public Option[] getServers() {
        return mServers;
    }
    public String browseServerAction() throws RemoteException, NamingException {

        MethodBinding valueChanged = Binding.createBinding("#{PasswordsBean.valueChanged}", 
            new Class[] { ValueChangeEvent.class });
        MethodBinding toggleNode =  Binding.createBinding("#{PasswordsBean.nodeToggled}", 
            new Class[] { ActionEvent.class });
        // The application server tree matches the ".../_ens/o=appservers"
        // search root and the server branch in selectAction.
        mNavigationTree = new NavigationTree(NavigationTree.APPSERVER_TREE, valueChanged, toggleNode);

        mSearchSelect = new TableSelect("#{results.tableRow}");
        mSearchResultProvider = new SearchResultDataProvider();
        
        return "newpasscacheentryselector";
    }

    public void setIsAppServerSelected() {
        // dummy
    }
    /**
     * Also drives getServerId: in edit mode a server id is shown only for application servers.
     */
    public boolean getIsAppServerSelected() {
        return "app".equals(msServer);
    }
    
    /**
     * used to display proper strings
     */
    public void setServerUi(String s) {
        // dummy
    }
    public String getServerUi() {
        if (getIsReadOnlyMode() && ! getIsEntryTypeStandard()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "notApplicable_value");
        }
        for (Option e : mServers) {
            if (e.getValue().equals(msServer)) {
                return e.getLabel();
            }
        }
        return "";
    }

    public String getServerId() {
        // newAction reads the server id through this getter only when the server is not "sgd".
        if (getIsReadOnlyMode() && (! getIsEntryTypeStandard() || ! getIsAppServerSelected())) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "notApplicable_value");
        }
        return msServerId;
    }
    public void setServerId(String s) {
        msServerId = s;
    }

    public String getLoginName() {
        return msLoginName;
    }
    public void setLoginName(String s) {
        msLoginName = s;
    }
    
    public String getLoginPassword() {
        return msLoginPassword;
    }
    public void setLoginPassword(String s) {
        msLoginPassword = s;
    }

    public String getWindowTitle() {
        return mbReadOnlyMode ? 
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_editPassword_windowTitle") :
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_newPassword_windowTitle");
    }
    
    public String getPageTitle() {
        return mbReadOnlyMode ? 
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_editPassword_pageTitle") :
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_newPassword_pageTitle");
    }
    
    public String getPageHelp() {
        return mbReadOnlyMode ? 
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_editPassword_pageHelp") :
            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newPassword_newPassword_pageHelp");
    }
    
    /**
     * Prepends the given prefix to the given path, if not already done
     */
    private String concatPrefixAndPath(String prefix, String path) {
        if (path.startsWith(prefix)) {
            return path;
        } else  if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return prefix + path;
    }
   
    /////////////////////////////
    // for the IdSelector
    /////////////////////////////
    
    public String selectAction() throws RemoteException, NamingException {
        
        InterId iid;
        // Both branches use only the first selected row and leave without a change when nothing is
        // selected.
        if (isSearchMode()) {
            RowKey [] selectedRowKeys = getSearchGroup().getRenderedSelectedRowKeys();
            if (selectedRowKeys == null || selectedRowKeys.length == 0) {
                return "success"; // no rows selected
            }
            iid = ((SearchResultDataProvider) getSearchProvider()).getResult(selectedRowKeys[0]).getInterId();
        } else {
            RowKey [] selectedRowKeys = mNavigationTree.getTableRowGroup().getRenderedSelectedRowKeys();
            if (selectedRowKeys == null || selectedRowKeys.length == 0) {
                return "success"; // no rows selected
            }
            iid = ((SearchResultDataProvider) mNavigationTree.getResultProvider()).getResult(selectedRowKeys[0]).getInterId();
        }
        // The root prefix is cut by its length, which assumes the path starts with it. Example:
        // ".../_ens/o=appservers/cn=s1" becomes "cn=s1", and newAction restores the prefix with
        // concatPrefixAndPath.
        if (isUserTree()) {
            setUserIdentityId(iid.getLocalPath().substring(".../_ens/".length()));
        } else {
            setServerId(iid.getLocalPath().substring(".../_ens/o=appservers/".length()));
        }        
        return "newpasscacheentry";
    }

    public String backAction() {
        return  "newpasscacheentry";
    }

    public String browse() throws RemoteException, NamingException {
        mbSearchMode = false;
        return "newpasscacheentryselectorbrowse";
    }

    public String search2() throws RemoteException, NamingException {
        mbSearchMode = true;
        // The criteria are added to the history before the search runs, so the list stays current
        // even if the search throws.
        addToHistory(mSearchCriteria);
        reloadSearchNow();
        return "newpasscacheentryselectorsearch";
    }
    
    public String changeBackend() throws RemoteException, NamingException {
        // In search mode the search is simply run again; otherwise the tree switches its own
        // backend.
        if (mbSearchMode) {
            reloadSearchNow();
            return "success";
        } else {
            toggleBackend();
        }
        return "success";
    }
 
    public void toggleBackend() throws RemoteException, NamingException {
        if (log.isTraceEnabled()) {
            log.trace("full reload");
        }
        mNavigationTree.toggleBackend();
    }

    public void valueChanged(ValueChangeEvent event) throws RemoteException, NamingException {
        if (log.isTraceEnabled()) {
            log.trace("valueChanged");
        }
        mNavigationTree.valueChanged(event);
    }
 
    public void nodeToggled(ActionEvent event) throws RemoteException, NamingException {
        if (log.isTraceEnabled()) {
            log.trace("nodeToggled");
        }
        mNavigationTree.nodeToggled(event);
        // Lets the next getReloadContent call skip one reload of the children frame after a node
        // is expanded or collapsed.
        mbReloadContent = false;
    }

    // searches below the root that matches the tree type (0 = users, 1 = applications, 2 = application servers)
    private void reloadSearchNow() throws RemoteException, NamingException {
        if (log.isTraceEnabled()) {
            log.trace("PasswordsBean Search model is reloaded START");
        }
        // For the user, application and application server trees the search runs under the
        // matching root. Any other type runs no search, but the selection is still cleared.
        if (mNavigationTree.getTreeType() == NavigationTree.USER_TREE) {
            mSearchResultProvider.search(".../_ens/", mSearchCriteria);
        } else if (mNavigationTree.getTreeType() == NavigationTree.APP_TREE) {
            mSearchResultProvider.search(".../_ens/o=applications", mSearchCriteria);
        } else if (mNavigationTree.getTreeType() == NavigationTree.APPSERVER_TREE) {
            mSearchResultProvider.search(".../_ens/o=appservers", mSearchCriteria);
        }
        mSearchSelect.clear();
        if (log.isTraceEnabled()) {
            log.trace("PasswordsBean Search model is reloaded END");
        }
    }
    
    private void addToHistory(String searchText) {
        // Empty text is never recorded. A repeated text is moved to the end instead of being
        // stored twice. When the list already holds MAX_SIZE entries, the oldest one at index 0
        // is removed before appending, so the size never passes MAX_SIZE.
        if (searchText.length() > 0) {
            // Example: with a history of a, b, c, adding "b" gives a, c, b.
            int index = mSearchHistory.indexOf(searchText);
            if (index > -1) {
                mSearchHistory.remove(index);
            }
            if (mSearchHistory.size() == MAX_SIZE) {
                mSearchHistory.remove(0);
            }
            mSearchHistory.add(searchText);
        }
    }

    public String getAddAssignBodyUrl() {
        return mbSearchMode ? 
            SEARCH_URL : BROWSE_URL;
    }
       
    /**
     * Returns a JavaScript statement that reloads the children frame. When a toggle suppressed it,
     * "" is returned once and the flag is set again for later calls.
     */
    public String getReloadContent() {
        if (log.isTraceEnabled()) {
            log.trace("getReloadContent");
        }
        if (mbReloadContent) {
            return "top.SelectorBody.Children.location.href='BrowseChildren.jsp'";
        } else {
            mbReloadContent = true;
        }
        return "";
    }
    
    // get/set methods for the facelet tree
    public Tree getTree() throws RemoteException, NamingException {
        return mNavigationTree.getTree(); 
    }
    public void setTree(Tree tree) {
        mNavigationTree.setTree(tree);
    }

    public String getName() {
        return mNavigationTree.getSelectedName(); 
    }

    public String getTableTitle() {
        String name = mNavigationTree.getSelectedName(); 
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "children_children_tableTitle", name);
    }
    
    
    public boolean isUserTree() {
        return mNavigationTree.getTreeType() == NavigationTree.USER_TREE;
    }

    // get/set methods for the TableSelect of the NavigationTree
    public TableDataProvider getTreeProvider() throws RemoteException, NamingException  {
        return mNavigationTree.getResultProvider(); 
    }
    public TableSelect getTreeSelect() {
        return mNavigationTree.getSelect();
    }
    public TableRowGroup getTreeGroup() {
        return mNavigationTree.getTableRowGroup();
    }
    public void setTreeGroup(TableRowGroup tableRowGroup) {
        mNavigationTree.setTableRowGroup(tableRowGroup);
    }

    public TableDataProvider getSearchProvider() {
        return mSearchResultProvider; 
    }
    public TableSelect getSearchSelect() {
        return mSearchSelect; 
    }
    public TableRowGroup getSearchGroup() {
        return mSearchTableRowGroup; 
    }
    public void setSearchGroup(TableRowGroup tableRowGroup) {
        mSearchTableRowGroup = tableRowGroup;
    }

    public String getLabel() throws RemoteException, NamingException {
        // The message key contains the tree type number, so each tree type needs its own
        // addAssignment_search_N_label entry.
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
           "addAssignment_search_" + mNavigationTree.getTreeType() + "_label");
    }
    public String getCriteria() throws RemoteException, NamingException {
        return mSearchCriteria;
    }
    public void setCriteria(String sValue) throws RemoteException, NamingException {
        // Criteria are trimmed, so only surrounding spaces distinguish texts neither in the search
        // nor in the history.
        mSearchCriteria = sValue.trim();
    }
    public int getHistorySize() throws RemoteException, NamingException {
        return mSearchHistory.size();
    }
    public String[] getHistoryTexts() throws RemoteException, NamingException {
        // Returns the texts oldest first as a new array.
        return mSearchHistory.toArray(new String[0]);
    }
    public boolean isSearchMode() throws RemoteException, NamingException {
        return mbSearchMode;
    }

    public boolean getIsLdapId() {
        return msUserIdentity.equals(InterId.Type.IDENTITY_LDAP.toString());
    }

    public boolean getIsLocalId() {
        return msUserIdentity.equals(InterId.Type.IDENTITY_ENS.toString());
    }
    
    public Option[] getPasswordTypes() {
        return mTypes;
    }
    
    public void setPasswordType(String type) {
        msType = type;
    }
    
    public String getPasswordType() {
        return msType;
    }
    
    public String getPasswordTypeUI() {
        // Returns null for any code without a label, which includes an empty msType.
        return mLocalisedType.get(msType);
    }
    
    
    public String getPasswordScopeUI() {
        // Reads from the entry loaded by changeRender, so this getter needs a prior changeRender.
        return mPassword.getScopeUI();
    }
    
    /**
     * used to disable buttons when Config is in read-only mode.
     */
    public void setReadOnly(boolean b) {} 
    public boolean getReadOnly() {
        // True when the current admin resources mark "config" as read-only; the page uses it to
        // disable buttons.
        return AdminResources.currentResources().isReadOnly("config");
    }
}
