package com.sun.tta.confmgr.controller.navigation;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.ResetOnExitListener;
import com.sun.tta.confmgr.controller.object.ArrayActionThread;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.navigation.SgdServer;
import com.sun.tta.confmgr.model.navigation.SgdServerDataProvider;
import com.sun.web.ui.component.TableRowGroup;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Backing bean for SGD server navigation panel (server pane)
 * This bean is created when the SGD servers pane is opened and it remembers
 * its state (if the table is in sync or not). When a table action is performed
 * like seletion of a server or an update of the server list, and later when the 
 * panel is reopened we dont have to get a whole new list. But this is not done here!
 * Instead we get a new list of all SGD servers in the array witch status (like clock skew, 
 * primary or secondary, role, up or down)  every time this pane is refreshed. 
 * This is done in the same way every time at all show operations etc.
 */
public class SgdServersBean implements ResetOnExitListener {

    private static final String GENERIC = "genericerror:"; //generic error prefix
    private static Log log = LogFactory.getLog(SgdServersBean.class);
    private static Pattern domainNameRegex = Pattern.compile("([a-zA-Z]{1,63}|[a-zA-Z][a-zA-Z0-9-]{0,61}[a-zA-Z0-9])\\.([a-zA-Z]{1,63}|[a-zA-Z][a-zA-Z0-9-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z]{1,63}|[a-zA-Z][a-zA-Z0-9-]{0,61}[a-zA-Z0-9])+)*");

    private TableSelect mSelect = null;
    private SgdServerDataProvider mServerProvider = null;
    private TableRowGroup mTableRowGroup = null;

    private boolean mWizardRefresh = false; //force UI until joinserver command has been executed
    private boolean mbIsModelLoaded = false;   //optimization 
    private boolean mbIsPrimaryUsed = false;

    private String msSecondaryName = "";
    private String msSecondaryUser = "";
    private String msSecondaryPassword = "";
    private String msPrimaryName = "";
    private String msPrimaryUser = "";
    private String msPrimaryPassword = "";

    public SgdServersBean() {
        ConfigManagerBean.getBean().addResetOnExitListener(this);
    }

    /*
     * This space is ment for cleaning up the SgdServerBeans state before pack up for
     * caching and reuse later.
     */
    public void resetOnExit() {
        if (mServerProvider != null) {
            mServerProvider.clearObjectList();
            mServerProvider = null;
        }
        if (mSelect != null) {
            mSelect.clear();
            mSelect = null;
        }
        mbIsModelLoaded = false;
    }

    //-*-  -- UI Action methods
    public String reload() throws RemoteException {
        mbIsModelLoaded = false;
        return "success";
    }

