package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.license.ExpiredKeyException;
import com.jalnotor.tta.common.license.GenericLicenseKey;
import com.jalnotor.tta.common.license.ITimeExpiredLicenseKey;
import com.jalnotor.tta.common.license.InvalidKeyException;
import com.jalnotor.tta.common.license.LicenseKey;
import com.jalnotor.tta.server.license.ILicenseModel;
import com.jalnotor.tta.server.license.LicenseModel;
import com.jalnotor.tta.server.license.LicenseValues;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Tcl command that lists license keys as a Tcl list: a heading line followed by one formatted line
 * per key.
 */
public class LicenseListCmd extends BaseCmd {
	// command arguments come as follows: <configlist> <role>

	public static final String ARRAYLIST_FAILED = "licenselistfailederror";

	public static final String LICENSING_BUNDLE = "com.jalnotor.tta.server.license.LicenseMessage";

	public void cmdProc(Interp interp, TclObject[] args) throws TclException {
		// handle command arguments
		if (args.length != 3) {
			interp.setResult("wrongnumberargserror");
			throw new TclException(TCL.ERROR);
		}

		setupArgs(interp, args[2]);

		// parse out the cllist
		Object[] params = new Object[4];
		// The parameters are the list type, the list of servers, the context name and the context
		params[0] = "*configlist";
		// Server names are copied in list order into a String array passed as a single parameter.
		int length = TclList.getLength(interp, args[1]);
		String[] lserver = new String[length];
		for (int i = 0; i < length; i++) {
			lserver[i] = TclList.index(interp, args[1], i).toString();
		}
		params[1] = lserver;
		params[2] = "com.jalnotor.tta.admin.CONTEXT";
		try {
			params[3] = CCContextProvider.getDefaultContext();
		} catch (NamingException e) {
			interp.setResult("contextproblem");
			throw new TclException(TCL.ERROR);
		}

		// now call the action to list the license keys
		ActionMap am = null;
		Object rc = null;

		am = this.getActionCache().getMapForObjectType("");

		if (am != null) {
			try {
				rc = am.doAction(BaseActionMap.LICENSELIST, params);
				// A null or non-Vector result throws here and is reported through the generic
				// failure handler.
				Vector search = (Vector) rc;
				Enumeration e = search.elements();
				TclObject tclresult = TclList.newInstance();
				ResourceBundle rb = ResourceBundle.getBundle(LICENSING_BUNDLE);
				IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
				ILicenseModel mod = policy.getBasicLicenseModel();
				// Get the product without features by looking at the license models and then getting the base product.
				String pr = LicenseValues.stringOfProduct(policy.getProductCode());
				// The base product from the policy is replaced by the last entry in this list that
				// the license model matches.
				String products[] = { "EVAL" };
				for (int i=0; i<products.length; i++) {
					if (mod.productIs(products[i], policy)) { pr = products[i]; }
				}
				String prod = LicenseModel.getRBName(rb, "Product", pr);
				Object params2[] = { prod };
				// Add a report heading
				TclList.append(interp, tclresult, TclString.newInstance(MessageFormat.format(rb.getString("List.head"), params2)));
				// Add all the currently listed license keys
				while (((e != null) && (e.hasMoreElements()))) {
					// The action is expected to return key strings only; any other element type
					// ends in the generic failure.
					String faualt = (String) e.nextElement();
					TclList.append(interp, tclresult, TclString.newInstance(getLicenseInfo(faualt, rb, "List",null)));
				}
				interp.setResult(tclresult);
			} catch (ServiceUnavailableException e) {
				interp.setResult("serviceunavailable");
				throw new TclException(TCL.ERROR);
			} catch (NoInitialContextException e) {
				interp.setResult("noinitialcontext");
				throw new TclException(TCL.ERROR);
			} catch (CommunicationException e) {
				interp.setResult("commproblem");
				throw new TclException(TCL.ERROR);
			} catch (ConfigurationException e) {
				interp.setResult("configproblem");
				throw new TclException(TCL.ERROR);
			} catch (Exception e) {
				interp.setResult(ARRAYLIST_FAILED);
				throw new TclException(TCL.ERROR);
			}
		} else {
			interp.setResult(ARRAYLIST_FAILED);
			throw new TclException(TCL.ERROR);
		}
	}
	
