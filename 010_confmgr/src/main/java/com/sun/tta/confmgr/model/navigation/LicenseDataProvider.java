/*
 * Builds the table of license keys for the web UI by running three admin commands through
 * TTAWebservice and turning their responses into License rows. loadLicense first sends "license
 * list" and keeps one License per key in a TreeMap, so the rows come out sorted by key and a
 * repeated key keeps only its last entry; that list replaces the provider's rows. It then sends
 * "license status" to fill the evaluation expiry time and the licensed totals, and "license query"
 * to fill the per-component usage. The getters for totals, usage and expiry read what loadLicense
 * stored; before it runs they return null, null and 0.
 */
package com.sun.tta.confmgr.model.navigation;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.faces.Context;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TreeMap;

public class LicenseDataProvider extends ObjectListDataProvider {

	/**
	 * Expiry of the evaluation license in milliseconds since the epoch, parsed from the status
	 * mode; stays 0 when no mode contains "valuation".
	 */
	private long                   mnEvaluationExpires = 0;	
	/**
	 * Licensed counts from the "license status" summary, built with an empty key; null until a
	 * licensestatus element with at least one summary value is read.
	 */
	private License				mLicenseTotal = null;
	/**
	 * In-use counts from "license query"; only base and the four connectivity components are
	 * filled, the security counts are fixed at 0 and the three integration fields at "-".
	 */
	private License				mLicenseUsage = null;

	public LicenseDataProvider() {

	}


	/**
	 * Replaces any current rows with 25 identical placeholder rows whose counts are all 0.
	 */
	public void createDummies() {
		// Create dummy object list
		LinkedList tempList = new LinkedList();
		Integer nZero = new Integer(0);
		int count = 25;
		while (count > 0) {
			License license = new License("key", 
										nZero,    // Base Component
										nZero,    // Security
										nZero,   // Advanced Security
										nZero,   // Windows Connectivity
										nZero,   // UNIX Connectivity
										nZero,   // AS400 Connectivity
										nZero,    // Mainframe Connectivity
										"ldap", // Directory Service Integration
										"load", // Advanced Load Management
										"portal");  // Portal Integration
			tempList.add(license);
			count--;
		}
		setList(tempList);
		
	}

	/**
	 * Returns the License held in the row with this key; the cast assumes the rows were set by
	 * createDummies or loadLicense.
	 */
	public License getLicenseState (RowKey rk) {
		return (License) getObject(rk);
	}
	
	public long getEvaluationExpireTime() {
		return (mnEvaluationExpires);
	}
	
	public Object getTotalValue () {
		return mLicenseTotal;
	}
	
	public Object getUsageValue () {
		return mLicenseUsage;
	}
	
	/**
	 * Each command's result is applied before the next command runs, so a RemoteException or a
	 * ParseException from the evaluation date stops the load part-way, after the rows or totals
	 * set by earlier steps have already changed.
	 */
	public void loadLicense() throws RemoteException, ParseException {
		TreeMap                map = new TreeMap();
		IResponse              responseList;
		Enumeration            children;
		IResponse              response;
		String[]               values;
		int					   number;

	    // Get the license information
		responseList = TTAWebservice.runAdminCmdWithResponse(
				"license", 
				"list", 
				new String[] {});
		children = responseList.getChildren();
		while (children.hasMoreElements()) {
			response = (IResponse)children.nextElement();
			if (response.getElementName().equals("license")) {
				// This just retrieves the license key
				String key = TTAWebservice.getAttributeIgnoreCase(response, "key")[0];

				// Get the number of licenses
				values = TTAWebservice.getAttributeIgnoreCase(response, "component");
				// number holds the one user count shared by every component of this key. A value
				// ending in "users" sets it and ends the scan, e.g. "25 users" gives 25 and
				// "unlimited users" gives 999999999; a bare "unlimited" sets 999999999 but the
				// scan goes on, so a later "users" entry still wins. A non-numeric prefix throws
				// NumberFormatException out of loadLicense.
				number = 0;
				for (String number2 : values) {
					if (number2 != null) {
						if (number2.toLowerCase().trim().endsWith("users")) {
							// Take the integer before the word "users"
							String number3 = number2.substring(0, number2.length() - "users".length());
							if (number3.toLowerCase().trim().startsWith("unlimited")) {
								// Set to 'unlimited' (for real unlimited use Long)
								number = 999999999;
								break;
							}
							else {
								// Parse the number of licenses
								number = (new Integer(number3.trim())).intValue();
								break;
							}
						}
						else if (number2.toLowerCase().trim().startsWith("unlimited")) {
							// Set to 'unlimited' (for real unlimited use Long)
							number = 999999999;
						}
					}
				}
	
				// Numeric components default to 0 and the three integration features to the
				// localized "no" text, so a component absent from the list reads as unlicensed.
				Integer nBase = new Integer(0);
				Integer nSecurity = new Integer(0);
				Integer nAdvancedSecurity = new Integer(0);
				Integer nWindowsConnectivity = new Integer(0);
				Integer nUnixConnectivity = new Integer(0);
				Integer nAS400Connectivity = new Integer(0);
				Integer nMainframeConnectivity = new Integer(0);
				String nDirectoryServiceInt = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "no_value");
				String nAdvLoadManagement = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "no_value");
				String nPortalIntegration = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "no_value");
	
