/*
 * Builds and caches the top-level tab set, choosing which tabs appear from the current
 * AdminResources permissions, and maps the selected tab id to the page shown in the navigation
 * frame. getTabs lazily creates the TabSet and rebuilds it when the view locale changes, and every
 * isXxxTab predicate and getNavBodyUrl read the selection through it. Tab clicks reach tabSwitched
 * through an expression binding, which resets ConfigManagerBean's navigation body before recording
 * the new tab. Two Hashtables map sub-tab ids of the general and cache groups to their page URLs.
 */
package com.sun.tta.confmgr.controller.navigation;

import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.web.ui.component.Tab;
import com.sun.web.ui.component.TabSet;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Locale;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;

public class MainTabBean {

   private TabSet mTabSet = null;
   /**
    * Locale the cached mTabSet was built for; null until getTabs first builds it.
    */
   private Locale mLocale = null;

   public static final String SGDSERVER = "sgdserver";
   public static final String IDENTITY = "identity";
   public static final String USER = "user";
   public static final String APP = "application";
   public static final String APPSERVER = "applicationserver";
   public static final String GENERAL = "general";
   public static final String GENERAL_COM = "generalCom";
   public static final String GENERAL_APP = "generalAppAuth";
   public static final String GENERAL_WEB = "generalWebAuth";
   public static final String GENERAL_SO = "generalServiceObjects";
   public static final String GENERAL_DEV = "generalClientDevice";
   public static final String GENERAL_SEC = "generalSecurity";
   public static final String GENERAL_PERF = "generalPerformance";
   public static final String GENERAL_PRINT = "generalPrinting";
   public static final String GENERAL_LOG = "generalLogging";
   public static final String GENERAL_LIC = "generalLicenses";
   public static final String GENERAL_ARRAY = "generalArrayResilience";
   public static final String CACHE = "cache";
   public static final String CACHE_PASS = "cachePass";
   public static final String CACHE_TOKEN = "cacheToken";
   public static final String BROWSE_URL = "../navigation/BrowseBody.jsp";
   public static final String SEARCH_URL = "../navigation/SearchResults.jsp";
   public static final String SGDSERVER_URL = "../navigation/SgdServers.jsp";
   public static final String IDENTITY_URL = "../navigation/Identities.jsp";
   /**
    * Sub-tab pages are addressed by absolute paths under this prefix, while the four pages above
    * are relative to the current page.
    */
   public static final String URLS_PREFIX = "/sgdadmin/faces/jsp/navigation/";
   public static final String GENERAL_WEB_URL = URLS_PREFIX+"globals/WebtopAuthentication.jsp";
   public static final String GENERAL_SO_URL = URLS_PREFIX+"globals/ServiceObjects.jsp";
   public static final String GENERAL_APP_URL = URLS_PREFIX+"globals/ApplicationAuthentication.jsp";
   public static final String GENERAL_COM_URL = URLS_PREFIX+"globals/Communication.jsp";
   public static final String GENERAL_PERF_URL = URLS_PREFIX+"globals/Performance.jsp";
   public static final String GENERAL_DEV_URL = URLS_PREFIX+"globals/ClientDevice.jsp";
   public static final String GENERAL_PRINT_URL = URLS_PREFIX+"globals/Printing.jsp";
   public static final String GENERAL_SEC_URL = URLS_PREFIX+"globals/Security.jsp";
   public static final String GENERAL_LOG_URL = URLS_PREFIX+"globals/Logging.jsp";
   public static final String GENERAL_ARRAY_URL = URLS_PREFIX+"globals/ArrayResilience.jsp";
   public static final String CACHE_PASS_URL = URLS_PREFIX+"Passwords.jsp";
   public static final String CACHE_TOKEN_URL = URLS_PREFIX+"Tokens.jsp";

   /**
    * Keyed by sub-tab id; getNavBodyUrl looks up the selected id here when the general group is
    * active.
    */
   private Hashtable<String, String> mGlobalUrls = new Hashtable<String, String>();
   private Hashtable<String, String> mCacheUrls;

   public MainTabBean() {

      // The map of the URLs displayed in the navigation frame for Global Settings
      mGlobalUrls.put(GENERAL_APP, GENERAL_APP_URL);
      mGlobalUrls.put(GENERAL_WEB, GENERAL_WEB_URL);
      mGlobalUrls.put(GENERAL_SO, GENERAL_SO_URL);
      mGlobalUrls.put(GENERAL_COM, GENERAL_COM_URL);
      mGlobalUrls.put(GENERAL_DEV, GENERAL_DEV_URL);
      mGlobalUrls.put(GENERAL_PRINT, GENERAL_PRINT_URL);
      mGlobalUrls.put(GENERAL_PERF, GENERAL_PERF_URL);
      mGlobalUrls.put(GENERAL_SEC, GENERAL_SEC_URL);
      mGlobalUrls.put(GENERAL_LOG, GENERAL_LOG_URL);
      mGlobalUrls.put(GENERAL_ARRAY, GENERAL_ARRAY_URL);

      // The map of the URLs displayed in the navigation frame for Caches
      mCacheUrls = new Hashtable<String, String>();
      mCacheUrls.put(CACHE_PASS, CACHE_PASS_URL);
      mCacheUrls.put(CACHE_TOKEN, CACHE_TOKEN_URL);
   }

   /**
    * The selection is read before Context.clearComponentValues and written back after it, so the
    * current tab survives the clearing; mTabSet is used directly, so getTabs must already have
    * built it.
    */
   public String immediateAction() {
      String selected = mTabSet.getSelected();
      Context.clearComponentValues();
      mTabSet.setSelected(selected);
      return "success";
   }

