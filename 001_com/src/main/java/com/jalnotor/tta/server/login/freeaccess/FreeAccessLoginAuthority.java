/*
 * Grants free-access logins by handing username lookups to a new UserLoginAuthority, but only
 * while the fixed free access profile entry counts as enabled. Both authenticate and getAllMatches
 * pass through to generateLogin and drop the password, security attributes and profile prefix. As
 * a result, a non-empty username alone decides which candidates come back. The same single profile
 * name is reported as both the registered and the shared persistent name.
 */
package com.jalnotor.tta.server.login.freeaccess;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.BaseLoginAuthority;
import com.jalnotor.tta.server.login.LoginResult;
import com.jalnotor.tta.server.login.UserLoginAuthority;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.naming.directory.DirContext;

public class FreeAccessLoginAuthority extends BaseLoginAuthority {

    private static final long serialVersionUID = -5854202982636888539L; // update whenever the serialising attributes change

    private static String FREEACCESS_PREFIX = ".../_user/";
    private static String FREEACCESS_PROFILE = ".../_ens/o=Lorranix System Objects/cn=Free Access Profile";

    /**
     * Calls the generateLogin method.
     */
    public LoginResult authenticate(DirContext context,
                                    String username,
                                    String password,
                                    String[] securityAttributes,
                                    IConnectionInformation connectionInfo,
                                    IServerPolicy serverPolicy) {
        return generateLogin(context, username, connectionInfo, serverPolicy);
    }

    /**
     * Calls the generateLogin method.
     */
    public LoginResult getAllMatches(DirContext context,
                                     String username,
                                     String currentPassword,
                                     String profilePrefix,
                                     IConnectionInformation connectionInfo,
                                     IServerPolicy serverPolicy) {
        return generateLogin(context, username, connectionInfo, serverPolicy);
    }

    /**
     * Given a username, returns the matching user logins if the free access
     * profile is enabled; otherwise returns an empty result.
     */
    public LoginResult generateLogin(DirContext context,
                                     String username,
                                     IConnectionInformation connectionInfo,
                                     IServerPolicy serverPolicy) {
        // The flag is set on this instance before isAccountEnabled checks the profile, and it
        // stays set for later calls.
        setAccountEnabledChecked(true);
        if (isAccountEnabled(context, FREEACCESS_PROFILE)) {
            // A null or empty username gets the same empty result as a disabled profile, not a
            // match.
            if ((username != null) && (username.length() != 0)) {
                DirContext serverContext = applyServerPermissions(context, serverPolicy);
                // The password and profile prefix are passed as null, so matches rest on the
                // username alone, looked up through the permission-applied context.
                return new UserLoginAuthority().getAllMatches(serverContext,
                                                              username,
                                                              null,
                                                              null,
                                                              connectionInfo,
                                                              serverPolicy);
            }
        }
        return new LoginResult();
    }

    /**
     * Returns the free access profile.
     */
    public Enumeration getRegisteredProfileNames(DirContext context) {
        // This enumeration yields one item: the first nextElement returns the profile name and
        // clears the flag, and any later call throws NoSuchElementException.
        return new Enumeration() {
            boolean hasMoreElements = true;
            public boolean hasMoreElements() {
                return hasMoreElements;
            }
            public Object nextElement() {
                if (hasMoreElements) {
                    hasMoreElements = false;
                    return FREEACCESS_PROFILE;
                }
                throw new NoSuchElementException();
            }
        };
    }

    /**
     * Each call builds a fresh enumeration, so callers never share its one-shot state.
     */
    public Enumeration getSharedPersistentNames(DirContext context) {
        return getRegisteredProfileNames(context);
    }
}