				// Assign the number of licenses to each licensed component
				for (String comp : values) {
					if (comp != null) {
						// Base Component is matched with contains, the others only by exact
						// equality; every matched component gets the same number, e.g. values
						// {"Base Component", "Security", "50 users"} give 50 to both base and
						// security.
						if (comp.contains("Base Component")) {
							nBase = new Integer(number);
						}
						else if (comp.equals("Security")) {
							nSecurity = new Integer(number);
						}
						else if (comp.equals("Advanced Security")) {
							nAdvancedSecurity = new Integer(number);
						}
						else if (comp.equals("Windows Connectivity")) {
							nWindowsConnectivity = new Integer(number);
						}
						else if (comp.equals("UNIX Connectivity")) {
							nUnixConnectivity = new Integer(number);
						}
						else if (comp.equals("AS/400 Connectivity")) {
							nAS400Connectivity = new Integer(number);
						}
						else if (comp.equals("Mainframe Connectivity")) {
							nMainframeConnectivity = new Integer(number);
						}
						else if (comp.equals("Directory Services Integration")) {
							nDirectoryServiceInt = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "yes_value");
						}
						else if (comp.equals("Advanced Load Management")) {
							nAdvLoadManagement = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "yes_value");
						}
						else if (comp.equals("Portal Integration")) {
							nPortalIntegration = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "yes_value");
						}
					}
				}
	
				// Keyed by the license key, so a later element with the same key replaces the
				// earlier one.
				map.put(key,
						new License(key, 
									nBase, 
									nSecurity, 
									nAdvancedSecurity, 
									nWindowsConnectivity, 
									nUnixConnectivity, 
									nAS400Connectivity, 
									nMainframeConnectivity, 
									nDirectoryServiceInt, 
									nAdvLoadManagement, 
									nPortalIntegration));
			}
		}

		// Convert the TreeMap into a list
		clearObjectList();
		// Copies the map values in ascending key order, which becomes the row order of the table.
		LinkedList tempList = new LinkedList();
		Collection c = map.values();
		Iterator i = c.iterator();
		while (i.hasNext()) {
			tempList.add(i.next());
		}
		setList(tempList);
		
		
		
		// Get the license status information
		responseList = TTAWebservice.runAdminCmdWithResponse(
				"license", 
				"status", 
				new String[] {});
		children = responseList.getChildren();
		while (children.hasMoreElements()) {
			response = (IResponse)children.nextElement();
			if (response.getElementName().equals("licensestatus")) {
				String mode = TTAWebservice.getAttributeIgnoreCase(response, "mode")[0];
				// Any mode containing "valuation" counts as evaluation; the date is the trimmed
				// text between the last ':' and the last ')', e.g. a mode ending ": yyyy/MM/dd)"
				// yields that date, parsed as midnight in the default time zone.
				if (mode != null && mode.contains("valuation")) {
					// Get the expiry date from the mode and store it as a long
					String s2 = mode.substring ( mode.lastIndexOf(":") + 1, mode.lastIndexOf(")") ).trim();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
					Date d = sdf.parse(s2);
					mnEvaluationExpires = d.getTime();
				}

				values = TTAWebservice.getAttributeIgnoreCase(response, "summary");

				Integer nBase = new Integer(0);
				Integer nSecurity = new Integer(0);
				Integer nAdvancedSecurity = new Integer(0);
				Integer nWindowsConnectivity = new Integer(0);
				Integer nUnixConnectivity = new Integer(0);
				Integer nAS400Connectivity = new Integer(0);
				Integer nMainframeConnectivity = new Integer(0);
				String nDirectoryServiceInt = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "no_value");
				String nAdvLoadManagement = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "no_value");
				String nPortalIntegration = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "no_value");

				for (String comp : values) {
					// Advanced Security is tested before Security because contains("Security")
					// also matches "Advanced Security"; summary entries are matched with contains,
					// unlike the exact equality used for the list step.
					if (comp.contains("Base Component")) {
						nBase = parseNumber (comp);
					}
					else if (comp.contains("Advanced Security")) {
						nAdvancedSecurity = parseNumber (comp);
					}
					else if (comp.contains("Security")) {
						nSecurity = parseNumber (comp);
					}
					else if (comp.contains("Windows Connectivity")) {
						nWindowsConnectivity = parseNumber (comp);
					}
					else if (comp.contains("UNIX Connectivity")) {
						nUnixConnectivity = parseNumber (comp);
					}
					else if (comp.contains("AS/400 Connectivity")) {
						nAS400Connectivity = parseNumber (comp);
					}
					else if (comp.contains("Mainframe Connectivity")) {
						nMainframeConnectivity = parseNumber (comp);
					}
					else if (comp.contains("Directory Services Integration") && comp.contains("licensed")) {
						nDirectoryServiceInt = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "yes_value");
					}
					else if (comp.contains("Advanced Load Management") && comp.contains("licensed")) {
						nAdvLoadManagement = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "yes_value");
					}
					else if (comp.contains("Portal Integration") && comp.contains("licensed")) {
						nPortalIntegration = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "yes_value");
					}

					mLicenseTotal =  new License("", 
												nBase, 
												nAdvancedSecurity, 
												nSecurity, 
												nWindowsConnectivity, 
												nUnixConnectivity, 
												nAS400Connectivity, 
												nMainframeConnectivity, 
												nDirectoryServiceInt, 
												nAdvLoadManagement, 
												nPortalIntegration);

				} // end for
			}
		}

		// Get the number of licenses used.
		responseList = TTAWebservice.runAdminCmdWithResponse(
				"license", 
				"query", 
				new String[] {});
		children = responseList.getChildren();
		while (children.hasMoreElements()) {
			response = (IResponse)children.nextElement();
			// Each component child carries a component name and an inuse count; names other than
			// Base, Windows, UNIX, AS/400 and Mainframe leave the counts unchanged, and a
			// non-numeric inuse throws NumberFormatException.
			if (response.getElementName().equals("licensequery")) {

				Integer nBase = new Integer(0);
				Integer nWindowsConnectivity = new Integer(0);
				Integer nUnixConnectivity = new Integer(0);
				Integer nAS400Connectivity = new Integer(0);
				Integer nMainframeConnectivity = new Integer(0);

				// For each type in query
				children = response.getChildren();
				while (children.hasMoreElements()) {
					response = (IResponse)children.nextElement();

					if (response.getElementName().equals("component")) {

						// Component name
						String component = TTAWebservice.getAttributeIgnoreCase(response, "component")[0];

						// Get the number used
						String used = TTAWebservice.getAttributeIgnoreCase(response, "inuse")[0];
						if (component.equals("Base")) {
							nBase = new Integer(used);
						}
						else if (component.equals("Windows")) {
							nWindowsConnectivity = new Integer(used);
						}
						else if (component.equals("UNIX")) {
							nUnixConnectivity = new Integer(used);
						}
						else if (component.equals("AS/400")) {
							nAS400Connectivity = new Integer(used);
						}
						else if (component.equals("Mainframe")) {
							nMainframeConnectivity = new Integer(used);
						}

						mLicenseUsage = new License("", 
												   nBase, 
												   new Integer(0), 
												   new Integer(0), 
												   nWindowsConnectivity, 
												   nUnixConnectivity, 
												   nAS400Connectivity, 
												   nMainframeConnectivity, 
												   "-", "-", "-");

					}
				}

			}

		}		
	}


	/**
	 * Reads the text between the first ':' and the last five characters, taken to be "users":
	 * "Base Component: 10 users" gives 10, "...: unlimited users" gives 999999999, and anything
	 * that is not an integer gives -1. With no ':' the text from the start is used.
	 */
	private Integer parseNumber (String stringData) {
		// Take the value between the ":" and the word "users"
		String number3 = stringData.substring( stringData.indexOf(":") + 1,
			       							   stringData.length() - "users".length() ).trim();
		if ( number3.equalsIgnoreCase("unlimited") ) {
			return(new Integer (999999999));
		}
		
		try {
			return (new Integer (number3));
		}
		catch (Exception e) {
			// Not a number
			return (new Integer(-1));
		}
	}
	
}
