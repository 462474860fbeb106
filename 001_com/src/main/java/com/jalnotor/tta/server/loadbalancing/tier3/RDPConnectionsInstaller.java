/*
 * Command-line entry point that installs the RDPConnectionsPolicy bean under the name
 * RDPTier3loadbalancingpolicy; main builds an installer from the arguments and starts it through
 * the Install base class.
 */
package com.jalnotor.tta.server.loadbalancing.tier3;

import com.jalnotor.tta.server.config.Install;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Class RDPConnectionsInstaller.
 * <p>
 * Installs the default RDPConnectionsPolicy bean.
 */
public class RDPConnectionsInstaller extends Install {

    static final String[] defaultBeans = {
        "com.jalnotor.tta.server.loadbalancing.tier3.RDPConnectionsPolicy", "RDPTier3loadbalancingpolicy"
    };

    public static void main(String[] args) {
        new RDPConnectionsInstaller(args).start();
    }

    public RDPConnectionsInstaller(String[] args) {
        super(args, defaultBeans);
    }

    /**
     * Adds nothing beyond the default beans.
     */
    @Override
    public void install(Context ctx, Name realm) throws Exception {
    }
}
