package com.jalnotor.tta.server.roles;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Grants an operation if the caller holds a role with matching permission in this namespace, and
 * otherwise defers to the fallback policy.
 */
public class RoleAdminPolicy implements IAuthPolicy {

    private IAuthPolicy mFallback;
    private String mNamespace;
    private RoleManager mRoleManager;

    /**
     * Creates a new instance of RoleAdminPolicy
     */
    protected RoleAdminPolicy(String namespace, IAuthPolicy fallback) {
        mNamespace = namespace;
        mFallback = fallback;
        mRoleManager = RoleManager.getInstance();
    }

    /* (non-Javadoc)
     * @see com.jalnotor.jndi.auth.IAuthPolicy#mayPerform(int, com.jalnotor.jndi.auth.ILazyNameClassPair, com.jalnotor.jndi.auth.ILazyNameClassPair, com.jalnotor.jndi.auth.IAuthAgent, java.util.Hashtable)
     */
    public boolean mayPerform(
        int permission,
        ILazyNameClassPair principal,
        ILazyNameClassPair target,
        IAuthAgent callingUser,
        Hashtable env) throws NamingException {

        // Get the roles that have the required permissions.
        ArrayList<String> roles = null;
        // Permission bits 32 to 256 need write roles and bits 1 to 16 need read roles; if both
        // kinds are set, write wins. If neither is set, roles stays null and only the fallback
        // decides.
        if ((permission & (32 + 64 + 128 + 256)) > 0) {
            roles = mRoleManager.getRoles(mNamespace, RoleDefinitions.PERM_WRITE);
        } else if ((permission & (1 + 2 + 4 + 8 + 16)) > 0) {
            roles = mRoleManager.getRoles(mNamespace, RoleDefinitions.PERM_READ);
        }

        if (performsRole(roles, callingUser, env)) {
            return true;
        }

        // With no fallback, a caller holding none of the roles is refused.
        if (mFallback != null) {
            return mFallback.mayPerform(permission, principal, target, callingUser, env);
        }

        return false;
    }

    /**
     * Checks to see if the given authentication policy agent performs one of the given roles.
     *
     * @param roles the list of role names, may be {@code null}
     * @param callingUser the agent to test
     * @param env the environment for the calling user
     * @return true if one of the given roles is satisfied, false otherwise
     * @throws NamingException
     */
    private boolean performsRole(ArrayList<String> roles, IAuthAgent callingUser, Hashtable env)
        throws NamingException {
        // Null means the permission asked for maps to no role group, so no role can satisfy it.
        if (roles == null) {
            return false;
        }
        for (String role : roles) {
            if (callingUser.performsRole(env, role)) {
                return true;
            }
        }
        return false;
    }
}