   /**
    * Checks the tab groups in a fixed order and falls back to the browse page when none matches.
    * The user, application and application-server tabs share the browse page unless their
    * SearchBean is in search mode.
    */
   public String getNavBodyUrl() throws RemoteException {
      if (isUserTab() || isAppTab() || isAppServerTab()) {
         // by default return the browse page for the current tab
         String rtn = BROWSE_URL;
         // but if search mode has been set for this scope then return
         // the search page
         SearchBean sBean = (SearchBean)Context.getSessionAttribute(SearchBean.class.getName()+"."+getTabs().getSelected());
         boolean searchMode = false;
         if (sBean != null) {
            searchMode = sBean.isSearchMode();
         }
         if (searchMode) {
            rtn = SEARCH_URL;
         }
         return rtn;
      } else if (isSgdServerTab()) {
         return SGDSERVER_URL;
      } else if (isIdentityTab()) {
         return IDENTITY_URL;
      } else if (isGeneralTab()) {
         // A sub-tab id such as "generalLogging" maps to its page; an id with no entry yields
         // null.
         return mGlobalUrls.get(getTabs().getSelected());
      } else if (isCacheTab()) {
         return mCacheUrls.get(getTabs().getSelected());
      } else {
         return BROWSE_URL;
      }
   }

   public boolean isUserTab() {
      return getTabs().getSelected().equals(USER);
   }

   public boolean isAppTab() {
      return getTabs().getSelected().equals(APP);
   }

   public boolean isAppServerTab() {
      return getTabs().getSelected().equals(APPSERVER);
   }

   public boolean isSgdServerTab() {
      return getTabs().getSelected().equals(SGDSERVER);
   }

   public boolean isIdentityTab() {
      return getTabs().getSelected().equals(IDENTITY);
   }

   /**
    * Prefix match, so the "general" parent and every "general..." sub-tab count; isCacheTab
    * matches "cache", "cachePass" and "cacheToken" the same way.
    */
   public boolean isGeneralTab() {
      return getTabs().getSelected().startsWith(GENERAL);
   }

   public boolean isCacheTab() {
      return getTabs().getSelected().startsWith(CACHE);
   }

   public TabSet getTabs() {
      Locale currLocale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
      // Rebuilds when nothing is cached or the locale's string form differs from the one last
      // built, so titles follow the locale; a rebuild discards the previous selection. While
      // mLocale is null, only a null mTabSet triggers a build.
      if (mTabSet == null || (mLocale != null && mLocale.toString().compareTo(currLocale.toString()) != 0)) {
         mLocale = currLocale;
         mTabSet = new TabSet();
         Tab tab;

         final AdminResources resources = AdminResources.currentResources();
         // allowConfig governs the server, general and cache tabs, allowSession the identity tab,
         // and allowEns the user, application and application-server tabs.
         boolean allowConfig = resources.allowConfig();
         boolean allowEns = resources.allowEns();
         boolean allowSession = resources.allowSession();

         // Order of addition is important.
         if (allowConfig) addTab(mTabSet, SGDSERVER);
         if (allowSession) addTab(mTabSet, IDENTITY);
         if (allowEns) {
            addTab(mTabSet, USER);
            addTab(mTabSet, APP);
            addTab(mTabSet, APPSERVER);
         }
         if (allowConfig) {
            tab = addTab(mTabSet, GENERAL);
            addTab(tab, GENERAL_WEB);
            addTab(tab, GENERAL_SO);
            addTab(tab, GENERAL_APP);
            addTab(tab, GENERAL_COM);
            addTab(tab, GENERAL_PERF);
            addTab(tab, GENERAL_DEV);
            addTab(tab, GENERAL_PRINT);
            addTab(tab, GENERAL_SEC);
            addTab(tab, GENERAL_LOG);
            addTab(tab, GENERAL_ARRAY);
            tab = addTab(mTabSet, CACHE);
            addTab(tab, CACHE_PASS);
            addTab(tab, CACHE_TOKEN);
         }

         // Now select the first tab.
         if (allowConfig) {
            // The default is the first tab of the first allowed group; identity is selected
            // whenever neither config nor ens is allowed.
            mTabSet.setSelected(SGDSERVER);
         } else if (allowEns) {
            mTabSet.setSelected(USER);
         } else {
            mTabSet.setSelected(IDENTITY);
         }

         // Every tab click in the set is routed to tabSwitched, which takes a single ActionEvent
         // argument.
         Class<?> arg[] = {ActionEvent.class};
         MethodBinding mb = Binding.createBinding("#{MainTabBean.tabSwitched}", arg);
         mTabSet.setActionListener(mb);
      }
      return mTabSet;
   }

   public void setTabs(TabSet tabSet) {
      mTabSet = tabSet;
   }

   /**
    * The clicked Tab's component id is the id assigned in addTab, e.g. "cacheToken", and it is
    * passed to ConfigManagerBean.setTab.
    */
   public void tabSwitched(ActionEvent event) {
      ConfigManagerBean bean = ConfigManagerBean.getBean();
      // Before switching the tab reset the nav body
      bean.resetOnExit();
      String selected = event.getComponent().getId();
      // now set the selected tab
      bean.setTab(selected);
   }

   public void setSelectedTabId(String id) {
       getTabs().setSelected(id);
   }

   /**
    * The bundle key repeats the id, so "cache" looks up "cache_cache_tabTitle"; the title also
    * serves as tooltip, and the id becomes the component id that tabSwitched later reads.
    */
   private Tab addTab(UIComponent parent, String id) {
      // inside the resource bundle the tab title is prefixed by the id of the tab, so
      // use that as part of the creation of the title string
      String title = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", id+"_"+id+"_tabTitle");
      Tab newtab = new Tab(title);
      newtab.setToolTip(title);
      newtab.setId(id);
      parent.getChildren().add(newtab);
      return newtab;
   }

}