    /*
     * Add (join) a new secondary SGD server to the array.
     */
    public String add() throws RemoteException, NamingException {
        //validate domain name (hostname)
        Matcher m = domainNameRegex.matcher(msSecondaryName);
        // A name must be non-empty, at most 255 characters, and made of at least two dot-separated
        // labels. Each label is either 1 to 63 letters, or starts with a letter, ends with a
        // letter or digit and has only letters, digits and hyphens between. For example
        // "sgd1.example" passes, while "sgd1" (no dot) and "1host.example" (first label starts
        // with a digit) fail.
        if (msSecondaryName.equals("") || msSecondaryName.length() > 255 | !m.matches()) {
            //report error
            ConfigManagerBean.getBean().setLazyAlertBinding("error", "sgdServers_join_error_label",
                    "sgdServers_join_errorValidateHost_detail");
        } else {   //go on ..

            mbIsModelLoaded = false; //refresh table with new secondary url
            // updateState() runs before the secondary is added, so the map holds the current array
            // with each server's role, plus the new entry. updateState() also refills the primary
            // user and password when the connected server is the primary, and those values go into
            // the join arguments below.
            String typedPrimaryUser = msPrimaryUser;
            String typedPrimaryPassword = msPrimaryPassword;
            TreeMap serverMap = updateState(); //get all servers with state in class
            if (!mbIsPrimaryUsed) {
                msPrimaryUser = typedPrimaryUser;
                msPrimaryPassword = typedPrimaryPassword;
            }
            serverMap.put(msSecondaryName, "secondary"); //add new secondary
            Vector v = new Vector();
            v.add("--secondary");
            v.add(msSecondaryName);
            v.add("--suser");
            v.add(msSecondaryUser);
            v.add("--spass");
            v.add(msSecondaryPassword);
            v.add("--primary");
            v.add(msPrimaryName);
            v.add("--puser");
            v.add(msPrimaryUser);
            v.add("--ppass");
            // The primary fields are empty unless updateState() found that the connected server is
            // the primary, or the user typed them into the wizard. Empty values are still passed
            // to the join command.
            v.add(msPrimaryPassword);

            // We must lazy load this - what will happen is this:
            // 1 The thread will be started.
            // 2 When it finishes it will set the relevant session attribute.
            // 3 The next time the pane is hit the information is taken from the
            //   session attributes and the relevant messages shown.
            // 4 The session attributes are removed after the dust settles.
            Thread t = new ArrayActionThread("join", v, "sgdServers_join_error_label",
                    serverMap, ServiceLocatorHolder.getLocator(), ConfigManagerBean.getBean(), FacesContext.getCurrentInstance(), ConfigManagerBean.getBean().getServer());
            // The thread must be started and registered with ConfigManagerBean before the page is
            // rendered again. isArrayThreadAlive() then holds back table reloads and keeps the
            // page cycling until the action ends.
            t.start();
            ConfigManagerBean.getBean().setArrayThread(t);
            Context.setSessionAttribute("arrayInfoLabel", "sgdServers_join_info_label");
            Context.setSessionAttribute("arrayInfoDetail", "sgdServers_arrayAction_info_detail");
            ConfigManagerBean.getBean().setLazyAlertBinding("info", "sgdServers_join_info_label",
                    "sgdServers_arrayAction_info_detail");
        }
        //  credentials for both primary and secondary must be retrived again
        mbIsPrimaryUsed = false;
        // The fields are cleared whether validation passed or failed, so typed passwords are not
        // kept in the session bean between actions.
        msSecondaryName = "";
        msSecondaryUser = "";
        msSecondaryPassword = "";
        msPrimaryName = "";
        msPrimaryUser = "";
        msPrimaryPassword = "";
        return "sgdserversview";
    }

    /**
     * Remove a secondary SGD server from the array
     */
    public void remove(ActionEvent p_event)
            throws RemoteException, NamingException {
        mbIsModelLoaded = false; //refresh table

        //Already atested to be valid by disabled remove button element
        RowKey[] keys = getTableRowGroup().getRenderedSelectedRowKeys();
        // Only the first selected row is used. The remove button is expected to be enabled only
        // when a single valid row is selected.
        if (keys != null) {
            InterId serverID =
                    (InterId) mServerProvider.getValue("interId", keys[0]);
            Vector v = new Vector();
            v.add("--secondary");
            v.add(serverID.getLocalPath());
            TreeMap serverMap = null;
            // This compares the full server string, which may include a port, with the row's local
            // path. When removing the connected server itself, the expected array after the action
            // is just that server as primary. Otherwise it is the current array minus the removed
            // server.
            if (ConfigManagerBean.getBean().getServer().equals(serverID.getLocalPath())) {
                serverMap = new TreeMap();
                serverMap.put(serverID.getLocalPath(), "primary");
            } else {
                serverMap = updateState(); //get all servers with state in class
                serverMap.remove(serverID.getLocalPath());
            }

            Thread t = new ArrayActionThread("detach", v, "sgdServers_remove_error_label",
                    serverMap, ServiceLocatorHolder.getLocator(), ConfigManagerBean.getBean(), FacesContext.getCurrentInstance(), ConfigManagerBean.getBean().getServer());
            t.start();
            ConfigManagerBean.getBean().setArrayThread(t);
            Context.setSessionAttribute("arrayInfoLabel", "sgdServers_remove_info_label");
            Context.setSessionAttribute("arrayInfoDetail", "sgdServers_arrayAction_info_detail");
            ConfigManagerBean.getBean().setLazyAlertBinding("info", "sgdServers_remove_info_label",
                    "sgdServers_arrayAction_info_detail");
        }
    }

