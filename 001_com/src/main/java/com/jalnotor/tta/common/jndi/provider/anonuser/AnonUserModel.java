package com.jalnotor.tta.common.jndi.provider.anonuser;

import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class 
AnonUserModel
implements
    IAnonUserModel {

private long      uniqueLong;

private final Dictionary anonuserTable = new Hashtable();

public
AnonUserModel() {
    // Seeding with the current time in milliseconds keeps names distinct from those of a model
    // created earlier in another run, as long as the clock has advanced.
    uniqueLong = (new Date()).getTime();
}

/**
 * The file name is not used.
 */
public
AnonUserModel(
	String	fname) {
	this();
}
/**
 * Return a unique name for an anonymous user.
 *
 * @return     a string representing a unique name that was not used so far.
 */
@Override
public synchronized String
getAnonUserName()
{
	// Synchronized increment, so concurrent callers never get the same name; the first name is the
	// start time plus one.
	return new Long(++uniqueLong).toString();
}

/**
 * Method registerAnonUserName.
 * 
 * @param name
 * @param webtopEquiv
 */
@Override
public AnonUserObject
registerAnonUserName(
	final String    name,
	final String    webtopEquiv)
{
    // A new object is returned even if the name is already taken, but the table keeps the first
    // registered object, so the result may not be what later lookups return.
    AnonUserObject  aus = new AnonUserObject(name, webtopEquiv);

	synchronized (anonuserTable) {
        if (null == anonuserTable.get(name)) {
		    anonuserTable.put(name, aus);
        }
	}
    return aus;
}
/**
 * Method removeAnonUser.
 * 
 * @param name
 * @return boolean
 */
@Override
public boolean
removeAnonUser(
	final String    name)
{
	if (name == null)
		return false;

	synchronized (anonuserTable)
	{
		// Hashtable.remove returns null when nothing was bound, so false reports an unknown name.
		if (anonuserTable.remove(name) == null)
		{
			return false;
		}
	}
	return true;
}

/**
 * @return the singleton instance serving calls from within this namespace,
 */
public static IAnonUserModel
getInstance() {
    // Assumes the server policy's model is an AnonUserModel; anything else throws
    // ClassCastException.
    return ((AnonUserModel) ServerPolicy.getServerPolicy().
                                                getAnonUserModel());
}

@Override
public Enumeration listAnonUsers()
{
	// Not synchronized; a Hashtable enumeration reflects changes made while it is being read.
	return anonuserTable.elements();
}

@Override
public AnonUserObject getAnonUser(String n)
{
	synchronized (anonuserTable)
	{
		return (AnonUserObject)anonuserTable.get(n);
	}
}
}
