package com.jalnotor.tta.server.controls;

import com.jalnotor.tta.common.config.IStatusResult;
import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Session status for a peer server in the array. The session model
 * state is returned in two hash tables. 1) counts 2) types The count table
 * records the number of sessions of a particular object type. A list of the
 * object types is determined internally. The type table records the number of
 * sessions with a particular attribute value.
 * 
 */
public class StatusResultImpl implements IStatusResult {

	IArrayAuthority arrayAuth;
	Object serverstatus;
	Hashtable sessionsCount;
	Hashtable sessionsTypesTable;
	String type;

	public StatusResultImpl() {
	}

	/**
	 * A stored NamingException means the search for that type failed and is thrown here; an
	 * unknown type leads to a NullPointerException.
	 */
	public int getSessionsCount(String objectType) throws NamingException {
		Object obj = sessionsCount.get(objectType);
		if (obj instanceof NamingException) {
			throw (NamingException) obj;
		} else {
			Number cnt = (Number) obj;
			return cnt.intValue();
		}
	}

	public Hashtable getSessionsTypes(String objectType)
			throws NamingException {
		Object obj = sessionsTypesTable.get(objectType);
		if (obj instanceof NamingException) {
			throw (NamingException) obj;
		} else {
			return (Hashtable) obj;
		}
	}

	public void putSessionsCount(String objectType, Object value) {
        // If a count entry already exists it is not overwritten, so an earlier entry for
        // that type takes precedence over a later count.
        if (sessionsCount.containsKey(objectType))
        	return;
        sessionsCount.put(objectType, value);
	}

	public void putSessionsTypes(String objectType, Object value) {
		// Types are always overwritten, unlike counts.
		sessionsTypesTable.put(objectType, value);
	}

	public void recordNamingException(String[] objectTypes, NamingException e) {
		// Count and types are written together under the same lock the search methods use.
		synchronized (this) {
			for (int i = 0; i < objectTypes.length; ++i) {
				putSessionsCount(objectTypes[i], e);
				putSessionsTypes(objectTypes[i], e);
			}
		}
	}

	public void setSessionsCount(Hashtable sessionsCount) {
		this.sessionsCount = sessionsCount;
	}

	public void setSessionsTypesTable(Hashtable sessionsTypesTable) {
		this.sessionsTypesTable = sessionsTypesTable;
	}

	public void setServerStatus(Object serverstatus){
		this.serverstatus= serverstatus;
	}

	public void setArrayAuthority( IArrayAuthority auth ){
        this.arrayAuth = auth;
    }

	public Object getServerStatus() {
    	return serverstatus;
	}
	
	public Hashtable getSessionsCountTable() {
		return sessionsCount;
	}
	public void setSessionsCountTable(Hashtable sessionsCount) {
		this.sessionsCount = sessionsCount;
	}

	public Hashtable getSessionsTypesTable(){
    	return this.sessionsTypesTable;
    }

	public IArrayAuthority getArrayAuthority() {
		return arrayAuth;
	}

	public void setStatusResultType(String type) {
		this.type = type;
	}

	public String getStatusResultType() {
		return type;
	}
}
