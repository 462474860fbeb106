package com.jalnotor.tta.server.endpoint;

import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.replication.IArrayAuthority;

/**
 * ConfigChangeListener for EndPointInfoProvider
 *
 */
public class EndPointInfoProviderListener implements ConfigChangeListener {

    private final IServerPolicy policy;
    private final IArrayAuthority arrayAuth;

    /**
     * Construct an EndPointInfoProviderListener using the passed in configuration and array services
     *
     * @param arrayAuth
     * @param serverConfig
     */
    public EndPointInfoProviderListener(IArrayAuthority arrayAuth, IServerPolicy serverConfig) {
        this.arrayAuth = arrayAuth;
        this.policy = serverConfig;
    }

    /**
     * Recomputes the ServerInfo data and updates EndPointInfoProvider with the new configuration
     *
     * @param cce
     */
    @Override
    public void configChanged(ConfigChangeEvent cce) {
        // Rebuilds the whole ServerInfo on any change instead of patching fields, so readers never
        // see mixed values.
        EndPointInfoProvider.setConfiguration(ServerInfoFactory.newInstance(arrayAuth, policy));
    }

}
