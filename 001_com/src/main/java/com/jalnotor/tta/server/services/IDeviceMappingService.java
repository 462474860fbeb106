/*
 * Declares operations over JNDI attributes: one that builds a mapping from a username, two that
 * combine mappings with data constraints, one also with device preferences, and one that reads a
 * user's preferences from a context.
 */
package com.jalnotor.tta.server.services;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public interface IDeviceMappingService
{
	public Attribute makeDeviceMapping(Attribute username) throws NamingException;
	
	public Attribute applyDataConstraints(Attribute username, Attribute dataConstraints) throws NamingException;
	
	public Attribute applyDataConstraints(Attribute dataMappings, Attribute dataConstraints, Attribute DevicePreferences) throws NamingException;

	public Attribute getDevicePreferences(Context context, String user, Attribute DeviceMappings) throws NamingException;
}
