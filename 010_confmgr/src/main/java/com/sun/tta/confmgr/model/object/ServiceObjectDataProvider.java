package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.model.Server;
import com.sun.tta.confmgr.model.object.ServiceObject.ServiceObjectType;
import com.lorranix.tta.webservices.parser.IResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"unchecked", "serial"})
public class ServiceObjectDataProvider extends ObjectListDataProvider {

    private static Log log = LogFactory.getLog(ServiceObjectDataProvider.class);

    //
    // ---------------------------------------------------------- Public Methods
    //

    public ServiceObjectDataProvider() {
    }

    /**************************************************************************
     * loadServiceObjects
     *
     * Load the service objects from the OTTA server into the dataprovider.
     *
     * Return true for a successful operation, else false.
     *************************************************************************/
    public boolean loadServiceObjects() throws java.rmi.RemoteException {

        // Read a list of all the service objects
        IResponse listResponse = TTAWebservice.runAdminCmdWithResponse(ServiceObject.SERVICE_COMMAND,
                ServiceObject.LIST_SO_COMMAND, new String[] {});
        String[] names  = TTAWebservice.getAttributeIgnoreCase(listResponse, ServiceObject.NAME_ATT);
        String[] urls   = TTAWebservice.getAttributeIgnoreCase(listResponse, ServiceObject.URL_ATT);
        String[] types  = TTAWebservice.getAttributeIgnoreCase(listResponse, ServiceObject.TYPE_ATT);
        String[] avails = TTAWebservice.getAttributeIgnoreCase(listResponse, ServiceObject.AVAIL_ATT);

        // A single null name is how the list command reports no service objects, so the provider
        // is emptied and the call still counts as a success.
        if (names.length == 1 && names[0] == null) {
            clearObjectList();
            return true;
        }

        // Read the global service object priority list
        IResponse configResponse = TTAWebservice.runAdminCmdWithResponse(ServiceObject.CONFIG_COMMAND,
                ServiceObject.LIST_COMMAND, new String[] {ServiceObject.POSITION_LIST_PARAM});
        // Without a child element there is no priority list to read positions from, so the load
        // fails and the existing list is left untouched.
        if (!configResponse.getChildren().hasMoreElements()) {
            // Fatal
            if (log.isTraceEnabled()) {
                log.trace("Couldn't understand the response from list service objects command.");
            }
            return false;
        }
        String[] positions = TTAWebservice.getAttributeIgnoreCase(
            configResponse.getChildren().nextElement(), ServiceObject.POSITION_LIST_ATT);

        // All five arrays are read by the same index below, so any length mismatch (including a
        // priority list of a different size) aborts the load rather than pairing values from
        // different objects.
        if (names.length != urls.length  || names.length != types.length
                || names.length != positions.length || names.length != avails.length) {
            if (log.isTraceEnabled()) {
                log.trace("Got mismatched data when listing Service Objects!");
            }
            return false;
        }

        // Create a list of ServiceObject() objects and load in the data
        ArrayList list = new ArrayList(names.length);

        for (int i = 0; i < names.length; i++) {
            int position = 0;
            // Entries without a name, URL or type are dropped; a missing availability value is
            // allowed and handled below.
            if (names[i] == null || urls[i] == null || types[i] == null)
                continue;

            // Position is the 1-based index of the name in the priority list, e.g. a name at index
            // 2 gets position 3. A name not in the list keeps position 0, and if a name occurs
            // twice the later index wins.
            for (int j = 0; j < positions.length; j++) {
                if (positions[j].equals(names[i])) {
                    position = j + 1; //Starts at index 0 so increase by 1
                }
            }

            // defaults to true
            boolean enabled = true;

            // If a service object does not have an enabled key, it is treated as
            //  enabled
            if (avails[i] != null) {
                // Any value other than the enabled string, including a different case, marks the
                // object disabled.
                enabled = avails[i].equals(ServiceObject.ENABLED_STRING);
            }

            try {
                // valueOf needs the exact constant name, so a type string with different case or
                // spacing throws and the entry is skipped.
                ServiceObject.ServiceObjectType type = ServiceObject.ServiceObjectType.valueOf(types[i]);

                ServiceObject so = new ServiceObject(names[i], type, urls[i], position);
                so.setEnabled(enabled);
                list.add(so);
            } catch (IllegalArgumentException me) {
                // Unknown service object type: skip it
            }
        }

        // The old list is replaced only once the new one is fully built, so every earlier return
        // leaves the previous contents in place.
        clearObjectList();
        // Sorting uses ServiceObject's natural ordering.
        Collections.sort(list);
        setList(list);

        return true;
    }//loadServiceObjects()