	/**
	 * Builds one display line for a license key from resource text prefixed by fPref. Missing
	 * optional resources are skipped silently, but "List.component" and the count, expiry and
	 * invalid texts are required. When intPref is non-null an invalid key returns intPref alone,
	 * dropping any text already built.
	 */
	public static String getLicenseInfo(String fault, ResourceBundle rb, String fPref, String intPref) {
		
		// Create an empty string buffer
		StringBuffer tclresult = new StringBuffer();
		IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
		// Extract the basic details
		String[] allkeys = policy.getLicenseKeys();
		int productCode = policy.getProductCode();
		
		try {
			Object params[] = { fault };
			// Check if there is a display text for the license
			try {
				String license = MessageFormat.format(rb.getString(fPref + ".license"), params);
				// Put in the key for the license
				tclresult.append(license);
			} catch (MissingResourceException nrb) {
			}

			LicenseKey lic = GenericLicenseKey.getKey(fault);	
			if (lic instanceof ITimeExpiredLicenseKey) {
				// Indicate if it's an extension
				try {
					String eval = rb.getString(fPref + ".evalextenstion");
					tclresult.append(eval);
				} catch (MissingResourceException nrb) {
				}

				// Get pure date for display 
				ITimeExpiredLicenseKey full = (ITimeExpiredLicenseKey) lic;
				
				// The pattern from the bundle is applied only when the platform returns a
				// SimpleDateFormat; otherwise the locale short format stays.
				DateFormat format = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
				try {
					( (SimpleDateFormat) format ).applyPattern(rb.getString("eval.DateFormat"));
				} catch ( ClassCastException e ) {
				}
				Object params2[] = { format.format(full.getExpiryDate()) };
				try {
					String expiry = MessageFormat.format(rb.getString(fPref + ".expires"), params2);
					tclresult.append(expiry);
				} catch (MissingResourceException nrb) {
				}
			}
			// Get the expected product type; -1 means the key names no product
			int product = lic.getProductType();
			// The key names no product, so the server's own product code is used for the display
			// name.
			if (product == -1)
				product = policy.getProductCode();
			
			// Now load a nice name for the product
			Object[] params2;
			try {
				params2 = new Object[] { rb.getString("Product." + LicenseValues.stringOfProduct(product)) };
			} catch (MissingResourceException nrb) {
				params2 = new Object[] { LicenseValues.stringOfProduct(product) };
			}

			// For all components of this key list off the details
			Enumeration etypes = lic.getType();
			boolean isArray = false;
			boolean hide = false;
			while (etypes.hasMoreElements()) {
				String type = (String) etypes.nextElement();
				// One array-counted component is enough to show the count in the array wording
				// instead of the users wording.
				isArray |= LicenseValues.containsArrayCountedComponents(LicenseValues.getComponentFromString(type));

				Object[] params3;
				try {
					params3 = new Object[] { MessageFormat.format(rb.getString("LicName." + type), params2) };
					// A component whose name text marks it obsolete suppresses the count line for
					// the whole key.
					if (rb.getString("LicName." + type).contains("(Obsolete)"))
						hide = true;
				} catch (MissingResourceException nrb) {
					params3 = new Object[] { type };
				}
				String licenseElement = MessageFormat.format(rb.getString("List.component"), params3);
				tclresult.append(licenseElement);
			}

			Object[] params3 = new Object[] { null };
			// If the counts have a significance add the count information
			if (lic.isUserCountSignificant()) {
				// Then decide how to display the count depending on if it's infinite or not
				String keyd;
				if (lic.isUnlimited()) {
					keyd = rb.getString(fPref + ".unlimited");
				} else {
					// For a key with a count of 25 and no unlimited flag, the count shows as "25".
					keyd = Integer.valueOf(lic.getCount()).toString();
				}
				params3[0] = keyd;
				if (!hide) {
					String comp = fPref + ".count."+ (isArray ? "array":"users");
					String count2 = MessageFormat.format(rb.getString(comp), params3);
				
					tclresult.append(count2);
				}
			}

			// Now that every component on the key is enumerated check if the key is valid...
			lic.checkValid(allkeys, productCode, policy);
		} catch (ExpiredKeyException nrb) {
			String notvalid = rb.getString(fPref + ".expiredkey");
			tclresult.append(notvalid);
		} catch (InvalidKeyException nrb) {
			if (intPref != null) return intPref;
			String[] params = null;
			try {
				params = new String[] { rb.getString("Error." + nrb.getMessage()) };
			} catch (MissingResourceException nrb2) {
				params = new String[] { nrb.getMessage() };
			}
			String notvalid = MessageFormat.format(rb.getString(fPref + ".invalidkey"), params);
			tclresult.append(notvalid);
		}

		return tclresult.toString();
	}
}
