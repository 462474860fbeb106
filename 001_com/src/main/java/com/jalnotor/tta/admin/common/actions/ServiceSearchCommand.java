/*
 * Runs a directory search through the service provider, with every parameter taken from the
 * command arguments. root, filter, scope and attrs are required, and a missing one raises
 * InvalidAttributeValueException naming it. The scope word is mapped to a SearchControls constant,
 * and attrs is split into attribute ids. service-id, timelimit and countlimit are optional, and
 * both limits default to -1. The search runs only when CCContextProvider reports a JServer, and
 * each SearchResult is copied into the Vector stored as the result.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;

import java.util.Vector;

import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.SearchControls;

// for Search
public class ServiceSearchCommand extends ServiceBaseCommand
{
	public static final String OBJECT = "object";
	public static final String ONELEVEL = "onelevel";
	public static final String SUBTREE = "subtree";
	public static final String SERVICE_ID = "service-id";
	public static final String COUNTLIMIT = "countlimit";
	public static final String TIMELIMIT = "timelimit";

	public void execute() throws Exception
	{
		makeAttributes();

		Attribute attr = attributes.get("root");
		if( attr == null ) {
			throw new InvalidAttributeValueException("root");
		}
		String root = attr.get().toString();

		attr = attributes.get("filter");
		if( attr == null ) {
			throw new InvalidAttributeValueException("filter");
		}
		String filter = attr.get().toString();

		attr = attributes.get("scope");
		if( attr == null ) {
			throw new InvalidAttributeValueException("scope");
		}
		String scope = attr.get().toString();
		int iscope = -1;
		// The match is exact and case-sensitive, so "Subtree" is rejected as an invalid scope.
		if( scope.equals( SUBTREE ) ) iscope = SearchControls.SUBTREE_SCOPE;
		else if( scope.equals( OBJECT ) ) iscope = SearchControls.OBJECT_SCOPE;
		else if( scope.equals( ONELEVEL ) ) iscope = SearchControls.ONELEVEL_SCOPE;
		else {
			throw new InvalidAttributeValueException("scope");
		}

		attr = attributes.get("attrs");
		if( attr == null ) {
			throw new InvalidAttributeValueException("attrs");
		}
		String attrsSpec = attr.get().toString();
		// The split is on single spaces, so "cn  sn" gives ["cn", "", "sn"] with an empty id in
		// the middle.
		String[] attrs = attrsSpec.split(" ");

		String serviceId = null;
		attr = attributes.get( SERVICE_ID );
		if( attr != null ) {
			serviceId = attr.get().toString();
		}

		long timeLimit = -1;
		attr = attributes.get( TIMELIMIT );
		// A limit attribute present with no value keeps the -1 default instead of failing to
		// parse.
		if( attr != null && attr.size() > 0 ) {
			try {
				timeLimit = Long.parseLong( attr.get().toString() );
			}
			catch( NumberFormatException e ) {
				throw new InvalidAttributeValueException( TIMELIMIT );
			}
		}

		int countLimit = -1;
		attr = attributes.get( COUNTLIMIT );
		if( attr != null && attr.size() > 0 ) {
			try {
				countLimit = Integer.parseInt( attr.get().toString() );
			}
			catch( NumberFormatException e ) {
				throw new InvalidAttributeValueException( COUNTLIMIT );
			}
		}

		// This check comes after all argument parsing, so a bad argument is reported before the
		// unsupported-operation error.
		if( !CCContextProvider.isJServer() ) {
			throw new OperationNotSupportedException();
		}

		// Run the search
		Vector results = new Vector();
		for (javax.naming.directory.SearchResult result : ServiceProvider.getServiceProvider().search(root, iscope,
				filter, attrs, serviceId, true, countLimit, timeLimit))
			results.add(result);

		// Store the results
		setResult(results);

	}
}
