/*
 * Builds a lookup of network services from configuration. It reads the service names, then for
 * each name reads its bind addresses and routes and stores the result under the service name. The
 * constructor calls the old-style hook first, which does nothing here, and then the new-style
 * reader.
 */
package com.jalnotor.tta.common.config;

import com.jalnotor.cid.net.services.BindInfo;
import com.jalnotor.cid.net.services.INetworkService;
import com.jalnotor.cid.net.services.INetworkServicesRegister;
import com.jalnotor.cid.net.services.NetworkService;
import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.cid.net.services.Route;

import java.util.Hashtable;

public class NetworkServicesRegister implements INetworkServicesRegister {
	private Hashtable register = new Hashtable();

	protected final static String serviceNamesProp = "names";
	protected final static String base = "lorranix.config.server.netservice";
	protected final static String bindAddressAttrib = "bindaddresses";
	protected final static String routesAttrib = "routes";

	public NetworkServicesRegister(IServerConfig config, IBootstrapValues bootstrapHostValues) {
		initialiseOldStyleConfig(config, bootstrapHostValues);
		initialiseNewStyleConfig(config, bootstrapHostValues);
	}

	// override as need be
	protected void initialiseOldStyleConfig(IServerConfig config, IBootstrapValues bootstrapHostValues) {
    }
	
	protected void initialiseNewStyleConfig(IServerConfig config, IBootstrapValues bootstrapHostValues) {
		// Names come from key "names" in section base; for a service "web" the loop reads
		// "web.bindaddresses" and "web.routes".
		final String serviceNames[] = config.getStringArrayValue(serviceNamesProp, base);

		for (int i=0; i < serviceNames.length; i++) {
			try {
				// If a NetworkServiceException is thrown while building this service, the put is
				// never reached, so the service is left out.
				final NetworkService bindInfos = new NetworkService(serviceNames[i]);

				// service bind addresses
				final String bindAddresses[] = config.getStringArrayValue(serviceNames[i] + "." + bindAddressAttrib, base);

				for (int j=0; j < bindAddresses.length; j++) {
					final BindInfo value = new BindInfo(bindAddresses[j]);
					bindInfos.getBindAddressesVector().addElement(value);
				}

				// service routes
				final String baseRoutes[] = config.getStringArrayValue(serviceNames[i] + "." + routesAttrib, base);

				for (int j=0; j < baseRoutes.length; j++) {
					final Route value = new Route(baseRoutes[j]);
					bindInfos.getBaseRoutesVector().addElement(value);
				}

				// A later service with the same name replaces the earlier one.
				register.put(bindInfos.getName(), bindInfos);
			}
			catch (NetworkServiceException e) {
				// skip services whose configuration is invalid
			}
		}
	}

	/**
	 * Returns null when no service is registered under the name.
	 */
	public INetworkService getService(String name) {
		return (INetworkService)register.get(name);
	}
}
