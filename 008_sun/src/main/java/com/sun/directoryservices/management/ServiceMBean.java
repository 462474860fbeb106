/*
 * Declares a management view of a directory service: its connection URL, auth mode and type,
 * connect and disconnect, usage count and reconfiguration status.
 */
package com.sun.directoryservices.management;

import javax.naming.NamingException;

public interface ServiceMBean
{
   String getConnectionUrl();

   String disconnect() throws NamingException;

   String connect() throws NamingException;

   int getUsingCount();

   boolean isReconfiguring();

   String getAuthMode();

   String getType();

   String getVersionInfo() throws NamingException;

   String getUserManagerName();
}
