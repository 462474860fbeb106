/*
 * Command-line tool that asks the utility web service to migrate the password cache from one key
 * to another. main reads a session id from the first line of a file and points a fresh
 * ServiceLocator at ten SOAP endpoints under the given base URL. It registers that locator with
 * ServiceLocatorHolder, reads it back from the holder, and makes the call only if the session, the
 * locator and both keys are non-null.
 */
package com.lorranix.tta.webservices.client.apps.util;

import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ILorranixAdmin;
import com.lorranix.tta.webservices.ILorranixDatastore;
import com.lorranix.tta.webservices.ILorranixEmulatorSession;
import com.lorranix.tta.webservices.ILorranixEvent;
import com.lorranix.tta.webservices.ILorranixExternalAuth;
import com.lorranix.tta.webservices.ILorranixPrint;
import com.lorranix.tta.webservices.ILorranixUser;
import com.lorranix.tta.webservices.ILorranixUtility;
import com.lorranix.tta.webservices.ILorranixWebtopContent;
import com.lorranix.tta.webservices.ILorranixWebtopSession;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.client.apis.standard.ServiceLocator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;

public class PasscacheMigrate {

	/**
	 * Any exception from the service call is printed to standard error and swallowed, so main
	 * still returns normally.
	 */
	public void doPasscacheMigrate(String session, IServiceLocator l, String old_passkey, String new_passkey, String baseURL) {

		try {
			l.getUtility().passcacheMigrate(session, old_passkey, new_passkey);
		} catch (Exception e) {
			System.err.println("PasscacheMigrate: error - "+e.toString());
		}
	}

	/**
	 * Returns the first line of the file, or null when the file is empty or cannot be opened or
	 * read, because every exception is discarded.
	 */
	public String setSessionID(String file) {
		FileReader reader;
		BufferedReader in;
		String session = null;
		try {
			reader = new FileReader(file);
			in = new BufferedReader(reader);
			session = in.readLine();
			in.close();
		} catch (Exception e) {
		}

		return session;
	}
	
	public void setBaseURL(IServiceLocator locator, String baseURL) {
		try {
			// Each endpoint is the base URL, then this prefix, then a service name; for example,
			// base B gives B/soap/services/document/admin, and a trailing slash on B yields a
			// double slash.
			String lorranix_soap_url = baseURL + "/soap/services/document/";
			locator.setPort(ILorranixAdmin.class.getName(), new URL(lorranix_soap_url + "admin"));
			locator.setPort(ILorranixDatastore.class.getName(), new URL(lorranix_soap_url + "datastore"));
			locator.setPort(ILorranixEmulatorSession.class.getName(), new URL(lorranix_soap_url + "emulatorsession"));
			locator.setPort(ILorranixEvent.class.getName(), new URL(lorranix_soap_url + "event"));
			locator.setPort(ILorranixExternalAuth.class.getName(), new URL(lorranix_soap_url + "externalauth"));
			locator.setPort(ILorranixPrint.class.getName(), new URL(lorranix_soap_url + "print"));
			locator.setPort(ILorranixUser.class.getName(), new URL(lorranix_soap_url + "user"));
			locator.setPort(ILorranixUtility.class.getName(), new URL(lorranix_soap_url + "utility"));
			locator.setPort(ILorranixWebtopContent.class.getName(), new URL(lorranix_soap_url + "webtopcontent"));
			locator.setPort(ILorranixWebtopSession.class.getName(), new URL(lorranix_soap_url + "webtopsession"));
			
			// Reached only when all ten URLs were built; a MalformedURLException skips this,
			// leaving the holder as it was.
			ServiceLocatorHolder.setLocator(locator);

		} catch (MalformedURLException e) {
			System.err.println("PasscacheMigrate: error - "+e.toString());
		}
	}
	
	public static void main(String[] args) {
		String session = null;
	    String old_passkey = null;
	    String new_passkey = null;
	    String baseURL = null;
		IServiceLocator locator = null;
		
		// Exactly four arguments are required, in this order: session file, base URL, old key, new
		// key.
		if (args.length != 4) {
			System.err.println("Usage: PasscacheMigrate <SessionIDFile> <baseURL> <replace> <with>");
			System.exit(1);
		}
		
		PasscacheMigrate p = new PasscacheMigrate();
		
			
		ServiceLocator l = new ServiceLocator();
		session = p.setSessionID(args[0]);
		baseURL = args[1];
		p.setBaseURL(l, baseURL);
	    old_passkey = args[2];
	    new_passkey = args[3];
		
		locator = ServiceLocatorHolder.getLocator();
		// When the session file could not be read, session is null and the program ends without
		// calling the service or printing anything.
		if ((session != null) && (locator != null) && (old_passkey != null) && (new_passkey != null)) {
			p.doPasscacheMigrate(session, locator, old_passkey, new_passkey, baseURL);
		}
	}
}
