/*
 * On every config change event, compares the OAuth server URL, proxy host and proxy port in the
 * policy with those of the current shared configuration, and rebuilds it through
 * OpenIdConnectConfigManager only if one of them differs. The rebuild, including its HTTP lookups,
 * runs on the thread that delivers the event.
 */
package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RESTConfigListener implements ConfigChangeListener {
    private static final Logger LOG = Logger.getLogger(RESTConfigListener.class.getName());
    private final IServerPolicy policy;

    public RESTConfigListener(IServerPolicy policy) {
        this.policy = policy;
    }

    @Override
    public void configChanged(ConfigChangeEvent configChangeEvent) {
        String oAuthServer = policy.getOAuthServerUrl();
        String oAuthProxyHost = policy.getOAuthProxyHost();
        int oAuthProxyPort = policy.getOAuthProxyPort();

        OpenIdConnectConfiguration oldOpenIdConnConfig = OpenIdConnectConfigManager.getConfig();
        // No configuration exists before the first scheduled build, so early events are ignored
        // and the scheduler makes the first one.
        if (oldOpenIdConnConfig == null) {
            return;
        }

        String oldOAuthServer = oldOpenIdConnConfig.getServerUrl();
        String oldOAuthProxyHost = oldOpenIdConnConfig.getProxyHost();
        int oldOAuthProxyPort = oldOpenIdConnConfig.getProxyPort();

        // server url and proxy host may be unset
        if (!Objects.equals(oldOAuthServer, oAuthServer) || !Objects.equals(oldOAuthProxyHost, oAuthProxyHost) || oldOAuthProxyPort != oAuthProxyPort) {
            LOG.log(Level.FINEST, "Received update to openId Connect URL: old {0} to new {1}", new Object[] {oldOAuthServer, oAuthServer});
            LOG.log(Level.FINEST, "Received update to openId Connect Proxy Host: old {0} to new {1}", new Object[] {oldOAuthProxyHost, oAuthProxyHost});
            LOG.log(Level.FINEST, "Received update to openId Connect Proxy Port: old {0} to new {1}", new Object[] {oldOAuthProxyPort, oAuthProxyPort});
            OpenIdConnectConfigManager.setConfig(oAuthServer, oAuthProxyHost, oAuthProxyPort);
        }
    }
}
