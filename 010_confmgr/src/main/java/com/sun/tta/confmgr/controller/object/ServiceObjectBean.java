/*
 * Backs the pages that list, create, edit, duplicate, reorder, enable, disable and remove service
 * objects, and the control that switches the server's repository type. Table actions read the
 * selected rows from the bound TableRowGroup and look up each row's name in the
 * ServiceObjectDataProvider, which getServiceObjects creates and reloads lazily. Each action that
 * changes server data clears mbIsModelLoaded, so the next table read fetches fresh rows. The
 * render methods fill serviceObject, the mode flags, the titles and the LDAP credentials before
 * the form shows, and submitAction then creates or edits the object and rewrites its password
 * cache entry.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.navigation.BrowseBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.Preferences;
import com.sun.tta.confmgr.model.Server;
import com.sun.tta.confmgr.model.object.ServiceObject;
import com.sun.tta.confmgr.model.object.ServiceObjectDataProvider;
import com.sun.tta.confmgr.model.object.WebtopAuthentication;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.model.Option;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.parser.IResponse;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceObjectBean {
    /**
     * Holds a clone taken in changeRender, so editAction can pass the state as loaded alongside
     * the one the form has changed.
     */
    private ServiceObject originalServiceObject;
    /**
     * The object the form's accessors read and write. Most property getters and setters
     * dereference it with no null check, so a render method must set it before the form is bound.
     */
    private ServiceObject serviceObject;
    private String windowTitle;
    private String pageTitle;
    /**
     * Credentials kept apart from serviceObject: submitAction writes them to the password cache,
     * and test() connects with them.
     */
    private String ldapUsername;
    private String ldapPassword;
    /**
     * At most one of these two flags is true after either setter is called with true, because each
     * setter clears the other flag in that case.
     */
    private boolean isEditMode;
    private boolean isDuplicateMode;
    /**
     * Bound by the page. The selection actions call methods on it directly, so it must be bound
     * before they run.
     */
    private TableRowGroup mTableRowGroup = null;
    private ServiceObjectDataProvider mServiceObjectProvider = null;
    private TableSelect mSelect = null;
    /**
     * False forces getServiceObjects to reload from the server. It is cleared when the provider is
     * created, by reload(), and after each action that changes server data.
     */
    private boolean mbIsModelLoaded = false;
    /**
     * Tree selection the provider was last loaded for. getServiceObjects compares it with the
     * current selection by path and type.
     */
    private InterId mLoadedId = null;
    private String mFormValue = null;

    Log log = LogFactory.getLog(ServiceObjectBean.class);

    /**
     * The constructor argument of each constant equals its position in values(), and next() relies
     * on this to index the array.
     */
    private enum visibleSoStates {

        SHOW_ALL (0),
        SHOW_ENABLED (1),
        SHOW_DISABLED (2);

        private int currentState;

        visibleSoStates(int initValue) {
            currentState = initValue;
        }

        /**
         * Returns the following constant and wraps to the first. For example, SHOW_DISABLED holds
         * 2, and 2 + 1 = 3 is not below the three values, so SHOW_ALL is returned.
         */
        visibleSoStates next() {
            int nextIndex = currentState + 1;
            if (nextIndex >= values().length) {
                nextIndex = 0;
            }
            return values()[nextIndex];
        }
    };
    /**
     * Passed as the --type value when submitAction writes the password cache entry.
     */
    public static final String PASSWORD_TYPE_PERMANENT = "3";

    /**
     * Builds a blank object for the create form and places it one past the current table. Three
     * loaded rows give position 4; if no provider exists yet, the position stays 0.
     */
    public String newRender() {
        int position = 0;
        if (mServiceObjectProvider != null) {
            position = mServiceObjectProvider.getRowCount() + 1;
        }

        // The type follows the server's repository type through getSOTypeInUse, and the AD
        // security mode starts as kerberos.
        ServiceObject so = new ServiceObject("", getSOTypeInUse(),"", position);
        so.setAdSecurityMode(ServiceObject.AdSecurityMode.kerberos);
        this.setServiceObject(so);
        // Passing false clears only edit mode and leaves isDuplicateMode as it was.
        setIsEditMode( false );
        // Credentials are blanked so that values from an earlier edit do not carry over into a new
        // object.
        this.setLdapUsername("");
        this.setLdapPassword("");
        windowTitle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                             "newServiceObject_create_windowtitle" );
        pageTitle = Context.getL10nMessage( "com.sun.tta.confmgr.resource.cm",
                                            "newServiceObject_create_pagetitle" );
        return "newserviceobject";
    }

    /**
     * A null selection returns "success" with nothing changed, and more than one selected row
     * returns "failure". Otherwise the name comes from the "soName" request parameter if present,
     * else from the first selected row.
     */
    public String changeRender() {
        RowKey[] selectedRows = getTableRowGroup().getRenderedSelectedRowKeys();
        if (selectedRows==null) {
            return "success";
        }
        if (selectedRows.length > 1) {
            return "failure";
        }
        String serviceObjectReference = Context.getRequestParameter("soName");
        if (serviceObjectReference == null) {
            serviceObjectReference =  (String)mServiceObjectProvider.getValue("name", selectedRows[0]);
        }
        try {
            // ServiceObject.getServiceObject can throw RemoteException
            ServiceObject curentSO = ServiceObject.getServiceObject(serviceObjectReference);
            // The loaded object is kept twice: a clone as the original for editAction, and the
            // instance itself as the form's editable object. If no object is found, an error alert
            // is queued and the method goes on.
            if (curentSO != null) {
                setOriginalServiceObject(curentSO);
                this.setServiceObject(curentSO);
                setIsEditMode(true);
                windowTitle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                     "newServiceObject_edit_windowtitle");
                pageTitle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                                   "newServiceObject_edit_pagetitle");
            } else { // couldn't find that service object
                ConfigManagerBean.getBean().setLazyAlertBinding("error",
                                                       "newServiceObject_load_error", null);
            }
        } catch (RemoteException rex) {
            if (log.isTraceEnabled()) {
                log.trace("Couldn't load the given ServiceObject ("+serviceObjectReference+")", rex);
            }
            ConfigManagerBean.getBean().setLazyAlertBinding("error",
                                                   "newServiceObject_load_error", rex.getMessage());
            return "failure";
        }

        // set LDAP credentials
        // by default we'll set to blank username & password
        String username = "";
        String password = "";
        try {
            Enumeration passCachedUsers =
                    TTAWebservice.runAdminCmdWithResponse("passcache", "list",
                         new String[] {"--ldap_pw", "--resource", serviceObjectReference}).getChildren();
            if (passCachedUsers.hasMoreElements()) {
                IResponse resultResponse = (IResponse) passCachedUsers.nextElement();
                // <scottapasscacheuid>admin</scottapasscacheuid>
                // <scottapasscacheldappassword>secret</scottapasscacheldappassword>
                username = TTAWebservice.getAttributeIgnoreCase(resultResponse, "scottapasscacheuid")[0];
                password = TTAWebservice.getAttributeIgnoreCase(resultResponse, "scottapasscacheldappassword")[0];
            }
        } catch (RemoteException rex) {
            if(log.isTraceEnabled()) {
                log.trace("Couldn't get the passcached credentials for ServiceObject '"+
                          serviceObjectReference + "'", rex);
            }
            ConfigManagerBean.getBean().setLazyAlertBinding("warning",
                                                   "newServiceObject_passcacheread_warning", rex.getMessage());
        }
        // NB we want to display the username and password even if there is a passcache problem
        this.setLdapUsername(username);
        this.setLdapPassword(password);

        return "newserviceobject";
    }

    /* The difference between edit & duplicate mode is that newAction() gets to use createServiceObject(newSObject)
     * but editAction() uses editServiceObject(originalSObject, newSObject).
     */
    public String duplicateRender() {
        // Duplicate mode is set before the selection checks, so it stays set, with edit mode
        // cleared, even when the method returns early. Because isEditMode is false, submitAction
        // then goes through newAction and creates a new object.
        setIsDuplicateMode(true);
        RowKey[] selectedRows = getTableRowGroup().getRenderedSelectedRowKeys();
        if (selectedRows==null) {
            return "success";
        } else if (selectedRows.length > 1) {
            return "failure";
        }
        // Unlike changeRender, the name comes only from the selected row; no request parameter is
        // read.
        String serviceObjectReference = (String)mServiceObjectProvider.getValue("name", selectedRows[0]);
        windowTitle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                             "newServiceObject_duplicate_windowtitle");
        pageTitle = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                           "newServiceObject_duplicate_pagetitle");
        try {
            // ServiceObject.getServiceObject can throw RemoteException
            ServiceObject curentSO = ServiceObject.getServiceObject(serviceObjectReference);
            // The copy gets an empty name, so the user must supply a new one, and a position one
            // past the current row count, as in newRender.
            if (curentSO != null) {
                curentSO.setName("");
                this.setServiceObject(curentSO);
                if (mServiceObjectProvider != null) {
                    curentSO.setPosition(mServiceObjectProvider.getRowCount() +1);
                }
            } else { // couldn't find that service object
                ConfigManagerBean.getBean().setLazyAlertBinding("error",
                                                       "newServiceObject_load_error", null);
            }
        } catch (RemoteException rex) {
            if (log.isTraceEnabled()) {
                log.trace("Couldn't load the given ServiceObject ("+serviceObjectReference+")", rex);
            }
            ConfigManagerBean.getBean().setLazyAlertBinding("error",
                                                   "newServiceObject_load_error", rex.getMessage());
            return "failure";
        }
        // The ldapUsername but not the password - blank - gets copied over from the existing SO
        try {
            Enumeration passCachedUsers =
            TTAWebservice.runAdminCmdWithResponse("passcache", "list",
                                 new String[] {"--ldap_pw", "--resource", serviceObjectReference}).getChildren();
            // The cached username is copied and the password is cleared. Both fields are set only
            // when a cached entry is found.
            if (passCachedUsers.hasMoreElements()) {
                IResponse resultResponse = (IResponse) passCachedUsers.nextElement();
                // <scottapasscacheuid>admin</scottapasscacheuid>
                String username = TTAWebservice.getAttributeIgnoreCase(resultResponse,
                                                                       "scottapasscacheuid")[0];
                this.setLdapUsername(username);
                this.setLdapPassword(""); // ensures that the password is blank
            }
        } catch (RemoteException rex) {
            if (log.isTraceEnabled()) {
                log.trace("Couldn't get the passcached credentials for ServiceObject '"+
                          serviceObjectReference + "'", rex);
            }
            ConfigManagerBean.getBean().setLazyAlertBinding("warning",
                                                   "newServiceObject_passcacheread_warning", rex.getMessage());
        }
        return "newserviceobject";
    }

    public void setServiceObject(ServiceObject svcObject) {
        this.serviceObject = svcObject;
    }

    /**
     * Stores the result of clone() rather than the reference it was given.
     */
    private void setOriginalServiceObject(ServiceObject originalSvcObject) {
        this.originalServiceObject = originalSvcObject.clone();
    }

    public ServiceObject getServiceObject() {
        return this.serviceObject;
    }

    public String getWindowTitle() {
        return this.windowTitle;
    }

    public void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    public String getPageTitle() {
        return this.pageTitle;
    }

    /**
     * Edit mode gets the edit help text. Create and duplicate modes both get the create help,
     * since duplicate mode keeps isEditMode false.
     */
    public String getPageHelp() {
        String pageHelpMsg;
        if( ! getIsEditMode() ) {
            pageHelpMsg = Context.getL10nMessage(
                                "com.sun.tta.confmgr.resource.cm",
                                "newServiceObject_newServiceObject_pageHelp" );
        } else {
            pageHelpMsg = Context.getL10nMessage(
                                "com.sun.tta.confmgr.resource.cm",
                                "newServiceObject_editServiceObject_pageHelp" );
        }
        return pageHelpMsg;
   }

    /**
     * Chooses between creating and editing by isEditMode alone. On success, it deletes any cached
     * credentials for the object's name and then adds an entry with the form's username and
     * password. It returns "serviceobjectview" whether the action succeeded or not.
     */
    public String submitAction() {

        // action success flag
        boolean action;

        if( !this.isEditMode ) {
            // new service object page initially hosted in create mode.
            action = newAction();
        } else {
            action = editAction();
        }
        if( action ) {
            try {
                // The entry is keyed by the current name, so after a rename it is written under
                // the new name.
                TTAWebservice.runAdminCmd( "passcache", "delete",
                                  new String[] {"--ldap", "--resource",
                                                serviceObject.getName()} );
                TTAWebservice.runAdminCmd( "passcache", "new",
                                              new String[] {"--ldap", "--resource",
                                                            serviceObject.getName(),
                                                            "--resuser", this.getLdapUsername(),
                                                            "--respass", this.getLdapPassword(),
                                                            "--type", PASSWORD_TYPE_PERMANENT } );
            } catch( RemoteException rex ) {
                // A password cache failure queues a warning but does not undo the create or edit
                // that already succeeded.
                if (log.isTraceEnabled()) {
                    log.trace("Couldn't passcache ServiceObject's credentials", rex);
                }
                ConfigManagerBean.getBean().setLazyAlertBinding("warning",
                                             "newServiceObject_passcache_warning", rex.getMessage() );
            }
            // refresh model to display the new service object.
            mbIsModelLoaded = false;
        }

        // action ok or not, we need to exit
        return "serviceobjectview";
    }

    public String cancelAction() {
        return "serviceobjectview";
    }

    /**
     * The button label is the create text in create and duplicate modes and the OK text in edit
     * mode; getSubmitAlt below chooses its text the same way.
     */
    public String getSubmitText() {

        String retValue = null;

        if( !isEditMode ) {
            retValue = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                              "newServiceObject_create_button" );
        } else {
            retValue = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                              "ok_button" );
        }

        return retValue;
    }

    public String getSubmitAlt() {

        String retValue = null;

        if( !isEditMode ) {
            retValue = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                              "newServiceObject_create_alt" );
        } else {
            retValue = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                                              "newServiceObject_edit_alt" );
        }

        return retValue;
    }


    /**
     * Delegates creation. True means success, and submitAction then writes the credentials and
     * marks the model for reload.
     */
    public boolean newAction() {
        return ServiceObject.createServiceObject(this.serviceObject);
    }


    /**
     * Passes the clone taken in changeRender together with the edited object. This path relies on
     * changeRender having set originalServiceObject.
     */
    public boolean editAction() {
        return ServiceObject.editServiceObject(this.originalServiceObject, this.serviceObject);
    }


    public boolean getIsEditMode() {
        return this.isEditMode;
    }

    /**
     * Setting true clears duplicate mode. The mutual calls end there, because
     * setIsDuplicateMode(false) does not call back into this setter.
     */
    public void setIsEditMode(boolean newValue) {
        this.isEditMode = newValue;
        if( newValue == true ) {
            setIsDuplicateMode( false ); // can't be in two modes at once!
        }
    }

    public boolean getIsDuplicateMode() {
        return this.isDuplicateMode;
    }

    public void setIsDuplicateMode(boolean newValue) {
        this.isDuplicateMode = newValue;
        if( newValue == true ) {
            setIsEditMode( false ); // can't be in two modes at once!
        }
    }

    /**
     * True only when the current object's type is the ad constant.
     */
    public boolean getIsAd() {
        return this.serviceObject.getType().equals(ServiceObject.ServiceObjectType.ad);
    }

    public String getName() {
        return this.serviceObject.getName();
    }

    public void setName(String name) {
        this.serviceObject.setName(name);
    }

    public String getType() {
        return this.serviceObject.getType().toString();
    }

    /**
     * Enum.valueOf needs the exact constant name. A null or unknown name leaves the object's type
     * unchanged, and an unknown name is logged as an error.
     */
    public void setType(String newType) {
        ServiceObject.ServiceObjectType sot = null;
        if (newType != null) {
            try {
                // Enum.valueOf(Class<T> enumType, String name)
                // throws IllegalArgumentException if no constant with the specified name
                // @param name the name of the constant to return
                sot = Enum.<ServiceObject.ServiceObjectType>valueOf(ServiceObject.ServiceObjectType.class, newType);
            } catch (IllegalArgumentException iae) {
                log.error("setType was given an invalid type", iae);
            }
        }
        if (sot != null ) {
            this.serviceObject.setType(sot);
        }
    }


    public Option[] getTypes() {
        return getTypes(false);
    }

    public Option[] getTypesDisabled() {
        return getTypes(true);
    }

    /**
     * Builds one Option per entry in the type map, with the constant's string as the value and the
     * map's text as the label. The array is sized from the same map, so the counter fills it
     * exactly. When checkDescriptionList is true, the types that no listed object uses are
     * disabled.
     */
    public Option[] getTypes(boolean checkDescriptionList) {
        Option[] options = new Option[ServiceObject.serviceObjectTypes.size()];
        int i = 0;
        ServiceObjectDataProvider sodp = null;

        if (checkDescriptionList) {
            try {
                // This call may trigger a server reload. If it fails, sodp stays null and no
                // option is disabled.
                sodp = (ServiceObjectDataProvider) getServiceObjects();
            } catch (RemoteException rex) {
                if (log.isTraceEnabled()) {
                    log.trace("getTypes couldn't check whether SOs existed.", rex);
                }
            }
        }

        for ( Map.Entry<ServiceObject.ServiceObjectType, String> entry : ServiceObject.serviceObjectTypes.entrySet()) {
            Option option = new Option(entry.getKey().toString(), entry.getValue());
            // the checking is only done if the incoming boolean is set
            // so that getTypes may be called without an exception-catching wrapper
            if (checkDescriptionList && sodp != null
                    && !sodp.getTypesUsed().contains(entry.getKey())) {
                option.setDisabled(true);
            }
            options[i++] = option;
        }

        return options;
    }

    public String getLdapUrls() {
        return this.serviceObject.getUrl();
    }

    public void setLdapUrls(String newValue) {
        this.serviceObject.setUrl(newValue);
    }

    public boolean isEnabled() {
        return this.serviceObject.isEnabled();
    }

    public void setEnabled(boolean nowEnabled) {
        this.serviceObject.setEnabled(nowEnabled);
    }

    public String getLdapPassword() {
        return ldapPassword;
    }

    public void setLdapPassword(String ldapPassword) {
        this.ldapPassword = ldapPassword;
    }

    public String getLdapUsername() {
        return ldapUsername;
    }

    public void setLdapUsername(String ldapUsername) {
        this.ldapUsername = ldapUsername;
    }

    public String getAdConnectionType() {
        return this.serviceObject.getAdSecurityModeString();
    }


    /**
     * Works like setType, but an unknown mode is logged only at trace level. A null or unknown
     * mode leaves the current security mode in place.
     */
    public void setAdConnectionType(String newMode) {
        ServiceObject.AdSecurityMode sot = null;
        if (newMode != null) {
            try {
                sot = Enum.<ServiceObject.AdSecurityMode>valueOf(ServiceObject.AdSecurityMode.class, newMode);
            } catch (IllegalArgumentException iae) {
                if (log.isTraceEnabled()) {
                    log.trace("setAdConnectionType was given an invalid connection type", iae);
                }
            }
        }
        if (sot != null ) {
            this.serviceObject.setAdSecurityMode(sot);
        }
    }


    /**
     * One Option per AD security mode, in the map's iteration order, built as in getTypes but
     * never disabled.
     */
    public Option[] getAdConnectionTypes() {
        Option[] options = new Option[ServiceObject.adSecurityModes.size()];
        int i = 0;
        for ( Map.Entry<ServiceObject.AdSecurityMode, String> entry : ServiceObject.adSecurityModes.entrySet()) {
            options[i++] = new Option(entry.getKey().toString(), entry.getValue());
        }

        return options;
    }

    public boolean getIsAdCertificateEnabled() {
        return this.serviceObject.isAdCertificateEnabled();
    }

    public void setIsAdCertificateEnabled(boolean nowEnabled) {
        this.serviceObject.setAdCertificateEnabled(nowEnabled);
    }

    public String getAdBaseDomain() {
        return this.serviceObject.getAdBaseDomain();
    }

    public void setAdBaseDomain(String newValue) {
        this.serviceObject.setAdBaseDomain(newValue);
    }

    public String getAdDefaultDomain() {
        return this.serviceObject.getAdDefaultDomain();
    }

    public void setAdDefaultDomain(String newValue) {
        this.serviceObject.setAdDefaultDomain(newValue);
    }

    public TableRowGroup getTableRowGroup() {
        return mTableRowGroup;
    }

    public void setTableRowGroup(TableRowGroup rowGroup) {
        this.mTableRowGroup = rowGroup;
    }

    /**
     * Reports ad only when the server's repository type is ad; any other value is reported as
     * ldap. getSOTypeInUse has the opposite default: there, only ldap gives ldap.
     */
    public String getRepositoryType() {
        if ( Server.arrayServer().getRepositoryType() == WebtopAuthentication.LdapType.ad) {
            return ServiceObject.ServiceObjectType.ad.toString();
        } else {
            return ServiceObject.ServiceObjectType.ldap.toString();
        }
    }

    /**
     * Passes the raw string to the server object. saveRepositoryType persists it.
     */
    public void setRepositoryType(String newType) {
        Server.arrayServer().setRepositoryType(newType);
    }

    public boolean isThirdPartyRepoType() {
        return ServiceObjectDataProvider.isThirdPartyAndDS();
    }

    /**
     * The server save runs first, and its RemoteException propagates to the caller. The steps
     * after it reset the active service and LDAP state, reload the browse tree stored in the
     * session, and clear the service in view. Any exception among them is only logged, so a
     * completed save is kept. It returns an empty outcome.
     */
    public String saveRepositoryType() throws RemoteException {
        // bubble up errors from the server
        Server.arrayServer().save();
        try {
            Preferences.getPreferences().setActiveService(null);
            ConfigManagerBean.getBean().resetLdap();
            ConfigManagerBean.getBean().isLdapConfigured();
            BrowseBean bb = (BrowseBean)Context.getSessionAttribute("com.sun.tta.confmgr.controller.navigation.BrowseBean.user");
            bb.reloadTree();
            ConfigManagerBean.getBean().setServiceInView(null);
        } catch (Exception rex) {
            log.error("Error attempting to reset the LDAP tree "+rex);
        }
        return "";
    }

    /**
     * Repository changes are allowed only when at least one of the four authentication checks is
     * true.
     */
    public boolean isRepoChangeDisabled() {
        return  ! (ServiceObjectDataProvider.isLdapAuth() ||
                   ServiceObjectDataProvider.isADAuth() ||
                   ServiceObjectDataProvider.isThirdPartyAndDS() ||
                   ServiceObjectDataProvider.isSecurIDAndDS());
    }


    /**
     * Returns the shared provider and reloads it when it is not marked loaded, when no tree
     * selection was recorded, or when the selection in the tree has changed. For example, after
     * removeServiceObject clears the flag, the next call reloads even though the tree selection is
     * the same.
     */
    public TableDataProvider getServiceObjects() throws RemoteException {
        // step 1: if there is no provider, create one and save it for future use.
        if (mServiceObjectProvider == null) {
            mServiceObjectProvider = new ServiceObjectDataProvider();
            mbIsModelLoaded = false;
        }

        // Check if the current tree selection has changed since the ServiceObjectBean was loaded
        // -- at startup, mLoadedId is null
        // -- if the user selects a new RDN from the left-hand tree, getSelectedObjectId() will return
        //    a new value & we must reload from the server with the new SelectedObjectId.
        if( (! mbIsModelLoaded) ||
                (mLoadedId==null) ||
                (! mLoadedId.equalsPathAndType(ConfigManagerBean.getBean().getSelectedObjectId()))  ){
            if(log.isTraceEnabled()) {
                log.trace("ServiceObjectBean model is reloaded NOW");
            }
            // save the current object Id
            mLoadedId = ConfigManagerBean.getBean().getSelectedObjectId();

            // A fresh TableSelect is created before each load, so row selections from the previous
            // data do not carry over.
            mSelect = new TableSelect("#{serviceobjects.tableRow}");
            try {
                mServiceObjectProvider.loadServiceObjects();
            } catch (TTAException tex) {
                if (log.isTraceEnabled()) {
                    log.trace("ServiceObjectBean hit a TTA Ex loading Service Objects.", tex);
                }
                ConfigManagerBean.getBean().setLazyAlertBinding("error",
                                                       "newServiceObject_load_error", tex.getMessage());
            }
            // getSelect returns the instance just created above, and it is cleared once the new
            // rows are in place.
            getSelect().clear();
            // The flag is set even after a TTAException, so a failed load is not retried on every
            // call. It is retried only when the flag is cleared or the tree selection changes.
            mbIsModelLoaded = true;
        }
        return mServiceObjectProvider;
    }


    /**
     * Created on first use, bound to the same table row expression that getServiceObjects uses.
     */
    public TableSelect getSelect() {
        if (mSelect == null) {
            mSelect = new TableSelect("#{serviceobjects.tableRow}");
        }
        return mSelect;
    }


    /**
     * Collects the non-empty names of the selected rows and removes them in one call. If any
     * selected name equals the service in view, it returns "failure" before anything is removed.
     * The model is marked for reload only when the removal reports success.
     */
    public String removeServiceObject() {
        String retValue = "success";
        // get the handle on selected rows.
        RowKey[] selectedRows = getTableRowGroup().getRenderedSelectedRowKeys();
        if (selectedRows==null) {
            return retValue;
        }

        // If the active LDAP service is selected then error
        String activeService = ConfigManagerBean.getBean().getServiceInView();
        List<String> ids = new ArrayList<String>();
        for (int i=0; i< selectedRows.length; i++) {
            String name = (String)mServiceObjectProvider.getValue("name", selectedRows[i]);
            if (name != null && name.length() > 0) {
                if ( activeService != null && name.equals(activeService)) {
                    ConfigManagerBean.getBean().setLazyAlertBinding("error",
                                                           "ldapconf_delete_activeService_error",
                                                           "ldapconf_delete_activeService_detail");
                    return "failure";
                }
                ids.add(name);
            }
        }
        if (ServiceObject.removeServiceObjects(ids)) {
            mbIsModelLoaded = false;
        } else {
            if(log.isTraceEnabled()) {
                log.trace("Couldn't remove ServiceObject(s)");
            }
            retValue = "failure";
        }
        return retValue;
    }

    /**
     * Works only on a single selected row, sending its name and current position to the server. A
     * null name leaves ok false and gives "failure". The model is marked for reload whatever the
     * outcome.
     */
    public String moveServiceObjectUp() {
        String retValue = "success";
        // get the handle on selected rows.
        RowKey[] selectedRows = getTableRowGroup().getRenderedSelectedRowKeys();
        if (selectedRows==null) {
            return retValue;
        }
        // move up if and only if one, and only one is selected.
        if(selectedRows.length > 1) {
            retValue = "failure";
        } else {
            // get the name and position of the selected row
            String name = (String)mServiceObjectProvider.getValue("name", selectedRows[0]);
            // The position column is read as an Integer and unboxed, so that column must hold one
            // for the selected row.
            int position = ((Integer)mServiceObjectProvider.getValue("position",
                                                                     selectedRows[0])).intValue();
            boolean ok = false;
            if (name != null) {
                ok = ServiceObject.moveServiceObjectUp(name, position);
            }
            mbIsModelLoaded = false;
            if (!ok) {
                retValue = "failure";
            }
        }
        return retValue;
    }

    /**
     * Mirrors moveServiceObjectUp in the other direction, with the same single-row rule, null-name
     * handling and reload marking.
     */
    public String moveServiceObjectDown() {
        String retValue = "success";
        // get the handle on selected rows.
        RowKey[] selectedRows = getTableRowGroup().getRenderedSelectedRowKeys();
        if (selectedRows==null) {
            return retValue;
        }
        // move down if and only if only one is selected.
        if(selectedRows.length > 1) {
            retValue = "failure";
        } else {
            // get the name and position of the selected row
            String name = (String)mServiceObjectProvider.getValue("name", selectedRows[0]);
            int position = ((Integer)mServiceObjectProvider.getValue("position",
                                                                     selectedRows[0])).intValue();
            boolean ok = false;
            if (name != null) {
                ok = ServiceObject.moveServiceObjectDown(name, position);
            }
            mbIsModelLoaded = false;
            if (!ok) {
                retValue = "failure";
            }
        }
        return retValue;
    }

    /**
     * Applies the status to each selected row in order and stops at the first failure, so rows
     * after it are left unchanged. Rows with null names are skipped.
     */
    public String setRowStatus(boolean nowEnabled) {
        String retValue = "success";
        // get the handle on selected rows.
        RowKey[] selectedRows = getTableRowGroup().getRenderedSelectedRowKeys();
        if (selectedRows==null) {
            return retValue;
        }
        // enable or disable all selected rows, stopping at the first failure.
        boolean ok = true;
        for (int i=0; i< selectedRows.length; i++) {
            String svcName = (String)mServiceObjectProvider.getValue("name", selectedRows[i]);
            if (svcName != null && !ServiceObject.setServiceObjectEnabled(svcName, nowEnabled)) {
                    ok = false;
                    break;
            }
        }
        // some rows may have changed, thus we need to refresh the model
        mbIsModelLoaded = false;
        if (!ok) { retValue = "failure"; }
        return retValue;
    }

    /**
     * <p>Enable all selected rows.</p>
     */
    public String enableRows() {
        return setRowStatus(true);
    }

    /**
     * <p>Disable all selected rows.</p>
     */
    public String disableRows() {
        return setRowStatus(false);
    }

    /**
     * Only marks the model stale. The next getServiceObjects call does the actual fetch.
     */
    public String reload() {
        mbIsModelLoaded = false;
        return "success";
    }

    // Returns the service object type matching the repository type.
    // It defaults to returning AD unless the repository type is LDAP.
    public ServiceObject.ServiceObjectType getSOTypeInUse() {
        ServiceObject.ServiceObjectType sot = ServiceObject.ServiceObjectType.ad;
        if(Server.arrayServer().getRepositoryType()==WebtopAuthentication.LdapType.ldap) {
            sot = ServiceObject.ServiceObjectType.ldap;
        }
        return sot;
    }

    public boolean isActive() {
        return serviceObject.isActive();
    }

    /**
     * Tests the connection with the credentials typed into the form, not with the cached ones. An
     * IOException queues a warning with its message, and "success" is returned in both cases.
     */
    public String test() {
        try {
            serviceObject.testLdapConnection(ldapUsername, ldapPassword);
            ConfigManagerBean.getBean().setLazyAlertBinding("information", "newEntity_testOk_label", "newEntity_testOk_detail");
        } catch (IOException e) {
            ConfigManagerBean.getBean().setLazyAlertBinding("warning",
                                                   "newEntity_testError_label", e.getMessage());
        }
        return "success";
    }

    /**
     * False when there are no rows, and true when there are several. With exactly one row, the
     * result is true only if that object can be loaded and is disabled: one enabled object gives
     * false, and one disabled object gives true. A RemoteException gives false.
     */
    public boolean isManualConfig() {
        boolean retVal = true;
        try {
            ServiceObjectDataProvider table = (ServiceObjectDataProvider)getServiceObjects();
            int count = table.getRowCount();

            if (count == 0) {
                retVal = false;
            } else if (count > 1) {
                retVal = true;
            } else {
                TableRowGroup rowGroup = getTableRowGroup();
                String soName = null;
                if (rowGroup != null) {
                    // With a bound row group, the name comes from its first rendered row.
                    // Otherwise it comes from the first name the server lists.
                    soName = (String) table.getValue("name", rowGroup.getRenderedRowKeys()[0]);
                } else {
                    String [] all = ServiceObject.getAllServices();
                    if (all != null && all.length > 0) {
                        soName = all[0];
                    }
                }
                if (soName == null) {
                    retVal = false;
                } else {
                    ServiceObject so = ServiceObject.getServiceObject(soName);
                    if (so == null) {
                        retVal = false;
                    } else {
                        retVal = (so.isEnabled() == false);
                    }
                }
            }
        } catch (RemoteException rex) {
            log.error("remote exception : " + rex);
            retVal = false;
        }
        return retVal;
    }

    /**
     * <p>Return the value of the <code>formValue</code> property.</p>
     */
    public String getFormValue() {
        return mFormValue;
    }


    /**
     * <p>Set the value of the <code>formValue</code> property.</p>
     */
    public void setFormValue(String formValue) {
        mFormValue = formValue;
    }



    // Fools JSF into thinking it can do a valueBinding set
    public void setReadOnly(boolean foolIt) {
    }

    /**
     * Read-only state comes from the current resources for "config" alone. The matching setter
     * ignores its argument.
     */
    public boolean getReadOnly() {
        return AdminResources.currentResources().isReadOnly("config");
    }

}
