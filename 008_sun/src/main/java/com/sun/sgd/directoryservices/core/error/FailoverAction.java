package com.sun.sgd.directoryservices.core.error;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.ServerState;
import com.sun.sgd.directoryservices.core.service.ServiceMap;
import com.sun.sgd.directoryservices.core.service.ServiceState;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * A predefined action which marks a given server as temporarily unavailable.
 */
public class FailoverAction implements ErrorAction {

    private ServerState targetState;

    /**
     * Create a new FailoverAction with the specified ServerState.
     * @param targetState What ServerState we should place servers which we
     * failover from.
     */
    protected FailoverAction(ServerState targetState) {
        this.targetState = targetState;
    }

    /**
     * Create a new FailoverAction with the default ServerState
     * of ServerState.UNAVAILABLE.
     */
    public FailoverAction() {
        this.targetState = ServerState.UNAVAILABLE;
    }

    /**
     * Performs the failover action by marking the server as temporarily
     * unavailable.  Control's in context must contain values which identify the
     * correct server which should be marked unavailable.
     * @return RequiredAction.RECONNECT
     * @param e Excepton received.
     * @param context Control's in the current context.
     * @throws DirectoryServiceException APIException
     */
    public ErrorHandler.RequiredAction invoke(Exception e, DirectoryControls context) throws DirectoryServiceException {
        ErrorHandler.RequiredAction reqAction = null;
        try {
            // Key into the ServiceMap with the service from which we are failing over
            String serverName = context.getStringValue(ErrorHandler.SERVER_NAME, 0);
            String serviceId = context.getStringValue(ErrorHandler.SERVICE_ID, 0);
            ServiceState state = ServiceMap.getInstance().get(serviceId);

            // Mark the server as unavailable
            state.setServerState(serverName, targetState);
            Logger.FINE.log(this, "Failover complete, Server {0} marked as {1}", new Object[]{serverName, targetState});

            // the error handler will reconnect when we ask it to
            reqAction = ErrorHandler.RequiredAction.RECONNECT;
            
        } catch (Exception ex) {
            Logger.throwing(this,"Error during failover : {0}", new Object[] {ex});
            // The original failure is replaced by this exception, so the caller never gets a
            // RequiredAction back.
            throw DirectoryServiceUtils.getAPIException(ex);
        }
        return reqAction;
    }

    public String toString() {
        return "failover action";
    }
}
