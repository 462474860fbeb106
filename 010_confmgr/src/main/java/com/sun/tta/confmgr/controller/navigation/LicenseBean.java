package com.sun.tta.confmgr.controller.navigation;

import com.sun.data.provider.TableDataProvider;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.navigation.License;
import com.sun.tta.confmgr.model.navigation.LicenseDataProvider;
import com.sun.web.ui.component.TableRowGroup;
import com.lorranix.tta.webservices.TTAException;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.Vector;

import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the backing bean for License.jsp page
 */
public class LicenseBean {

   private static Log log = LogFactory.getLog(LicenseBean.class);

   private LicenseDataProvider stateProvider;
   /**
    * Set once by isAlert() so reload() runs only on the first render, not on every postback.
    */
   private boolean isModelLoaded;

   private TableRowGroup tableRowGroup;

   private String licenseKey;

   public LicenseBean () {
      super();
      // The provider is filled with placeholder rows so the table has something to render before
      // reload() runs on the first render.
      stateProvider = new LicenseDataProvider();
      stateProvider.createDummies();
      tableRowGroup = null;
      isModelLoaded = false;
      licenseKey = "";
   }

   public String reload() throws RemoteException, ParseException {

      if (log.isTraceEnabled()) log.trace("LicenseBean model is reloaded NOW");

      stateProvider.loadLicense();

      // Determine if we are in evaluation mode and if so display evaluation mode warning
      if (stateProvider.getEvaluationExpireTime() > 0) {
         String dateStr = Context.getL10nDate(stateProvider.getEvaluationExpireTime());
         ConfigManagerBean cm = ConfigManagerBean.getBean();
         cm.setLazyAlertBinding("information",
                                "license_evalMode_label",
                                Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "license_evalMode_detail", dateStr));
      }

      return "success"; // return outcome
   }

   public String addLicense() throws RemoteException {
      if (log.isTraceEnabled()) log.trace("addLicense");

      boolean licence_ok = true;
      try {
         License.add(licenseKey);

         // Reset the Alerm bar
         ConfigManagerBean cm = ConfigManagerBean.getBean();
         // Clears any earlier alert after a successful add.
         cm.setLazyAlertBinding(null, null, null);
      }
      catch (TTAException ex) {
         licence_ok = false;

         String summary = "license_invalidKey_label";
         // An empty detail is passed when the fault code is not recognised, so only the summary is
         // shown.
         String detail = "";
         Vector details = ex.getFaultDetails();
         if (details != null) {
            // Only the first fault detail is inspected; an empty non-null vector would throw here.
            String code = (String)details.get(0);
            if (code != null) {
               if (code.contains("InvalidKey")) {
                  detail = "license_invalidKey_detail";
               }
            }
         }

         ConfigManagerBean cm = ConfigManagerBean.getBean();
         cm.setLazyAlertBinding("error", summary, detail);
      }

      // The key is kept on failure so the user can correct it instead of retyping it.
      if (licence_ok) {
         // Reset the licence key text field
         licenseKey = "";
      }

      return "success";
   }

   public String deleteLicense() throws RemoteException {
      if (log.isTraceEnabled()) log.trace("deleteLicense");

      // A missing "param" request parameter makes this a no-op that still returns "success".
      String licenseID = Context.getRequestParameter("param");

      if (licenseID != null) {
         try {
            License.delete(licenseID);
         }
         catch (TTAException ex) {
            String summary = "license_invalidKey_label";
            String detail = "";
            Vector details = ex.getFaultDetails();
            if (details != null) {
               String code = (String)details.get(0);
               if (code != null) {
                  // Only this fault code changes the summary; any other failure reuses the
                  // invalid-key label.
                  if (code.contains("CannotReduceLicensedArraySize")) {
                     summary = "license_requiredKey_label";
                     detail = "license_requiredKey_detail";
                  }
               }
            }

            ConfigManagerBean cm = ConfigManagerBean.getBean();
            cm.setLazyAlertBinding("error", summary, detail);
         }
      }

      return "success";
   }

   /**
    * Runs reload() lazily on the first render-response pass; later calls only report the shared
    * alert state, so an alert raised by a postback action is not overwritten by the
    * evaluation-mode default.
    */
   public boolean isAlert() throws RemoteException, ParseException {
      // We need to distinguish Initial loading from postback
      // If there is a postback, and there are no alerts we
      // need to keep whatever alerts was before postback.
      // Only during the first initial loading, if no alerts are set, we can
      // set the default for this this page: LicenseBean.reload()
      if (!isModelLoaded && FacesContext.getCurrentInstance().getRenderResponse()) {
         // reload the data the very first time
         reload();
         isModelLoaded = true;
      }

      return ConfigManagerBean.getBean().isAlert();
   }

   public String getLicenseKey() {
      return licenseKey;
   }

   public void setLicenseKey(String licenseKey) {
      this.licenseKey = licenseKey;
   }

   // Getter method for stateProvider
   public TableDataProvider getLicense() {
      return stateProvider;
   }

   public TableRowGroup getTableRowGroup() {
      return tableRowGroup;
   }

   public void setTableRowGroup(TableRowGroup tableRowGroup) {
      this.tableRowGroup = tableRowGroup;
   }

}
