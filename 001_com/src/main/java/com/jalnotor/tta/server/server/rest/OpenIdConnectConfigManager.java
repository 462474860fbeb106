/*
 * Keeps one shared OpenID Connect configuration in an AtomicReference and refreshes it. setConfig
 * builds a whole new OpenIdConnectConfiguration, whose constructor does the network lookups, and
 * only then swaps it in, so getConfig returns either the old or the new object, never a half-built
 * one. scheduleUpdates builds one at once and then every 24 hours on a single background thread,
 * and registerListener lets policy changes trigger rebuilds in between. getConfig returns null
 * until the first build has finished.
 */
package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpenIdConnectConfigManager {
    private static final int TIME_BETWEEN_UPDATES = 24; // hours between updates

    private static final Logger LOG = Logger.getLogger(OpenIdConnectConfigManager.class.getName());
    private static final IServerPolicy policy = ServerPolicy.getServerPolicy();
    private static final AtomicReference<OpenIdConnectConfiguration> openIdConnConfig = new AtomicReference<>();
    private static final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledFuture<?> nextUpdate;

    public static void registerListener() {
        try {
            RESTConfigListener listener = new RESTConfigListener(policy);
            policy.getServerConfig().addConfigChangeListener(listener);
            LOG.log(Level.FINEST, "Added config listener for OpenId Connect");
        } catch (ConfigException ce) {
            // Only logged; the 24 hour refresh still runs, but policy changes are then picked up
            // only at the next scheduled update.
            LOG.log(Level.WARNING, "Unable to add config change listener: {0}", ce);
        }
    }

    /**
     * Create a ScheduledExecutorService to make periodic updates of the OpenId
     * endpoints. The policy object is the source of the URL.
     */
    public static void scheduleUpdates() {
        LOG.log(Level.FINEST, "Scheduling updates for OpenId Connect");
        try {
            // The lambda reads URL and proxy from the policy at each run, not at scheduling time,
            // and the initial delay of 0 starts the first build straight away.
            nextUpdate = service.scheduleAtFixedRate(() -> setConfig(policy.getOAuthServerUrl(), policy.getOAuthProxyHost(), policy.getOAuthProxyPort()),
                    0, TIME_BETWEEN_UPDATES, TimeUnit.HOURS);
        } catch (RejectedExecutionException ree) {
            LOG.log(Level.WARNING, "Failed to schedule updates for OpenId Connect: {0}", ree);
        }
    }

    /**
     * Cancel the scheduled updates and shut down the executor.
     */
    public static void shutdown() {
        LOG.log(Level.FINEST, "Shutting down updates for OpenId Connect");
        if (nextUpdate != null) {
            // cancel(true) also interrupts a build that is in progress.
            nextUpdate.cancel(true);
        }
        // After this the executor rejects new tasks, so a later scheduleUpdates only logs the
        // RejectedExecutionException.
        service.shutdown();

    }

    public static void setConfig(String oauthServer, String proxyHost, int proxyPort) {
        LOG.log(Level.FINEST, "Setting the OpenId Connect configuration");
        openIdConnConfig.set(new OpenIdConnectConfiguration(oauthServer, proxyHost, proxyPort));
    }

    public static OpenIdConnectConfiguration getConfig() {
        return openIdConnConfig.get();
    }
}
