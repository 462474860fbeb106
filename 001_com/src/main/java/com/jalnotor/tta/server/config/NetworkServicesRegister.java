/*
 * Builds a name-to-service map from server configuration once, in the constructor, and then serves
 * lookups from it. For each service name listed in configuration, the code reads that service's
 * bind addresses, routes and external names, attaches them to a new NetworkService, and registers
 * it under its own name. If creating or parsing one service throws NetworkServiceException, the
 * failure is logged and that service is skipped, while the rest of the names are still processed.
 * The old-style step runs before the new-style step and does nothing here.
 */
package com.jalnotor.tta.server.config;

import com.jalnotor.cid.net.services.BindInfo;
import com.jalnotor.cid.net.services.ExternalAddress;
import com.jalnotor.cid.net.services.INetworkService;
import com.jalnotor.cid.net.services.INetworkServicesRegister;
import com.jalnotor.cid.net.services.NetworkService;
import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.cid.net.services.Route;
import com.jalnotor.tta.common.config.ConfigLogPolicy;
import com.jalnotor.tta.common.config.IBootstrapValues;
import com.jalnotor.tta.common.config.IServerConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class NetworkServicesRegister implements INetworkServicesRegister {

    // maps service name to INetworkService instance
    private Map<String, INetworkService> register;

    protected static final String COMMA = ",";
    /**
     * The list of service names is read under this key, relative to serverBase; each name then
     * prefixes the per-service keys below, for example "x.routes" for a service named x.
     */
    protected static final String serviceNamesProp = "names";
    protected static final String serverBase = "lorranix.config.server.netservice";
    /**
     * Only routes are read relative to this base; bind addresses and external names are read
     * relative to serverBase.
     */
    protected static final String arrayBase = "lorranix.config.array.netservice";
    protected static final String bindAddressAttrib = "bindaddresses";
    protected static final String routesAttrib = "routes";
    protected static final String externalAddressAttrib = "externalnames";

    public NetworkServicesRegister(IServerConfig serverconfig, IBootstrapValues boot_values) {
        // Entries are added only during construction; no method of this class adds or removes one
        // later.
        register = new HashMap<>();

        // If a subclass overrides the old-style step, any entry it registers is replaced by a
        // new-style entry of the same name, because put overwrites.
        this.initialiseOldStyleConfig(serverconfig, boot_values);
        this.initialiseNewStyleConfig(serverconfig, boot_values);
    }


    // No old-style configuration is read
    protected void initialiseOldStyleConfig(IServerConfig config, IBootstrapValues boot_values) {
    }


    protected void initialiseNewStyleConfig(IServerConfig config, IBootstrapValues boot_values) {


        // Find all the services that should be creatable at load time
        String[] names = config.getStringArrayValue(serviceNamesProp, serverBase);
        for (int i=0; i<names.length; i++) {
            try {
                // The created event is logged before any parsing, so a service that then fails is
                // logged first as created and then as failed.
                ConfigLogPolicy.POLICY.networkServiceCreated(names[i]);
                NetworkService nwsrv = new NetworkService(names[i]);

                // load bind addresses
                String key = names[i] + "." + bindAddressAttrib;
                // Each configured value becomes exactly one BindInfo; unlike routes and external
                // names, these values are not split on commas.
                String[] addr = config.getStringArrayValue(key, serverBase);
                for (int j=0; j<addr.length; j++) {
                    BindInfo bi = new BindInfo(addr[j]);
                    nwsrv.getBindAddressesVector().add(bi);
                }

                // load Routes
                key = names[i] + "." + routesAttrib;
                String[] routes = config.getStringArrayValue(key, arrayBase);
                for (int j=0; j<routes.length; j++) {
                    // A single value such as "a,b" yields two Route objects, one per
                    // comma-separated token; StringTokenizer skips empty tokens, so "a,,b" also
                    // gives two.
                    StringTokenizer st = new StringTokenizer(routes[j], COMMA);
                    while (st.hasMoreTokens()) {
                        Route route = new Route(st.nextToken());
                        nwsrv.getBaseRoutesVector().add(route);
                    }
                }

                // load External Addresses
                key = names[i] + "." + externalAddressAttrib;
                String[] extaddrs = config.getStringArrayValue(key, serverBase);
                for (int j=0; j<extaddrs.length; j++) {
                    StringTokenizer st = new StringTokenizer(extaddrs[j], COMMA);
                    while (st.hasMoreTokens()) {
                        ExternalAddress extaddr = new ExternalAddress(st.nextToken());
                        nwsrv.getExternalAddressVector().add(extaddr);
                    }
                }

                ConfigLogPolicy.POLICY.networkServiceAdd(nwsrv.getName());
                // Nothing is registered until every part has parsed, so a service that fails
                // partway is never half-registered; a duplicate name replaces the earlier service.
                register.put(nwsrv.getName(), nwsrv);
            } catch (NetworkServiceException nse) {
                // Only this name is dropped, and the loop continues with the next configured name.
                ConfigLogPolicy.POLICY.networkServiceInitFailed(names[i], nse);
            }
        }
    }



    public INetworkService getService(String name) {
        // Returns null for a name that was never configured or whose initialisation failed.
        return register.get(name);
    }
}
