/*
 * Backs the emulator sessions table for the object selected in ConfigManagerBean, and lets the
 * user end, inspect and shadow sessions. getSessions builds the data provider lazily and reloads
 * it only when mbIsModelLoaded has been cleared or the selected object has changed. The actions
 * reload, search and endSession only clear that flag, so the reload happens on the next render.
 * Shadowing looks up the helper's port: with a port it launches at once; without one it parks the
 * session id in ConfigManagerBean and starts the helper, and getShadowLaunchCode later hands out
 * the launch code or launches the parked session. resetOnExit, registered in the constructor,
 * drops all cached state.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.ResetOnExitListener;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.faces.TableSelect;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.ObjectHistory;
import com.sun.tta.confmgr.model.object.EmulatorSession;
import com.sun.tta.confmgr.model.object.EmulatorSessionDataProvider;
import com.sun.tta.confmgr.model.object.WebtopSession;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.model.Option;
import com.lorranix.tta.webservices.Item;
import com.lorranix.tta.webservices.TTAException;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Emulator Sessions tab managed bean
 */
public class EmulatorSessionsBean
    implements ResetOnExitListener 
{
  private static Log log = LogFactory.getLog(EmulatorSessionsBean.class);

  /** Run-time row selection handler */
  private TableSelect mSelect;
  /** {@link TableDataProvider} instance for the table */
  private EmulatorSessionDataProvider mSessionProvider;
  /** {@link TableRowGroup} used to query selection */
  private TableRowGroup mTableRowGroup;
  /** Is the table model loaded? */
  private boolean mbIsModelLoaded;
  /** What object does the model relate to? */
  private InterId mLoadedId;
  /** Number of ended sessions during the last model load */
  private int mnEndedSessions;
  /** Information about the web limits on when load was clicked */
  private Integer[] mnLimitNumbers;
  /** Cached {@link Option} array */
  private Option[] mSearchModifiers;
  /**
   * Holds the launch fragment from the last runTCC until getShadowLaunchCode returns it once and
   * sets it back to null.
   */
  String _tccLaunchCode = null;
  /**
   * Passed to startTCC as the helper id.
   */
  final String HELPER_ID = "TCCAPIs";

  /**
   * Create a helper bean for the Emulator Sessions tab
   */
  public EmulatorSessionsBean() {
    mTableRowGroup = null;
    mSessionProvider = null;
    mSelect = null;
    mbIsModelLoaded = false;
    mLoadedId = null;
    mnEndedSessions = 0;
    // An empty array rather than null, so the length checks against 2 in getLoadSessions and
    // getSessions work before any load has happened.
    mnLimitNumbers = new Integer[0];
    mSearchModifiers = null;

    // subscribe to resetOnExit events
    ConfigManagerBean.getBean().addResetOnExitListener(this);
  }

  /**
   * Resets the object so it can be garbage collected.
   */
  @Override
  public void resetOnExit() {
    // Sets every field back to its constructor value, so the next getSessions call builds a new
    // provider and selection and does a full load.
    if (mSessionProvider != null) {
      mSessionProvider.clearObjectList();
      mSessionProvider = null;
    }
    if (mSelect != null) {
      mSelect.clear();
      mSelect = null;
    }
    mbIsModelLoaded = false;
    mLoadedId = null;
    mnEndedSessions = 0;
    mnLimitNumbers = new Integer[0];
    mSearchModifiers = null;
  }

  /**
   * Unloads the data provider
   * @return "success"
   */
  public String reload()
      throws RemoteException
  {
    // Only marks the model stale; the data is fetched when the table next calls getSessions.
    mbIsModelLoaded = false;
    return "success";
  }

  /**
   * Resets data provider after changing search options
   * @return "success"
   */
  public String search() {
    // The search string and modifier were already stored through their setters, so clearing the
    // flag makes the next getSessions load with them.
    mbIsModelLoaded = false;
    return "success";
  }

  /**
   * Ends the selected sessions
   * @return "success"
   */
  public String endSession()
      throws RemoteException
  {
    // Cleared before the selection check, so the table reloads on the next render even when
    // nothing was selected.
    mbIsModelLoaded = false;

    // find sessionIds of all selected sessions
    RowKey[] aKeys = getTableRowGroup().getRenderedSelectedRowKeys();
    // With no rendered selection nothing is ended and mnEndedSessions keeps its old value.
    if (aKeys == null) {
      return "success";
    }
    Vector sessionIds = new Vector();
    for (int i = 0; i < aKeys.length; i++) {
      // Column id0 holds the session id. Rows with a null or empty id are skipped, so
      // sessionIds.size() can be smaller than aKeys.length.
      String sessionId = (String)mSessionProvider.getValue("id0", aKeys[i]);
      if (sessionId != null && sessionId.length() > 0) {
        sessionIds.add(sessionId);
      }
    }

    // end all marked sessions
    int nLeftovers = EmulatorSession.endSessions(
        (String[])sessionIds.toArray(new String[0]));

    // trigger an alert if some sessions could not be ended
    if (nLeftovers != 0) {
      // nLeftovers is the number of sessions endSessions could not end. Both messages get that
      // count and the number requested, for example 3 of 10.
      String summary = Context.getL10nMessage(
          "com.sun.tta.confmgr.resource.cm",
          "emulatorSessions_someDelsFailed_label", nLeftovers,
          sessionIds.size());
      String details = Context.getL10nMessage(
          "com.sun.tta.confmgr.resource.cm",
          "emulatorSessions_someDelsFailed_detail", nLeftovers,
          sessionIds.size());
      ConfigManagerBean.getBean().setLazyAlertBinding(
          "warning", summary, details);
    }

    // remember how many sessions were ended for the next reload
    mnEndedSessions = sessionIds.size();
    // mnEndedSessions was set just above; getSessions reads it to size the wait before retrying a
    // busy load.
    return "success";
  }

  /**
   * Loads the content property sheet actually
   * @return "success"
   */
  public String showDetails() {
    String sessionId = null;

    // find sessionIds of first selected session
    RowKey[] aKeys = getTableRowGroup().getRenderedSelectedRowKeys();
    if (aKeys != null && aKeys.length > 0) {
      // Only the first selected row counts. Its id is handed to the session-scoped ContentBean;
      // with no selection that bean is left unchanged.
      sessionId = (String)mSessionProvider.getValue("id0", aKeys[0]);
      ContentBean cb = (ContentBean)Context.getSessionAttribute("ContentBean");
      cb.setSession(sessionId);
    }

    return "success";
  }


  /**
   * Pops up an information alert if the session load was limited
   * @return nothing useful
   */
  public boolean getLoadSessions()
      throws RemoteException
  {
    // Called for its side effects: it forces a load if one is due, then raises the limit alert.
    // The boolean result is always true.
    getSessions();

    // mnLimitNumbers has two entries only when the last loadSessions reported a limit. The two
    // values fill the placeholders of both messages, and canLoad must also agree for the current
    // faces context.
    if (mnLimitNumbers.length == 2 &&
        ConfigManagerBean.getBean().canLoad(FacesContext.getCurrentInstance()))
    {
      String summary = Context.getL10nMessage(
          "com.sun.tta.confmgr.resource.cm",
          "emulatorSessions_limitInfo_label", mnLimitNumbers[0],
          mnLimitNumbers[1]);
      String details = Context.getL10nMessage(
          "com.sun.tta.confmgr.resource.cm",
          "emulatorSessions_limitInfo_detail", mnLimitNumbers[0],
          mnLimitNumbers[1]);
      ConfigManagerBean.getBean().setLazyAlertBinding(
          "info", summary, details);
    }
    return true;
  }

  /**
   * Cached retrieval of data provider
   * @return the sessions data provider
   */
  public TableDataProvider getSessions()
      throws RemoteException
  {
    // on the first load ever make the data provider
    if (mSessionProvider == null) {
      // Created once per bean lifetime, until resetOnExit drops it. The flag is cleared so the
      // new, empty provider gets loaded below.
      mSessionProvider = new EmulatorSessionDataProvider(
          "com.sun.tta.confmgr.resource.cm");
      mbIsModelLoaded = false;
    }

    // globals to manage auto-reloads
    if (!mbIsModelLoaded ||
        mLoadedId == null ||
        !mLoadedId.equalsPathAndType(
            ConfigManagerBean.getBean().getSelectedObjectId()))
    {
      // Reached when the model is flagged stale, was never loaded, or the selected object differs
      // in path or type from mLoadedId; otherwise the cached provider is returned unchanged.
      if (log.isTraceEnabled()) {
        log.trace("EmulatorSessionsBean model is reloaded NOW");
      }
      // Clear limit info alert
      if (mnLimitNumbers.length == 2 &&
          ConfigManagerBean.getBean().getAlertBinding() != null &&
          ConfigManagerBean.getBean().getAlertBinding().getSummary() != null &&
          ConfigManagerBean.getBean().getAlertBinding().getSummary().equals(
          Context.getL10nMessage(
              "com.sun.tta.confmgr.resource.cm",
              "emulatorSessions_limitInfo_label",
              mnLimitNumbers[0], mnLimitNumbers[1])))
      {
        // The alert is cleared only if its summary still equals the limit message built from the
        // old numbers, so any other pending alert is left alone. Emptying mnLimitNumbers keeps
        // getLoadSessions from raising it again unless the new load reports a limit.
        ConfigManagerBean.getBean().setLazyAlertBinding(null, null, null);
        mnLimitNumbers = new Integer[0];
      }
      // Recorded before loading so the next call compares against it. A new TableSelect drops any
      // selection made on the previous data.
      mLoadedId = ConfigManagerBean.getBean().getSelectedObjectId();
      mSelect = new TableSelect("#{sessions.tableRow}");
      // The ended-session count is consumed here: it is copied to a local and reset, so only the
      // first reload after endSession uses it for the retry delay.
      int nEndedSessions = mnEndedSessions;
      mnEndedSessions = 0;

      try {
        // loadSessions returns the new limit numbers. The stored modifier string is turned back
        // into the enum constant with valueOf.
        mnLimitNumbers = mSessionProvider.loadSessions(mLoadedId,
            getSearchString(),
            EmulatorSessionDataProvider.SearchModifier.valueOf(
                getSearchModifier()));
      } catch (TTAException tx) {
        // tolerate server busy on first reload
        if (tx.getFaultCode().contains("Server.ServerBusy")) {
          // With no sessions just ended, a busy server only raises an info alert. mnLimitNumbers
          // keeps whatever value it had.
          if (nEndedSessions == 0) {
            ConfigManagerBean.getBean().setLazyAlertBinding(
                "info",
                "emulatorSessions_serverBusy_label",
                "emulatorSessions_serverBusy_detail");

          } else {
            // wait 1 sec per 50 deleted sessions for deletions to happen
            int nSeconds = nEndedSessions / 50;
            try {
              // The wait uses integer division, so 120 ended sessions wait 2 seconds, while fewer
              // than 50 wait 0 and retry at once. An interrupt just ends the wait early.
              Thread.currentThread().sleep(nSeconds * 1000);
            } catch (InterruptedException ix) {
            }
            // retry load and tolerate busy the second time too
            try {
              // A single retry, with the same object, search string and modifier as the first
              // attempt.
              mnLimitNumbers = mSessionProvider.loadSessions(mLoadedId,
                  getSearchString(),
                  EmulatorSessionDataProvider.SearchModifier.valueOf(
                      getSearchModifier()));
            } catch (TTAException ty) {
              // tolerate server busy on second reload
              if (ty.getFaultCode().contains("Server.ServerBusy")) {
                ConfigManagerBean.getBean().setLazyAlertBinding(
                    "info",
                    "emulatorSessions_serverBusy_label",
                    "emulatorSessions_serverBusy_detail");
              } else {
                // Any fault other than server busy is wrapped in an unchecked exception, since
                // this getter declares only RemoteException.
                throw new RuntimeException("rethrow", ty);
              }
            }
          }
        } else {
          throw new RuntimeException("rethrow", tx);
        }
      }
      // Runs after a tolerated busy fault too, so the model counts as loaded and is not fetched
      // again until an action or a change of object clears the flag.
      getSelect().clear();
      mbIsModelLoaded = true;
    }

    return mSessionProvider;
  }

  /**
   * @return TableSelect
   */
  public TableSelect getSelect() {
    // Covers calls made before the first load or after resetOnExit, when mSelect is null.
    if (mSelect == null) { // paranoid sanity
      mSelect = new TableSelect("#{sessions.tableRow}");
    }
    return mSelect;
  }

  /**
   * Getter for the TableRowGroup, which provides access to row selection,
   * visible first row, and scrolling.
   */
  public TableRowGroup getTableRowGroup() {
    return mTableRowGroup;
  }

  public void setTableRowGroup(TableRowGroup trg) {
    mTableRowGroup = trg;
  }

  //BEGIN data provider convenience methods
  public void setTimeHeader(String value) {
    // not used
  }

  public String getTimeHeader() {
    // Pattern z gives only the time zone name of the current moment in the default zone, for
    // example PST. It is inserted into the start time column header.
    SimpleDateFormat formatter = new SimpleDateFormat("z");
    return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
        "emulatorSessions_startTime_colHeader",
        formatter.format(new Date(System.currentTimeMillis())));
  }

  public void setSearchString(String sSearch) {
    // Kept in ObjectHistory under EMULATOR_STRING rather than in this bean, so resetOnExit does
    // not clear it.
    ObjectHistory.getHistory().setObjectState(
        "EMULATOR_STRING", sSearch);
  }

  public String getSearchString() {
    return ObjectHistory.getHistory().getObjectState(
        "EMULATOR_STRING");
  }

  public void setSearchModifier(String sModify) {
    ObjectHistory.getHistory().setObjectState(
        "EMULATOR_MODIFIER", sModify);
  }

  public String getSearchModifier() {
    // An empty stored modifier is replaced by the first option's value. getSearchModifiers always
    // holds at least the TIME option, so index 0 exists.
    if (ObjectHistory.getHistory().getObjectState(
        "EMULATOR_MODIFIER").length() == 0)
    {
      // force select first option, in case automatic one fails
      ObjectHistory.getHistory().setObjectState(
          "EMULATOR_MODIFIER",
          (String)getSearchModifiers()[0].getValue());
    }
    return ObjectHistory.getHistory().getObjectState(
        "EMULATOR_MODIFIER");
  }

  /**
   * @return dropdown optionlist
   */
  public Option[] getSearchModifiers() {
    // Built once and cached until resetOnExit, so it reflects the object selected at the time of
    // the first call. Options are left out for columns tied to that object's kind; for example, a
    // user identity gets no IDENT option.
    if (mSearchModifiers == null) {
      Vector modifiers = new Vector();

      // We only want to search/sort by those columns that we are not
      // visualizing in this table.
      if (!ConfigManagerBean.getBean().getSelectedObjectId().isUserIdentity())
      {
        modifiers.add(new Option(
            EmulatorSessionDataProvider.SearchModifier.IDENT.toString(),
            EmulatorSessionDataProvider.SearchModifier.IDENT.getL10n()));
      }
      if (!ConfigManagerBean.getBean().getSelectedObjectId().isInUserTree()) {
        modifiers.add(new Option(
            EmulatorSessionDataProvider.SearchModifier.PROFILE.toString(),
            EmulatorSessionDataProvider.SearchModifier.PROFILE.getL10n()));
      }
      if (!ConfigManagerBean.getBean().getSelectedObjectId().isSgdServer()) {
        modifiers.add(new Option(
            EmulatorSessionDataProvider.SearchModifier.SGDSERVER.toString(),
            EmulatorSessionDataProvider.SearchModifier.SGDSERVER.getL10n()));
      }
      if (!ConfigManagerBean.getBean().getSelectedObjectId().
          isInApplicationServerTree())
      {
        modifiers.add(new Option(
            EmulatorSessionDataProvider.SearchModifier.APPSERVER.toString(),
            EmulatorSessionDataProvider.SearchModifier.APPSERVER.getL10n()));
      }
      if (!ConfigManagerBean.getBean().getSelectedObjectId().isInApplicationTree()) {
        modifiers.add(new Option(
            EmulatorSessionDataProvider.SearchModifier.APP.toString(),
            EmulatorSessionDataProvider.SearchModifier.APP.getL10n()));
      }

      // TIME is added in every case, so the array is never empty.
      modifiers.add(new Option(
          EmulatorSessionDataProvider.SearchModifier.TIME.toString(),
          EmulatorSessionDataProvider.SearchModifier.TIME.getL10n()));

      mSearchModifiers = (Option[])modifiers.toArray(new Option[0]);
    }
    return mSearchModifiers;
  }

