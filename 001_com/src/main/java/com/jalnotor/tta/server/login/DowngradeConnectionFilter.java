package com.jalnotor.tta.server.login;

import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.ServerPolicy;

/**
 * Filter that flags connections for reduced CPU when the active security
 * status does not include SSL.
 *
 */
public class DowngradeConnectionFilter extends JServerComponentBean implements IConnectionFilter {
    /** Creates a performance-limiting filter. */
    public DowngradeConnectionFilter() {
        // empty
    }

    /**
     * Filters connection information.
     *
     * @param info
     *            Info used to filter with.
     */
    // javadoc inherited from IConnectionFilter interface
    public void execute(Info info) {

        // only connections whose actual type is 1 are checked
        int cnxType = info.getConnectionInformation().determineActualConnectionType();
        // Any other connection type leaves the error code untouched.
        if (cnxType == 1) {

            // CPU is only reduced for non-encrypted connections
            String policy = ServerPolicy.getServerPolicy().getActiveSecurityStatus();
            // A null security status never downgrades; the test is case-sensitive, so a status
            // holding only "SSL" in upper case is still treated as non-SSL.
            if (policy != null && policy.indexOf("ssl") < 0) {
                // Only the error code is set here; acting on the reduced CPU flag is left to
                // whoever reads the Info.
                info.setErrorCode("Client.ReduceCpu");
            }
        }
    }
}