    public ServiceObject getSession(RowKey row) {
        return (ServiceObject)getObject(row);
    }




    /** Return the distinct types of service objects */
    public List<ServiceObjectType> getTypesUsed()  {

        // Get the service objects being dealt with
        List<ServiceObjectType> types = new ArrayList();
        List dataList = getList();

        // Types are collected in the order they first appear in the list, without duplicates; an
        // empty list gives an empty result.
        for (int i = 0; i < dataList.size(); i++) {
            ServiceObject so = (ServiceObject)dataList.get(i);
            if (!types.contains(so.getType()))
                types.add(so.getType());
        }
        return types;
    }


    /** A list is mixed if it is not only one distinct type */
    public boolean isMixedList() {
        // An empty list and a single-type list both count as not mixed.
        return getTypesUsed().size() > 1;
    }


    /******************************************************************************
     * activeType
     *
     * The active enabled ServiceObjectType.
     *
     * null is returned if the relevant components are disabled
     *****************************************************************************/
    public static ServiceObjectType activeType() {

        // These are the defaults, used when no directory-backed third-party or SecurID login is
        // configured.
        boolean ldapEnabled = isLdapAuth();
        boolean adEnabled = isADAuth();

        // The LDAP/AD enabled for the third-party / SecurID auth
        if (isThirdPartyAndDS()) {
            ldapEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                            "lorranix-config-ldap-thirdparty-enabled"));
            adEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                            "lorranix-config-ad-thirdparty-enabled"));
        }

        // This check runs after the third-party one, so when both apply the SecurID settings win.
        if (isSecurIDAndDS()) {
            ldapEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                            "lorranix-config-ldap-securid-enabled"));
            adEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                            "lorranix-config-ad-securid-enabled"));
        }

        // LDAP takes precedence over AD when both are enabled.
        if (ldapEnabled)
            return ServiceObjectType.ldap;
        else if (adEnabled)
            return ServiceObjectType.ad;
        else
            return null;
    }


    public static boolean isThirdPartyAndDS() {
        boolean thirdPartyEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                         "lorranix-config-components-thirdpartyloginauthority"));

        // The third-party authority counts as directory-backed only when it is enabled and at
        // least one of the two candidate options is on.
        if (thirdPartyEnabled) {
            boolean useEns = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                         "lorranix-config-ldap-thirdpartyldapcandidate-useens"));
            boolean useProfile = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                         "lorranix-config-ldap-thirdpartyldapcandidate-useprofile"));
            return useEns || useProfile;
        }
        return false;
    }


    public static boolean isSecurIDAndDS() {
        boolean securidEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                         "lorranix-config-components-securidloginauthority"));

        // The SecurID search setting is consulted only when the SecurID authority itself is
        // enabled.
        if (securidEnabled) {
            boolean ldapEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                         "lorranix-config-login-securid-searchds"));
            return ldapEnabled;
        }
        return false;
    }





    /******************************************************************************
     * Is LDAP auth enabled?
     *
     * TODO: this does not deal with the case when LDAP is a candidate auth. option with
     * the third-party or SecurID auth. components. This is less statically defined.
     *****************************************************************************/
    public static boolean isLdapAuth() {
        return TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                        "lorranix-config-components-searchldaploginauthority"));
    }


    /******************************************************************************
     * Is AD auth enabled?
     *
     * TODO: this does not deal with the case when AD is a candidate auth. option with
     * the third-party or SecurID auth. components. This is less statically defined.
     *****************************************************************************/
    public static boolean isADAuth() {
        return TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute(
                        "lorranix-config-components-adloginauthority"));
    }


}//ServiceObjectDataProvider
