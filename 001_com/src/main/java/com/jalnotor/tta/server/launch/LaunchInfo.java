/*
 * Tracks which application each named session runs, with one entry per session name, and counts
 * sessions per application. The add, remove and count-by-application methods lock the instance.
 */
package com.jalnotor.tta.server.launch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LaunchInfo {

	private HashMap<String, String> m_nameToApplication;

	public LaunchInfo() {
		m_nameToApplication = new HashMap<String, String>();
	}

	/**
	 * A duplicate session name is refused and returns false, keeping the existing mapping. A new
	 * name is stored and returns true.
	 */
	public synchronized boolean addSessionName(String sessionName, String applicationName) {
		if (m_nameToApplication.containsKey(sessionName)) {
			return false;
		}
		m_nameToApplication.put(sessionName, applicationName);
		return true;
    }

	public synchronized void removeSessionName(String sessionName) {
		// Removing a name that was never added leaves the map unchanged.
		m_nameToApplication.remove(sessionName);
	}

	/**
	 * Synchronized, like add and remove, so it may be called while another thread changes the map.
	 * Application names match case-insensitively.
	 */
	public synchronized int countApplications(String applicationName, List<String> excludedSessions) {
		int count = 0;
		Iterator<Map.Entry<String, String>> entries = m_nameToApplication.entrySet().iterator(); 
        Map.Entry<String, String> entry;
        while (entries.hasNext()) {
        	entry = entries.next();
        	// For example, with s1 mapped to Mail, s2 to mail and s3 to Chat, and with s2
        	// excluded, countApplications("MAIL") returns 1.
        	if (excludedSessions.contains(entry.getKey())) {
        		continue;
        	}
        	if (applicationName.equalsIgnoreCase(entry.getValue())) {
        		count++;
        	}
        }
        return count;
	}
	
	public int countSessions() {
		return m_nameToApplication.size();
	}
	
}
