package com.jalnotor.tta.common.jndi.provider.resources;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.tta.common.jndi.auth.FileArchiveAdminPolicy;

/**
 * policy object for controlling admin access to resources stored inside the
 * filesystem context.
 */
public class ResourceAdminPolicy extends FileArchiveAdminPolicy
{

	/**
	 * Role name passed to the file-archive admin policy and to ResourceContext, tying both to the
	 * same role.
	 */
	public static final String	RESOURCEADMIN_ROLE	= "ResourcesAdministrators";
	/**
	 * Shared single instance; the protected constructor keeps callers on this one.
	 */
	public static final IAuthPolicy		RESOURCEADMIN_POLICY	= new ResourceAdminPolicy();

	protected ResourceAdminPolicy()
	{
		super(RESOURCEADMIN_ROLE);
	}

}