//BEGIN Shadow Session Support

  String getUrl(HttpServletRequest request, String uri)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(request.getScheme());
    sb.append("://");
    sb.append(request.getServerName());
    int port = request.getServerPort();
    if ((port != 80 && request.getScheme().equals("http")) ||
        (port != 443 && request.getScheme().equals("https"))) {
      sb.append(":");
      sb.append(Integer.toString(port));
    }
    sb.append(uri);
    return sb.toString();
  }

  String getSgdUrl(HttpServletRequest request)
  {
    return getUrl(request, "/client");
  }

  String getCmUrl(HttpServletRequest request)
  {
    return getUrl(request, "/sgdadmin");
  }

  String getVersion()
  {
    return "5.60.514";
  }

  /**
   * process the shadowSession action
   */
  public String shadowSession()
      throws RemoteException, Exception
  {
    // Goes through the private log method, so nothing is written unless trace is enabled.
    log("shadowSession:");

    // Retrieve the (single) selected object (content) id
    String shadowSessionId = null;
    RowKey[] rowKeys = getTableRowGroup().getRenderedSelectedRowKeys();
    // Without a selected row nothing is shadowed and no alert is raised.
    if (rowKeys == null || rowKeys.length == 0) {
      return "success";
    }

    Object oBoolean = mSessionProvider.getValue("characterApp", rowKeys[0]);
    // Character applications cannot be shadowed. The cell is compared with the string "true", and
    // a match stops the action with a warning alert.
    if (oBoolean.equals("true")) {
      // emit an alert error and then exit
      ConfigManagerBean.getBean().setLazyAlertBinding(
          "warning",
          "emulatorSessions_shadowChar_label",
          "emulatorSessions_shadowChar_detail");
      return "success";
    }
    oBoolean = mSessionProvider.getValue("suspended", rowKeys[0]);
    // The same check for suspended sessions, which cannot be shadowed either.
    if (oBoolean.equals("true")) {
      // emit an alert error and then exit
      ConfigManagerBean.getBean().setLazyAlertBinding(
          "warning",
          "emulatorSessions_shadowSuspended_label",
          "emulatorSessions_shadowSuspended_detail");
      return "success";
    }
    String sCellValue = (String)mSessionProvider.getValue("id0", rowKeys[0]);
    shadowSessionId = sCellValue;
    log("  shadowSessionId=" + shadowSessionId);

    // find the TCC port
    WebtopSession webtopSession = new WebtopSession();
    log("  webtopSession=" + webtopSession);
    String tccPort = null;
    // The port is read after loadSession. A null or empty port is taken to mean the helper is not
    // running.
    webtopSession.loadSession();
    tccPort = webtopSession.getTCCPort();
    log("  tccPort=" + tccPort);
    if (tccPort == null || tccPort.length() == 0) {
      log("  TCC is not running");
      // The id is parked in ConfigManagerBean so getShadowLaunchCode can launch it once the helper
      // has started. When a port exists, the shadow is launched straight away.
      ConfigManagerBean.getBean().setShadowSessionId(shadowSessionId);
      return runTCC(webtopSession);
    } else {
      return shadowSessionLaunch(shadowSessionId);
    }
  }

  String runTCC(WebtopSession wts)
  {
    log("runTCC:");
    HttpServletRequest hsr = (HttpServletRequest)
        FacesContext.getCurrentInstance().getExternalContext().getRequest();
    String userAgent = hsr.getHeader("User-Agent");
    String tccUrl = getSgdUrl(hsr);
    log("  setTCCConfiguration:");
    log("    userAgent=" + userAgent);
    log("    tccUrl=" + tccUrl);
    log("    getVersion=" + getVersion());
    try {
      // Configuration and start happen only when associateTCC returns false; otherwise nothing is
      // started and _tccLaunchCode keeps its value.
      if (wts.associateTCC() == false) {
        wts.setTCCConfiguration(userAgent,
            tccUrl,
            getVersion(),
            "java");

        String callbackUrl = getCmUrl(hsr) + "/faces/jsp/object/Content.jsp";
        log("  startTCC:");
        log("    notifyUrl=" + callbackUrl);
        wts.startTCC(HELPER_ID, callbackUrl, "_self");

        _tccLaunchCode = wts.getTccLaunchCode();
        log("  _tccLaunchCode=" + _tccLaunchCode);
        // A missing launch fragment is thrown so that the catch below turns it into a warning
        // alert.
        if (_tccLaunchCode == null) {
          throw new Exception("bad tccLaunch fragment from startTCC");
        }
      }
    } catch (Exception x) {
      // Every failure becomes a warning alert showing the exception text in both fields. The
      // method returns "success" in every case.
      log("Error: x=" + x);
      ConfigManagerBean.getBean().setLazyAlertBinding(
          "warning", x.toString(), x.toString());
    }
    return "success";
  }

  /**
   * servlet request handler to launch a new shadow session
   */
  public String shadowSessionLaunch(String shadowSessionId)
      throws RemoteException, Exception
  {
    log("shadowSessionLaunch:");
    log("  shadowSessionId=" + shadowSessionId);
    try {
      log("launching shadow via emulatorSession");
      // The shadow runs as a new emulator session started on this fixed object path, with the
      // target session id passed in the shadowargs attribute.
      String virtualHost = ".../_ens/o=Lorranix System Objects/cn=Emulator Shadow";
      EmulatorSession shadower = new EmulatorSession();
      Item[] attrs = {
        new Item("shadowargs", shadowSessionId)
      };
      shadower.startSession(virtualHost, attrs);
    } catch (Exception x) {
      log("Error: x=" + x);
      // The parked id is cleared on failure here and on success below, so getShadowLaunchCode
      // never launches the same session twice.
      ConfigManagerBean.getBean().setShadowSessionId(null);
      ConfigManagerBean.getBean().setLazyAlertBinding(
          "warning", x.toString(), x.toString());
      return "success";
    }

    // Clear the ShadowSessionId for the next shadow session
    ConfigManagerBean.getBean().setShadowSessionId(null);
    return "success";
  }

  /**
  * JSF getter
  */
  public String getShadowLaunchCode()
  {
    log("getShadowLaunchCode: this=" + this);
    // The launch code is returned exactly once and then cleared, so later renders fall through to
    // the parked-session check.
    if (_tccLaunchCode != null) {
      String retCode = _tccLaunchCode;
      log("getShadowLaunchCode:" + retCode);
      _tccLaunchCode = null;
      return retCode;
    }
    // otherwise launch a pending shadow session, if any
    String sessionId = ConfigManagerBean.getBean().getShadowSessionId();
    // A parked id means the helper was started for it. shadowSessionLaunch clears the id whatever
    // its outcome; exceptions are dropped here and an empty string is returned.
    if (sessionId != null) {
      log("  shadowSessionId=" + sessionId);

      try {
        shadowSessionLaunch(sessionId);
      } catch (Exception x) {
      }
    }

    return "";
  }

  /**
  * JSF setter
  */
  public void setShadowLaunchCode(String sessionId)
  {
  }

  private void log(String msg)
  {
    // The check keeps message building out of the trace call when trace is off.
    if (log.isTraceEnabled()) {
      log.trace(msg);
    }
  }

//END shadow session support


  public void setReadOnly(boolean ro)
  {
  }

  public boolean getReadOnly()
  {
    // Read-only state comes from AdminResources under the "session" key; setReadOnly ignores its
    // argument.
    return AdminResources.currentResources().isReadOnly("session");
  }


  public void setEnsAvailable(boolean b)
  {
  }

  public boolean getEnsAvailable()
  {
    // Comes from AdminResources; setEnsAvailable ignores its argument.
    return AdminResources.currentResources().allowEns();
  }
}