    /**
     * Promote secondary to primary server and make all other servers secondary
     */
    public void promote(ActionEvent p_event)
            throws RemoteException, NamingException {
        mbIsModelLoaded = false; //refresh table

        RowKey[] keys = getTableRowGroup().getRenderedSelectedRowKeys();
        if (keys != null) {
            InterId serverID =
                    (InterId) mServerProvider.getValue("interId", keys[0]);
            Vector v = new Vector();
            v.add("--secondary");
            v.add(serverID.getLocalPath());
            TreeMap serverMap = updateState(); //get all servers with UPDATED state in map
            // Calling put() on a key that already exists does not change the map's structure, so
            // rewriting values while iterating over the key set is allowed here. Every member
            // becomes secondary first, and then the promoted server alone is marked primary.
            for (Iterator it = serverMap.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                serverMap.put(key, "secondary");
            }
            serverMap.put(serverID.getLocalPath(), "primary"); // promoted server is new primary

            Thread t = new ArrayActionThread("make_primary", v, "sgdServers_promote_error_label",
                    serverMap, ServiceLocatorHolder.getLocator(), ConfigManagerBean.getBean(), FacesContext.getCurrentInstance(), ConfigManagerBean.getBean().getServer());
            t.start();
            ConfigManagerBean.getBean().setArrayThread(t);
            Context.setSessionAttribute("arrayInfoLabel", "sgdServers_promote_info_label");
            Context.setSessionAttribute("arrayInfoDetail", "sgdServers_arrayAction_info_detail");
            ConfigManagerBean.getBean().setLazyAlertBinding("info", "sgdServers_promote_info_label",
                    "sgdServers_arrayAction_info_detail");
        }
    }

    /**
     * This is called on each cycling postback. While the array thread runs, it repeats the info
     * alert saved when the action started. Once the thread has ended, it shows one result in order
     * of precedence: error, then warning, then a generic done message. It then clears all saved
     * labels so the result appears only once.
     */
    public void compareState(ActionEvent p_event) {
        if (ConfigManagerBean.getBean().isArrayThreadAlive()) {
            String infoLabel = (String) Context.getSessionAttribute("arrayInfoLabel");
            String infoDetail = (String) Context.getSessionAttribute("arrayInfoDetail");
            ConfigManagerBean.getBean().setLazyAlertBinding("info", infoLabel, infoDetail);
        } else {
            String errorLabel = ConfigManagerBean.getBean().getArrayErrorLabel();
            String errorDetail = ConfigManagerBean.getBean().getArrayErrorDetail();
            if (errorLabel != null) {
                ConfigManagerBean.getBean().setLazyAlertBinding("error", errorLabel,
                        errorDetail);
            } else {
                String warningLabel = ConfigManagerBean.getBean().getArrayWarningLabel();
                if (warningLabel != null) {
                    String warningDetail = ConfigManagerBean.getBean().getArrayWarningDetail();
                    ConfigManagerBean.getBean().setLazyAlertBinding("warning", warningLabel,
                            warningDetail);
                } else {
                    ConfigManagerBean.getBean().setLazyAlertBinding("info", "sgdServers_arrayPostAction_info_label",
                            "sgdServers_arrayPostAction_info_detail");
                }
            }
            Context.removeSessionAttribute("arrayInfoLabel");
            Context.removeSessionAttribute("arrayInfoDetail");
            ConfigManagerBean.getBean().setArrayErrorLabel(null);
            ConfigManagerBean.getBean().setArrayErrorDetail(null);
            ConfigManagerBean.getBean().setArrayWarningLabel(null);
            ConfigManagerBean.getBean().setArrayWarningDetail(null);
        }
    }

