package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;

/**
 * Base class for a password updater.
 * 
 */
public abstract class PasswordUpdater {
    /** reference to the user manager, if any */
    protected UserManager userManager = null;
    
    /** controls  */
    protected DirectoryControls controls = null;

    /** Default constructor */
    public PasswordUpdater() {
        // Without a user manager, the updater starts from an empty control set.
        controls = new DirectoryControls();
    }

    /** Constructor taking the controls from the user manager's service */
    public PasswordUpdater(final UserManager userManager) throws DirectoryServiceException {
        this.userManager = userManager;
        // The password-change-required control is removed from the object returned by getControls,
        // so an updated password does not again demand a change.
        controls = userManager.getService().getControls();
        // do not pass on the password change required control
        controls.remove("auth.PASSWORD_CHANGE_REQUIRED");
    }
    
    /**
     * Change the password for the given credential.
     * 
     * @param credential Contains the current password (if available) and the new password.
     * @param controls Directory controls for the operation.
     * 
     * @return <code>DirectoryResponse</code> indicating the result of the operation.
     * 
     * @throws com.sun.directoryservices.service.DirectoryServiceException if the password update fails
     */
    public abstract DirectoryResponse updatePassword(final Credential credential, final DirectoryControls controls) throws DirectoryServiceException;

}
