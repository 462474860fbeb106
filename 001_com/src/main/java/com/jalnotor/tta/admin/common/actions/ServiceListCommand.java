/*
 * Lists configured directory services, either the one named by the "name" argument or all of them,
 * each with the attributes the caller asked for or with everything stored. execute removes the
 * name and turns the remaining argument ids into stored attribute names. search then collects
 * entries keyed by service name. sortResults puts them in the stored service order, and
 * addAttributes flattens each one, with its name first, into a single Vector that becomes the
 * command result.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.SearchResult;

public class ServiceListCommand extends ServiceBaseCommand
{

	public void execute() throws Exception
	{
		makeAttributes();
		String serviceName = null;
		// List all services if name argument is missing
		Attribute nameAttr = attributes.remove("name");
		if( nameAttr != null ) {
			serviceName = nameAttr.get().toString();
		}

		// If no attributes were specified, obtain all
		// properties from the service object
		String[] attrIds = null;
		// attrIds stays null when nothing is requested, and both search and addAttributes treat
		// null as "all attributes".
		if( attributes.size() > 0 ) {
			attrIds = new String[attributes.size()];
			int idx = 0;
			NamingEnumeration e = attributes.getIDs();
			while( e.hasMore() ) {
				String id = e.next().toString();
				// Requested ids are mapped to stored names: "enabled" becomes the available flag,
				// anything unprefixed gets the service prefix, e.g. "url" becomes
				// "lorranix-config-service-url".
				if( id.startsWith( "lorranix-config-service-" ) ) {
					attrIds[idx++] = id;
				}
				else if( id.equals( "enabled" ) ) {
					attrIds[idx++] = "lorranix-config-service-available";
				}
				else {
					attrIds[idx++] = "lorranix-config-service-" + id;
				}
			}
		}

		// Run the search
		HashMap<String, Attributes> results = search(serviceName, attrIds);

		// Sort the results in the proper order
		Vector sorted = sortResults(results, serviceName, attrIds);

		// Store the results
		setResult(sorted);
	}


	private HashMap<String, Attributes> search(String serviceName, String[] attrIds) throws NamingException
	{
		HashMap<String, Attributes> results = new HashMap<String, Attributes>();

		Enumeration e = getExistingServices(ctx, attrIds);
		while( e.hasMoreElements() ) {
			SearchResult result = (SearchResult)e.nextElement();
			String name = result.getName();

			// The ".properties" suffix is stripped so that entry names compare equal to the
			// requested service name and to the names in the ordering list.
			if( name.endsWith( ".properties" ) ) {
				name = name.substring(0, name.length() - ".properties".length());
			}

			if( serviceName != null && !name.equals( serviceName ) ) {
				continue;
			}

			results.put( name, result.getAttributes() );

			// With a name given, only the first matching entry is kept.
			if( serviceName != null ) {
				break;
			}
		}

		return results;
	}


	private void addAttributes(Vector target, Attributes attrs, String serviceName,
			String[] attrIds, int position) throws NamingException
	{
		target.addElement( new BasicAttribute( "name", serviceName ) );
		// sortResults passes -1 for a single named service, so no position attribute is added; in
		// a full listing positions start at 1.
		if( position > 0 ) {
			target.addElement( new BasicAttribute( "position", Integer.valueOf(position) ) );
		}

		if( attrIds != null ) {
			for (String attrId : attrIds) {
				Attribute attr = attrs.get(attrId);
				if (attr != null) {
					target.addElement(attr);
				}
			}
		}
		else {
			NamingEnumeration e = attrs.getAll();
			while( e.hasMore() ) {
				Attribute attr = (Attribute)e.next();
				String attrId = attr.getID().toLowerCase();

				// The object class and config name entries are skipped only when all attributes
				// are returned; explicitly requested ids are copied as found.
				if( attr.getID().equals( AttributeNames.LCOBJECTCLASS ) ||
					attr.getID().equals( "lorranix-config-name" ) ) {
					continue;
				}

				target.addElement( attr );
			}
		}
	}


	private Vector sortResults(HashMap<String,Attributes> results,
			String serviceName, String[] attrIds) throws NamingException
	{
		Vector sorted = new Vector();
		String[] sortedOrder = null;
		int position = 1;

		if( serviceName != null ) {
			sortedOrder = new String[] { serviceName };
			// Only the requested service is ordered, so results from search need no ordering list.
			position = -1; // no position numbering
		}
		else {

			StringBuilder builder = new StringBuilder( ".../_service/sco/tta/config/" );
			builder.append("array");
			builder.append(".properties");
			sortedOrder = getServiceObjectsList(ctx, builder.toString());
		}

		// Without a readable ordering list nothing is returned, even if search found entries.
		if( sortedOrder == null ) {
			return sorted;
		}

		for (String sName : sortedOrder) {
			Attributes attrs = results.get(sName);
			if (attrs != null) {
				// Services that search found but that are missing from sortedOrder are left out of
				// the result.
				addAttributes(sorted, attrs, sName, attrIds, position);
			}

			// The position advances for every listed name, even one with no entry, so it mirrors
			// the stored order; for order [a, b, c] with only a and c present, a gets 1 and c gets
			// 3.
			if (serviceName == null) {
				position++;
			}
		}

		return sorted;
	}
}
