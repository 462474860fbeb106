package com.jalnotor.tta.server.server.soap;

import com.jalnotor.cid.common.WorkerPool;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class is used to configure which worker pools execute which SOAP requests.
 * <p>
 * Each configuration entry has the form name:threads[:connections]. The name
 * is either a single action or several actions separated by '#'. An action
 * is bound to the pool in which it is matched first.
 * <p>
 * The special name * catches all actions; once it is configured, all
 * further entries are ignored. It is only honoured as the first entry.
 *
 */
public class SOAPWorkerPoolConfig {
	private static SOAPWorkerPoolConfig m_soapConfig = null;
	private Map m_actionToPoolMapping = new HashMap();
	private WebservicesReply m_xml = new WebservicesReply();

	/**
	 * Get the shared configuration, which must already have been initialised.
	 */
	public static SOAPWorkerPoolConfig getInstance() throws SOAPAccessException {
		synchronized (SOAPWorkerPoolConfig.class) {
			// Unlike initSOAPWorkerPoolConfig, this never creates the instance.
			if (null == m_soapConfig) {
				throw new SOAPAccessException("SOAPWorkerPoolConfig not yet initialised.");
			}
		}

		return m_soapConfig;
	}

	public static SOAPWorkerPoolConfig initSOAPWorkerPoolConfig(Dictionary poolList) {
		// Ensure we have a policy object created.
		synchronized (SOAPWorkerPoolConfig.class) {
			// Only the first call builds the pools; later calls return the existing instance and
			// leave their dictionary untouched.
			if (null == m_soapConfig) {
				m_soapConfig = new SOAPWorkerPoolConfig(poolList);
			}
		}
		return m_soapConfig;
	}

	/**
	 * Get the pool name associated with the action.
	 */
	public String getPoolName(String action) {
		// Keys are stored lowercased, so the action must be lowercase to match.
		String mapping = (String) m_actionToPoolMapping.get(action);

		// Not a direct mapping? Then try one-more time with the portion of the action before the first '/'.
		if (null == mapping) {
			int idx = action.indexOf("/");
			// idx > 0 means an action starting with '/' is not shortened.
			if (idx > 0) {
				String newAction = action.substring(0, idx);
				mapping = (String) m_actionToPoolMapping.get(newAction);
			}

			// Match against the special pseudo-action "*", which means we capture all requests here.
			if (null == mapping)
				mapping = (String) m_actionToPoolMapping.get("*");
		}

		return mapping;
	}

	public WebservicesReply getXML() {
		return m_xml;
	}

	/**
	 * No public creator. 
	 */
	protected SOAPWorkerPoolConfig(Dictionary poolList) {
		// The reply XML describing the pools is built while the configuration is read.
		m_xml.startResponse();
		
		// A SOAPCallException from building the XML leaves whatever pools were already created.
		try {
			readConfig(poolList);
		} catch (SOAPCallException e) {
		}
	}

	/**
	 * Create the worker pools from the server policy's SOAP worker pool configuration.
	 */
	private void readConfig(Dictionary poolList) throws SOAPCallException {
		String[] configuration = ServerPolicy.getServerPolicy().getSoapWorkerPoolConfig();

		for (int j = 0; j < configuration.length; ++j) {
			try {
				int colonPos = configuration[j].indexOf(":");
				// An entry without ':' gives index -1, which throws and drops the entry in the
				// catch below.
				String poolName = configuration[j].substring(0, colonPos);
				String parms = configuration[j].substring(colonPos + 1);

				// The catch-all pool is only accepted as the first entry.
				if (poolName.equalsIgnoreCase("*") && j != 0) {
					SOAPLogPolicy.POLICY.ignoringPool(poolName);
				}
				// Now configure the worker pools.
				else {
					// Split out the trailing numbers.
					StringTokenizer args = new StringTokenizer(parms, ":");
					int nMax = Integer.parseInt(args.nextToken());
					// A thread count of 0 skips the entry entirely, with no XML and no pool.
					if (nMax != 0) {
						String queue = null;
						if (args.hasMoreTokens()) {
							queue = args.nextToken();
							// Only checked to be a number
							Integer.parseInt(queue);
						}

						m_xml.startElement("workerpool");
						m_xml.element("threads", Integer.toString(nMax));
						if (null != queue)
							m_xml.element("connections", queue);

						// The pool name may be a single action or a list of actions. This method writes the XML data.
						addMapping(poolName);
						m_xml.endElement("workerpool");

						// Now create the pool.
						int nIdleMax = 1;
						// Examples: 12 threads give 8 idle, 6 give 3, and 3 or fewer give 1.
						if (nMax > 8) {
							nIdleMax = nMax * 2 / 3;
						} else if (nMax - 3 > 0) {
							nIdleMax = nMax - 3;
						}

						int idleStep = 1;
						// Example: 12 threads give a step of 2; up to 6 threads give 1.
						if (nMax > 6) {
							idleStep = nMax / 6;
						}

						WorkerPool pool = new WorkerPool(nIdleMax,
								nMax,
								idleStep,
								nMax,
								idleStep,
								poolName);
						// The pool is keyed by the full configured name, which is also the value
						// returned by getPoolName.
						poolList.put(poolName, pool);
						if (poolName.equalsIgnoreCase("*")) {
							// The special catch-all action. If the list contained the special pseudo-process name "*"
							// then ignore all further entries.
							SOAPLogPolicy.POLICY.usingPool(poolName);
							break;
						}
					}
				}
			} catch (Exception e) {
				// Ignore, for now. Bad configuration strings don't cause problems, they can just be ignored.
			}
		}
		
		m_xml.endElement("tta:response");
	}

	private void addMapping(String names) throws SOAPCallException {
		StringTokenizer st = new StringTokenizer(names, "#");
		// A single name maps to itself; in a '#' list each action maps to the whole list string,
		// matching the pool's key.
		if (st.countTokens() == 1) {
			// A single name is treated as a direct action match.
			if (!m_actionToPoolMapping.containsKey(names.toLowerCase()))
				m_actionToPoolMapping.put(names.toLowerCase(), names);
			m_xml.element("action", names);
		} else {
			// A list of actions has been specified; each one maps to the whole pool name.
			while (st.hasMoreTokens()) {
				String action = st.nextToken();	
				if (!m_actionToPoolMapping.containsKey(action.toLowerCase()))
					m_actionToPoolMapping.put(action.toLowerCase(), names);
				m_xml.element("action", action);
			}
		}
	}

}
