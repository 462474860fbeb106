/*
 * Session-scoped JSF controller for the admin console: it tracks which object or navigation tab is
 * shown, keeps the object-history breadcrumb bar, and owns the single page alert. It listens to
 * every JSF phase and clears an alert once the request that displayed it has rendered, and it
 * keeps a short list of recently rendered contexts for canLoad. Navigation actions (showObject,
 * showBreadcrumbObject, showNavigation) first notify reset-on-exit listeners, then resolve the
 * target id, record it in ObjectHistory and rebuild the breadcrumbs. Repository change events
 * rebuild the breadcrumbs too, and a few helpers probe hosts, URLs and a server setting, reporting
 * through the same alert.
 */
package com.sun.tta.confmgr.controller;

import com.sun.tta.confmgr.DebugHelper;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.controller.navigation.MainTabBean;
import com.sun.tta.confmgr.controller.object.ContentBean;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Authentication;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.LdapEntity;
import com.sun.tta.confmgr.model.ObjectHistory;
import com.sun.tta.confmgr.model.Preferences;
import com.sun.tta.confmgr.model.object.AssignmentChain;
import com.sun.web.ui.component.Alert;
import com.sun.web.ui.component.DropDown;
import com.sun.web.ui.component.HelpWindow;
import com.sun.web.ui.component.Hyperlink;
import com.sun.web.ui.component.StaticText;
import com.sun.web.ui.component.TabSet;
import com.sun.web.ui.model.Option;
import com.sun.web.ui.util.ClientSniffer;
import com.lorranix.tta.webservices.parser.IResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.faces.FactoryFinder;
import javax.faces.component.UIComponent;
import javax.faces.component.html.HtmlPanelGroup;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleFactory;
import javax.naming.NamingException;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigManagerBean implements PhaseListener,
				HttpSessionBindingListener, RepositoryChangeListener
{
    /**
     * Class-wide logger; phase tracing and failures when stopping the array thread go here.
     */
    private static Log log = LogFactory.getLog(ConfigManagerBean.class);

    public static final String BUNDLE = "com.sun.tta.confmgr.resource.cm";
    public static final String PREFERENCES_TEXT =
	    "preferences_preferences_label";
    public static final String PREFERENCES_TOOLTIP =
	    "preferences_preferences_alt";

    public static final String BACKEND_LOCAL = "local";
    public static final String BACKEND_LDAP = "LDAP";

    public static final String LDAP_DUMMY_PASS = "fq83knaef_dummy";

    private Lifecycle mLifecycle = null;

    private String msBackend = BACKEND_LOCAL;
    private String msSelectedMainTab = "sgdserver";

    public static final String HELP_DEFAULT =
	    "http://www.oracle.com/technetwork/server-storage/securedesktop/docs/index.html";

    /**
     * Object currently shown in the object view; showObject falls back to it when the request
     * names no target.
     */
    private InterId mSelectedObjectId = null;
    /**
     * Pending target for the next showObject call; it is read once and then cleared, so it applies
     * to a single navigation.
     */
    private InterId mShowObjectId = null;

    private AssignmentChain mAssignmentChain;
    private String mAssignmentDetailsPageHelpKey = "";
    private String mAssignmentDetailsBreadcrumbKey = "";
    /**
     * Tree types default to the user tree for adding assignments and to the application tree for
     * new mappings, until callers set them.
     */
    private int mAddAssignmentTreeType = NavigationTree.USER_TREE;
    private MethodBinding mAddAssignmentActionBinding;
    private int mNewMappingTreeType = NavigationTree.APP_TREE;
    private MethodBinding mNewMappingActionBinding;

    /**
     * Breadcrumb container; populateBreadcrumbs clears and refills its children on each call, so
     * callers that bind it always see the current history.
     */
    private HtmlPanelGroup mPanelGroup = new HtmlPanelGroup();

    private Alert mAlert = new Alert();
    /**
     * Context of the request in which isAlert was last evaluated; afterPhase clears the alert only
     * when render finishes for this same context, so an alert survives until the page that shows
     * it has rendered.
     */
    private FacesContext mAlertContext = null;

    private HelpWindow mHelp = null;
    private String mLdapPassword = LDAP_DUMMY_PASS;

    /**
     * True while the navigation tree view is shown and false in the object view; the show* actions
     * switch it.
     */
    private boolean mbNavigationView = true;
    private Entity mClipboardEntity = null;
    private Locale mLocale = null;

    private Hyperlink[] mUtilities = null;
    private String mShadowSessionId = null;
    private Thread mArrayActionThread = null;
    private String mArrayErrorLabel = null;
    private String mArrayErrorDetail = null;
    private String mArrayWarningLabel = null;
    private String mArrayWarningDetail = null;
    private boolean mbLaunchedFromWebtop = false;
    private String mViewedService = null;

    /**
     * Hash codes of the last 16 FacesContexts that entered render response, oldest first; canLoad
     * looks up membership here.
     */
    private LinkedList mCanLoad = new LinkedList();

    private LinkedList<ResetOnExitListener> mResetOnExitListeners = new LinkedList<ResetOnExitListener>();

    /**
     * Registration with the default lifecycle must come first so the bean receives phase events
     * from the start. showNavigation then resets the view state, the current view locale is cached
     * for getUtilities, and one preferences hyperlink is built. Finally the bean subscribes to
     * repository changes so it can refresh breadcrumbs.
     */
    public ConfigManagerBean() throws RemoteException {
        LifecycleFactory lFactory = (LifecycleFactory)
	    FactoryFinder.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
	mLifecycle = lFactory.getLifecycle(LifecycleFactory.DEFAULT_LIFECYCLE);
        mLifecycle.addPhaseListener(this);

        showNavigation();

	mLocale = FacesContext.getCurrentInstance().
					    getViewRoot().getLocale();
	mUtilities = new Hyperlink[1];
	Hyperlink h = new Hyperlink();
	h.setOnClick("openWindow(window, " +
				"'/sgdadmin/faces/jsp/Preferences.jsp', " +
				"'TtaManagerPreferences', 320, 550, false, false); " +
				"return false;");
        h.setText(Context.getL10nMessage(BUNDLE, PREFERENCES_TEXT));
        h.setToolTip(Context.getL10nMessage(BUNDLE, PREFERENCES_TOOLTIP));
	h.setId("mastPrefs");
	mUtilities[0] = h;

	RepositoryChangeController.getController().addListeningView(this);
    }

    /**
     * Returns the instance stored in the session under the class's simple name, or whatever
     * Context returns when no bean is stored.
     */
    public static ConfigManagerBean getBean() {
        return (ConfigManagerBean)Context.getSessionAttribute(
                ConfigManagerBean.class.getSimpleName());
    }

    /**
     * Adds a listener that will  be notified whenever the
     * {@link ConfigManagerBean#resetOnExit()} is called.
     */
    public void addResetOnExitListener(ResetOnExitListener listener) {
	mResetOnExitListeners.add(listener);
    }

    /**
     * Removes a listener from the list set in
     * {@link ConfigManagerBean#addResetOnExitListener(ResetOnExitListener)}.
     */
    public void removeResetOnExitListener(ResetOnExitListener listener) {
	mResetOnExitListeners.remove(listener);
    }

    /**
     * Notifies listeners in registration order. Each show* action calls this before switching
     * view, so listener state from the page being left is reset.
     */
    public void resetOnExit() {
	for (ResetOnExitListener listener:mResetOnExitListeners) {
	    listener.resetOnExit();
	}
    }

    /**
     * Before render response the current context's hash code is appended, dropping the oldest
     * entry once 16 are held. Example: on the 17th render the first recorded hash is removed, then
     * the new one is added, so the list stays at 16. Each phase id is also stored in the session
     * under PhaseId's class name for other code to read.
     */
    public void beforePhase(PhaseEvent event) {
	if (log.isTraceEnabled()) {
	    log.trace("Phase: before " + event.getPhaseId().toString());
	}

	if (event.getPhaseId().equals(PhaseId.RENDER_RESPONSE)) {
	    if (mCanLoad.size() == 16) {
		mCanLoad.removeFirst();
	    }
	    mCanLoad.add(new Integer(event.getFacesContext().hashCode()));
	}

	Context.setSessionAttribute(PhaseId.class.getName(), event.getPhaseId());
    }

    /**
     * Memory usage is printed after every render. The alert is wiped only when isAlert marked this
     * same request, so an alert set during one request is shown once and then reset.
     */
    public void afterPhase(PhaseEvent event) {
	if (log.isTraceEnabled()) {
	    log.trace("Phase: after  " + event.getPhaseId().toString());
	}

	if (event.getPhaseId().equals(PhaseId.RENDER_RESPONSE)) {
            DebugHelper.printMemoryUsage();
        }

	if (event.getPhaseId().equals(PhaseId.RENDER_RESPONSE) &&
				mAlertContext != null &&
				mAlertContext.equals(FacesContext.
								getCurrentInstance())) {
	    mAlert.setType(null);
	    mAlert.setSummary(null);
	    mAlert.setDetail(null);
	    mAlert.setLinkText(null);
	    mAlert.setLinkToolTip(null);
	    mAlert.setLinkAction(null);
	    mAlert.setLinkTarget(null);
	    mAlert.setLinkURL(null);
	    mAlert.getFacets().clear();
	    mAlertContext = null;
	}
    }

    /**
     * ANY_PHASE makes the lifecycle call beforePhase and afterPhase for every phase, which the
     * render-response checks rely on.
     */
    public PhaseId getPhaseId() {
	return PhaseId.ANY_PHASE;
    }

    /**
     * The constructor already registers the bean, so it is added again only when the lifecycle's
     * current listeners do not include it; this avoids double registration and so double phase
     * callbacks.
     */
    public void valueBound(HttpSessionBindingEvent event) {
	boolean bFound = false;

	PhaseListener[] pl = mLifecycle.getPhaseListeners();
	for (PhaseListener phaseListener : pl) {
	    if (this.equals(phaseListener) == true) {
		bFound = true;
	    }
	}
	if (bFound == false) {
            mLifecycle.addPhaseListener(this);
	}
    }

    /**
     * Unbinding from the session detaches the bean from the lifecycle and stops a still-running
     * array action thread; failures while stopping are logged and not rethrown.
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        mLifecycle.removePhaseListener(this);

	if (mArrayActionThread != null && mArrayActionThread.isAlive()) {
	    try {
                mArrayActionThread.stop();	// stop it
	    } catch (Throwable t) {
		if (log.isErrorEnabled()) {
		    log.error("Exception:", t);
		}
	    }
	}
    }

    public String version() {
	return "success";
    }

    /**
     * The session is cleaned first and the logout alert and its summary key are stored afterwards,
     * so they survive into the freshly built login page.
     */
    public String logout() {
	// get the alert object and attach it to scope
	// rebuild the login page
	String alertSummary = "login_logout_success_label";
	Alert logoutAlert = DebugHelper.createAlert("success", alertSummary, BUNDLE, null );
	Context.cleanSession();
	Context.setSessionAttribute(Alert.class.getName(), logoutAlert);
	Context.setSessionAttribute("ALERT_SUMMARY_KEY", alertSummary);

	return "login";
    }

    public void setLogoutLabel(String logoutLabel) {
    }

    /**
     * Pages launched from the webtop get close labels instead of logout labels; getLogoutAlt
     * follows the same rule.
     */
    public String getLogoutLabel() {
	if (mbLaunchedFromWebtop) {
	    return Context.getL10nMessage(BUNDLE, "close_button");
	}
	return Context.getL10nMessage(BUNDLE, "logout_button");
    }

    public void setLogoutAlt(String logoutAlt) {
    }

    public String getLogoutAlt() {
	if (mbLaunchedFromWebtop) {
	    return Context.getL10nMessage(BUNDLE, "close_alt");
	}
	return Context.getL10nMessage(BUNDLE, "logout_alt");
    }

    public void setLogoutOnClickJS(String logoutOnClickJS) {
    }

    /**
     * From the webtop, the click closes the top window via a zero-delay timeout; otherwise a
     * confirm dialog with the localized message must be accepted or the click is cancelled.
     */
    public String getLogoutOnClickJS() {
	String jsConfirm = Context.getL10nMessage(BUNDLE, "masthead_logout_confMsg");

	if (mbLaunchedFromWebtop) {
	    return "setTimeout('top.window.close()',0);";
	} else {
	    return "if (!confirm('" + jsConfirm + "')) {return false};";
	}
    }

    public void setLaunchedFromWebtop(boolean launchedFromWebtop) {
	mbLaunchedFromWebtop = launchedFromWebtop;
    }

    public String help() {
	return "success";
    }

    /**
     * This getter and the three below read the Authentication session attribute and return an
     * empty string when no one is logged in.
     */
    public String getUser() {
	Authentication auth = (Authentication) Context.getSessionAttribute(
                                        		Authentication.class.getName());
	if (auth == null) {
	    return "";
	}

	return auth.getUserName();
    }

    public String getSessionOwner() {
	Authentication auth = (Authentication) Context.getSessionAttribute(
                                        		Authentication.class.getName());
	if (auth == null) {
	    return "";
	}

	return auth.getSessionOwner();
    }

    public String getServer() {
	Authentication auth = (Authentication) Context.getSessionAttribute(
                                        		Authentication.class.getName());
	if (auth == null) {
	    return "";
	}

	return auth.getFullServerName();
    }

    public String getInnerPassword() {
	Authentication auth = (Authentication) Context.getSessionAttribute(
                                                        Authentication.class.getName());
	if (auth == null) {
	    return "";
	}

	return auth.getInnerPassword();
    }

    /**
     * When the view locale differs from the cached one, the preferences link text and tooltip are
     * reloaded and the new locale cached. A link without a parent is attached to the component
     * with id Masthead before being returned.
     */
    public Hyperlink[] getUtilities() {
	Locale locale = FacesContext.getCurrentInstance()
			.getViewRoot().getLocale();
	if (mUtilities != null && mLocale != null &&
		mLocale.toString().compareTo(locale.toString()) != 0) {
	    Hyperlink h = mUtilities[0];
	    h.setText(Context.getL10nMessage(BUNDLE, PREFERENCES_TEXT));
	    h.setToolTip(Context.getL10nMessage(BUNDLE, PREFERENCES_TOOLTIP));
	    mLocale = locale;
	}

	if (mUtilities != null && mUtilities[0] != null &&
				mUtilities[0].getParent() == null) {
	    UIComponent masthead = Context.searchComponent("Masthead");
	    mUtilities[0].setParent(masthead);
	}

	return mUtilities;
    }

    public String getShadowSessionId() {
        return mShadowSessionId;
    }

    public void setShadowSessionId(String sessionId) {
        mShadowSessionId = sessionId;
    }

    public boolean getIsObjectHistoryEmpty() {
	return ObjectHistory.getHistory().isEmpty();
    }

    /**
     * The target is resolved in order: a non-empty JUMP parameter takes the history's current
     * object; otherwise a non-empty ID parameter is parsed; otherwise the pending show-object id
     * is consumed and cleared; if still null the selected id is reused. The id's backend or server
     * type is then refreshed, it becomes the selection and is added to history, and the
     * breadcrumbs are rebuilt.
     */
    public String showObject() throws RemoteException {

	resetOnExit();

	InterId interId = null;
	String jump = Context.getRequestParameter("JUMP");
	if (jump != null && jump.length() > 0) {
	    ObjectHistory history = ObjectHistory.getHistory();
	    interId  = history.getObject();
	} else {
	    String id = Context.getRequestParameter("ID");
	    if (id == null || id.length() <= 0) {
                interId = getShowObjectId();
		setShowObjectId(null);
	    } else {
		interId = new InterId(id);
	    }
	}

	if (interId == null) {
	    interId = getSelectedObjectId();
	}

	updateInterId(interId);
	setSelectedObjectId(interId);
	ObjectHistory.getHistory().addObject(interId);
	populateBreadcrumbs();

        String tabId = null;
        tabId = Context.getRequestParameter("TAB");

	// An explicit TAB parameter wins; otherwise the tab saved in history for this object is
	// restored if non-empty.
	ObjectHistory history = ObjectHistory.getHistory();
	String savedTabId = history.getObjectState("TAB");
	if (tabId == null && savedTabId.length() > 0) {
	    tabId = savedTabId;
	}

	mbNavigationView = false;
	// The content bean's selected entity and tabs are reset so the object view rebuilds them for
	// the new object.
	ContentBean content = (ContentBean)Context.getSessionAttribute(ContentBean.class.getSimpleName());
	if (content != null) {
	    content.resetSelectedEntity();
	    content.setTabs(null);
	    if (tabId != null) {
		content.setSelectedTabId(tabId);
	    }
	}
	return "objectview";
    }

    /** The user has pressed on a breadcrumb link, either in the dropdown or
     *  on one of the directly navigable ones */

    public String showBreadcrumbObject() throws RemoteException {

	resetOnExit();

	// Always null here, so the tab comes from the history state saved for the object.
	InterId interId = null;
	String tabId = null;
	Integer drop = null;
	String id = Context.getRequestParameter("ID");
	// A breadcrumb link sends ID; otherwise the dropdown's value is an index into the history.
	// Example: with history A, B, C the dropdown lists C, B, A with values 2, 1, 0, so choosing C
	// posts 2 and getObjectAt(2) returns C.
	if (id != null && id.length() > 0) {
	    interId = new InterId(id);
	    Context.getRequestParameter("NO");
	} else {
	    id = Context.getRequestParameter("ContentForm:group1:bcDropDown");
	    drop = new Integer(id);
	    interId = ObjectHistory.getHistory().getObjectAt(drop.intValue());		// tabId unknown
	}

	updateInterId(interId);
	setSelectedObjectId(interId);
	ObjectHistory history = ObjectHistory.getHistory();
	history.addObject(interId);
	populateBreadcrumbs();

	String savedTabId = history.getObjectState("TAB");
	if (tabId == null && savedTabId.length() > 0) {
	    tabId = savedTabId;
	}

	mbNavigationView = false;
	ContentBean content = (ContentBean)Context.getSessionAttribute(ContentBean.class.getSimpleName());
	if (content != null) {
	    content.setTabs(null);
	    if (tabId != null) {
		// The saved tab is restored unless the object is an entity found in neither backend; such
		// an entity keeps the content bean's default tab.
		if (interId == null || interId.isEntity() == false ||
						interId.getBackend().equals(InterId.Backend.UNKNOWN) == false) {
		    content.setSelectedTabId(tabId);
		}
	    }
	}

	return "objectview";
    }

    /**
     * Entities are checked in the local store and, only if LDAP is configured and the entity lies
     * in the user tree, in LDAP; any LDAP lookup failure counts as not found. Both found gives
     * ENSLDAP, local only ENS, LDAP only LDAP, neither UNKNOWN. An SGD server id is narrowed to
     * primary or secondary by asking the web service.
     */
    private void updateInterId(InterId interId) throws RemoteException {
	if (interId.isEntity()) {
	    boolean existsLocal = Entity.exists(interId.getLocalPath());
	    boolean existsLdap = false;
	    if (isLdapConfigured() && interId.isInUserTree()) {
		try {
		    existsLdap = LdapEntity.exists(interId.getLdapPath());
		} catch (Exception e) {
		    // ignore
		}
	    }

	    if (existsLocal && existsLdap) {
		interId.setBackend(InterId.Backend.ENSLDAP);
	    } else if (existsLocal) {
		interId.setBackend(InterId.Backend.ENS);
	    } else if (existsLdap) {
		interId.setBackend(InterId.Backend.LDAP);
	    } else {
		interId.setBackend(InterId.Backend.UNKNOWN);
	    }
	} else if (interId.getType().equals(InterId.Type.SGDSERVER)) {
	    boolean bPrimary = TTAWebservice.isPrimary(interId.getLocalPath());
	    interId.setType(bPrimary ? InterId.Type.SGDSERVER_PRIMARY : InterId.Type.SGDSERVER_SECONDARY);
	}
    }

    /**
     * A TAB parameter selects that main tab when the MainTabBean exists; the view flag is set
     * before listeners are reset.
     */
    public String showNavigation() throws RemoteException {
        String tabId = null;
        tabId = Context.getRequestParameter("TAB");
        if (tabId != null) {
            MainTabBean tab = (MainTabBean)Context.getSessionAttribute(MainTabBean.class.getSimpleName());
            if (tab != null) {
                tab.setSelectedTabId(tabId);
            }
	}

	mbNavigationView = true;

	resetOnExit();

	return "navigationview";
    }

    public String getBundleBase() {
	return BUNDLE;
    }

    /**
     * True only when the context's hash code is among the last 16 recorded at render response, so
     * a context that never reached rendering, or rendered long ago, is refused.
     */
    public boolean canLoad(FacesContext c) {
	boolean yes = mCanLoad.contains(new Integer(c.hashCode()));
	if (log.isTraceEnabled()) {
	    log.trace("canLoad " + yes + " " + c.hashCode());
	}

	return yes;
    }

    public boolean isArrayThreadAlive() {
	return ((mArrayActionThread!= null) && mArrayActionThread.isAlive());
    }

    /**
     * Only one array thread is tracked per session; a previous thread that is still alive is
     * stopped before the new reference is stored, and a failure while stopping is only logged.
     */
    public void setArrayThread(Thread t) {
	if (mArrayActionThread != null && mArrayActionThread.isAlive()) {
	    try {
		mArrayActionThread.stop();
	    } catch (Throwable tt) {
		if (log.isErrorEnabled()) {
		    log.error("Exception:", tt);
		}
	    }
	}

	mArrayActionThread = t;
    }

    public Thread getArrayThread() {
	return mArrayActionThread;
    }

    public void setArrayErrorLabel(String s) {
	mArrayErrorLabel = s;
    }

    public String getArrayErrorLabel() {
	return mArrayErrorLabel;
    }

    public void setArrayErrorDetail(String s) {
	mArrayErrorDetail = s;
    }

    public String getArrayErrorDetail() {
	return mArrayErrorDetail;
    }

    public void setArrayWarningLabel(String s) {
	mArrayWarningLabel = s;
    }

    public String getArrayWarningLabel() {
	return mArrayWarningLabel;
    }

    public void setArrayWarningDetail(String s) {
	mArrayWarningDetail = s;
    }

    public String getArrayWarningDetail() {
	return mArrayWarningDetail;
    }

    /**
     * Always returns true; its real effect is marking the current request so afterPhase clears the
     * alert after rendering. A pending validation error first requests an error alert, which
     * setLazyAlertBinding may decline if an error is already shown.
     */
    public boolean isAlert() {
	if (Context.isValidationError()) {
	    setLazyAlertBinding("error", "validate_error_label", "validate_error_detail");
	}
        mAlertContext = FacesContext.getCurrentInstance();
        return true;
    }

    public boolean isAlertEmpty() {
	return (mAlert.getType() == null);
    }

    /**
     * If the current alert is empty, the incoming component is blanked before it is adopted, so a
     * bound component never shows content that this bean has not set.
     */
    public void setAlertBinding(Alert alert) {
	if (mAlert.getType() == null) {
            alert.setType(null);
            alert.setSummary(null);
            alert.setDetail(null);
	}
	mAlert = alert;
    }

    public Alert getAlertBinding() {
	return mAlert;
    }

    /**
     * A null type clears the alert and returns null. Otherwise a shown error is never replaced,
     * and a shown warning is kept when the new type is information or success. Example: current
     * warning plus new information returns the warning unchanged; current information plus new
     * warning overwrites it. A missing translation, marked by a leading ???, falls back to the raw
     * key, and link settings and facets are always cleared.
     */
    public Alert setLazyAlertBinding(String alertType,
                                  String alertKey,
                                  String alertDetailKey) {
	if (alertType == null) {
	    if (mAlert != null) {
		mAlert.setType(null);
		mAlert.setSummary(null);
		mAlert.setDetail(null);
		mAlert.setLinkText(null);
		mAlert.setLinkToolTip(null);
		mAlert.setLinkAction(null);
		mAlert.setLinkTarget(null);
		mAlert.setLinkURL(null);
		mAlert.getFacets().clear();
		mAlertContext = null;
	    }
	    return null;
	}

	if (mAlert == null) {
	    mAlert = new Alert();
	} else {
	    String type = mAlert.getType();
	    if (type != null && type.length() > 0) {
		if (type.equals("error")) {
		    return mAlert;
		} else if (!alertType.equals("error")) {
		    if (type.equals("warning")) {
			if (alertType.equals("information") || alertType.equals("success")) {
			    return mAlert;
			}
		    }
		}
	    }
	}

	mAlert.setType(alertType);
	String localizedAlertSummary = Context.getL10nMessage(BUNDLE, alertKey);
        if (localizedAlertSummary.startsWith("???")) {
            localizedAlertSummary = alertKey;
        }
        mAlert.setSummary(localizedAlertSummary);
	if (alertDetailKey != null && alertDetailKey.length() > 0) {
	    String localizedAlertDetail = Context.getL10nMessage(BUNDLE, alertDetailKey);
	    if (localizedAlertDetail.startsWith("???")) {
		localizedAlertDetail = alertDetailKey;
	    }
	    mAlert.setDetail(localizedAlertDetail);
	}
	mAlert.setLinkText(null);
	mAlert.setLinkToolTip(null);
	mAlert.setLinkAction(null);
	mAlert.setLinkTarget(null);
	mAlert.setLinkURL(null);
	mAlert.getFacets().clear();
	return mAlert;
    }

    public boolean isValidationError() {
        return Context.isValidationError();
    }

    public void setHelpFile(String helpFile) {
    }

    public String getHelpFile() {
	return HELP_DEFAULT;
    }

    /**
     * The help scheme follows the current request, so help pages load over the same scheme.
     */
    public String getJavaHelpScheme() {
        return Context.isSecureConnection() ? "https" : "http";
    }

    public void setBreadcrumbs(HtmlPanelGroup breadcrumbs) {
        mPanelGroup = breadcrumbs;
    }

    public HtmlPanelGroup getBreadcrumbs() {
        return mPanelGroup;
    }

    public String changeObject() {
        return "success";
    }

    /**
     * With no preferences object the intro counts as shown, so false is returned.
     */
    public boolean getIsIntroNotShown() {
	Preferences prefs = Preferences.getPreferences();
	if (prefs == null) {
	    return false;
	}
	return !prefs.getShowIntro();
    }

    /**
     * The property is the inverse of showIntro, and preferences are written only when the value
     * changes. Example: b true while showIntro is already false saves nothing.
     */
    public void setIsIntroNotShown(boolean b) throws FileNotFoundException, IOException {
	if (!b != Preferences.getPreferences().getShowIntro()) {
	    Preferences.getPreferences().setShowIntro(!b);
	    Preferences.getPreferences().save();
	}
    }

    public void setTab(String tab) {
        msSelectedMainTab = tab;
    }

    /**
     * The MainTabs component, when present, is the source of truth and its selection is cached;
     * without it the last cached value is returned, initially sgdserver. The is*Tab checks below
     * all go through here.
     */
    public String getTab() {
	// the tab set component, when present, holds the current selection
	TabSet tabset = (TabSet)Context.searchComponent("MainTabs");
	if (tabset != null) {
	    msSelectedMainTab = tabset.getSelected();
	}
	return msSelectedMainTab;
    }

    public boolean isUserTab() {
        return getTab().equals("user");
    }

    public boolean isAppTab() {
        return getTab().equals("application");
    }

    public boolean isIdentityTab() {
        return getTab().equals("identity");
    }

    public boolean isAppServerTab() {
        return getTab().equals("applicationserver");
    }

    public boolean isSgdServerTab() {
        return getTab().equals("sgdserver");
    }

    public boolean isGeneralTab() {
	return getTab().equals("general");
    }

    public boolean isNavigationView() {
	return mbNavigationView;
    }

    public String getBackendSelected() {
	return msBackend;
    }

    public void setBackendSelected(String selected) {
	msBackend = selected;
    }

    public boolean isLdapActive() {
	return msBackend.equals(BACKEND_LDAP);
    }

    /**
     * Assumes an Authentication is present in the session; this and the two LDAP methods below do
     * not check for null.
     */
    public boolean isLdapConfigured() throws RemoteException {
	Authentication auth = (Authentication) Context.getSessionAttribute(Authentication.class.getName());
	return auth.isLdapConfigured();
    }

    public String getLdapPrefix() throws RemoteException, NamingException {
        Authentication auth = (Authentication) Context.getSessionAttribute(Authentication.class.getName());
	return auth.getLdapBaseDn();
    }

    public void resetLdap() throws RemoteException, NamingException {
        Authentication auth = (Authentication) Context.getSessionAttribute(Authentication.class.getName());
	auth.resetLdap();
    }

    public void setClipboardEntity(Entity entity) {
	mClipboardEntity = entity;
    }

    public Entity getClipboardEntity() {
	return mClipboardEntity;
    }

    public void setClipboardEntityAvailable(boolean b) {
    }

    /**
     * The value is derived from the clipboard entity, which is why its setter ignores its
     * argument.
     */
    public boolean getClipboardEntityAvailable() {
	return (mClipboardEntity != null) ? true : false;
    }

    public void setSelectedObjectId(InterId interId) {
	mSelectedObjectId = interId;
    }

    public InterId getSelectedObjectId() {
	return mSelectedObjectId;
    }

    public String getSelectedObjectIdString() {
	if (mSelectedObjectId == null) {
	    return "";
	}

	return mSelectedObjectId.toString();
    }

    public void setShowObjectId(InterId interId) {
	mShowObjectId = interId;
    }

    public InterId getShowObjectId() {
	return mShowObjectId;
    }

    public boolean isServerSelected() {
	if (mSelectedObjectId == null) {
	    return false;
	}

	return mSelectedObjectId.isSgdServer();
    }

    public boolean isIdentitySelected() {
	if (mSelectedObjectId == null) {
	    return false;
	}

	return mSelectedObjectId.isUserIdentity();
    }

    public AssignmentChain getAssignmentChain() {
        return mAssignmentChain;
    }

    public void setAssignmentChain(AssignmentChain assignmentChain) {
        mAssignmentChain = assignmentChain;
    }

    public String getAssignmentDetailsPageHelpKey() {
        return mAssignmentDetailsPageHelpKey;
    }

    public void setAssignmentDetailsPageHelpKey(String helpKey) {
        mAssignmentDetailsPageHelpKey = helpKey;
    }

    public MethodBinding getAddAssignmentActionBinding() {
        return mAddAssignmentActionBinding;
    }

    public void setAddAssignmentActionBinding(MethodBinding binding) {
        mAddAssignmentActionBinding = binding;
    }

    public int getAddAssignmentTreeType() {
        return mAddAssignmentTreeType;
    }

    public void setAddAssignmentTreeType(int treeType) {
        mAddAssignmentTreeType = treeType;
    }

    public MethodBinding getNewMappingActionBinding() {
	return mNewMappingActionBinding;
    }

    public void setNewMappingActionBinding(MethodBinding binding) {
	mNewMappingActionBinding = binding;
    }

    public int getNewMappingTreeType() {
	return mNewMappingTreeType;
    }

    public void setNewMappingTreeType(int treeType) {
	mNewMappingTreeType = treeType;
    }

    public void setDisabledActionMsg(String msg) {
    }

    /**
     * The regex matches a literal backslash followed by n in the localized text and turns it into
     * a real newline.
     */
    public String getDisabledActionMsg() {
        return Context.getL10nMessage(BUNDLE,
	    "children_disabledAction_msg").replaceAll("\\\\n", "\n");
    }

    /**
     * Children are cleared first so repeated calls do not pile up: a bold title, a spacer, a link
     * back to navigation, a spacer, the history label, a spacer and the history dropdown are added
     * in that order.
     */
    private void populateBreadcrumbs() {

        mPanelGroup.getChildren().clear();
        int count = 0;

        // title
        StaticText heading = new StaticText();
        heading.setText(Context.getL10nMessage(BUNDLE, "objectview_label"));
        heading.setId("bcTitle");
        heading.setStyle("font-weight:bold; color:#000");
        mPanelGroup.getChildren().add(heading);

        // spacer
        StaticText space = new StaticText();
        space.setEscape(false);
        space.setText("&nbsp;&nbsp;&nbsp;&nbsp;");
        space.setId("bcTitleSpace");
        mPanelGroup.getChildren().add(space);

	MethodBinding navigationBinding = Binding.createBinding("#{ConfigManagerBean.showNavigation}", null);
	MethodBinding jumpBinding = Binding.createBinding("#{ConfigManagerBean.showBreadcrumbObject}", null);

	// navjump hyperlink
	Hyperlink h = new Hyperlink();
	h.setText(Context.getL10nMessage( BUNDLE, "navjump_label"));
	h.setToolTip(Context.getL10nMessage( BUNDLE, "navjump_alt"));
	h.setAction(navigationBinding);
	// Backslashes are escaped before quotes so the message fits a single-quoted script string; the
	// reverse order would double the backslash added for each quote. Example: it's becomes it\'s.
	h.setOnClick("if (!alertSaveContentForm('" +
		Context.getL10nMessage(BUNDLE, "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") +
		"')) return false; "); 
	h.setTarget("_top");
	h.setId("bcBackLink");
	mPanelGroup.getChildren().add(h);

	// spacer
        StaticText space2 = new StaticText();
        space2.setEscape(false);
        space2.setText("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        space2.setId("bcJumpBackSpace");
        mPanelGroup.getChildren().add(space2);

        // dropdown title -- default color
        StaticText breadCrumbs = new StaticText();
        breadCrumbs.setText(Context.getL10nMessage(BUNDLE,
                    "object_history_label"));
        breadCrumbs.setId("dropdownTitle");
        breadCrumbs.setStyle("color:#000");
        mPanelGroup.getChildren().add(breadCrumbs);

        // spacer
        StaticText space1 = new StaticText();
        space1.setEscape(false);
        space1.setText("&nbsp;&nbsp;");
        space1.setId("dropdownSpace");
        mPanelGroup.getChildren().add(space1);

        // dropdown
        DropDown d = new DropDown();
        int dropSize = ObjectHistory.getHistory().size();
        Option[] dropItems = new Option[dropSize];
        Iterator it = ObjectHistory.getHistory().getObjectIterator();
        InterId id = null;
        int itemsCount = 0;
        // History is iterated in stored order but filled from the end, so the newest entry appears
        // first while each option's value stays its iteration index, the index getObjectAt
        // expects.
        while (it.hasNext()) {
            id = (InterId)it.next();
            dropItems[dropSize - 1 - itemsCount] = new Option(
                Integer.toString(itemsCount), id.getUiName());
            itemsCount++;
        }

        d.setItems(dropItems);
        d.setSubmitForm(true);
	d.setAction(jumpBinding);
        d.setId("bcDropDown");
        d.setToolTip(Context.getL10nMessage( BUNDLE, "object_history_alt"));
	d.setStyleClass("MnuJmp");
	d.setStyle("background-color:#D2D9E1");

	String jsConfirm =
		"if (!alertSaveContentForm('" +
		Context.getL10nMessage(BUNDLE, "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") +
		"')) return false; ";
	// Every browser must accept the unsaved-data confirm before the change submits. On IE, change
	// returns at once, and click, blur and Enter keydown install an onchange that confirms and
	// then calls jumpDropDown_changed on this dropdown.
	d.setOnChange(jsConfirm +
		      "if (public_browserVersion.is_ie) {return true}");
	d.setOnBlur(
		 "if (!public_browserVersion.is_ie) {return true} this.onchange=function(){" +
		  jsConfirm + "return true}");
	d.setOnClick(
		 "if (!public_browserVersion.is_ie) {return true} this.onchange=function(){" +
		  jsConfirm +
		  "jumpDropDown_changed('ContentForm:group1:bcDropDown'); return false}");
	d.setOnKeyDown(
		 "if (!public_browserVersion.is_ie) {return true} if (event.keyCode==13||event.which==13){" +
		  jsConfirm +
		  "jumpDropDown_changed('ContentForm:group1:bcDropDown'); return false}");

        mPanelGroup.getChildren().add(d);
    }

    public void nodeAdded(InterId interId) {
    }

    /**
     * A deleted node may appear in history, so the dropdown names are rebuilt.
     */
    public void nodeDeleted(InterId interId) {
	populateBreadcrumbs();
    }

    /**
     * Breadcrumbs are rebuilt to show the new name, and the selection moves to the renamed id.
     */
    public void nodeRenamed(InterId fromInterId, InterId toInterId) {
	populateBreadcrumbs();
	setSelectedObjectId(toInterId);
    }

    // IE7
    // MSIE 7.0; Windows NT 6.0; .NET CLR 1.0.3705; .NET CLR 1.1.4322; InfoPath.1; .NET CLR 2.0.50727   
    public boolean getIsIE7() {
	// A plain substring check on the user-agent header; a missing header means not IE7.
	String agent = Context.getRequestHeader("user-agent");
	if (agent != null && agent.contains("MSIE 7.0")) {
	    return true;
	}
	return false;
    }

    public boolean getIsIE() {
	FacesContext context = FacesContext.getCurrentInstance();
	ClientSniffer detect = new ClientSniffer(context);
	return detect.isIe();
    }

    /**
     * The host is resolved and probed with a five-second reachability timeout. Success sets an
     * information alert and returns true; an unreachable host or an I/O failure gives a warning
     * with the reachability detail, and a failed name lookup a warning with the lookup detail.
     */
    public boolean testAppServer(String appServerHost) {
	try {
	    InetAddress addr = InetAddress.getByName(appServerHost);
	    if (addr.isReachable(5000)) {
		setLazyAlertBinding("information", "newEntity_testOk_label", "newEntity_testOk_detail");
		return true;
	    } else {
		setLazyAlertBinding("warning", "newEntity_testError_label", "newEntity_testErrorReachable_detail");
	    }
	} catch (UnknownHostException e) {
	    setLazyAlertBinding("warning", "newEntity_testError_label", "newEntity_testErrorLookup_detail");
	} catch (IOException e) {
	    setLazyAlertBinding("warning", "newEntity_testError_label", "newEntity_testErrorReachable_detail");
	}

	return false;
    }

    /**
     * The string must be a full URL; a malformed one is an IOException and reports the I/O detail.
     * Connecting has a five-second timeout, and an SSL handshake failure gets its own warning.
     * Whatever the outcome, a created connection's input stream is closed, ignoring errors.
     */
    public boolean testConnection(String appServerHost) {
	URLConnection testConnection = null;

	try {
	    URL url = new URL(appServerHost);
	    testConnection = url.openConnection();
	    testConnection.setConnectTimeout(5000);
	    testConnection.connect();

	    setLazyAlertBinding("information", "newEntity_testOk_label", "newEntity_testOk_detail");
	} catch (SSLHandshakeException e) {
	    setLazyAlertBinding("warning", "newEntity_testError_label", "newEntity_testErrorSslHandshake_detail");
	    return false;
	} catch (IOException e) {
	    setLazyAlertBinding("warning", "newEntity_testError_label", "newEntity_testErrorIo_detail");
	    return false;
	} finally {
	    if (testConnection != null) {
		try {
		    testConnection.getInputStream().close();
		} catch (IOException ie) {
		    // ignore
		}
	    }
	}

	return true;
    }

    /**
     * Reads the client-overrides launch setting through an admin command and splits its first
     * value on commas. Any part equal to dynamic or true suppresses the prompt. Example:
     * false,dynamic returns false. No response, no child item, or a remote failure leads to true.
     */
    public boolean displayVirtualOverridesPrompt() {
	try {
	    String settingName = "lorranix-config-applaunch-allowclientoverrides";
	    IResponse resp = TTAWebservice.parseXmlResponse(TTAWebservice.runAdminCmd("config", "list", new String[] { settingName }));
	    if (resp != null) {
		IResponse item = resp.getChildren().nextElement();
		if (item != null) {
		    String[] values = item.getAttribute(settingName)[0].split(",");
		    for (String v: values) {
			if (v.equals("dynamic") || v.equals((Boolean.TRUE).toString())) { 
			    return false;
			}
		    }
		}
	    }
	} catch (RemoteException x) {
	    // ignore
	}

	return true;
    }

    public void setServiceInView(String id) {
	mViewedService = id;
    }

    public String getServiceInView() {
	return mViewedService;
    }
}
