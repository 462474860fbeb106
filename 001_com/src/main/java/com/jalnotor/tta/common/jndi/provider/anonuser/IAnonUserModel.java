/*
 * Contract for a registry of anonymous users: issue fresh names, register, look up, list and
 * remove users by name.
 */
package com.jalnotor.tta.common.jndi.provider.anonuser;

import java.util.Enumeration;

public interface 
IAnonUserModel {
public String
getAnonUserName();

public AnonUserObject
registerAnonUserName(
	final String    name,
    final String    webtopEquiv);
    public boolean
removeAnonUser(final String  name);

public Enumeration
listAnonUsers();

public AnonUserObject
getAnonUser(final String    name);

}
