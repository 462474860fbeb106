/*
 * Shares a single RoleAdminPolicy instance bound to the role "session" through the public
 * SESSIONADMIN_POLICY constant.
 */
package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.tta.server.roles.RoleAdminPolicy;

public class 
SessionAdminPolicy
extends
    RoleAdminPolicy {
public final static IAuthPolicy SESSIONADMIN_POLICY
		= new SessionAdminPolicy();

protected
SessionAdminPolicy()
{
	super("session", null);
}
}
