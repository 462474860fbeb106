package com.sun.sgd.directoryservices.core.error;

import com.sun.sgd.directoryservices.core.service.ServerState;

/**
 * A predefined action which marks a given server as not contactable.
 */
public class TerminalFailoverAction extends FailoverAction {

    /**
     * See FailoverAction's invoke() for documentation.  Marks servers
     * as ServerState.UNCONTACTABLE instead of ServerState.UNAVAILABLE.
     */
    public TerminalFailoverAction() {
        // Uses the protected constructor so this rule marks servers as uncontactable, not just
        // unavailable. It still requests RECONNECT.
        super(ServerState.UNCONTACTABLE);
    }
}
