package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;

/**
 * Directory service operation for updating password.
 * 
 */

public class PasswordUpdate implements DirectoryService.ServiceExtendedOp {
    /** Credential to update */
    private final Credential credential;

    /** Response, set when the operation has been completed */
    private DirectoryResponse completedResponse = null;

    /**
     * Construct a PasswordUpdate operation.
     * @param credential Credential to update.
     */
    public PasswordUpdate(final Credential credential) {
        this.credential = credential;
    }

    /* (non-Javadoc)
     * @see com.sun.directoryservices.service.DirectoryService.ServiceExtendedOp#execute(com.sun.directoryservices.control.DirectoryControls)
     */
    public DirectoryResponse execute(final DirectoryControls controls) throws DirectoryServiceException {
        // Once a response exists, later calls return it and never run the update again.
        if (completedResponse != null) {
            return completedResponse;
        }

        // get the callback object from the controls
        final Object obj = controls.getValue("extended.OP_OBJECT", 0);
        // The extended-op control must hold a GenericDirectoryService because its user manager
        // does the work. Anything else, including null, is a configuration error that names the
        // control.
        if (!(obj instanceof GenericDirectoryService)) {
            throw new ControlConfigException("Pasword update failed: Incorrect operation object : " + obj, null, controls
                    .get("extended.OP_OBJECT"));
        }

        // execute the operation
        final UserManager userManager = ((GenericDirectoryService) obj).getUserManager();
        // If updatePassword throws, completedResponse stays null, so a later execute tries the
        // update again.
        completedResponse = userManager.updatePassword(credential, controls);

        return completedResponse;
    }
}
