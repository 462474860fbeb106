package com.jalnotor.tta.server.login;

import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import java.util.Enumeration;

import javax.naming.directory.DirContext;

/**
 * Filter that marks the login candidates with an error code when the active
 * security status does not include SSL.
 *
 */
@SuppressWarnings("serial")
public class DowngradeLoginFilter extends JServerComponentBean implements ILoginFilter {
    /** Creates a performance-limiting filter. */
    public DowngradeLoginFilter() {
        // empty
    }

    /**
     * Filters logins.
     *
     * @param ctx            
     *            The directory context.
     * @param loginCtx            
     *            Domain-specific login context.
     * @param results            
     *            The login result.
     * @param policy          
     *            The server policy.
     */
    // javadoc inherited from ILoginFilter interface
    public void filter(DirContext ctx, ILoginCtx loginCtx, LoginResult results, IServerPolicy policy) {

        // only connections whose actual type is 1 are checked
        int cnxType = loginCtx.getConnectionInformation().determineActualConnectionType();
        // Other connection types pass through with their candidates unchanged.
        if (cnxType == 1) {

            // CPU is only reduced for non-encrypted connections
            String policyStr = policy.getActiveSecurityStatus();
            // A null status leaves the candidates alone, the same rule as in
            // DowngradeConnectionFilter.
            if (policyStr != null && policyStr.indexOf("ssl") < 0) {

                // arm the candidates
                Enumeration e = results.getCandidates();
                String UNUSED_uid = "";
                try {
                    // Marking stops as soon as the result is vetoed, so candidates after that
                    // point keep their earlier error code.
                    while (e.hasMoreElements() && !results.beenVetoed()) {

                        // get the candidate
                        Candidate candidate = (Candidate)e.nextElement();
                        // Error code 4 is set on each candidate directly; the result's own error
                        // code is not changed.
                        candidate.setErrorcode(4);
                    }
                } catch (ClassCastException ex) {
                    // ignored
                } 
            }
        }
    }
}
