/*
 * Looks up the license model under the local status service root and returns its status text as
 * the single result element.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.license.SlaveOnlyLicenseModel;

import java.util.Vector;

import javax.naming.directory.DirContext;

/** Returns the license status held by the local server's license model */

public class LicenseStatusCommand extends BaseCommand {
  public void execute() throws Exception {
    try {
      IBasicServerPolicy policy =
      BasicServerPolicy.getBasicServerPolicy();

      DirContext primary = CCContextProvider.resolveToContextInTFN(policy.getTFNLocalServiceRoot("status").toString());
      Vector result=new Vector();
      SlaveOnlyLicenseModel model=null;
      // A non-SlaveOnlyLicenseModel object leaves model null, so the result is an empty Vector.
      synchronized(LicenseStatusCommand.class) {
        try {
          model = (SlaveOnlyLicenseModel)primary.lookup("licensemodel");
        } catch (ClassCastException naxcx) {
        }
      }
      if (model!=null) result.addElement(model.cmdLineStatus(policy));
      setResult(result);
    } catch (javax.naming.NamingSecurityException nse) {
      // Security failures propagate; a missing name or any other naming error is swallowed with no
      // result set.
      throw nse;
    } catch (javax.naming.NameNotFoundException nse) {
    } catch (javax.naming.NamingException ne) {
    }
  }
}
