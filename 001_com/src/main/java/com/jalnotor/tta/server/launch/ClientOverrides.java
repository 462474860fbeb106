/*
 * Turns one client-override setting string into a type and a set of allowed values, and keeps the
 * latest parsed result in a shared static slot. Calling getInstance(String) parses the value and
 * replaces that slot, while getInstance() only reads it, so it returns null until the first parse.
 */
package com.jalnotor.tta.server.launch;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class ClientOverrides {

    public static enum ClientOverrideType {
        ID_NOTALLOWED,
        ID_FULLYALLOWED,
        ID_DYNAMIC,
        ID_DYNAMICSELECTIVE,
        ID_SELECTIVE
    };

	/**
	 * Volatile so that a reader thread sees the instance most recently stored by
	 * getInstance(String).
	 */
	private static volatile ClientOverrides sm_Instance = null;
    private final ClientOverrideType m_Type;
    private final String m_Value;
	private final Set<String> m_Values;

	public static ClientOverrides getInstance() {
		return sm_Instance;
	}

	public static ClientOverrides getInstance(String value) {
		// Each call builds a new instance and overwrites the shared one, even when the value has
		// not changed.
		sm_Instance = new ClientOverrides(value);
		return sm_Instance;
	}

	private ClientOverrides(String value) {
		if (value == null) {
            m_Type = ClientOverrideType.ID_NOTALLOWED;
            m_Value = null;
	        m_Values = Collections.unmodifiableSet(new HashSet<String>());
		} else {
	        // consider the following values: true, false, dynamic, or a list
        	m_Value = value.toLowerCase();
        	// Matching ignores case because the value was lowercased first, so "FALSE" and "True"
        	// are recognized. Only exact keywords match: " true", with a leading space, falls
        	// through to list parsing and gives ID_SELECTIVE with {true}.
        	if (m_Value.equals("false")) {
        		// simplest: client override disallowed
        		m_Type = ClientOverrideType.ID_NOTALLOWED;
        		m_Values = Collections.unmodifiableSet(new HashSet<String>());
        	} else {
	        	if (m_Value.equals("true")) {
	        		// next-simplest: client override allowed: fully
	        		m_Type = ClientOverrideType.ID_FULLYALLOWED;
	        		m_Values = Collections.unmodifiableSet(new HashSet<String>());
	        	} else {
	        		if (m_Value.equals("dynamic")) {
	        			// next: dynamic
	        			m_Type = ClientOverrideType.ID_DYNAMIC;
	        			m_Values = Collections.unmodifiableSet(new HashSet<String>());
	        		} else {
	        			// now we attempt to parse a list (potentially starting with dynamic)
	        			// into a HashSet
	        			StringTokenizer st = new StringTokenizer(m_Value," ,");
	        			boolean dynamic = false;
	        			Set<String> tempValues = new HashSet<String>();
	        			while (st.hasMoreTokens()) {
	        				String current = st.nextToken();
	        				// Only the first "dynamic" token sets the flag, and any later one is
	        				// kept as an ordinary value. For example, "dynamic, Foo bar" is
	        				// lowercased and split into dynamic, foo and bar, which gives
	        				// ID_DYNAMICSELECTIVE with {foo, bar}.
	        				if (!dynamic && current.equals("dynamic")) {
	        					dynamic = true;
	        				} else {
	        					tempValues.add(current);
	        				}
	        			}
	        			if (dynamic) {
	        				m_Type = ClientOverrideType.ID_DYNAMICSELECTIVE;
	        			} else {
	        				m_Type = ClientOverrideType.ID_SELECTIVE;
	        			}
		        		m_Values = Collections.unmodifiableSet(tempValues);
	        		}
	        	}
        	}
		}
	}

	public ClientOverrideType getType() {
		return m_Type;
	}

	/**
	 * The set cannot be modified by callers, and it is empty for the three keyword types.
	 */
	public Set<String> getAllowedValues() {
		return m_Values;
	}

}
