/*
 * Provides one shared role-based policy for the role "all", which PrivatePolicy consults for read
 * operations.
 */
package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.tta.server.roles.RoleAdminPolicy;

    public class 
ReadOnlyAdminPolicy
extends
    RoleAdminPolicy {

public final static IAuthPolicy READONLYADMIN_POLICY
		= new ReadOnlyAdminPolicy();

protected
ReadOnlyAdminPolicy()
{
	super("all", null);
}
}