    /**
     * Retrieves the primary server in the array and records whether
     * the connected server is the primary.
     *
     * @return always true
     */
    public boolean getPrimaryServer() {
        try {

            String connectedServer = ConfigManagerBean.getBean().getServer();

            //Get the primary server from datastore:
            Enumeration responses =
                    TTAWebservice.lookupDatastore(".../_dns/" + connectedServer + "/_arrayadmin",
                    new String[]{"array-master"});
            String dataStorePrimary = "";
            while (responses.hasMoreElements()) {
                IResponse response = (IResponse) responses.nextElement();
                String[] primaryAttr =
                        response.getAttribute("array-master");
                if (primaryAttr[0] != null) {
                    dataStorePrimary = primaryAttr[0];
                    break;
                }
            }

            mbIsPrimaryUsed = dataStorePrimary.equals(connectedServer);

            if (log.isTraceEnabled()) {
                log.trace("Primary for host " + connectedServer + " is " +
                        dataStorePrimary + " so we are primary? " + mbIsPrimaryUsed);
            }

        } catch (RemoteException ex) {
            log.error("Exception : " + ex);
        }
        return true;
    }

    /**.
     * Retrieves the primary and secondary servers in the array and updates the lists
     * @return always true
     */
    public boolean getUpdateState() {
        updateState(); //Retrieve server list only
        return true;
    }

    /**.
     * Retrieves the primary and secondary servers in the array
     *
     */
    private TreeMap updateState() {
        TreeMap serverMap = new TreeMap();
        try {
            // The flag and the primary credentials are reset first, so they keep stale values only
            // when the status command fails before a primary is seen. msPrimaryName is not reset
            // and keeps its last value if no primary is reported.
            mbIsPrimaryUsed = false;
            msPrimaryUser = "";
            msPrimaryPassword = "";
            //Get current server name and truncate if needed the port number
            String server = ConfigManagerBean.getBean().getServer();
            // The status output names servers without a port, so "host:8080" is cut down to "host"
            // before comparing.
            int colonIndex = server.indexOf(":");
            if (colonIndex > -1) {
                server = server.substring(0, colonIndex);
            }
            IResponse status =
                    TTAWebservice.runAdminCmdWithResponse("status",
                    "", new String[0]);
            PreOrderEnumeration iter = new PreOrderEnumeration(status);

            while (iter.hasMoreElements()) {
                IResponse serverNode = (IResponse) iter.nextElement();
                if (serverNode.getElementName().equals("server")) {
                    String name =
                            TTAWebservice.getAttributeIgnoreCase(serverNode,
                            "name")[0];
                    String type =
                            TTAWebservice.getAttributeIgnoreCase(serverNode,
                            "type")[0];
                    if (type.equals("primary")) {
                        msPrimaryName = name;
                        if (name.equals(server)) {
                            mbIsPrimaryUsed = true;
                            msPrimaryUser = ConfigManagerBean.getBean().getUser();
                            msPrimaryPassword = ConfigManagerBean.getBean().getInnerPassword();
                        }
                    }
                    // The map is keyed and sorted by server name, and the value is the type
                    // reported by the status command. On RemoteException a partial or empty map is
                    // returned.
                    serverMap.put(name, type);
                }
            }
        } catch (RemoteException ex) {
            if (log.isErrorEnabled()) {
                log.error("Exception:", ex);
            }
        }
        return serverMap;
    } //updateState

    public void setTimeHeader(String x) {
    }

