package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Counts the entries of one server's billing "days" container that fall in the starttime..endtime
 * range and copies them into the temporary capture directory. Result codes are -2 for a server
 * outside the array, -1 for a server with no billing entry, 0 when there is no days container, and
 * otherwise the number of entries copied.
 */
public class BindCommand extends BaseCommand {
	private static final String ATTRID = "filecontentURL";
	private static final String[] ATTRNAMES = { AttributeNames.LCOBJECTCLASS,
		ATTRID };
	// files named from starttime (inclusive) up to endtime (exclusive)
	private static final String LFILTER = "(&(&(filename>={0})(filename<={1}))(!(filename={1})))";
	private static final String BILLINGSERVICE = "billing";
	private static final String SERVERPOSTPOST ="days";

	public void execute() throws Exception {
		BasicServerPolicy policy = (BasicServerPolicy) BasicServerPolicy.getBasicServerPolicy();

		DirContext array = (DirContext) policy.getInitialTFNContext().lookup(".../_array");
		DirContext localserver;
		try {
			localserver = (DirContext) array.lookup(server);
		} catch (NamingException e) {
			// server is not a member of the array
			setResult(-2);
			return;
		}
		DirContext billing;
		try {
			billing = (DirContext) localserver.lookup("_service/sco/tta/"
					+ BILLINGSERVICE);
		} catch (NamingException e) {
			//server does not have a billing entry in TFN
			setResult(-1); //return -1 here to show that this is not a billing
							// server
			return;
		}
		DirContext days;
		try {
			days = (DirContext) billing.lookup(SERVERPOSTPOST);
		} catch (NamingException e) {
			setResult(0);
			return;
		}
		NamingEnumeration<SearchResult> files;
		// This searches only the immediate children and returns the object class and the file
		// content URL for each one.
		SearchControls searchControls = new SearchControls(
				SearchControls.ONELEVEL_SCOPE, 0, 0, ATTRNAMES, false, false);
		files = days.search("", LFILTER,
			new Object[] { starttime, endtime }, searchControls);
		try {

		// The capture directory is found under the local billing service root, at the name held in
		// tmpdir.
		DirContext captureContext = (DirContext) ((DirContext)policy.getInitialTFNContext().lookup(policy.getTFNLocalServiceRoot(BILLINGSERVICE))).lookup(tmpdir);
		String capture = server;
		// The prefix keeps the slash, so a server of "x/host" gives "/host".
		int slash = capture.lastIndexOf('/');
		if(slash>=0){
			capture = capture.substring(slash);
		}
		int count = 0;

		while (files.hasMore()) {
			count++;
			SearchResult asset = files.next();
			Attributes attrs = asset.getAttributes();
			// The file name attribute is dropped before binding, and rebind overwrites any entry
			// already captured under the same name.
			attrs.remove("fileName");
			attrs.getAll();
			// bind a copy of the file entry, prefixed with the server name
			captureContext.rebind(
				capture+"."+asset.getName(),
				null, 
				attrs
			);
		}
		setResult(count);
		} finally {
			files.close();
		}
	}
	
}
