/*
 * Models one configured directory service entry, either Active Directory or LDAP, and wraps the
 * admin webservice commands that create, edit, delete, reorder, enable, list, look up and verify
 * such entries. An entry holds a name, type, URL, 1-based list position, enabled flag and AD-only
 * settings. The static methods build flat "--param value" string arrays from the constants below
 * and pass them to TTAWebservice. When a RemoteException occurs, they log it, queue an error alert
 * on ConfigManagerBean and return false. getServiceObject rebuilds an instance from a service
 * listing plus a separate ordered configuration listing that supplies its position. Instances sort
 * by position.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.tta.confmgr.DebugHelper;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Server;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.parser.IResponse;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ServiceObject Object Model
 **/
public class ServiceObject implements Comparable<ServiceObject> {
  // display names for types and modes
  public static final EnumMap<ServiceObjectType, String> serviceObjectTypes =
    new EnumMap<ServiceObjectType, String>(ServiceObjectType.class);
  static {
    // Display names read by getPrettyType; a type with no entry here shows as an empty string.
    serviceObjectTypes.put(ServiceObjectType.ad, "Active Directory");
    serviceObjectTypes.put(ServiceObjectType.ldap, "LDAP");
  }
  public static final EnumMap<AdSecurityMode, String> adSecurityModes =
          new EnumMap<AdSecurityMode, String>(AdSecurityMode.class);
  static {
    // Display names read by getPrettyAdSecurityMode, keyed the same way as the type map above.
    adSecurityModes.put(AdSecurityMode.kerberos, "Kerberos");
    adSecurityModes.put(AdSecurityMode.ssl, "SSL");
  }

  // webservice strings
  public static final String AUTH_MODE_CERTS = "clientcerts";

  /**
   * Value sent for the available flag and compared against listing results in getAllActiveServices
   * and getServiceObject; any other value reads as disabled.
   */
  public static String ENABLED_STRING = "1";

  public static String DISABLED_STRING = "0";

  /**
   * Init parameter key whose value getDefaultServiceObjectName returns as the default entry's
   * name.
   */
  public static final String DEFAULT_NAME_PARAM =
      "com.sun.tta.confmgr.model.object.DEFAULT_SERVICEOBJECT_NAME";

  // LDAP/AD Attributes
  public static String TYPE_ATT = "lorranix-config-type";

  public static String URL_ATT = "lorranix-config-service-url";

  /**
   * Attribute holding the enabled flag in listings; AVAILABLE_PARAM is this same name with the
   * dash prefix.
   */
  public static String AVAIL_ATT = "lorranix-config-service-available";

  // Command strings
  public static String SERVICE_COMMAND = "service";

  public static String CONFIG_COMMAND = "config";

  /**
   * Subcommand strings combined with SERVICE_COMMAND or CONFIG_COMMAND as the first two arguments
   * of runAdminCmd.
   */
  public static String NEW_SO_COMMAND = "new";

  public static String EDIT_SO_COMMAND = "edit";

  public static String DELETE_SO_COMMAND = "delete";

  /**
   * Same text as LIST_COMMAND: with a --name argument it lists one entry, and with no arguments it
   * lists all entries.
   */
  public static String LIST_SO_COMMAND = "list";

  public static String LIST_COMMAND = "list";

  public static String VERIFY_COMMAND = "verify";

  public static String SEARCH_COMMAND = "search";

  // Param strings (dash prefix)
  public static String PARAM_PREFIX = "--";

  public static String NAME_ATT = "name";

  public static String NAME_PARAM = PARAM_PREFIX + NAME_ATT;

  public static String TYPE_PARAM = PARAM_PREFIX + "type";

  public static String URL_PARAM = PARAM_PREFIX + "url";

  public static String POSITION_PARAM = PARAM_PREFIX + "position";

  /**
   * Unlike the name, type and url params, this one is formed by prefixing the full attribute name.
   */
  public static String AVAILABLE_PARAM = PARAM_PREFIX + AVAIL_ATT;

  /**
   * Attribute of the config listing whose values are entry names in order; an entry's index there,
   * plus one, is its position.
   */
  public static String POSITION_LIST_ATT = "lorranix-config-service-objects";

  public static String POSITION_LIST_PARAM = PARAM_PREFIX
      + POSITION_LIST_ATT;

