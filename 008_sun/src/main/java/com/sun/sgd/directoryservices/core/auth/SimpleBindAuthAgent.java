package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;

/**
 * Authenticates a user by binding a connection opened as that user, so success of the bind itself
 * is the proof of identity.
 */
public class SimpleBindAuthAgent extends LDAPAuthAgent {

    public SimpleBindAuthAgent(UserManager userManager) throws DirectoryServiceException {
        super(userManager);
    }

    /**
     * Binds using the provided connection, adding the configured authentication controls to the request.
     *
     * @param user The user
     * @param connection The open connection to use
     * @param contextControls Any additional controls to use
     *
     * @throws DirectoryServiceException if the bind fails due to Authentication failure or errors due to returned
     * controls.
     */
    protected DirectoryResponse bindConnection(Credential user, Connection connection, DirectoryControls contextControls)
            throws DirectoryServiceException {

        // Controls are fetched before the try block so the same array can be passed to the failure
        // handler if the bind throws.
        LdapControl[] authControls = getAuthControls(contextControls);
        try {
            // The controls are stored on the caller's DirectoryControls, so they remain set on
            // that object after this call returns.
            contextControls.add("conn.ldaprequest.controls", authControls);
            return connection.connect(contextControls);
        }
        catch (Exception e) {
            // Any exception from the bind, checked or not, is converted by the failure handler,
            // which may turn response controls into password policy errors.
            throw handleAuthFailure(user, e, authControls, contextControls);
        }
    }

    /**
     * Authenticates the user by connecting to the ldap host as the user.
     *
     * @param user           The user
     * @param contextControls Any controls to modify the behavior of the user connection
     *
     * @throws DirectoryServiceException if the authentication fails or password policy controls trigger exceptions.
     */
    @Override
    protected DirectoryResponse authenticateUser(Credential user, DirectoryControls contextControls) throws NamingException {

        Connection connection = null;
        try {
            // The connection is assigned before the bind so the finally block can release it even
            // when the bind fails.
            connection = userManager.createConnectionAs(user, contextControls);
            return bindConnection(user, connection, contextControls);
        } finally {
            // A disconnect failure is only logged, so it never replaces the bind result or the
            // exception already being thrown.
            try {
                if(connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Logger.FINE.log(this, "Failed to disconnect after bind for user {0} : {1}", new Object[] {user, e});
            }
        }
    }

    /**
     * Obtains the authentication mode.
     *
     * @return &quot;bind&quot; to authenticate by rebinding a connection
     */
    @Override
    public String getAuthMode() {
        return "bind";
    }

}
