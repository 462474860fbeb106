package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.tta.server.roles.RoleAdminPolicy;

/**
 * Authorization and access control based on specific necessary roles
 * versus just 'Global Admin' role.
 *
 *
 */
public class ENSAdminPolicy extends RoleAdminPolicy
{
	public final static IAuthPolicy ENSADMIN_POLICY =
		new ENSAdminPolicy();

	protected ENSAdminPolicy() {
		// This policy grants access by the "ens" role, falling back to
		// PermissiveGlobalAdminPolicy.
		super("ens", PermissiveGlobalAdminPolicy.PERMISSIVE_GLOBALADMIN_POLICY);
	}
}