  public static String SEC_MODE_ATT = "lorranix-config-service-security-mode";

  public static String SEC_MODE_PARAM = PARAM_PREFIX + SEC_MODE_ATT;

  public static String AUTH_MODE_ATT = "lorranix-config-service-auth-mode";

  public static String AUTH_MODE_PARAM = PARAM_PREFIX + AUTH_MODE_ATT;

  public static String BASE_DOMAIN_ATT = "lorranix-config-service-base-domain";

  public static String BASE_DOMAIN_PARAM = PARAM_PREFIX + BASE_DOMAIN_ATT;

  public static String DEFAULT_DOMAIN_ATT = "lorranix-config-service-default-domain";

  public static String DEFAULT_DOMAIN_PARAM = PARAM_PREFIX
      + DEFAULT_DOMAIN_ATT;

  private static Log log = LogFactory.getLog(ServiceObject.class);

  public enum ServiceObjectType {
    /**
     * Each type carries the matching WebtopAuthentication.LdapType so callers can map between the
     * two enums.
     */
    ad(WebtopAuthentication.LdapType.ad), ldap(WebtopAuthentication.LdapType.ldap);

    private WebtopAuthentication.LdapType authType;
    
    private ServiceObjectType(WebtopAuthentication.LdapType authType) {
      this.authType = authType;
    }
    
    WebtopAuthentication.LdapType getAuthType() {
      return authType;
    }
  }

  public enum AdSecurityMode {
    kerberos, ssl
  }

  private String name;

  private ServiceObjectType type;

  private String url;

  /**
   * 1-based position in the ordered list; setPosition keeps it at 1 or more.
   */
  private int position;

  /**
   * New objects start enabled; getServiceObject overrides this from the available attribute.
   */
  private boolean enabled = true;

  private AdSecurityMode adSecurityMode;

  private boolean adCertificateEnabled;

  private String adBaseDomain;

  private String adDefaultDomain;

