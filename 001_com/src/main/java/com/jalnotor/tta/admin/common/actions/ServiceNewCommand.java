package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.server.directoryservices.ConnectionDetails;

import java.util.regex.Pattern;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidAttributeValueException;

/**
 * Creates a directory service configuration entry and inserts it into the ordered server list.
 */
public class ServiceNewCommand extends ServiceBaseCommand
{

	/**
	 * The empty string does not match, because the pattern uses "+".
	 */
	protected boolean isValidName(String name) {
		// valid characters are [a-z0-9_\-\.]
		return Pattern.matches("[a-z0-9_\\-\\.]+", name);
	}

	public void execute() throws Exception
	{
		makeAttributes();

		// Determine the url attribute
		Attribute urlAttr = attributes.get("url");
		if( urlAttr == null ) {
			throw new InvalidAttributeValueException("url");
		}

		// Set the connection details from the url
		String url = urlAttr.get().toString();
		ConnectionDetails connDetail = new ConnectionDetails();
		// Rejects a url that fails to parse or duplicates an existing service's url.
		if( !connDetail.setUrl(url) || !isUniqueUrl(ctx, url) ) {
			throw new InvalidAttributeValueException("url");
		}

		// Extract the service name

		String name = null;
		Attribute nameAttr = attributes.remove("name");
		if( nameAttr != null ) {
			name = nameAttr.get().toString();
			if( !isValidName(name) ) {
				throw new InvalidAttributeValueException("name");
			}
		}
		else {
			// Without an explicit name, the first server in the url becomes the service name; it
			// is not checked by isValidName.
			name = connDetail.getServers()[0];
			if( name == null ) {
				throw new InvalidAttributeValueException("url");
			}
		}

		// Determine the server type
		String type = null;
		Attribute typeAttr = attributes.remove("type");
		if( typeAttr != null ) {
			type = typeAttr.get().toString();
		}
		// Type may be null here; isValidType decides against the parsed url.
		if( !isValidType( type, connDetail.getUrl() ) ) {
			throw new InvalidAttributeValueException("type");
		}

		// Extract the service position in the startup order
		int position = Integer.MAX_VALUE;
		Attribute posAttr = attributes.remove("position");
		if( posAttr != null ) {
			position = Integer.parseInt( posAttr.get().toString() );
		}

		// Create the basic attribute set
		BasicAttributes entry = new BasicAttributes();
		// Lower-cased to match the lower-case object class attribute id the directory uses.
		Attribute objectClasses = new BasicAttribute("objectClass".toLowerCase());
		objectClasses.add( "scottaconfigdirectoryservice" );
		objectClasses.add( "properties" );
		objectClasses.add( "file" );
		entry.put(objectClasses);

		Attribute nameAttribute = new BasicAttribute( "lorranix-config-name" );
		nameAttribute.add( "directoryservice" );
		entry.put(nameAttribute);

		Attribute typeAttribute = new BasicAttribute( "lorranix-config-type" );
		typeAttribute.add( type );
		entry.put(typeAttribute);

		// Convert attributes to internal form and add to entry set
		convertAttributeNames(attributes, entry);

		// make sure the enabled attribute is set by default
		Attribute enabledAttr = entry.get( "lorranix-config-service-available" );
		// A new service is available unless the caller explicitly supplied the flag.
		if( enabledAttr == null ) {
			entry.put("lorranix-config-service-available", "1");
		}

		// Add the config entry
		StringBuilder builder = new StringBuilder( ".../_service/sco/tta/config/" );
		builder.append("services/");
		builder.append(name);
		builder.append(".properties");
		// The entry is bound before the list update, so a failure there leaves a bound entry
		// absent from the order.
		ctx.bind( builder.toString(), null, entry );

		// Add the new server name to the ordered server list object
		updateServiceObjectOrderedList( ctx, name, position);
	}

	/**
	 * Add the given attribute-value pair only if the attribute is not present
	 * in the given set.
	 */
	protected void addDefaultAttributes(Attributes entry, String attribute, String[] values) {

		if( entry.get( attribute ) != null ) {
			return;
		}

		BasicAttribute attr = new BasicAttribute(attribute);
		for (String value : values) {
			attr.add(value);
		}

		entry.put(attr);
	}
}
