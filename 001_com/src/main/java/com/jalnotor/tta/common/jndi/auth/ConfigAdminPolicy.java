package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.tta.server.roles.RoleAdminPolicy;

/**
 * Authorization and access control based on specific necessary roles
 * versus just 'Global Admin' role.
 *
 *
 */
public class ConfigAdminPolicy extends RoleAdminPolicy
{
	/**
	 * This policy grants access by the "config" role, with a null fallback policy.
	 */
	public final static IAuthPolicy CONFIGADMIN_POLICY= new ConfigAdminPolicy();

	protected ConfigAdminPolicy() {
		super("config", null);
	}
}