    /**
     * Column header showing the time zone of this JVM.
     */
    public String getTimeHeader() {
        // The "z" pattern gives the JVM default time zone's short name, such as "CET". It is
        // inserted into the localized column header.
        SimpleDateFormat format = new SimpleDateFormat("z");
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                "sgdServers_startTime_colHeader",
                format.format(new Date(System.currentTimeMillis())));
    }

    /*
     * Set this property true when the wizard page is closed if the user has executed the joinserver command.
     */
    public void setWizardRefresh(boolean b) {
        mWizardRefresh = b;
    }

    /*
     * For use with postback setter() ->  tell the page that JS have to be set
     */
    public void setCycleCompareStateJS() {
    }

    /*
     * Method that starts the cycling postback function at first time for this page view..
     * After that other mechanisms take over
     * @returns a javascript string to be appended after the forced action button name.
     */
    public String getCycleCompareStateJS() {
        // Right after the wizard closes, the first postback is scheduled after 1 second. The flag
        // is cleared here, so the mWizardRefresh test in the next branch is always false there.
        // Further cycles every 5 seconds happen only while an array thread is alive.
        if (mWizardRefresh) {
            mWizardRefresh = false;
            return "setTimeout(\"document.getElementById('SgdServerForm:cycleAction').click()\", 1000); return true;";
        } else if (ConfigManagerBean.getBean().isArrayThreadAlive() ||
                mWizardRefresh) { //if aarray action or first time refresh after wization wizard has been used
            return "setTimeout(\"document.getElementById('SgdServerForm:cycleAction').click()\", 5000); return true;";
        } else {
            return "";
        }
    }

    /*
     * For use with postback setter() ->  tell the page to cahnge color when array action is in progress.
     */
    public void setArrayActionColor() {
    }

    public String getArrayActionColor() {
        if (ConfigManagerBean.getBean().isArrayThreadAlive()) {
            return "background-color:#D2D9E1";
        }
        return "";
    }

    /*
      Often when dealing with tables there are numerous alerts showing on top of the
     main content area. This might result in a doulbe vertical scrollbar occuring when
     the table is small and the alerts grow, and then when the table grows and fills the window,
     the scroll bar dissapears.

     What we are trying to do here is to give somewat more vertical height for the single row
     when we have the extra userid/password row for the wizard.
     */
    public void setVerticalSize() {
    }

    public String getVerticalSize() throws RemoteException {
        // The result is "100" when primary credentials are still needed and "0" otherwise.
        return Integer.toString(isPrimaryCredNeeded() ? 1 * 100 : 0 * 100);
    }

    /**
     * Used to assure that the method returning the server list is called before rendering
     * the UI and not in the middle of the rendering as is done by default.
     *
     * @return always true
     *
     */
    public boolean getLoadServers() throws RemoteException {
        getServers(); //assures that the method returning the server list for the array is called now
        return true;
    }

    /**
     * Return the server/array list as a data provider.
     * Only refreshes the data when nessesary, that is when the model has been marked
     * as not loaded and no array action is running.
     *
     */
    public TableDataProvider getServers() throws RemoteException {
        // When the provider is first created, a load is forced. The provider is set to null again
        // by resetOnExit(), so the same thing happens after the pane is left.
        if (mServerProvider == null) { //first time
            mServerProvider =
                    new SgdServerDataProvider("com.sun.tta.confmgr.resource.cm");
            mbIsModelLoaded = false; //make sure that the model is loaded
        }
        // Data is not fetched while an array action is running, because the array is changing. The
        // table keeps showing its last data, and mbIsModelLoaded stays false so the reload happens
        // once the thread ends.
        if (mbIsModelLoaded == false &&
                !ConfigManagerBean.getBean().isArrayThreadAlive()) {//force reload of data
            if (log.isTraceEnabled()) {
                log.trace("SgdServersBean model is reloaded NOW");
            }
            // A new TableSelect is created on each reload, which drops any earlier row selection.
            mSelect = new TableSelect("#{servers.tableRow}");
            mServerProvider.retrieveBackendData("");

            //check server date skow here
            if (mServerProvider.isSkewed()) {
                ConfigManagerBean.getBean().setLazyAlertBinding("error", "sgdServers_clockskew_error_label",
                        "sgdServers_clockskew_error_detail");
            }
            mbIsModelLoaded = true;

            if (AdminResources.currentResources().isReadOnly()) {
                ConfigManagerBean.getBean().setLazyAlertBinding("info",
                        "sgdServer_readonly_label", "sgdServer_readonly_detail");
            }
        }
        return mServerProvider;
    }

    /**
     * Check if we are at the moment taking with webtop (standalone) server.
     * Then add and remove buttons should be greyed out.
     *
     * The method does not cause JSF to do a postback, so it sucks for something inparticular
     * and we have to get the server list even if it is not needed.
     *
     */
    public void setWebtopSecondary(boolean b) {
    }

    public boolean getWebtopSecondary() {
        String user = ConfigManagerBean.getBean().getUser();
        if (user == null || user.length() == 0) { //if there are no credentials , we are running on webtop
            // This reads the cached provider objects without contacting the backend. It relies on
            // getServers() having created mServerProvider, because a null provider would throw
            // here. The name comparison uses the full server string, including any port.
            for (Object o : mServerProvider.getObjects()) { //get the server data but not update state
                SgdServer element = (SgdServer) o;
                if (element.getName().equals(ConfigManagerBean.getBean().getServer())) {
                    return !element.isPrimary();
                }
            }
        }
        return false;
    }

    /**
     * Check state of primary for this array.
     * If if we are not running on a secondary wy this value is not interesting.
     * Then add and remove buttons should be greyed out.
     *
     * The method does not cause JSF to do a postback, so it sucks for something inparticular
     * and we have to get the server list even if it is not needed.
     */
    public void setPrimaryDown(boolean b) {
    }

    public boolean getPrimaryDown() {
        // Only the first server marked primary is checked.
        for (Object o : mServerProvider.getObjects()) { //get the server data
            SgdServer element = (SgdServer) o;
            if (element.isPrimary()) {
                return !element.isUp();
            }
        }
        // When the list has no primary, it is treated the same as the primary being down.
        return true; //no primary found.  not good
    }

    /*
     * Use for UI binding.
     * @return true if we are not allowed to execute commands on this server i.e. we are in rostate - else @returns false
     */
    public void setReadOnly(boolean b) {
    }

    public boolean getReadOnly() {
        return AdminResources.currentResources().isReadOnly("config");
    }

    // returns TRUE if we do not have a primary cred saved for this host 
    public boolean isPrimaryCredNeeded() throws RemoteException {
        // if we are primary we are automatically allowed to do add.........
        return !mbIsPrimaryUsed;
    }

    public TableSelect getSelect() throws RemoteException {
        // This creates the selection lazily for a render that happens before getServers() has run,
        // or after resetOnExit().
        if (mSelect == null) {
            mSelect = new TableSelect("#{servers.tableRow}");
        }
        return this.mSelect;
    }

    public TableRowGroup getTableRowGroup() {
        return mTableRowGroup;
    }

    public void setTableRowGroup(TableRowGroup p_tableRowGroup) {
        mTableRowGroup = p_tableRowGroup;
    }

    /*
     * "Setters" and "getters" ..
     */
    public String getPrimaryUser() {
        return msPrimaryUser;
    }

    public void setPrimaryUser(String p_primaryUser) {
        msPrimaryUser = p_primaryUser;
    }

    public String getPrimaryPassword() {
        return msPrimaryPassword;
    }

    public void setPrimaryPassword(String p_primaryPassword) {
        msPrimaryPassword = p_primaryPassword;
    }

    public String getSecondaryName() {
        return msSecondaryName;
    }

    public void setSecondaryName(String p_secondaryName) {
        msSecondaryName = p_secondaryName;
    }

    public String getSecondaryUser() {
        return msSecondaryUser;
    }

    public void setSecondaryUser(String p_secondaryUser) {
        msSecondaryUser = p_secondaryUser;
    }

    public String getSecondaryPassword() {
        return msSecondaryPassword;
    }

    public void setSecondaryPassword(String p_secondaryPassword) {
        msSecondaryPassword = p_secondaryPassword;
    }
} //SgdServersBean
