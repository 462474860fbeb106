package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.DirectoryServiceContext;

import java.util.Set;

/**
 * <p>
 * This class runs a password update in the context.  If "service.SERVICE_ID"
 * is provided in the controls the update is restricted to that service.  If none
 * is provided and only one service is attached, that service is used.
 * </p>
 */
public class MultiServicePasswordUpdate extends DirectoryServiceContext.ContextExtendedOp {

    /**
     * Credential for the user
     */
    protected Credential credential;

    /**
     * Cretate the extended operation with password to be updated.
     */
    public MultiServicePasswordUpdate(Credential credential) {

        this.credential = credential;
    }

    /**
     * Execute the password update.
     *
     * @param controls Directory operation controls
     */
    @Override
    public DirectoryResponse execute(DirectoryControls controls)
            throws DirectoryServiceException {
            
        // The copy keeps the caller's controls unchanged when the service ID is added.
        DirectoryControls pwdUpdateControls = new DirectoryControls(controls);
        String serviceId = controls.getStringValue("service.SERVICE_ID", 0);
        if (serviceId == null) {
            Set<String> serviceIds = getContext().getServiceIds(new DirectoryControls());
            // With zero or several services and no explicit ID, none is set and the context
            // decides which services get the update.
            if (serviceIds.size() == 1) {
                serviceId = serviceIds.iterator().next();
            }
        }
        if (serviceId != null) {
            pwdUpdateControls.add("service.SERVICE_ID", serviceId);
        }
        return getContext().extendedOperation(new PasswordUpdate(credential), pwdUpdateControls);
    }
}