  /**
   * The constructor routes through the setters, so a position of 0 or less throws
   * IllegalArgumentException here as well.
   */
  public ServiceObject(String name, ServiceObjectType type, String url,
      int position) {
    setName(name);
    setType(type);
    setUrl(url);
    setPosition(position);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ServiceObjectType getType() {
    return type;
  }

  public void setType(ServiceObjectType type) {
    this.type = type;
  }

  public String getTypeString() {
    // Requires a non-null type; createServiceObject checks getType() for null before calling this.
    return type.toString();
  }

  public String getPrettyType() {
    String prettyType = "";
    // EnumMap.containsKey returns false for null, so an unset type yields "" rather than failing.
    if (serviceObjectTypes.containsKey(type)) {
      prettyType = serviceObjectTypes.get(type);
    }
    return prettyType;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    // For example, 0 and -3 are rejected while 1 is the first valid slot.
    if (position <= 0) {
      throw new IllegalArgumentException("Position must be >= 1");
    }
    this.position = position;
  }

  public String getPositionString() {
    return String.valueOf(position);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getEnabledString() {
    // Resource bundle key chosen by the flag; the bundle supplies the displayed text.
    String key = "array_serviceObjects_enabled_colValue_enabled";
    if (!enabled) {
      key = "array_serviceObjects_enabled_colValue_disabled";
    }
    return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", key);
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getAdBaseDomain() {
    return adBaseDomain;
  }

  public void setAdBaseDomain(String adBaseDomain) {
    this.adBaseDomain = adBaseDomain;
  }

  public AdSecurityMode getAdSecurityMode() {
    return adSecurityMode;
  }

  public String getPrettyAdSecurityMode() {
    String prettyMode = "";
    if (adSecurityModes.containsKey(adSecurityMode)) {
      prettyMode = adSecurityModes.get(adSecurityMode);
    }
    return prettyMode;
  }

  public boolean isSsl() {
    // False when no mode is set, so a null mode is treated like Kerberos for connection tests.
    return (adSecurityMode == AdSecurityMode.ssl);
  }

  public String getAdSecurityModeString() {
    // Requires a non-null mode, unlike isSsl and getPrettyAdSecurityMode.
    return adSecurityMode.toString();
  }

  public void setAdSecurityMode(AdSecurityMode adSecurityMode) {
    this.adSecurityMode = adSecurityMode;
  }

  public String getAdDefaultDomain() {
    return adDefaultDomain;
  }

  public void setAdDefaultDomain(String adDefaultDomain) {
    this.adDefaultDomain = adDefaultDomain;
  }

  public boolean isAdCertificateEnabled() {
    return adCertificateEnabled;
  }

  public void setAdCertificateEnabled(boolean adCertificateEnabled) {
    this.adCertificateEnabled = adCertificateEnabled;
  }

  /**
   * Active means enabled and of the same type that ServiceObjectDataProvider.activeType reports.
   */
  public boolean isActive() {
    // a disabled service is never active
    if (!this.isEnabled())
      return false;
    // get active server type
    ServiceObjectType activeType = ServiceObjectDataProvider.activeType();
    // return true if active type matches our own
    return (this.getType() == activeType);
  }

  public String getActiveString() {
    return this.isActive() ? "Active" : "Not Active";
  }

  public String getActiveUrl() {
    // The theme comes from the servlet init parameter and falls back to "oracletheme" when that
    // parameter is absent or empty.
    String theme = Context.getServletContext().getInitParameter(
        "com.sun.web.ui.DEFAULT_THEME");
    if (theme == null || theme.equals("")) {
      theme = "oracletheme";
    }
    // Returns an icon path only for active entries, so inactive rows render no image.
    return (this.isActive() ? "/theme/com/sun/web/ui/" + theme
        + "/images/alerts/ok_small.gif" : "");
  }

  /**
   * Sends the edited fields of newObject as a service edit. The type is neither validated nor
   * sent, so an edit cannot change it. oldObject is only read for AD entries, to work out which
   * domain values changed, and must be non-null in that case. Returns false with a queued alert
   * when a mandatory field is missing or the call throws RemoteException.
   */
  public static boolean editServiceObject(ServiceObject oldObject,
      ServiceObject newObject) {
    boolean returnCode = true;

    if (newObject != null && newObject.getName() != null
        && !newObject.getName().equals("") && newObject.getUrl() != null
        && !newObject.getUrl().equals("") && newObject.getPosition() >= 1) {

      String[] params;
      params = new String[] { NAME_PARAM, newObject.getName(), URL_PARAM,
          newObject.getUrl(), POSITION_PARAM,
          newObject.getPositionString(), AVAILABLE_PARAM,
          (newObject.isEnabled() ? ENABLED_STRING : DISABLED_STRING) };

      // Only AD entries carry the security mode, auth mode and domain params; LDAP edits send just
      // the four base pairs.
      if (newObject.getType() == ServiceObjectType.ad) {
        List<String> list = new ArrayList<String>(Arrays.asList(params));
        // the SO is editable (i.e. AD) so we are interested in what has
        // changed
        AdSecurityMode securityMode = newObject.getAdSecurityMode();
        if (securityMode != null) {
          list.add(SEC_MODE_PARAM);
          list.add(securityMode.toString());
        }
        // we always send the password mode.
        list.add(AUTH_MODE_PARAM);
        list.add(newObject.isAdCertificateEnabled() ? AUTH_MODE_CERTS
            : "");
        // check base domain
        String newDomain = newObject.getAdBaseDomain();
        checkDomain(oldObject.getAdBaseDomain(), newDomain,
            BASE_DOMAIN_PARAM, list);
        // check default domain
        newDomain = newObject.getAdDefaultDomain();
        checkDomain(oldObject.getAdDefaultDomain(), newDomain,
            DEFAULT_DOMAIN_PARAM, list);
        // The list always has more entries than params because the auth mode pair is always added,
        // so toArray allocates a new array of the full length.
        params = list.toArray(params);
      }
      try {
        // Only RemoteException is caught here; any other exception from the call propagates to the
        // caller.
        TTAWebservice.runAdminCmd(SERVICE_COMMAND, EDIT_SO_COMMAND,
            params);
      }
      catch (RemoteException re) {
        if (log.isTraceEnabled())
          log.trace("Couldn't edit SO.", re);
        ConfigManagerBean.getBean().setLazyAlertBinding("error",
            "newServiceObject_edit_error", re.getMessage());
        returnCode = false;
      }
    }
    else {
      if (log.isTraceEnabled()) {
        // newObject may be null on this path, in which case the message shows "null".
        log.trace("Couldn't edit SO '" + newObject
            + "' - one of the mandatory parameters is missing.");
      }
      ConfigManagerBean.getBean().setLazyAlertBinding("error",
          "newServiceObject_edit_error",
          "newServiceObject_missingparams_detail");
      returnCode = false;
    }
    return returnCode;
  }

  /**
   * Appends a param/value pair only when the domain changes. Worked cases: old "a.com" and new
   * null sends an empty value, which clears it. Old null and new "b.com" sends "b.com". Old
   * "a.com" and new "" sends "". Old and new both "a.com", or old null and new "", add nothing.
   */
  private static void checkDomain(String oldDomain, String newDomain,
      String param, List<String> list) {
    if (newDomain == null) {
      // we have no new domain.
      // only delete the old domain if it is currently set.
      if (oldDomain != null && oldDomain.length() > 0) {
        list.add(param);
        list.add("");
      }
    }
    else {
      if (oldDomain == null && newDomain.length() > 0) {
        // if the new domain is not empty add it.
        list.add(param);
        list.add(newDomain);
      }
      else {
        if (oldDomain != null && !oldDomain.equals(newDomain)) {
          list.add(param);
          list.add(newDomain);
        }
      }
    }
  }

  /**
   * Like the edit, but the type is mandatory and sent, and AD options are sent only when set. The
   * certificate mode is sent only when enabled, and domains only when non-empty, because a new
   * entry has no old values to clear.
   */
  public static boolean createServiceObject(ServiceObject newObject) {
    boolean returnCode = true;

    if (newObject != null && newObject.getName() != null
        && !newObject.getName().equals("") && newObject.getType() != null
        && !newObject.getTypeString().equals("")
        && newObject.getUrl() != null && !newObject.getUrl().equals("")
        && newObject.getPosition() >= 1) {

      String[] params;
      params = new String[] { NAME_PARAM, newObject.getName(), TYPE_PARAM,
          newObject.getTypeString(), URL_PARAM, newObject.getUrl(),
          POSITION_PARAM, newObject.getPositionString(), AVAILABLE_PARAM,
          (newObject.isEnabled() ? ENABLED_STRING : DISABLED_STRING) };

      if (newObject.getType() == ServiceObjectType.ad) {
        List<String> list = new ArrayList<String>(Arrays.asList(params));
        AdSecurityMode securityMode = newObject.getAdSecurityMode();
        if (securityMode != null) {
          list.add(SEC_MODE_PARAM);
          list.add(securityMode.toString());
        }
        if (newObject.isAdCertificateEnabled()) {
          list.add(AUTH_MODE_PARAM);
          list.add(AUTH_MODE_CERTS);
        }
        String baseDomain = newObject.getAdBaseDomain();
        if (baseDomain != null && !baseDomain.equals("")) {
          list.add(BASE_DOMAIN_PARAM);
          list.add(baseDomain);
        }
        String defaultDomain = newObject.getAdDefaultDomain();
        if (defaultDomain != null && !defaultDomain.equals("")) {
          list.add(DEFAULT_DOMAIN_PARAM);
          list.add(defaultDomain);
        }
        params = list.toArray(params);
      }
      try {
        TTAWebservice.runAdminCmd(SERVICE_COMMAND, NEW_SO_COMMAND, params);
      }
      catch (RemoteException re) {
        log.error("Couldn't create SO", re);
        ConfigManagerBean.getBean().setLazyAlertBinding("error",
            "newServiceObject_create_error", re.getMessage());
        returnCode = false;
      }
    }
    else {
      if (log.isTraceEnabled()) {
        log.trace("Couldn't create SO '" + newObject
            + "' - one of the mandatory parameters is missing.");
      }
      ConfigManagerBean.getBean().setLazyAlertBinding("error",
          "newServiceObject_create_error",
          "newServiceObject_missingparams_detail");
      returnCode = false;
    }
    return returnCode;
  }

  public static boolean removeServiceObjects(List<String> names) {
    // Starts false, so an empty or all-null name list returns false without calling the
    // webservice.
    boolean returnCode = false;

    String paramStr = "";
    // Joins the non-null names with single spaces into one value after --name, e.g. ["a", null,
    // "b"] becomes "a b".
    for (String name : names) {
      if (name != null) {
        paramStr += name + " ";
      }
    }
    // strip the trailing separator
    if (paramStr.length() > 0) {
      paramStr = paramStr.substring(0, (paramStr.length() - 1));
    }

    // Run the webservice admin command
    if (!paramStr.equals("")) {
      try {
        TTAWebservice.runAdminCmd(SERVICE_COMMAND, DELETE_SO_COMMAND,
            new String[] { NAME_PARAM, paramStr });
        returnCode = true;
      }
      catch (RemoteException re) {
        if (log.isTraceEnabled())
          log.trace("Couldn't remove ServiceObject(s) " + paramStr, re);
        ConfigManagerBean.getBean().setLazyAlertBinding("error",
            "newServiceObject_remove_error", re.getMessage());
        returnCode = false;
      }
    }

    return returnCode;
  }

  /**
   * Moves the entry one slot earlier by sending position - 1. At position 1 it returns false
   * without any call, e.g. 3 sends 2 but 1 sends nothing.
   */
  public static boolean moveServiceObjectUp(String objectName, int position) {
    int newPosition = position - 1;
    if (newPosition < 1)
      return false;

    // Run the webservice admin command to move this service object up
    try {
      TTAWebservice.runAdminCmd(SERVICE_COMMAND, EDIT_SO_COMMAND,
          new String[] { NAME_PARAM, objectName, POSITION_PARAM,
              String.valueOf(newPosition) });
      return true;
    }
    catch (RemoteException re) {
      if (log.isTraceEnabled())
        log.trace("Couldn't move ServiceObject '" + objectName + "' up",
            re);
      ConfigManagerBean.getBean().setLazyAlertBinding("error",
          "newServiceObject_move_error", re.getMessage());
      return false;
    }

  }

  public static boolean moveServiceObjectDown(String objectName,
      int position) {
    // There is no upper bound check here; the position sent is always the given one plus one.
    int newPosition = position + 1;

    // Run the webservice admin command to move this service object down
    try {
      TTAWebservice.runAdminCmd(SERVICE_COMMAND, EDIT_SO_COMMAND,
          new String[] { NAME_PARAM, objectName, POSITION_PARAM,
              String.valueOf(newPosition) });
      return true;
    }
    catch (RemoteException re) {
      if (log.isTraceEnabled())
        log.trace("Couldn't move ServiceObject '" + objectName + "' down",
            re);
      ConfigManagerBean.getBean().setLazyAlertBinding("error",
          "newServiceObject_move_error", re.getMessage());
      return false;
    }
  }

  /**
   * Sends only the name and available flag, so other settings of the entry are left as the edit
   * command finds them.
   */
  public static boolean setServiceObjectEnabled(String name,
      boolean enabled) {
    // Run the webservice admin command to set the enabled state
    try {
      TTAWebservice.runAdminCmd(SERVICE_COMMAND, EDIT_SO_COMMAND,
          new String[] { NAME_PARAM, name, AVAILABLE_PARAM,
              (enabled ? ENABLED_STRING : DISABLED_STRING) });
      return true;
    }
    catch (RemoteException re) {
      if (log.isTraceEnabled())
        log.trace("Couldn't set enabled state of ServiceObject '" + name
            + "' to " + enabled, re);
      ConfigManagerBean.getBean().setLazyAlertBinding("error",
          "newServiceObject_enable_error", re.getMessage());
      return false;
    }
  }

  public static String getDefaultActiveService() {
    String name = null;
    // getAllActiveServices never returns null, so only the empty case needs handling.
    String[] serviceListContents = getAllActiveServices();

    if (serviceListContents.length == 0) {
      name = null;
    }
    else {
      name = serviceListContents[0];
    }
    return name;
  }

  public static String getDefaultService() {
    String name = null;
    String[] serviceListContents = getAllServices();
    // getAllServices returns null when the list command fails, which is treated as no default.
    if (serviceListContents == null || serviceListContents.length == 0) {
      name = null;
    }
    else {
      name = serviceListContents[0];
    }

    return name;
  }

  /**
   * Returns the name attribute values of every entry in listing order. Any exception is logged and
   * yields null, not an empty array.
   */
  public static String[] getAllServices() {
    String[] serviceListNameContents = null;
    try {
      IResponse response = TTAWebservice.runAdminCmdWithResponse(
          SERVICE_COMMAND, LIST_COMMAND, new String[0]);
      serviceListNameContents = TTAWebservice.getAttributeIgnoreCase(
          response, NAME_ATT);
    }
    catch (Exception e) {
      String trace = DebugHelper.getChainedStackTrace(e);
      log.error("java.rmi.RemoteException \n" + trace);
    }
    return serviceListNameContents;
  }

  /**
   * Reads the name, enabled and type attributes of one listing as parallel arrays by index. It
   * keeps names whose type matches the server's repository type and whose flag equals
   * ENABLED_STRING. An unrecognised type string makes valueOf throw, and the outer catch then
   * returns only the names gathered so far.
   */
  public static String[] getAllActiveServices() {
    String[] serviceListNameContents = null, serviceListEnableContents = null;
    String[] serviceListTypeContents = null;
    ArrayList<String> activeList = new ArrayList<String>();

    try {
      IResponse response = TTAWebservice.runAdminCmdWithResponse(
          SERVICE_COMMAND, LIST_COMMAND, new String[0]);
      serviceListNameContents = TTAWebservice.getAttributeIgnoreCase(
          response, NAME_ATT);
      serviceListEnableContents = TTAWebservice.getAttributeIgnoreCase(
          response, AVAIL_ATT);
      serviceListTypeContents = TTAWebservice.getAttributeIgnoreCase(
          response, TYPE_ATT);
      // A listing with no entries may come back as one null name, which is treated the same as an
      // empty one.
      if ((serviceListNameContents.length == 0)
          || (serviceListNameContents.length == 1 && serviceListNameContents[0] == null)) {
        return new String[0];
      }
      else {
        ServiceObjectType sotype = null;
        // A repository type of ldap maps to the ldap entry type, and any other value maps to ad.
        ServiceObjectType server = Server.arrayServer()
            .getRepositoryType() == WebtopAuthentication.LdapType.ldap ? ServiceObjectType.ldap
            : ServiceObjectType.ad;
            // Filtering runs only when the name and flag arrays have equal length; otherwise the
            // result is empty.
            if (serviceListNameContents.length == serviceListEnableContents.length) {
              for (int i = 0; i < serviceListNameContents.length; i++) {
                ServiceObjectType type = ServiceObjectType.valueOf(serviceListTypeContents[i]);
                // activate only SOs that match the selected active server type
                // (null for none selected).
                if (((server == null) || (type.equals(server)))
                    && serviceListEnableContents[i].equals(ENABLED_STRING)) {
                  activeList.add(serviceListNameContents[i]);
                }
              }
            }
      }
    }
    catch (Exception e) {
      String trace = DebugHelper.getChainedStackTrace(e);
      log.error("java.rmi.RemoteException \n" + trace);
    }

    return activeList.toArray(new String[activeList.size()]);
  }

  /**
   * Returns the first value of the attribute, or null when there is no response.
   */
  private static String getObjectAttribute(IResponse response, String id)
     throws RemoteException {
    String name = null;
    if(response != null) {
      name = response.getAttribute(id)[0];
    }
    return name;
  }

  public static ServiceObject getDefaultServiceObject() throws RemoteException {
    String name = getDefaultServiceObjectName();
    return getServiceObject(name);
  }

  public static String getDefaultServiceObjectName() throws RemoteException {
    return Context.getInitParameter(DEFAULT_NAME_PARAM);
  }

  /**
   * Builds an entry from a single-entry listing plus the ordered config listing. A null name, or a
   * missing type or URL, yields null. An unknown type falls back to ldap, and an unknown or
   * missing security mode falls back to kerberos. RemoteException from either webservice call
   * propagates.
   */
  public static ServiceObject getServiceObject(String name)
     throws RemoteException {
    if (name == null) {
      log.trace("Got a null ServiceObject name");
      return null;
    }
    IResponse response =
      TTAWebservice.runAdminCmdWithResponse(SERVICE_COMMAND, LIST_SO_COMMAND,
          new String [] {NAME_PARAM, name});

    // check if we have a valid name/type etc.
    String attStr = getObjectAttribute(response, TYPE_ATT);
    if (attStr == null) return null;
    ServiceObjectType type = null;
    if (attStr != null) {
      try {
        type = ServiceObjectType.valueOf(attStr);
      } 
      catch (IllegalArgumentException e) {
        type = ServiceObjectType.ldap;
        if (log.isTraceEnabled())
          log.trace("Got an invalid type (" + attStr + ") for SO '" + name
            + "'", e);
      }
    }
    else {
      // default
      type = ServiceObjectType.ldap;
    }
    // The URL is mandatory; the object is only built once both type and URL are present.
    String url = getObjectAttribute(response, URL_ATT);
    // if url is null we return null as this object is invalid
    if (url == null) return null;
    // A missing available attribute leaves the entry enabled.
    attStr = getObjectAttribute(response, AVAIL_ATT);
    boolean enabled = true;
    if (attStr != null) {
      enabled = (attStr.equals(ENABLED_STRING));
    }
    // we now need to get the list of service objects with their positions.
    int index = 0;
    int position = 0;
    IResponse configResponse =
        TTAWebservice.runAdminCmdWithResponse(CONFIG_COMMAND, LIST_COMMAND,
                new String[] { POSITION_LIST_PARAM });
    // Only the first child of the config response is examined for the ordered names.
    if (configResponse.getChildren().hasMoreElements()) {
      // we should have only one element in here
      IResponse child =
          configResponse.getChildren().nextElement();
      String[] names = TTAWebservice.getAttributeIgnoreCase(child, POSITION_LIST_ATT);
      // Position is the 1-based index of the name, e.g. names [x, y, z] with name y gives 2.
      for (index = 0; index < names.length; index++) {
        if (name.equals(names[index])) {
          // match!
          position = index+1;
          break;
        }
      }
    }
    // if the position is still 0 we got an error, set the position to 1.
    if (position == 0) {
      // An entry not found in the ordered list gets position 1, which also satisfies the
      // constructor's check.
      position = 1;
    }
    // build our object
    ServiceObject serviceObject =
        new ServiceObject(name, type, url, position);
    serviceObject.setEnabled(enabled);
    // begin retrieve AD parameters
    // get security mode
    attStr = getObjectAttribute(response, SEC_MODE_ATT);
    AdSecurityMode sm = null;
    if (attStr != null) {
      try {
        sm = AdSecurityMode.valueOf(attStr);
      }
      catch (IllegalArgumentException e) {
        // set it to kerberos in case we have an invalid mode
        sm = AdSecurityMode.kerberos;
        if (log.isTraceEnabled()) {
          log.trace("Got an invalid security mode (" + attStr + ") for SO '"
              + name + "'", e);
        }
      }
    }
    else {
      // default
      sm = AdSecurityMode.kerberos;
    }
    serviceObject.setAdSecurityMode(sm);
    // get auth mode
    attStr = getObjectAttribute(response, AUTH_MODE_ATT);
    // Calling equals on the constant makes a missing attribute (null) read as certificates off
    // instead of throwing.
    serviceObject.setAdCertificateEnabled(AUTH_MODE_CERTS.equals(attStr));
    // get base domain
    attStr = getObjectAttribute(response, BASE_DOMAIN_ATT);
    // Domains are stored as read, including null, which editServiceObject's checkDomain later
    // compares against.
    serviceObject.setAdBaseDomain(attStr);
    // get default domain
    attStr = getObjectAttribute(response, DEFAULT_DOMAIN_ATT);
    serviceObject.setAdDefaultDomain(attStr);
    // end retrieve AD parameters
    return serviceObject;
  }

  /**
   * Checks that the URL is non-blank after trimming, then passes the entry's own SSL, certificate
   * and domain settings to the private overload.
   */
  public void testLdapConnection(String user, String password) throws IOException {
    String url = getUrl();
    if (url == null || url.trim().length() == 0) {
      throw new IOException("Please enter at least one valid URL");
    }
    testLdapConnection(url, isSsl(), isAdCertificateEnabled(), user, 
            password, getAdBaseDomain(), getAdDefaultDomain());
  }
  
  /**
   * Sends a verify command built from the given settings. With certificates on, the user and
   * password are omitted; otherwise both are sent. Domains are included only when non-empty. Every
   * failure reaches the caller as an IOException whose message is meant for display.
   */
  private void testLdapConnection(String url, boolean ssl,
      boolean certificate, String user, String password, String baseDomain,
      String defaultDomain) throws IOException {
    if (url == null || url.equals("")) {
      throw new IOException("Please enter valid connection details");
    }
    else {
      ArrayList<String> params = new ArrayList<String>();
      params.add("--url");
      params.add(url);
      if (ssl) {
        params.add("--security-mode");
        params.add("ssl");
      }
      if (certificate) {
        params.add("--auth-mode");
        params.add("clientcerts");
      } else {
        params.add("--user");
        params.add(user);
        params.add("--passwd");
        params.add(password);
      }
      if (baseDomain != null && baseDomain.length() > 0) {
        // only throw in base domain if it is set.
        params.add("--base-domain");
        // The value added comes from the getter rather than the baseDomain argument; the public
        // overload passes that same getter value.
        params.add(getAdBaseDomain());
      }
      if (defaultDomain != null && defaultDomain.length() > 0) {
        // only throw in default domain if it is set.
        params.add("--default-domain");
        params.add(getAdDefaultDomain());
      }
      String[] parameters = new String[params.size()];
      try {
        TTAWebservice.runAdminCmd(SERVICE_COMMAND, VERIFY_COMMAND,
                params.toArray(parameters));
      }
      catch (TTAException te) {
        log.error("caught ttaexception " + te);
        // The first fault detail becomes the message; when it is just the URL, it is replaced by a
        // localized invalid-URL text.
        String msg = te.getFaultDetails().firstElement().toString();
        // test if msg = url. If so, replace serviceobject error message with our own.
        if (msg.equals(url)) {
          String error = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
              "webtopAuthWiz_ldapConnection_invalidurl");
          msg = error;
        }
        throw new IOException(msg);
      }
      catch (Exception e) {
        log.error("caught exception " + e);
        throw new IOException(e.toString());
      }
    }
  }

  // compare two objects based on their position only
  public int compareTo(ServiceObject object) {
    // Subtraction orders by position, e.g. positions 2 and 5 give -3, so 2 sorts first; valid
    // positions are at least 1.
    return getPosition() - object.getPosition();
  }

  /**
   * Compares only name, position, type and URL; the enabled flag and AD settings are ignored. A
   * null field in the argument gives false even when this object's field is also null.
   */
  public boolean equals(Object value) {
    // Check if the Object is actually a ServiceObject
    if (!(value instanceof ServiceObject)) {
      return false;
    }
    ServiceObject object = (ServiceObject) value;

    // Check name, position, type and URL
    if (object.getName() == null || !object.getName().equals(this.getName())) {
      return false;
    }
    if (object.getPosition() != this.getPosition()) {
      return false;
    }
    if (object.getType() == null || !object.getType().equals(this.getType())) {
      return false;
    }
    if (object.getUrl() == null || !object.getUrl().equals(this.getUrl())) {
      return false;
    }
    // all values are equal
    return true;
  }

  public int hashCode() {
    int hash = 7;
    hash =
        71 * hash + ((this.name != null) ? this.name.hashCode() : 0);
    // Unlike name and url, the type is not null-guarded, so hashing requires a set type.
    hash = 71 * hash + this.type.hashCode();
    hash =
        71 * hash + ((this.url != null) ? this.url.hashCode() : 0);
    // Uses the same four fields as equals, so objects that are equal hash equally.
    hash = 71 * hash + this.position;
    return hash;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(String.valueOf(getPosition()));
    sb.append(" - ");
    sb.append(getName());
    sb.append(" - ");
    sb.append(getType());
    sb.append(" - ");
    sb.append(getUrl());
    return sb.toString();
  }

  /**
   * Builds a new instance through the constructor rather than Object.clone and copies every field.
   * The String and enum values are shared between the two objects.
   */
  public ServiceObject clone() {
    ServiceObject cns =
        new ServiceObject(getName(), getType(), getUrl(), getPosition());
    cns.setEnabled(isEnabled());
    cns.setAdBaseDomain(getAdBaseDomain());
    cns.setAdDefaultDomain(getAdDefaultDomain());
    cns.setAdSecurityMode(getAdSecurityMode());
    cns.setAdCertificateEnabled(isAdCertificateEnabled());
    return cns;
  }
}
